/*
 * Holds one dose row: a name, a count, an enabled flag and a nullable color.
 */
package eu.soltavia.utils;

public record DoseEntry(String name,
                        int count,
                        boolean enabled,
                        Integer color) {
}
