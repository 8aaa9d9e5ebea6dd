/*
 * An empty final class with no members and no behavior.
 */
package eu.soltavia.utils;

public final class MarkerHolder {
}
