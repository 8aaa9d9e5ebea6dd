package eu.soltavia.utils;

/**
 * The change a journal record went through; sent as the "noteExtra" of a "noteReceiver" broadcast.
 */
public enum RecordChangeType {
    NOTE_ADDED,
    NOTE_UPDATED,
    SYMPTOMS_ADDED,
    SYMPTOMS_UPDATED,
    PEF_ADDED,
    PEF_UPDATED
}
