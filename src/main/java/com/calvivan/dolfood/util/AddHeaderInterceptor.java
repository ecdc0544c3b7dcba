/*
 * An OkHttp interceptor that rebuilds each request with five weedshop* headers: the deep-link
 * scheme string, Define.SHOP_KEY, Define.OS_NAME, the UUID stored in CustomPreferences and the
 * app's version name. Every value is read again on each request, so a UUID saved later shows up on
 * the next call.
 */
package com.calvivan.dolfood.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvivan.dolfood.Define;
import com.calvivan.dolfood.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the same weedshop* headers that BaseActivity.getWebViewHeader gives the web views to every
 * API request.
 */
public class AddHeaderInterceptor implements Interceptor {
    private final Context mContext;

    /**
     * Falls back to the given context only when getApplicationContext returns null.
     */
    public AddHeaderInterceptor(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // addHeader appends rather than replaces, so a request that already carries one of these
        // names ends up with both values.
        Request request = chain.request().newBuilder()
                .addHeader("weedshopscheme", mContext.getString(R.string.app_deeplink_scheme))
                .addHeader("weedshopkey", Define.SHOP_KEY)
                .addHeader("weedshopdeviceos", Define.OS_NAME)
                .addHeader("weedshopuuid", CustomPreferences.getString(mContext, Define.SHARE_KEY_UUID, ""))
                .addHeader("weedshopappv", getAppVersion())
                .build();
        return chain.proceed(request);
    }

    /**
     * Returns "1.0" both when the package is not found and when it has no versionName.
     */
    private String getAppVersion() {
        try {
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "1.0";
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }
}
