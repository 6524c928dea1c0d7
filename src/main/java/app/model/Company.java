/*
 * Immutable value for one signed-in company, holding identity tokens, user contact details, the
 * login type, the encryption key and the database name, plus type and selection flags. Everything
 * is set once in the constructor. isSynced reads signed-in state from the token, and toString
 * prints only identifying fields.
 */
package app.model;

/** One row of master.db's master table: a company the user has signed in to. */
public class Company {
    private String companyName, pubtoken, token, userName, email, telephone, loginType, encKey, dbName;
    private String parentPubtoken, countryCode;
    private int type, selected;
    private long uniqueCode;

    /**
     * Argument order differs from the field declarations: type sits fourth, between token and
     * userName, and selected comes between dbName and parentPubtoken. With this many String
     * parameters, a swapped argument compiles unnoticed.
     */
    public Company(String companyName, String pubtoken, String token, int type, String userName, String email,
                   String telephone, String loginType, String encKey, String dbName, int selected,
                   String parentPubtoken, String countryCode, long uniqueCode) {
        this.companyName = companyName;
        this.pubtoken = pubtoken;
        this.token = token;
        this.type = type;
        this.userName = userName;
        this.email = email;
        this.telephone = telephone;
        this.loginType = loginType;
        this.encKey = encKey;
        this.dbName = dbName;
        this.selected = selected;
        this.parentPubtoken = parentPubtoken;
        this.countryCode = countryCode;
        this.uniqueCode = uniqueCode;
    }

    public String getCompanyName() { return companyName; }

    public String getPubtoken() { return pubtoken; }

    public String getToken() { return token; }

    public int getType() { return type; }

    public String getUserName() { return userName; }

    public String getEmail() { return email; }

    public String getTelephone() { return telephone; }

    public String getLoginType() { return loginType; }

    public String getEncKey() { return encKey; }

    public String getDbName() { return dbName; }

    /**
     * Only the value 1 counts as selected; 0 or any other value reads as not selected.
     */
    public boolean isSelected() { return selected == 1; }

    public String getParentPubtoken() { return parentPubtoken; }

    public String getCountryCode() { return countryCode; }

    /** -1 until the server's getuniquecode answer is stored. */
    public long getUniqueCode() { return uniqueCode; }

    /** A company holds a session token only while it is signed in (MasterInfoManager.resetToken clears it). */
    public boolean isSynced() { return token != null; }

    @Override
    public String toString() {
        // Prints only the name, pubtoken, type, selected flag, parent and country; token, encKey,
        // user name, email and telephone never appear in the text.
        return "Company{" + companyName + ", " + pubtoken + ", type=" + type + ", selected=" + selected
                + ", parent=" + parentPubtoken + ", country=" + countryCode + "}";
    }
}
