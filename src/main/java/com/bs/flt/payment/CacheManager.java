/*
 * Stores strings in the app-wide SharedPreferences file "ACache". get builds a new wrapper on
 * every call, but all of them read and write the same file.
 */
package com.bs.flt.payment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存 (启动图片地址、地区代码)
 */
public class CacheManager {
    private SharedPreferences store;

    private CacheManager(Context ctx) {
        // Mode 0 is MODE_PRIVATE. Using the application context keeps a passed Activity from being
        // held.
        store = ctx.getApplicationContext().getSharedPreferences("ACache", 0);
    }

    public static CacheManager get(Context ctx) {
        return new CacheManager(ctx);
    }

    public void put(String key, String value) {
        // commit writes before it returns, and its success result is dropped.
        store.edit().putString(key, value).commit();
    }

    public String getAsString(String key) {
        // A missing key gives null.
        return store.getString(key, null);
    }
}
