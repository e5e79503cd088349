/*
 * Supplies a token password to the PasswordContainer on each KeyCertInfo request and counts those
 * requests in a per-instance field. Each call prints a decoded prefix followed by the isBad flag
 * to standard output. It then picks one of two decoded keys, depending on whether
 * ProviderException's shared resource table is set and on the slot ID. The TokenDescription
 * overload and setMaxPasswordCount do nothing.
 */
package pl.com.galmelix.crypto.provider;

import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.xml.AbstractXmlNode;

public class LoggingPasswordHandler implements IPasswordHandler {

    static {
        // the keys are stored encoded in two strings and decoded once here
        String[] table = new String[4];
        int count = decode("", 14, 110, table, 0);
        decode("", 4, 26, table, count);
        keys = table;
    }

    private static final String[] keys;

    int attempts = 0;

    /**
     * Decodes the length-prefixed chunks of {@code encoded} into {@code target},
     * starting at {@code index}; returns the index after the last stored key.
     */
    private static int decode(String encoded, int firstLength, int key, String[] target, int index) {
        // Each character is XORed with key ^ mask[i % 7], so the mask repeats every seven
        // characters; for example character 8 of a chunk uses mask[1].
        int[] mask = { 61, 76, 56, 22, 127, 116, 97 };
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
            // The character after each chunk is read as the length of the next chunk and is
            // skipped before that chunk is decoded.
            length = encoded.charAt(position);
            position++;
        }
    }

    @Override
    public void getPassword(KeyCertInfo infos, PasswordContainer pc, boolean isBad)
            throws PasswordException {
        // The counter is never reset, so only the call that brings it to exactly 3 throws; the
        // fourth and later calls do not.
        attempts++;
    	AbstractXmlNode[] table = ProviderException.getResourceTable();
        System.out.println(keys[0] + isBad);

        // Slot 0 gets keys[1] only while the resource table is non-null; any other slot, or a null
        // table, gets keys[2].
        if(table != null && infos.getSlotID() == 0)
            pc.setPasswordValidity(infos, keys[1].toCharArray(), 100);
        else pc.setPasswordValidity(infos, keys[2].toCharArray(), 100);
        // The password is set before this check, so on the throwing call the container already
        // holds it when the exception surfaces.
        if(attempts == 3)
            throw new PasswordException(MessageManager.getMessage(keys[3]), 3001);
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
