package pl.com.galmelix.trust;

/**
 * Data of a trust service taken from a trusted list, current or from the service's history.
 */
public class ServiceState extends ContextState {
    private String name;
    private String certBytes;
    private String subject;
    private String statusStartingTime;
    private String extra;
    private String flag;
    /**
     * False for the current data of a service, true for data from a history entry; read with
     * isActive.
     */
    private boolean fromHistory;

    public ServiceState() {
    }

    /**
     * Type and status are taken through getPrimary and getSecondary; the rest are this class's own
     * fields. A null argument throws NullPointerException.
     */
    public ServiceState(ServiceState other) {
        setPrimary(other.getPrimary());
        setSecondary(other.getSecondary());
        this.name = other.name;
        this.certBytes = other.certBytes;
        this.subject = other.subject;
        this.statusStartingTime = other.statusStartingTime;
        this.extra = other.extra;
        this.flag = other.flag;
        this.fromHistory = other.fromHistory;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the service type identifier.
     */
    public void setActive2(String type) {
        // The type has no field here; it is kept through setPrimary.
        setPrimary(type);
    }

    /**
     * Sets the service status identifier.
     */
    public void setKeyUsage(String status) {
        // The status has no field here; it is kept through setSecondary.
        setSecondary(status);
    }

    public void setCertBytes(String certBytes) {
        this.certBytes = certBytes;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return the time from which the status holds
     */
    public String getQualified() {
        return this.statusStartingTime;
    }

    public void setQualified(String statusStartingTime) {
        this.statusStartingTime = statusStartingTime;
    }

    /**
     * @return the text of the first service information extension
     */
    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getFlag() {
        return this.flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * @return whether the data come from an entry of the service's history
     */
    public boolean isActive() {
        return this.fromHistory;
    }

    public void setActive(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }
}
