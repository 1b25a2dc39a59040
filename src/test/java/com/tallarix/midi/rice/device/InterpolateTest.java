/*
 * Checks interpolation over the volume curve in both directions: X maps a curve value to a
 * position in 0..127, Y maps a position back, and both clamp at the ends.
 */
package com.tallarix.midi.rice.device;

import static com.tallarix.midi.rice.device.AxisMidiControlMapping.yPointsVolume;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class InterpolateTest {

	@Test
	void interpolatesAtAndBetweenThePointsAndClampsBeyondTheEnds() {
		assertEquals(63.5f, Interpolate.LinearInterpolateX(yPointsVolume, 0f, 127f, -10f), 1e-4);
		assertEquals(-10f, Interpolate.LinearInterpolateY(yPointsVolume, 0f, 127f, 63.5f), 1e-4);

		// A curve value of -8.75 maps to 8.5/16 of 127, about 67.47, and that position maps back
		// to -8.75, so values between curve points are interpolated both ways.
		assertEquals(8.5f / 16 * 127, Interpolate.LinearInterpolateX(yPointsVolume, 0f, 127f, -8.75f), 1e-4);
		assertEquals(-8.75f, Interpolate.LinearInterpolateY(yPointsVolume, 0f, 127f, 8.5f / 16 * 127), 1e-4);

		assertEquals(0f, Interpolate.LinearInterpolateX(yPointsVolume, 0f, 127f, -200f));
		assertEquals(127f, Interpolate.LinearInterpolateX(yPointsVolume, 0f, 127f, 50f));
		// Below the range Y gives the curve's lowest value, -128, and above it the highest, 10; an
		// empty point set gives 0.
		assertEquals(-128f, Interpolate.LinearInterpolateY(yPointsVolume, 0f, 127f, -5f));
		assertEquals(10f, Interpolate.LinearInterpolateY(yPointsVolume, 0f, 127f, 200f));
		assertEquals(0f, Interpolate.LinearInterpolateY(new TreeSet<>(), 0f, 127f, 60f));
	}
}
