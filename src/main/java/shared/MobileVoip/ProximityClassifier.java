package shared.MobileVoip;

import android.hardware.SensorEvent;

import app.audio.mode.AudioSettings;

/**
 * Turns a proximity sensor event into what the call screen does: Hide while something covers the
 * sensor (the phone is held to the ear), Show when it is uncovered again.
 */
public class ProximityClassifier
{
	public enum Proximity
	{
		Show,
		Hide
	}

	public static Proximity classify(SensorEvent event)
	{
		// A distance below the sensor's maximum range means near; some sensors report the
		// opposite, which the "InvertProximitySensorValues" setting corrects.
		boolean near = event.values[0] < event.sensor.getMaximumRange();
		if (AudioSettings.getInstance().isProximityInverted(event))
		{
			near = !near;
		}
		// With a maximum range of 5, a reading of 0 is near (Hide) and a reading of 5 is far
		// (Show).
		return near ? Proximity.Hide : Proximity.Show;
	}
}
