/*
 * Validates geographic points and bounding boxes, and tests whether a point's accuracy-widened
 * area lies inside any box. It also blocks the caller until it gets one device location or a
 * timeout passes. Each getCurrentLocation call makes its own instance whose lock is shared by
 * three threads. The caller waits on it, a background thread with its own Looper receives provider
 * fixes through LocationReceiver and notifies, and a Timer task clears waiting and notifies when
 * time runs out. Failures surface as GeolocationSDKException with a negative code, and unexpected
 * exceptions are wrapped as -4700.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides methods to work with location services
 */
public class LocationFinder {
    /**
     * Private listener for location updates
     */
    private class LocationReceiver implements LocationListener {

        private LocationFinder finder;
        /**
         * Latest fix from either provider; each update overwrites it, so the woken caller judges
         * only the newest one.
         */
        private Location location;

        protected LocationReceiver(LocationFinder finder) {
            this.finder = finder;
        }

        public Location getLocation() {
            return location;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Runs on the update thread's Looper; writing under the lock and calling notifyAll
            // wakes the caller blocked in getCurrentLocation.
            synchronized (finder.lock) {
                this.location = location;
                finder.lock.notifyAll();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    private final Object lock = new Object();
    /**
     * Cleared only by the timer task; the caller's wait loop ends once it is false.
     */
    private boolean waiting = true;
    /**
     * Written by the update thread and read in the caller's finally block, hence volatile.
     */
    private volatile Looper looper;

    private LocationFinder() {
    }

    private static GeoPoint fromLocation(Location location) {
        // Location.getTime is in milliseconds; dividing by 1000 gives the seconds GeoPoint takes,
        // dropping the remainder.
        return new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime() / 1000);
    }

    private static GeoPoint shiftLatitude(GeoPoint point, double distance) {
        double lat = point.getLatitude();
        // Metres per degree of latitude as a series in cos(2·lat) and cos(4·lat). At latitude 0 it
        // is 111132.954 − 559.822 + 1.175 = 110574.307 m, so a 100 m shift moves about 0.000904°.
        double metersPerDegree = 111132.954 - 559.822 * Math.cos(Math.toRadians(lat) * 2) + 1.175 * Math.cos(Math.toRadians(lat) * 4);
        // Keeps the divisor positive so the sign of distance alone sets the direction.
        metersPerDegree = (metersPerDegree >= 0) ? metersPerDegree : -metersPerDegree;
        double shiftDegrees = (distance / metersPerDegree);
        // Only the latitude of the result is read, so accuracy and time are 0. The latitude is not
        // clamped and may pass ±90.
        return new GeoPoint(lat + shiftDegrees, point.getLongitude(), 0, 0);
    }

    private void requestUpdates(final Context context, final LocationReceiver listener) {
        // Updates are delivered on the Looper of the registering thread, and the caller's thread
        // is blocked in wait. A separate thread with its own Looper therefore receives them.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                looper = Looper.myLooper();
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    // Each provider is registered in its own try, so a failure for one still lets
                    // the other deliver. A zero interval and zero distance ask for every update.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                } catch (Exception e) {
                }
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                } catch (Exception e) {
                }
                // Dispatches callbacks until getCurrentLocation's finally block quits this looper.
                Looper.loop();
            }

        }).start();
    }

    /**
     * The first failing check decides the code: null, then the four coordinate ranges, then
     * ordering. Min must be strictly below max, so a zero-width box or one whose min longitude
     * exceeds its max is rejected.
     */
    private static void checkBox(BoundingBox box) throws GeolocationSDKException {
        if (box == null) {
            throw new GeolocationSDKException(-4710);
        }
        if (!isValidLatitude(box.getMinLatitude())) {
            throw new GeolocationSDKException(-4711);
        }
        if (!isValidLongitude(box.getMinLongitude())) {
            throw new GeolocationSDKException(-4714);
        }
        if (!isValidLatitude(box.getMaxLatitude())) {
            throw new GeolocationSDKException(-4712);
        }
        if (!isValidLongitude(box.getMaxLongitude())) {
            throw new GeolocationSDKException(-4715);
        }
        // min latitude less than max latitude
        if (box.getMinLatitude() >= box.getMaxLatitude()) {
            throw new GeolocationSDKException(-4713);
        }
        // min longitude less than max longitude
        if (box.getMinLongitude() >= box.getMaxLongitude()) {
            throw new GeolocationSDKException(-4716);
        }
    }

    private static void checkPoint(GeoPoint point) throws GeolocationSDKException {
        if (point == null) {
            throw new GeolocationSDKException(-4705);
        }
        if (!isValidLatitude(point.getLatitude())) {
            throw new GeolocationSDKException(-4706);
        }
        if (!isValidLongitude(point.getLongitude())) {
            throw new GeolocationSDKException(-4707);
        }
    }

    /**
     * The whole list is validated before any containment test, so an invalid box anywhere makes
     * isInsideAnyBox throw even if an earlier box matches. An empty list is an error rather than
     * false.
     */
    private static void checkBoxes(List<BoundingBox> boxes) throws GeolocationSDKException {
        if (boxes == null) {
            throw new GeolocationSDKException(-4708);
        }
        if (boxes.isEmpty()) {
            throw new GeolocationSDKException(-4709);
        }
        for (BoundingBox box : boxes) {
            checkBox(box);
        }
    }

    /**
     * Finds if point falls inside the bounding box.
     */
    private static boolean isInsideBox(GeoPoint point, BoundingBox box) {
        // The point is widened by its accuracy in metres on all four sides, and each edge must lie
        // within the box, bounds inclusive. For accuracy 100 at latitude 0, the box must extend
        // about 0.000904° of latitude and 0.000898° of longitude beyond the point on each side.
        return shiftLatitude(point, -point.getAccuracy()).getLatitude() >= box.getMinLatitude()
                && shiftLatitude(point, point.getAccuracy()).getLatitude() <= box.getMaxLatitude()
                && shiftLongitude(point, -point.getAccuracy()).getLongitude() >= box.getMinLongitude()
                && shiftLongitude(point, point.getAccuracy()).getLongitude() <= box.getMaxLongitude();
    }

    private static GeoPoint shiftLongitude(GeoPoint point, double distance) {
        double latRad = Math.toRadians(point.getLatitude());
        double reducedLat = Math.atan(0.99664719 * Math.tan(latRad));
        // The cosine of the adjusted latitude scales the equatorial 111319.49 m per degree; at 60°
        // this is about 55,800 m. Near ±90° the cosine nears zero, so any nonzero accuracy gives a
        // huge shift and the test fails.
        double metersPerDegree = Math.cos(reducedLat) * (111319.49079327357);
        metersPerDegree = (metersPerDegree >= 0) ? metersPerDegree : -metersPerDegree;
        double shiftDegrees = (distance / metersPerDegree);
        return new GeoPoint(point.getLatitude(), point.getLongitude() + shiftDegrees, 0, 0);
    }

    /**
     * Requests a single point to timeoutSec seconds, searches to obtain a point
     * with accuracy less than accuracy tries to return last known point
     *
     * @param timeoutSec Timeout in seconds, maximal allowed time to find a point
     * @param context Context to obtain location manager
     * @param accuracy Minimal accuracy in meters
     * @return A point if the acquire was OK
     * @throws GeolocationSDKException
     */
    public static GeoPoint getCurrentLocation(int timeoutSec, Context context, double accuracy) throws GeolocationSDKException {
        // Arguments are checked before any system service is touched; with accuracy 0, only a fix
        // reporting 0 m ends the wait early.
        if (timeoutSec <= 0) {
            throw new GeolocationSDKException(-4701);
        }
        if (context == null) {
            throw new GeolocationSDKException(-4718);
        }
        if (accuracy < 0) {
            throw new GeolocationSDKException(-4702);
        }

        final LocationFinder finder = new LocationFinder();
        Location lastLoc = null;
        LocationReceiver receiver = null;
        Timer timer = null;
        try {

            PackageManager pckgManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // A NameNotFoundException here falls to the generic catch and becomes -4700.
            ApplicationInfo applicationInfo = pckgManager.getApplicationInfo(packageName, 0);
            int targetSDKVersion = applicationInfo.targetSdkVersion;
            // Runtime permissions are checked only when the app targets and the device runs API 23
            // or later; either coarse or fine permission is enough.
            if (targetSDKVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean coarseLocationPermissionGranted = false;
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    coarseLocationPermissionGranted = true;
                }
                boolean fineLocationPermissionGranted = false;
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fineLocationPermissionGranted = true;
                }

                if (!coarseLocationPermissionGranted && !fineLocationPermissionGranted) {
                    throw new GeolocationSDKException(-4717);
                }
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Fails at once when neither provider is on, instead of waiting out the timeout.
            if (!network_enabled && !gps_enabled) {
                throw new GeolocationSDKException(-4703);
            }
            receiver = finder.new LocationReceiver(finder);
            timer = new Timer();
            // The timer is armed before updates are requested, so the wait stays bounded even if
            // no fix ever arrives; for timeoutSec 30 it fires after 30000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (finder.lock) {
                        finder.waiting = false;
                        finder.lock.notifyAll();
                    }
                }
            }, timeoutSec * 1000);
            finder.requestUpdates(context, receiver);
            // wait releases the lock so the listener and the timer can take it. After every
            // wake-up, whether from a fix, the timer or a spurious wake, the current fix is
            // examined before waiting is rechecked.
            synchronized (finder.lock) {
                while (finder.waiting) {
                    finder.lock.wait();
                    Location loc = receiver.getLocation();
                    if (loc != null) {
                        // location must not be older than the timeout or one minute, whichever is longer
                        int diff = Math.max(timeoutSec, (60));
                        if (loc.getTime() < System.currentTimeMillis() - diff * (1000)) {
                            continue;
                        }
                        // A fresh but imprecise fix is kept as the fallback and replaced by later
                        // fresh ones.
                        lastLoc = loc;
                        if (loc.getAccuracy() <= accuracy) {
                            break;
                        }
                    }
                }
            }
            // On timeout the last fresh fix is returned even if less accurate than requested; with
            // none, -4704 is thrown.
            if (lastLoc != null) {
                return fromLocation(lastLoc);
            }
            throw new GeolocationSDKException(-4704);
        } catch (GeolocationSDKException e) {
            throw e;
        } catch (Exception e) {
            // Anything else, including InterruptedException from wait, is wrapped as -4700 with
            // the original as cause.
            throw new GeolocationSDKException(-4700, e);
        } finally {
            // Runs on every exit. Quitting the looper ends the update thread if its looper was
            // set, cancelling the timer drops a pending timeout, and removing the receiver
            // unregisters it from both providers.
            if (finder.looper != null) {
                finder.looper.quit();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            if (receiver != null) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(receiver);
            }
        }
    }

    /**
     * Checks if a point falls within one of the specified bounding boxes	
     *
     * @param geoPoint input geopoint
     * @param boundingBoxes bounding boxes list
     * @return true - if geopoint falls within one of the specified bounding boxes
     */
    public static boolean isInsideAnyBox(GeoPoint geoPoint, List<BoundingBox> boundingBoxes) {
        // The inner try turns any failure into GeolocationSDKException; the outer one rethrows it
        // through sneakyThrow, so this checked exception escapes although none is declared.
        try {
            try {
                checkPoint(geoPoint);
                checkBoxes(boundingBoxes);
                // iterate through bounding boxes
                for (BoundingBox box : boundingBoxes) {
                    if (isInsideBox(geoPoint, box)) {
                        return true;
                    }
                }
                return false;
            } catch (GeolocationSDKException e) {
                throw e;
            } catch (Exception e) {
                throw new GeolocationSDKException(-4700, e);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler's flow analysis.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns if location services are on or off.
     *
     * @param context Context to obtain a LocationManager
     * @return true if location services are on, false otherwise
     */
    public static boolean isLocationEnabled(Context context) throws GeolocationSDKException {
        try {
            if (context == null) {
                throw new GeolocationSDKException(-4718);
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // True when either provider is on; permissions are not checked here.
            return (network_enabled || gps_enabled);
        } catch (GeolocationSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new GeolocationSDKException(-4700, e);
        }
    }

    private static boolean isValidLatitude(double lat) {
        // Inclusive bounds; NaN fails both comparisons and is rejected.
        return (lat >= -90 && lat <= 90);
    }

    private static boolean isValidLongitude(double lon) {
        return (lon >= -180 && lon <= 180);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked at run time, and T is inferred as RuntimeException
        // at the call site, so any Throwable is rethrown unchanged.
        throw (T) thrown;
    }

}
