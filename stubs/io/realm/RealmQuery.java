package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for Realm's query: matches public fields of the stored objects by name. */
public class RealmQuery<E extends RealmObject> {

    private final List<E> matches = new ArrayList<E>();

    /**
     * Takes a snapshot at construction; Realm's queries run on findAll and its results follow
     * later changes.
     */
    RealmQuery(List<RealmObject> store, Class<E> type) {
        synchronized (store) {
            for (RealmObject object : store) {
                if (type.isInstance(object)) {
                    matches.add(type.cast(object));
                }
            }
        }
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return keep(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return keep(field, value);
    }

    private RealmQuery<E> keep(String field, Object value) {
        for (int i = matches.size() - 1; i >= 0; i--) {
            try {
                E object = matches.get(i);
                if (!Objects.equals(object.getClass().getField(field).get(object), value)) {
                    matches.remove(i);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No field " + field, e);
            }
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(matches);
    }
}
