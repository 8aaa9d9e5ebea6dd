/*
 * An interface with no methods, so implementing it adds only a type.
 */
package eu.soltavia.utils;

public interface ItemMarker {
}
