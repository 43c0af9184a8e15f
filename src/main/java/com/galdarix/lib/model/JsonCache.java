/*
 * Realm-persisted pair of an id and a JSON string.
 */
package com.galdarix.lib.model;

import io.realm.RealmObject;

public class JsonCache extends RealmObject {

    public String id;
    public String json;
}
