package com.jalsano.jalsano;

// ids config for jalsano api requests
public class Config {
    /**
     * The base URL ends with "/", so callers add paths without a leading slash.
     */
    public static final String serverURL = "https://www.city-portal.example/";
    public static final int appID = R.string.app_id;
}
