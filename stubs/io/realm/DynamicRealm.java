// Stand-in for Realm Java's schema-level Realm handed to a migration; the in-memory store never needs one.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
