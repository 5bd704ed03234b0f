package io.realm;

/**
 * STAND-IN for Realm's RealmObject (Realm Java 1.x, not runnable here): the base class of the
 * stored models. A model is stored as it is, so its setters change the stored object at once.
 */
public abstract class RealmObject {
}
