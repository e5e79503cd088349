package pl.com.galmelix.asn1.signing;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

public class SignerPasswordHandler implements IPasswordHandler {
	private char[] password = null;
	private char[] fallbackPassword = null;
	private boolean fallbackEnabled = false;

	KeyCertInfo expectedCert = null;
	KeyCertInfo alternateCert = null;

	private static String globalPassword = null;
	private static final String messageKey;

	static {
		// the message key is stored xor-masked
		char[] chars = "".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 110;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 120;
				break;
			case 3:
				mask = 92;
				break;
			case 4:
				mask = 4;
				break;
			case 5:
				mask = 115;
				break;
			default:
				mask = 101;
				break;
			}
			chars[i] = (char) (chars[i] ^ (44 ^ mask));
			i++;
		}
		messageKey = new String(chars).intern();
	}

	public SignerPasswordHandler(char[] password) {
		this.password = password;
		this.fallbackPassword = password;
		this.fallbackEnabled = true;
	}

	public SignerPasswordHandler(char[] password, char[] fallbackPassword) {
		this.password = password;
		this.fallbackPassword = fallbackPassword;
	}

	/* (non-Javadoc)
	 * @see pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler#setMaxPasswordCount(int)
	 */
	@Override
	public void setMaxPasswordCount(int maxPasswordCount) {
	}

	/* (non-Javadoc)
	 * @see pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler#getPassword(pl.com.galmelix.crypto.provider.KeyCertInfo, pl.com.galmelix.crypto.provider.PasswordContainer, boolean)
	 */
	@Override
	public void getPassword(KeyCertInfo keyCertData,
			PasswordContainer container, boolean isRetry)
			throws PasswordException {
		String globalPass = getGlobalPassword();
		boolean isExpectedCert = isRetry;

		if (globalPass == null) {
			if (isRetry)
				throw new PasswordException(MessageManager.getMessage(messageKey), 3001);

			isExpectedCert = fallbackEnabled;

			if (isExpectedCert) {
				container.setPasswordValidity(keyCertData, password, 1);
				return;
			}

			isExpectedCert = CommonUtils.compareBuffers(
					expectedCert.getCert(), keyCertData.getCert());
		}

		if (isExpectedCert) {
			container.setPasswordValidity(keyCertData, password, 1);
			if (globalPass == null)
				return;
		}
		container.setPasswordValidity(keyCertData, fallbackPassword, 1);
	}

	public void setExpectedCert(KeyCertInfo expectedCert) {
		this.expectedCert = expectedCert;
	}

	public void setAlternateCert(KeyCertInfo alternateCert) {
		this.alternateCert = alternateCert;
	}

	/* (non-Javadoc)
	 * @see pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler#getPassword(pl.com.galmelix.crypto.provider.toolkit.TokenDescription, pl.com.galmelix.crypto.provider.PasswordContainer, boolean)
	 */
	@Override
	public void getPassword(TokenDescription tokenDesc,
			PasswordContainer container, boolean b) throws PasswordException {
	}

	/**
	 * Sets global password.
	 * @param password - the password to register globally.
	 */
	public static void setGlobalPassword(String password) {
		globalPassword = password;
	}

	/**
	 * @return the globalPassword
	 */
	public static String getGlobalPassword() {
		return globalPassword;
	}

}
