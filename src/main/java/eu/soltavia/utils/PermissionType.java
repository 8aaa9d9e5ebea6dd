/*
 * Names which permissions are involved: Bluetooth, location, or both together.
 */
package eu.soltavia.utils;

public enum PermissionType {
    BT,
    LOC,
    BT_AND_LOC
}
