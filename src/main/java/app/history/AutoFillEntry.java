package app.history;

/**
 * One saved login of the autos table: the field names of the form and the encrypted values.
 */
public class AutoFillEntry {
    private final int entryId;
    private final String site;
    private final String idField;
    private final String passwordField;
    private final String userId;
    private final String password;

    public AutoFillEntry(int entryId, String site, String idField, String passwordField, String userId, String password) {
        this.entryId = entryId;
        this.site = site;
        this.idField = idField;
        this.passwordField = passwordField;
        this.userId = userId;
        this.password = password;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getSite() {
        return site;
    }

    public String getIdField() {
        return idField;
    }

    public String getPasswordField() {
        return passwordField;
    }

    /** Encrypted user name, as stored. */
    public String getUserId() {
        return userId;
    }

    /** Encrypted password, as stored. */
    public String getPassword() {
        return password;
    }
}
