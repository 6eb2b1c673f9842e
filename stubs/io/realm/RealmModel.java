// Stand-in for Realm's io.realm.RealmModel (Realm's runtime is native and cannot load on the JVM).
package io.realm;

public interface RealmModel {
}
