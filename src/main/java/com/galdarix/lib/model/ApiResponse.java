/*
 * Holds a response made of an id, a list of data items and string extras, converted to and from
 * JSON by Gson through its public fields.
 */
package com.galdarix.lib.model;

import java.util.Map;

import com.google.gson.Gson;

public class ApiResponse {
    public String id;
    public DataItem[] datas;
    public Map<String, String> extra;

    public String toJsonString() {
        return new Gson().toJson(this);
    }
    public static ApiResponse FromJsonString(String str) {
        return new Gson().fromJson(str, ApiResponse.class);
    }
}
