/*
 * Callback receiving a selected entry's start text, entry type and event id.
 */
package eu.soltavia.utils;

public interface ItemSelectedListener {
    void onSelected(String eventStart, int hermesEntryType, int eventId);
}
