/*
 * Empty final class with no members, fields or behaviour.
 */
package eu.soltavia.utils;

public final class PlaceholderReminders {
}
