package com.galdarix.lib.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class JsonCache extends RealmObject {

    public String id;
    public String json;

    /**
     * Realm's proxy subclass gets its object context injected here. Plain instances skip this
     * step.
     */
    public JsonCache() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Realm's proxy subclass overrides these realmGet$/realmSet$ accessors to read and write the
     * managed object.
     */
    public String realmGet$id() {
        return id;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public String realmGet$json() {
        return json;
    }

    public void realmSet$json(String json) {
        this.json = json;
    }
}
