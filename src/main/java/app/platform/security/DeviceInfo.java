package app.platform.security;

import android.os.Build;

/**
 * A simple information retriever.
 */
public class DeviceInfo extends com.cyvevex.dp4mobile.common.managers.j {
    @Override
    public String c() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public int b() {
        // Always reports 0.
        return 0;
    }

    public static void install() {
        com.cyvevex.dp4mobile.common.managers.j.a = new DeviceInfo();
    }
}
