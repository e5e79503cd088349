/*
 * Wraps PKCS#11 errors as a CryptoException that carries a raw error code and its own message
 * text. Built from a PKCS11Exception, it copies the code and, while the static resource table is
 * set, replaces the message with a MessageManager lookup for a few known codes. Built from a
 * string, it works the other way, mapping a known message key back to a PKCS#11 code or falling
 * back to vendor-defined. The static initializer installs a five-slot resource table and decodes
 * nineteen message keys, six of which are published as constants.
 */
package pl.com.galmelix.crypto.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * Klasa opakowuje błędy zwracane z implementacji interfejsu PKCS11.
 */
public class ProviderException extends CryptoException {

    private static final long serialVersionUID = -1496183010847598654L;

    static {
        // Installing the table here means getResourceTable is non-null once the class is
        // initialised, unless setResourceTable(null) is called later; LoggingPasswordHandler and
        // ProvidersDescription change their behaviour on this value.
        setResourceTable(new AbstractXmlNode[5]);
        // the message keys are stored encoded in two strings and decoded once here
        String[] keys = new String[19];
        int count = decode("", 21, 72, keys, 0);
        decode("", 38, 34, keys, count);
        messageKeys = keys;
        messageKey0 = keys[0];
        messageKey14 = keys[14];
        messageKey4 = keys[4];
        messageKey7 = keys[7];
        messageKey10 = keys[10];
        messageKey3 = keys[3];
    }

    private static final String[] messageKeys;
    public static final String messageKey4;
    public static final String messageKey7;
    public static final String messageKey0;
    public static final String messageKey10;
    public static final String messageKey14;
    public static final String messageKey3;
    
	/**
	 * Added in getCode; for example CKR_PIN_INVALID, 0xa1 = 161, becomes 3361.
	 */
	private final int errorCodeBase = 3200;

    private long errorCode;

    /**
     * Starts empty, so an instance built from a PKCS11Exception while the resource table is null
     * reports "" from getMessage.
     */
    private String message = "";

    private static AbstractXmlNode[] resourceTable;

    /**
     * Decodes the length-prefixed chunks of {@code encoded} into {@code target},
     * starting at {@code index}; returns the index after the last stored key.
     */
    private static int decode(String encoded, int firstLength, int key, String[] target, int index) {
        int[] mask = { 118, 32, 55, 126, 96, 121, 68 };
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
     * Tłumaczy kod błędu {@link PKCS11Exception#getErrorCode()}
     */
    public String translateMessage(long code) {
        // The long is cast to int, so only the low 32 bits are compared. Only 0xa0, 0xa1 and 0xe0
        // produce text; every other code returns null. For 0xa1 and 0xe0 it uses keys 18 and 12,
        // not the keys 11 and 17 that translateErrorMessage uses.
        switch ((int) code) {
        case 0xa0:
            return MessageManager.getMessage(messageKeys[16]);
        case 0xa1:
            return MessageManager.getMessage(messageKeys[18]);
        case 0xe0:
            return MessageManager.getMessage(messageKeys[12]);
        }
        return null;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getCode() {
        // The cast happens before the addition; 0x80000000L becomes Integer.MIN_VALUE, giving
        // -2147483648 + 3200 = -2147480448.
        return (int) errorCode + errorCodeBase;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns this class's field rather than the text passed to the superclass constructor.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void translateErrorMessage(PKCS11Exception e) {
        if (getResourceTable() != null) {
            // Codes not listed fall through to the PKCS11Exception's own message.
            switch ((int) e.getErrorCode()) {
            case 0x0003:
                setMessage(MessageManager.getMessage(messageKeys[1]));
                break;
            case 0xe0:
                setMessage(MessageManager.getMessage(messageKeys[17]));
                break;
            case 0xa1:
                setMessage(MessageManager.getMessage(messageKeys[11]));
                break;
            case 0xa3:
                setMessage(MessageManager.getMessage(messageKeys[15]));
                break;
            case 0xa4:
                setMessage(MessageManager.getMessage(messageKeys[13]));
                break;
            default:
                setMessage(e.getMessage());
            }
        }

    }

    public ProviderException(PKCS11Exception e) {
        super(e.getMessage());
        this.setErrorCode(e.getErrorCode());
        this.translateErrorMessage(e);
    }

    public ProviderException(String message) {
        super(message);
        AbstractXmlNode[] resources = getResourceTable();

        setMessage(message);

        // On this early return errorCode stays 0, so getCode returns 3200.
        if (resources == null || message == null) {
            return;
        }

        // The switch on hashCode narrows the candidates, and equals confirms the match because
        // different strings can share a hash; a hash hit with different text breaks out to the
        // vendor-defined fallback.
        switch (message.hashCode()) {
        case -1094970817:
            if (message.equals(messageKeys[5])) {
                setErrorCode(0x03); // CKR_SLOT_ID_INVALID
                return;
            }
            break;
        case 2058971448:
            if (message.equals(messageKeys[8])) {
                setErrorCode(0xa1); // CKR_PIN_INVALID
                return;
            }
            break;
        case -1210048922:
            if (message.equals(messageKeys[9])) {
                setErrorCode(0xa3); // CKR_PIN_EXPIRED
                return;
            }
            break;
        case -721428076:
            if (message.equals(messageKeys[2])) {
                setErrorCode(0xe0); // CKR_TOKEN_NOT_PRESENT
                return;
            }
            break;
        case 568314761:
            if (message.equals(messageKeys[6])) {
                setErrorCode(0xa4); // CKR_PIN_LOCKED
                return;
            }
            break;
        }
        // Any message that matches none of the known keys ends up here.
        setErrorCode(0x80000000L); // CKR_VENDOR_DEFINED
    }

    /**
     * The table is static, so replacing it affects every instance and every class that reads it.
     */
    public static void setResourceTable(final AbstractXmlNode[] resourceTable) {
        ProviderException.resourceTable = resourceTable;
    }

    public static AbstractXmlNode[] getResourceTable() {
        return resourceTable;
    }
}
