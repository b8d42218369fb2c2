/*
 * Checks ProximityClassifier.classify on proximity events built with Robolectric: a 0 cm reading
 * gives Hide and a reading at the sensor's 5 cm maximum range gives Show. Once the phone setting
 * InvertProximitySensorValues is 1, the 0 cm reading gives Show instead.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A covered proximity sensor blanks the call screen; the invert setting swaps near and far. */
@RunWith(RobolectricTestRunner.class)
public class ProximityClassifierTest {

    /**
     * Builds a one-value proximity event from a sensor whose maximum range is 5 cm, so 0 is the
     * nearest reading and 5 the farthest.
     */
    private static SensorEvent distance(float centimetres) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        ShadowSensor shadow = Shadow.extract(sensor);
        shadow.setName("proximity");
        shadow.setMaximumRange(5f);
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {centimetres}).build();
    }

    @Test
    public void aNearEventHidesAndAFarEventShows() {
        assertEquals(ProximityClassifier.Proximity.Hide, ProximityClassifier.classify(distance(0f)));
        assertEquals(ProximityClassifier.Proximity.Show, ProximityClassifier.classify(distance(5f)));
    }

    @Test
    public void theInvertSettingSwapsNearAndFar() {
        // The setting is written through the application's config storage before classify runs;
        // with a value of 1 the same 0 cm reading that gave Hide gives Show.
        MobileApplication.instance.configStorage.setPhoneInt("InvertProximitySensorValues", 1);

        assertEquals(ProximityClassifier.Proximity.Show, ProximityClassifier.classify(distance(0f)));
    }
}
