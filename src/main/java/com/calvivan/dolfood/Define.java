package com.calvivan.dolfood;

public class Define {
    /**
     * The trailing slash is required because Retrofit rejects a baseUrl whose path does not end in
     * '/'. A run points it elsewhere with the system property shop.api.url.
     */
    public static final String BASE_URL = System.getProperty("shop.api.url", "https://admin.store.example/Api/");

    /**
     * Values are in seconds; the API clients apply them with TimeUnit.SECONDS.
     */
    public static final int NET_CONNECT_TIMEOUT = 20;
    public static final int NET_READ_TIMEOUT = 30;

    public static final String SHARE_KEY_UUID = "SHARE_KEY_UUID";
    public static final String SHARE_KEY_TOKEN = "SHARE_KEY_TOKEN";

    public static final String OS_NAME = "ANDROID";
    public static final String SHOP_KEY="YOUR_SHOP_KEY";
}
