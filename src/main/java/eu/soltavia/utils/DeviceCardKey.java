package eu.soltavia.utils;

import eu.soltavia.utils.Device.DeviceColor;
import eu.soltavia.utils.Device.DeviceType;

/**
 * A record key for a device card. Equality compares all six components, so a change in coordinates
 * or sync state gives a different key.
 */
public record DeviceCardKey(DeviceType deviceType,
                            DeviceColor deviceVariant,
                            String address,
                            Double latitude,
                            Double longitude,
                            FindAirOneDeviceCard.SyncTime cardState) {
}
