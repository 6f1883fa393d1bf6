package io.realm.exceptions;

/** Stand-in for Realm's exception for a stored schema that no longer matches. */
public class RealmMigrationNeededException extends RuntimeException {

    /**
     * Message only; Realm's constructor also takes the path.
     */
    public RealmMigrationNeededException(String message) {
        super(message);
    }
}
