// Stand-in for realm-android (its native core does not run on the JVM): the interface Realm's
// generated proxy classes implement. The stand-in generates no proxies, so nothing implements it.
package io.realm.internal;

/** Implemented by managed (proxy) Realm objects. */
public interface RealmObjectProxy {

    /** Binds the proxy to the Realm it was read from. */
    void realm$injectObjectContext();
}
