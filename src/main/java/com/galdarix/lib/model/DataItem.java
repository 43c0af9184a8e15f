/*
 * Plain holder of a typed content entry, as listed in ApiResponse.datas.
 */
package com.galdarix.lib.model;

public class DataItem {

    public int type;
    public String content;
}
