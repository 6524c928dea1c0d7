package app.model;

/**
 * One asynctask_info row. The constructor does not check that the flags are 0 or 1.
 */
public class Range {

    private String token;
    private int type;
    private int smsFlag;
    private int emailFlag;

    public Range(String token,int type,int smsFlag,int emailFlag){
        this.token = token;
        this.type = type;
        this.smsFlag = smsFlag;
        this.emailFlag = emailFlag;
    }

    public int getEmailFlag() {
        return emailFlag;
    }

    public int getSmsFlag() {
        return smsFlag;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
