/*
 * Declares an empty final class with no fields or methods.
 */
package eu.soltavia.utils;

public final class EmptyUtils2 {
}
