/*
 * Holds metadata about a file stored in Google Drive, with its timestamps typed as the Google API
 * client DateTime. id, name and version have setters. toString prints id, name, both timestamps,
 * size and starred, but not version.
 */
package app.model;

import com.google.api.client.util.DateTime;

public class DriveFile {
    private String id;
    private String name;
    private DateTime modifiedTime;
    private int version;
    private long size;
    private DateTime createdTime;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean starred;
    public String getId() {
        return id;
    }
    public int getVersion() {
        return version;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "GoogleDriveFileHolder{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", modifiedTime=" + modifiedTime +
                ", size=" + size +
                ", createdTime=" + createdTime +
                ", starred=" + starred +
                '}';
    }
}
