// Stand-in for Realm Java's schema field attributes.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
