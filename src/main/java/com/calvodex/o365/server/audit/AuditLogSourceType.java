/*
 * Maps the numeric source type ids 1 to 5 to the content type strings used by the management
 * activity API.
 */
package com.calvodex.o365.server.audit;

/** A PROFILE_SOURCE_TYPE id and its management activity API content type. */
public enum AuditLogSourceType {
    AZURE_ACTIVE_DIRECTORY(1, "Audit.AzureActiveDirectory"),
    EXCHANGE(2, "Audit.Exchange"),
    SHAREPOINT(3, "Audit.SharePoint"),
    GENERAL(4, "Audit.General"),
    DLP(5, "DLP.All");

    private final int id;
    private final String value;

    AuditLogSourceType(int id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Linear search over the five constants; any other id throws IllegalArgumentException.
     */
    public static AuditLogSourceType getAuditLogSoureType(int id) {
        for (AuditLogSourceType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown audit log source type: " + id);
    }

    public String getValue() {
        return value;
    }
}
