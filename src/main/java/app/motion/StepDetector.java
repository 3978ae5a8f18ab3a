package app.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * StepDetector — listens to the accelerometer and notifies the listener once
 * the high-pass filtered acceleration has peaked above the threshold often enough.
 *
 * Device-specific parameters (adjusted per hardware model):
 *   - Threshold:   peak value from which a sample counts as movement
 *   - Step target: number of counted peaks needed to notify the listener
 */
public class StepDetector implements SensorEventListener {

    // ------------------------------------------------------------------ //
    //  Listener interface                                                  //
    // ------------------------------------------------------------------ //

    public interface StepListener {
        /**
         * Called on the sensor thread once the filtered peak has reached the threshold stepTarget
         * times without enough quiet samples in between.
         */
        void onStepDetected();
    }

    // ------------------------------------------------------------------ //
    //  Fields                                                              //
    // ------------------------------------------------------------------ //

    private int   stepCount;
    /**
     * Overwritten by configureForSensor when start() finds an accelerometer, so this value only
     * holds before start().
     */
    private int   quietThreshold  = 6;   // peaks below this count as rest
    /**
     * Also overwritten in configureForSensor: it becomes 5 for the matched sensor and model pair
     * and 6 otherwise.
     */
    private int   stepTarget      = 5;   // counted peaks that trigger the listener
    /**
     * Samples closer together than this are dropped before filtering, so the gravity estimate only
     * sees the kept samples.
     */
    private int   minIntervalMs   = 100; // ignore events < 100ms apart

    /**
     * Starts at 0, so the first event always passes the interval check.
     */
    private long  lastSampleTime;

    /**
     * Running gravity estimate per axis. It starts at zero, so the first samples pass almost the
     * whole reading into linearAccel until the filter settles.
     */
    private float[] gravity     = {0, 0, 0};
    /**
     * Acceleration with gravity removed, written by applyLowPass and read by peakLinear.
     */
    private float[] linearAccel = {0, 0, 0};

    private SensorManager sensorManager;
    private Context       context;
    private StepListener  listener;

    // ------------------------------------------------------------------ //
    //  Constructor                                                         //
    // ------------------------------------------------------------------ //

    public StepDetector(Context context, StepListener listener) {
        // Kept so start() can look up the sensor service later. The listener is never null-checked
        // before onSensorChanged calls it.
        this.context  = context;
        this.listener = listener;
    }

    // ------------------------------------------------------------------ //
    //  Device-specific thresholds                                          //
    // ------------------------------------------------------------------ //

    /**
     * LSM330DLC accelerometer on the GT-I9300: threshold = 5, stepTarget = 5;
     * all other devices use 6 for both.
     */
    private void configureForSensor(Sensor sensor) {
        // Both the sensor name and Build.MODEL must match exactly. A name match alone, or a model
        // match alone, falls through to the default values.
        if (sensor.getName().equals("LSM330DLC 3-axis Accelerometer")
                && android.os.Build.MODEL.equals("GT-I9300")) {
            // With threshold 5 and target 5, this pair needs five peaks of at least 5 to notify.
            quietThreshold = 5;
            stepTarget     = 5;
        } else {
            // Default: six peaks of at least 6 each are needed before the listener fires.
            quietThreshold = 6;
            stepTarget     = 6;
        }
    }

    // ------------------------------------------------------------------ //
    //  Step counting helpers                                               //
    // ------------------------------------------------------------------ //

    private int peakLinear() {
        // Takes the largest signed component, not the magnitude. A strong movement along a
        // negative axis can give a small or negative peak.
        float max = linearAccel[0];
        if (linearAccel[1] > max) max = linearAccel[1];
        if (linearAccel[2] > max) max = linearAccel[2];
        // The cast truncates toward zero: 5.9 becomes 5 and -0.7 becomes 0. A value just under the
        // threshold therefore still counts as rest.
        return (int) max;
    }

    /**
     * Called only after the listener has been notified, so counting starts again from zero for the
     * next trigger.
     */
    private void resetStepCount() {
        stepCount = 0;
    }

    // ------------------------------------------------------------------ //
    //  Low-pass filter                                                     //
    // ------------------------------------------------------------------ //

    private void applyLowPass(SensorEvent event) {
        // Each sample moves gravity 20% of the way toward the new reading. For example, with
        // gravity 0 and a reading of 10, gravity becomes 2 and linear acceleration becomes 8.
        final float alpha = 0.8f;
        // Extract gravity (low frequencies)
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        // All three axes use the same alpha, so the per-axis results stay comparable in
        // peakLinear.
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
        // Remove gravity to get linear acceleration (high frequencies)
        linearAccel[0] = event.values[0] - gravity[0];
        // Linear acceleration is computed after gravity is updated, so it uses the gravity value
        // that already includes this sample.
        linearAccel[1] = event.values[1] - gravity[1];
        linearAccel[2] = event.values[2] - gravity[2];
    }

    // ------------------------------------------------------------------ //
    //  Lifecycle                                                           //
    // ------------------------------------------------------------------ //

    public void start() {
        // The service is fetched on every start(). If it or the accelerometer is missing, start()
        // returns without registering and no step is ever reported.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // configureForSensor must run before registerListener so the first event already uses the
        // device-specific thresholds.
        if (accel == null) return;
        configureForSensor(accel);
        // SENSOR_DELAY_GAME delivers events faster than every 100 ms, so minIntervalMs is what
        // actually limits the rate.
        sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Safe to call before start() or more than once. The filter state and stepCount are kept, so a
     * later start() resumes with them.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    // ------------------------------------------------------------------ //
    //  SensorEventListener                                                 //
    // ------------------------------------------------------------------ //

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Each kept sample either lowers the count by one (quiet) or raises it by one (peak). A step
     * sequence therefore needs peaks to outnumber quiet samples by stepTarget.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Uses wall-clock time, so a change to the system clock can block samples or let them
        // through early.
        long now = System.currentTimeMillis();
        // Drops the event before filtering, so dropped samples do not move the gravity estimate.
        if (now - lastSampleTime < minIntervalMs) return;
        lastSampleTime = now;

        applyLowPass(event);
        // Only peaks of 0 or more are handled. A negative peak changes neither branch and leaves
        // stepCount as it is.
        int peak = peakLinear();

        // A quiet sample lowers the count but never below zero.
        if (peak >= 0 && peak < quietThreshold) {
            // Device in rest — decay step count
            if (stepCount > 0) stepCount--;
        } else if (peak >= quietThreshold) {
            // The count is compared with == stepTarget, so it has to pass through that exact
            // value. It does, because it rises by one at a time and is reset at the target.
            stepCount++;
            // Example with target 6: peak, peak, quiet, peak, peak, peak, peak, peak gives counts
            // 1, 2, 1, 2, 3, 4, 5, 6 and fires on the last sample.
            if (stepCount == stepTarget) {
                // The listener runs before the reset, so it still sees stepCount equal to
                // stepTarget if it reads it through the detector.
                listener.onStepDetected();
                // Resetting after notifying makes each trigger need a full new run of peaks.
                resetStepCount();
            }
        }
    }
}
