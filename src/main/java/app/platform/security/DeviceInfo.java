/*
 * Registers, through install(), a scoring manager that reports the device's Android release string
 * as its name and always 0 as its version.
 */
package app.platform.security;

import android.os.Build;

import com.cyvevex.dp4mobile.common.managers.AbstractScoringManager;

/**
 * A simple information retriever.
 */
public class DeviceInfo extends AbstractScoringManager {
    @Override
    public String getScoreName() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public int getScoreVersion() {
        return 0;
    }

    public static void install() {
        AbstractScoringManager.instance = new DeviceInfo();
    }
}
