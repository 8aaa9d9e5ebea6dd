/*
 * Empty final class declaring no fields, constructors or methods.
 */
package eu.soltavia.utils;

public final class PlaceholderUtils2 {
}
