package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Realm: an object store kept in memory, one per configuration, shared by every Realm of it. */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, List<RealmObject>> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    static Context context;

    private final List<RealmObject> store;
    private List<RealmObject> created;

    private Realm(List<RealmObject> store) {
        this.store = store;
    }

    private static synchronized List<RealmObject> storeOf(RealmConfiguration configuration) {
        List<RealmObject> store = stores.get(configuration.path);
        if (store == null) {
            store = Collections.synchronizedList(new ArrayList<RealmObject>());
            stores.put(configuration.path, store);
        }
        return store;
    }

    /** Initialises Realm with the app context. */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(storeOf(configuration));
    }

    /** Empties the configuration's store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Only clears memory; Realm deletes the files and throws while instances of the
        // configuration are open.
        storeOf(configuration).clear();
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<E>(store, type);
    }

    /**
     * Works outside a transaction too, where Realm throws IllegalStateException.
     */
    public <E extends RealmObject> E createObject(Class<E> type) {
        E object;
        try {
            object = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a public no-argument constructor", e);
        }
        object.store = store;
        store.add(object);
        if (created != null) {
            created.add(object);
        }
        return object;
    }

    public void beginTransaction() {
        created = new ArrayList<RealmObject>();
    }

    public void commitTransaction() {
        created = null;
    }

    /** Runs the transaction; what it created is dropped again if it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            for (RealmObject object : created) {
                object.deleteFromRealm();
            }
            created = null;
            throw e;
        }
        commitTransaction();
    }

    public void close() {
    }
}
