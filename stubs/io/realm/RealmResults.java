package io.realm;

import java.util.AbstractList;
import java.util.List;

/** Stand-in for Realm's query results: the objects found. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items;

    /**
     * Not live here, unlike Realm's auto-updating results.
     */
    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
