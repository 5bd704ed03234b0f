package io.realm;

import android.content.Context;

/**
 * STAND-IN for Realm's RealmConfiguration (Realm Java 1.x, not runnable here): names the store a
 * Realm opens. Every configuration built here names the default store, "default.realm".
 */
public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** The store lives in memory only, so it never needs a migration. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm");
        }
    }
}
