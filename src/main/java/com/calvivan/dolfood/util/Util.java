package com.calvivan.dolfood.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public class Util {
    public static boolean isEmptyStr(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Joins the entries as "k1=v1,k2=v2"; callers wrap the result as "weedshopagent{...}".
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Opens the market page of the package the intent names.
     */
    public static void gotoMarket(Intent intent, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
    }
}
