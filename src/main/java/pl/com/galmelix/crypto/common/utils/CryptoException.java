package pl.com.galmelix.crypto.common.utils;

/**
 * Crypto Exception
 */
public class CryptoException extends Exception {
    private static final long serialVersionUID = 5798821575359382402L;

    private int code;
    private static boolean active = false;

    static {
        if (isInactive()) {
            setActive(true);
        }
    }

    /**
     * Constructor with arguments
     *
     * @param message Message
     * @param Code    Code
     */
    public CryptoException(int Code, String message) {
        super(message);
        this.code = Code;
    }

    public CryptoException(String message, int Code) {
        super(message);
        this.code = Code;
    }

    /**
     * Get Code
     *
     * @return int Code
     */
    public int getCode() {
        return code;
    }

    /**
     * Constructor with arguments
     *
     * @param message Message
     */
    public CryptoException(String message) {
        super(message);
    }

    /**
     * Constructor with arguments
     *
     * @param message Message
     * @param cause   Throwable
     */
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void setActive(boolean active) {
        CryptoException.active = active;
    }

    public static boolean getActive() {
        return active;
    }

    public static boolean isInactive() {
        return !getActive();
    }
}
