/*
 * Mutable holder of six string values, with a getter and setter for each and a copy constructor;
 * nothing is parsed or checked.
 */
package pl.com.galmelix.trust;

/**
 * Scheme information of a trusted list: operator, issue time, sequence, next update.
 */
public class ProviderInfo {
    private String name;
    private String title;
    private String primary;
    private String secondary;
    private String tertiary;
    private String current;

    /**
     * Leaves all six fields null until they are set.
     */
    public ProviderInfo() {
    }

    /**
     * Copies all six fields; as strings are immutable, setters called later on either object leave
     * the other unchanged. A null argument throws NullPointerException.
     */
    public ProviderInfo(ProviderInfo other) {
        this.name = other.name;
        this.title = other.title;
        this.primary = other.primary;
        this.secondary = other.secondary;
        this.tertiary = other.tertiary;
        this.current = other.current;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return issue time of the list
     */
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrimary() {
        return this.primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    /**
     * @return next update time of the list
     */
    public String getSecondary() {
        return this.secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getTertiary() {
        return this.tertiary;
    }

    public void setTertiary(String tertiary) {
        this.tertiary = tertiary;
    }

    public String getCurrent() {
        return this.current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }
}
