/*
 * Gson-mapped base for server replies, carrying the shared result and message strings.
 */
package com.calvivan.dolfood.RevPacket;

import com.google.gson.annotations.SerializedName;

public class RevBase {
    @SerializedName("result")
    public String result;

    @SerializedName("message")
    public String message;
}
