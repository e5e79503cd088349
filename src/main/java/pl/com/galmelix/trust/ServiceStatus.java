package pl.com.galmelix.trust;

/**
 * Statuses of trust services that decide a qualified status (ETSI TS 119 612 identifiers;
 * the national level recognition also under its older identifier).
 */
public enum ServiceStatus {
    Granted("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted"),
    RecognisedAtNationalLevel("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel",
            "http://uri.etsi.org/TrstSvc/Svcstatus/recognisedatnationallevel");

    private final String[] uris;

    ServiceStatus(String... uris) {
        this.uris = uris;
    }

    public String getUri() {
        // The first identifier is the one reported; later ones are only accepted by of.
        return uris[0];
    }

    /**
     * @return the status with the identifier, or null for another status
     */
    public static ServiceStatus of(String identifier) {
        if (identifier == null) {
            return null;
        }
        // Blanks around the value are ignored; constant names match exactly, identifiers ignoring
        // case. Both national level identifiers give RecognisedAtNationalLevel.
        String value = identifier.trim();
        for (ServiceStatus status : values()) {
            if (status.name().equals(value)) {
                return status;
            }
            for (String uri : status.uris) {
                if (uri.equalsIgnoreCase(value)) {
                    return status;
                }
            }
        }
        return null;
    }
}
