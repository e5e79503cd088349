package pl.com.galmelix.trust;

/**
 * Types of trust services that decide a qualified status (ETSI TS 119 612 identifiers).
 */
public enum ServiceType {
    SvcTypeCAQC("http://uri.etsi.org/TrstSvc/Svctype/CA/QC"),
    SvcTypeCRLQC("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/CRL/QC"),
    SvcTypeOCSPQC("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP/QC"),
    SvcTypeTSAQTST("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST"),
    SvcTypeNationalRootQC("http://uri.etsi.org/TrstSvc/Svctype/NationalRootCA-QC");

    private final String uri;

    ServiceType(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * @return the type with the identifier, or null for another type
     */
    public static ServiceType of(String identifier) {
        // Null gives null rather than an exception.
        if (identifier == null) {
            return null;
        }
        // Blanks around the value are ignored; the identifier matches ignoring case, the constant
        // name only exactly, so "svctypecaqc" gives null.
        String value = identifier.trim();
        for (ServiceType type : values()) {
            if (type.uri.equalsIgnoreCase(value) || type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
