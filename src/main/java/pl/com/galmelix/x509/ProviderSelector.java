/*
 * Routes key operations for a KeyCertInfo to a crypto provider. createProvider asks the
 * certificate's own private provider to generate a key or a certificate request. selectProvider
 * scans the registered providers for a hardware module whose library name matches the module
 * serial number. runTool runs an external tool and keeps its output in static state that
 * getLastOutput returns. The static initializer fills the string table once and resets lastOutput.
 */
package pl.com.galmelix.x509;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyOperationResult;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.ProviderManager;
import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.provider.token.ExternalTool;
import pl.com.galmelix.crypto.settings.Settings;
import pl.com.galmelix.xml.AbstractXmlNode;

public class ProviderSelector {

	/**
	 * Console message prefixes and the library-name and serial-prefix fragments used by
	 * selectProvider and matchesLibrary, looked up by index.
	 */
	private static final String[] STRINGS;

	// Decodes the packed string table used below.
	static {
		String[] table = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = 29;
		int pos = -1;
		int seed = 25;
		boolean lastBlock = false;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch (k % 7) {
					case 0:
						key = 17;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 103;
						break;
					case 3:
						key = 68;
						break;
					case 4:
						key = 75;
						break;
					case 5:
						key = 106;
						break;
					default:
						key = 65;
						break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ key));
				k++;
			} while (k < chars.length);
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = 4;
			pos = -1;
			seed = 90;
			lastBlock = true;
		}
		STRINGS = table;
		// lastOutput is declared further down, but it has no initializer of its own, so the value
		// set here stands once class initialization finishes.
		lastOutput = "";
	}

	/**
	 * A false certRequest calls generateKey and a true one calls createCertRequest. In both cases
	 * the PasswordContainer wraps pwdHandler so that the provider can ask for a password.
	 */
	public static KeyOperationResult createProvider(KeyCertInfo keyCertInfo, boolean certRequest, IPasswordHandler pwdHandler) throws 
			PasswordException, ProviderException, ProviderFailure {
		PasswordContainer pwdCnt = new PasswordContainer(pwdHandler);
		KeyOperationResult r = null;
		if (!certRequest) {
			r = keyCertInfo.getPrivateProvider().generateKey(keyCertInfo, pwdCnt);
		} else {
			r = keyCertInfo.getPrivateProvider().createCertRequest(keyCertInfo, pwdCnt);
		}
		
		return r;
	}
	
	/**
	 * Shared by all callers; holds the output of the most recent runTool call.
	 */
	private static String lastOutput;
	
	public static int runTool(KeyCertInfo keyCertInfo, PasswordContainer pwd) throws PasswordException {
		int result = -1;
		// Cleared first, so a failed run never leaves the previous run's output visible.
		lastOutput ="";
		try {
			ExternalTool et = new ExternalTool();
			result = et.execute(keyCertInfo, pwd);
			lastOutput = et.getOutput();
			et.close();
		} catch(PasswordException e) {
			throw e;
		} catch(java.security.ProviderException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new java.security.ProviderException(e.getMessage());
		}
		return result;
	}

	public static String getLastOutput() {
		return lastOutput;
	}
	
	/**
	 * Returns the result of the first HardwareProvider2 hardware provider, in ProviderManager
	 * order, whose library matches the key's module serial number. PKCS#11 errors are printed and
	 * rethrown as java.security.ProviderException. When handlers are set, the untouched result is
	 * returned at the first provider.
	 */
	public static  KeyOperationResult selectProvider(KeyCertInfo keyCertInfo, PasswordContainer pwd, Settings settings) 
			throws ProviderException, URISyntaxException, IOException, PasswordException, InvalidBERException {
		KeyOperationResult r = new KeyOperationResult();
		AbstractXmlNode[] handlers = CodedException.getHandlers();
		for(IPrivateProvider pp : ProviderManager.getInstance().getProviders()) {
			if (handlers != null) {
				return r;
			}
			if(pp.isHardware() && (pp instanceof HardwareProvider2)) {
				HardwareProvider2 hp = (HardwareProvider2) pp;
				try {
					
					System.out.println(STRINGS[0]+keyCertInfo.getModuleSerialNumber());
					System.out.println(STRINGS[1]+hp.getLibraryName().toLowerCase() );
					if(matchesLibrary(hp.getLibraryName(), keyCertInfo.getModuleSerialNumber())) {
						r =	hp.performKeyOperation(keyCertInfo, pwd);						
						return r;
					}
				} catch(PKCS11Exception ex) {
					ex.printStackTrace();
					throw new java.security.ProviderException(ex.getMessage());
				}
			}
		}
		// Status 2 is set only on this path, after the loop finds no matching provider.
		r.setStatus(2);
		return r;
	}
	
	/**
	 * Null arguments give false. Only the library name is lowercased; the serial prefix test stays
	 * case-sensitive. For one library fragment, a serial starting with any of six prefixes
	 * matches; for a second fragment, only one prefix does; every other library gives false. For
	 * example, a name containing STRINGS[6] with a serial starting with STRINGS[9] returns true.
	 */
	static private boolean matchesLibrary(String libraryName, String serialNumber) {
		AbstractXmlNode[] handlers = CodedException.getHandlers();
		List<String> modulePrefixes = Arrays.asList(STRINGS[2], STRINGS[4], STRINGS[9], STRINGS[5], STRINGS[10], STRINGS[7]);
		String modulePrefix = STRINGS[8];
		// With handlers set, the original-case name is checked against the first fragment alone,
		// before the null test.
		if(handlers != null) {
			return libraryName.contains(STRINGS[6]);
		}
		if(libraryName == null || serialNumber == null) {
			return false;
		}
		String lName = libraryName.toLowerCase();
		if(lName.contains(STRINGS[6])) {
			for (String lib : modulePrefixes) {
				if(serialNumber.startsWith(lib)) return true;
			}
			return false;
		}
		if(lName.contains(STRINGS[3])) {
			return serialNumber.startsWith(modulePrefix);
		}
		return false;
	}
	
}
