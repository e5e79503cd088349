package pl.com.galmelix.crypto.provider;

import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.provider.external.ExternalTool;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

/**
 * Implementacja obsługi hasła do tokena. Umożliwia zadawanie stałego hasła.
 */
public class FixedPasswordHandler implements IPasswordHandler {

    private char[] password = null;

    static {
        // the keys are stored encoded in two strings and decoded once here
        String[] table = new String[4];
        int count = decode("", 4, 72, table, 0);
        decode("", 28, 8, table, count);
        keys = table;
    }

    private static final String[] keys;

    /**
     * Decodes the length-prefixed chunks of {@code encoded} into {@code target},
     * starting at {@code index}; returns the index after the last stored key.
     */
    private static int decode(String encoded, int firstLength, int key, String[] target, int index) {
        int[] mask = { 66, 100, 43, 124, 52, 98, 5 };
        int length = firstLength;
        int position = 0;
        while (true) {
            if (encoded.isEmpty()) {
                return index;
            }
            char[] chars = encoded.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= encoded.length()) {
                return index;
            }
            length = encoded.charAt(position);
            position++;
        }
    }

    /**
     * Tworzy obiekt przechowujący stałe hasło do tokena.
     * 
     * @param password
     */
    public FixedPasswordHandler(String password) {
        this.password = password.toCharArray();
    }

    /**
     * Tworzy obiekt bez stałego hasła.
     */
    public FixedPasswordHandler() {
    }


    @Override
    public void getPassword(KeyCertInfo infos, PasswordContainer pc, boolean isBad)
            throws PasswordException {
    	if(isBad)
    		throw new PasswordException(MessageManager.getMessage(keys[2]), 3001);
    	if(password != null) {
    		pc.setPasswordValidity(infos, password, 100);
    		return;
    	}
    	if(infos.getPrivateProvider() instanceof ExternalTool) {
    		pc.setPasswordValidity(infos, keys[1].toCharArray(), 100);
    		return;
    	}

    	if(infos.getSlotID() == 0)
    		pc.setPasswordValidity(infos, keys[0].toCharArray(), 100);
    	else pc.setPasswordValidity(infos, keys[3].toCharArray(), 100);
    }

	@Override
	public void getPassword(TokenDescription infos,
			PasswordContainer pc, boolean isBad)
			throws PasswordException {
        
    }

	@Override
	public void setMaxPasswordCount(int count) {
		
	}

}
