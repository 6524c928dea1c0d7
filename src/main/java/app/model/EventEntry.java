package app.model;

/** A count of calls to one API, as apiprofile_info keeps it. */
public class EventEntry {
    private String apiName;
    private int count;

    public EventEntry(String apiName, int count) {
        this.apiName = apiName;
        this.count = count;
    }

    public String getApiName() { return apiName; }

    @Override
    public String toString() { return apiName + ": " + count; }
}
