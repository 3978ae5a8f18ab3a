package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.platform.security.GeolocationChecker;

import com.cyvevex.digipass.sdk.utils.geolocation.BoundingBox;
import com.cyvevex.digipass.sdk.utils.geolocation.GeoPoint;
import com.cyvevex.digipass.sdk.utils.geolocation.LocationFinder;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.rootdetection.RootDetectionScreen;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Job 14: the response with the client score, whose location part the device's position in the profile's zone
 * gives, once the user allows the location.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    @Test
    public void theScoreTellsInsideFromOutsideTheZoneOnceTheLocationIsAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Activates with password 2468 and confirms screen 23, so the test begins on screen 20
        // with the profile's actions.
        Launcher launcher = ActivationTest.activate(Launcher.start(), "VDS1234567",
                ActivationTest.SERVER.activate("VDS1234567").activationCode, "2468").waitFor(23).tap("OK").waitFor(20);
        // The shadow lets the test hand positions to the listeners that the app registers.
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));

        // The location is asked; refused, the profile's text with the geolocation's code.
        launcher.tap("Response with score").waitUntil(() -> shadowOf(launcher.activity).getLastRequestedPermission() != null
                && shadowOf(launcher.activity).getLastRequestedPermission().requestCode == GeolocationChecker.PERMISSION_REQUEST,
                "the location asked");
        // The answer is handed to the activity by hand, with the checker's own request code, as
        // the system would after the user's refusal.
        launcher.activity.onRequestPermissionsResult(GeolocationChecker.PERMISSION_REQUEST,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        String refused = launcher.answerPopup();
        assertTrue(refused, refused.startsWith("An internal error occurred with code: -4717."));

        // Granted before the next taps, so they go on to the location listener that respondAt
        // waits for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String inside = respondAt(launcher, location, 50.85, 4.35);
        String outside = respondAt(launcher, location, 48.85, 2.35);
        // Only the difference is asserted, not which code belongs to which position.
        assertNotEquals(inside, outside);
    }

    @Test
    public void aPositionWhoseAccuracyReachesPastTheZoneIsNotInside() {
        // 70 m north of the zone's southern edge, known to 100 m (a degree of latitude is about 111 km).
        GeoPoint point = new GeoPoint(50.8 + 70 / 111_000.0, 4.35, 100, 0);
        // The 100 m circle around the point reaches past the southern edge, which is only 70 m
        // (about 0.00063 degrees) away, so the point is not inside although its centre is.
        assertFalse(LocationFinder.isInsideAnyBox(point,
                Collections.singletonList(new BoundingBox(50.8, 4.3, 50.9, 4.4))));
    }

    @Test
    public void aRootDetectionPolicyFailsTheStartThroughItsOwnErrorAndOkEndsTheApp() {
        // The rules that the check reads (conf/signature) are not shipped.
        RootDetectionScreen check = AppContext.getActivationSettings().getRootDetection();
        // The setting is shared by every later start in this process, so it is set back to
        // "ignore" in the finally block.
        check.setPolicy("refuse");
        try {
            // The start stops waiting once a popup shows, and here that popup is the root
            // detection's.
            Launcher launcher = Launcher.start();
            String text = launcher.answerPopup();
            assertTrue(text, text.startsWith("An error occured during Root Detection"));
            assertTrue(launcher.activity.isFinishing());
        } finally {
            check.setPolicy("ignore");
        }
    }

    /** The response of the profile's action with the score, with the device found at this position. */
    private static String respondAt(Launcher launcher, ShadowLocationManager location, double latitude,
            double longitude) throws Exception {
        // Each call starts from screen 20; the first call comes just after the refusal popup.
        launcher.waitFor(20).tap("Response with score");
        // Allows up to 500 × 10 ms = 5 s for the app to register its listener. A location
        // simulated before that reaches no one.
        for (int i = 0; i < 500 && location.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A small accuracy, since a circle that reaches past the zone's edge does not count as
        // inside (see the test above).
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        List<String> texts = launcher.waitFor(24).texts();
        launcher.tap("OK");
        // The code is the text right after its caption.
        return texts.get(texts.indexOf("Your code:") + 1);
    }
}
