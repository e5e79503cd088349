package pl.com.galmelix.trust;

/**
 * State of a trust service found in a trusted list: its type and its status identifiers.
 */
public class ContextState {
    /**
     * Both stay null until set; the identifier text is stored as given, with no check.
     */
    private String primary;
    private String secondary;

    /**
     * @return the service type identifier (a URI of ETSI TS 119 612)
     */
    public String getPrimary() {
        return this.primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    /**
     * @return the service status identifier (a URI of ETSI TS 119 612)
     */
    public String getSecondary() {
        return this.secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
