/*
 * Carries three strings and a state per instance, plus one static string shared by every class
 * that calls getCurrent. The static initializer sets it to an empty string if it is null, so later
 * reads get null only after setCurrent(null).
 */
package pl.com.galmelix.trust;

public class Context {
    /**
     * Process-wide and unsynchronized; every caller of setCurrent replaces the value all other
     * readers see.
     */
    private static String current;
    private String primary;
    private String secondary;
    private String tertiary;
    private ContextState state;

    public String getPrimary() {
        return this.primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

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

    public ContextState getState() {
        return this.state;
    }

    public void setState(ContextState state) {
        this.state = state;
    }

    public static void setCurrent(String value) {
        current = value;
    }

    public static String getCurrent() {
        return current;
    }

    static {
        if (Context.getCurrent() == null) {
            Context.setCurrent("");
        }
    }
}
