/*
 * Immutable record of a device's type, variant, address, coordinates and sync state, whose equals
 * and hashCode compare all six components.
 */
package eu.soltavia.utils;

import eu.soltavia.utils.IntentFilters.InhalerColor;
import eu.soltavia.utils.IntentFilters.InhalerType;

public record DeviceCardKey(InhalerType deviceType,
                            InhalerColor deviceVariant,
                            String address,
                            Double latitude,
                            Double longitude,
                            FindAirOneDeviceCard.SyncTime cardState) {
}
