package io.realm;

/** Stand-in for Realm's stored object base: knows the store that holds it. */
public abstract class RealmObject {

    java.util.List<RealmObject> store;

    public final void deleteFromRealm() {
        // An unmanaged object passes silently; Realm throws.
        if (store != null) {
            store.remove(this);
            store = null;
        }
    }
}
