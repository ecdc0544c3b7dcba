/*
 * Holds process-wide state for the app. onCreate sets the static reference that getInstance
 * returns; other code then reads and writes navigation and drawer data, several URLs and a
 * first-call flag through the getters and setters. At startup MultiDex is installed and the ad
 * tracker is started when its id resource is non-empty. A registered lifecycle callback counts
 * started activities to keep mAppStatus current, and isForeground reads that status.
 */
package com.calvivan.dolfood;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.kakao.ad.tracker.KakaoAdTracker;
import com.calvivan.dolfood.RevPacket.RevMainInfo;
import com.calvivan.dolfood.util.MhLog;
import com.calvivan.dolfood.util.Util;

public class BaseApplication extends Application {

    /**
     * Returns null until onCreate has run, because the field is only assigned there.
     */
    public static BaseApplication getInstance() { return baseApplication; }
    private static BaseApplication baseApplication;

    private AppStatus mAppStatus = AppStatus.BACKGROUND;
    private final String LOG_TAG = "ABXRM_HYBRID";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are loaded before onCreate or any
        // other app code runs.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already works for code reached later in onCreate and
        // for components such as the push service.
        baseApplication = this;

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
        } catch (Exception e){
            MhLog.e("error w/ " + e.getMessage(), e);
        }

        try {
            String _kakaoId = getString(R.string.kakao_ad_track_id);
            // An empty id string skips tracker setup. Any exception from the lookup or the init is
            // caught, so startup continues either way.
            if(!Util.isEmptyStr(_kakaoId)){
                if(!KakaoAdTracker.isInitialized())
                    KakaoAdTracker.getInstance().init(getApplicationContext(),_kakaoId);
            }
        } catch (Exception e) {
        }

        // Until the first activity starts, mAppStatus keeps its initial BACKGROUND value.
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
    }
    public RevMainInfo.Navigation navigationInfo;
    public RevMainInfo.Navigation getNavigationInfo(){
        return this.navigationInfo;
    }
    public void setNavigationInfo(RevMainInfo.Navigation navigation){
        navigationInfo = navigation;
    }

    public RevMainInfo.DrawerInfo drawerInfo;
    public RevMainInfo.DrawerInfo getDrawerInfo(){
        return this.drawerInfo;
    }
    public void setDrawerInfo(RevMainInfo.DrawerInfo drawerInfo){
        this.drawerInfo = drawerInfo;
    }

    //링크 여부
    public String appendUrl;
    public String getAppendUrl(){ return appendUrl; }
    public void setAppendUrl(String append) {appendUrl = append; }

    //메인 url
    public String mainUrl;
    public String getMainUrl(){ return mainUrl; }
    public void setMainUrl(String main_url) {
        mainUrl = main_url;
    }

    //최초 call
    public boolean alreadyCall = false;
    public void setAlreadyCall(boolean bln){  this.alreadyCall =bln;  }
    public boolean isAlreadyCalled(){
        return this.alreadyCall    ;
    }

    //sub url
    public String subUrl;
    public void setSubUrl(String subUrl){ this.subUrl = subUrl;}
    public String getSubUrl(){return this.subUrl;}

    public AppStatus getAppStatus() {  return mAppStatus;  }

    /**
     * Relies on the enum's declaration order. BACKGROUND is ordinal 0, so both
     * RETURNED_TO_FOREGROUND and FOREGROUND count as foreground.
     */
    public boolean isForeground() {  return mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();  }

    /**
     * Keep BACKGROUND first, because isForeground compares ordinals.
     */
    public enum AppStatus {
        BACKGROUND, // 활동하지 않은 것.
        RETURNED_TO_FOREGROUND, // 활동하다가 활동함.
        FOREGROUND; // 평범한 활동.
    }

    private boolean isBackground = false;
    public class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Counts activities that are between onStart and onStop. Only the started and stopped
         * callbacks change it.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            running++;
            // Example: a launch or return takes the count from 0 to 1 and gives
            // RETURNED_TO_FOREGROUND. A second activity starting on top makes 2, which gives
            // FOREGROUND.
            if(running == 1) {
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if(running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
            MhLog.d("카운트 : " + running);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            running--;
            // Only the last stop sets BACKGROUND. Going from 2 to 1 leaves the status as it was.
            if(running == 0){
                mAppStatus = AppStatus.BACKGROUND;
            }
        }

    }
}
