/*
 * Pairs a Board with its visibility and display order.
 */
package com.galdarix.lib.model;

public class BoardInfo {
    public boolean visible;
    public int order;
    public Board apis;
}
