// Stand-in for Facebook's deferred app link service (AppLinkData): it answers with no link unless
// a test has set one through setDeferredAppLinkData.
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static Bundle deferredArgs;

    private final Bundle argumentBundle;

    private AppLinkData(Bundle argumentBundle) {
        this.argumentBundle = argumentBundle;
    }

    /**
     * For tests only: the arguments the next fetches answer with; null means no deferred link.
     */
    public static void setDeferredAppLinkData(Bundle args) {
        deferredArgs = args;
    }

    /**
     * Calls the handler at once, on the calling thread.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Bundle args = deferredArgs;
        handler.onDeferredAppLinkDataFetched(args == null ? null : new AppLinkData(args));
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }
}
