package pl.com.galmelix.trust;

/**
 * Information of a trusted list as the task results report it.
 */
public class TlInfoWrapper extends ProviderInfo {

    public TlInfoWrapper() {
    }

    /**
     * Copies every field of the information; a null argument throws NullPointerException.
     */
    public TlInfoWrapper(ProviderInfo info) {
        super(info);
    }
}
