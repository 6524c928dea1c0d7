package app.model;

/** A failed sync call kept in syncerror_info, keyed by api and token (the bill's id or token). */
public class BillSyncError {
    private String api, args, token, errorCode, date;

    public BillSyncError(String api, String args, String token, String errorCode, String date) {
        this.api = api;
        this.args = args;
        this.token = token;
        this.errorCode = errorCode;
        this.date = date;
    }

    public String getApi() { return api; }

    public String getArgs() { return args; }

    public String getToken() { return token; }

    public String getErrorCode() { return errorCode; }

    public String getDate() { return date; }
}
