// Stand-in for Realm Java's base class of stored classes; the in-memory store reads their fields directly.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
