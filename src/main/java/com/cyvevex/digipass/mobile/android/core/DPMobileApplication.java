package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import app.platform.security.AppUiController;
import app.platform.security.AssetProfileProvider;
import app.platform.security.BiometricAuthManager;
import app.platform.security.DeviceIdProvider;
import app.platform.security.DeviceInfo;
import app.platform.security.FallbackDialog;
import app.platform.security.FileStorage;
import app.platform.security.GeolocationChecker;
import app.platform.security.HttpTransport;
import app.platform.security.NotificationRegistrar;
import app.platform.security.SecretKeyProvider;
import app.platform.security.SecureStorage;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

/**
 * Holds process-wide state as statics, so every getter returns whatever the last call stored;
 * nothing is reset when activities change.
 */
public class DPMobileApplication extends Application {
    private static AssetManager assetManager;

    /**
     * The pixel density of the device, -1 until {@link #initDensity(Display)} is called.
     */
    private static int densityDpi = -1;

    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Must be set before the properties load, because StaticProperties.openStream reads
            // through this asset manager.
            assetManager = this.getAssets();

            // Installs the concrete instance before loadAll, which calls getInstance and would
            // otherwise have no instance to load into.
            StaticProperties.initialize();

            // Load the static properties
            AbstractStaticProperties.getInstance().loadAll();

            // managers setup
            DeviceIdProvider.install();
            ContextDataManager.initialize();
            SecureStorage.install(this);
            FileStorage.install(this);
            HttpTransport.install();
            AppUiController.install();
            SecretKeyProvider.install();
            GeolocationChecker.install(this);
            DeviceInfo.install();
            AssetProfileProvider.install();
            BiometricAuthManager.install(this);
            FallbackDialog.install();
            NotificationRegistrar.install(this);
        } catch (final Exception e) {
            e.printStackTrace();
            // ErrorReporter needs a current activity; during onCreate none has been set yet unless
            // setCurrentActivity ran earlier, and without one the trace printed above reports it.
            if (currentActivity != null) {
                ErrorReporter.showError(e);
            }
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(final Activity activity) {
        DPMobileApplication.currentActivity = activity;
    }

    /**
     * Depends on a current activity being set; with none, this throws a NullPointerException.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(DPMobileApplication.getCurrentActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getTelephonyDeviceId() {
        // Same activity requirement as getAndroidId; reading the device id also needs the
        // phone-state permission.
        return ((TelephonyManager) getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Until called, getDensityDpi returns -1; a later call overwrites the earlier value.
     */
    public static void initDensity(final Display display) {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        DPMobileApplication.densityDpi = displaymetrics.densityDpi;
    }

}
