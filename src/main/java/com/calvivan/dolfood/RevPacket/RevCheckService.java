/*
 * Gson model of a reply that adds a data object holding the android_v and returl strings to the
 * base result fields.
 */
package com.calvivan.dolfood.RevPacket;

import com.google.gson.annotations.SerializedName;

public class RevCheckService extends RevBase {
    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("android_v")
        public String android_v;
        @SerializedName("returl")
        public String returl;
    }
}
