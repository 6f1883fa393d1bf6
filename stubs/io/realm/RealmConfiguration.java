package io.realm;

import java.io.File;

/** Stand-in for Realm's configuration: names the store, a file in the app's files folder. */
public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private final File folder;

        /**
         * No name, version or migration options.
         */
        public Builder() {
            if (Realm.context == null) {
                throw new IllegalStateException("Call Realm.init before building a configuration");
            }
            folder = Realm.context.getFilesDir();
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, "default.realm").getPath());
        }
    }
}
