/*
 * Describes a board by name, action and order, passed around as JSON, as SearchActivity reads it
 * from an intent extra.
 */
package com.galdarix.lib.model;

import com.google.gson.Gson;

public class Board {
    public String name;
    public String action;
    public int order;

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * JSON that Gson rejects yields an empty Board instead of an exception.
     */
    public static Board FromJsonString(String value) {
        Gson parser = new Gson();
        try {
            return parser.fromJson(value, Board.class);
        } catch (Exception e) {
            return new Board();
        }
    }
}
