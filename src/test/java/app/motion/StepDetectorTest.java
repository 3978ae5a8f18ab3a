package app.motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * StepDetector counts the peaks of the accelerometer's events and notifies its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest {

    @Test
    public void sixPeaksAtLeast100msApartMakeOneStep() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accelerometer");
        sensors.addSensor(accelerometer);
        // The listener is a method reference that increments this counter once per step it is told
        // of.
        final AtomicInteger steps = new AtomicInteger();
        final StepDetector detector = new StepDetector(context, steps::incrementAndGet);
        detector.start();

        // A shake along x, sampled every 100 ms (the detector reads the wall clock): each sample peaks above the
        // threshold (6) while the gravity estimate catches up, and the sixth peak makes a step.
        for (int i = 1; i <= 6; i++) {
            // The detector takes each event's time from the wall clock, so real time has to pass.
            // The peaks must be at least 100 ms apart to count.
            Thread.sleep(100);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {30, 0, 0}).build());
            // This is checked after every event: no step until the sixth peak, and exactly one
            // after it.
            assertEquals(i == 6 ? 1 : 0, steps.get());
        }
    }
}
