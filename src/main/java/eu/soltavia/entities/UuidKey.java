/*
 * Wraps a UUID as a hash-map key, delegating equality and hashing to the wrapped value.
 */
package eu.soltavia.entities;

import java.util.UUID;

public class UuidKey {
    public UuidKey(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid;

    @Override
    public boolean equals(Object obj) {
        return uuid.equals(((UuidKey)obj).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
