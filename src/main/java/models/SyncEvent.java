package models;

/** A sync event passed to SyncManager's listeners; its receivers read nothing from it. */
public class SyncEvent {
}
