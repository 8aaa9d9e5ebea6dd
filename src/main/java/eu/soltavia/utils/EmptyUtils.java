/*
 * Declares an empty final class with no members.
 */
package eu.soltavia.utils;

public final class EmptyUtils {
}
