// Stand-in for Realm Java's list field type; stored objects hold their own copy of it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
