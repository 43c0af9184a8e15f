/*
 * Plain holder of the app name, version code and flags for ads and review.
 */
package com.galdarix.lib.model;

public class AppConfig {
    public String name;
    public String versionCode;
    public boolean showAdmob;
    public boolean showCauly;
    public boolean review;
}
