// Stand-in for Realm's io.realm.RealmObject: a plain object whose non-static fields the stand-in Realm stores.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
