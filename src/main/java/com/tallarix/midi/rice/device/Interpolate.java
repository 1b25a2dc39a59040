package com.tallarix.midi.rice.device;

import java.util.Set;
import java.util.TreeSet;

/**
 * Both methods assume the points are evenly spaced along x between minX and maxX, in ascending
 * order.
 */
public class Interpolate {
	/**
	 * Returns the 'x' range ranging from the mininum to the max from the provided 'y'
	 * The range is the same as the points you get when connecting all the 'yPoints' 
	 * to a 'x' coordinate.
	 */
	public static float LinearInterpolateX(TreeSet<Float> yPoints, float minX, float maxX, float y) {
		// Values at or beyond the end points clamp to minX or maxX. An empty set makes first()
		// throw NoSuchElementException.
		if (y <= yPoints.first()) {
			return minX;
		} else if (y >= yPoints.last()) {
			return maxX;
		}
		final float cur = yPoints.higher(y); // find the next point (higher) from our value
		final float prev = yPoints.floor(y);	//find the previous point (floor) from our value
		// distance is the index of prev. A floor always exists here because y is above the first
		// point.
		int distance = 0;
		// get the "distance" from the first point of our segment distance contains the full segments away which still need to be multiplied (added as a percentage) 
		for (float e : yPoints) {
			if (e == prev) {
				break;
			}
			distance++;
		}
		// Example with y = -10: prev is -10, distance is 8 and segmentPercent is 0. So 8/16 of
		// 0..127 gives 63.5.
		final float segmentPercent = (y - prev) / (cur - prev);
		final float percent = (distance + segmentPercent) / (yPoints.size() - 1);	// -1 for fenceposting
		return percent*(maxX-minX) + minX;
	}

	/**
	 * Follows the set's iteration order, so an ascending TreeSet is expected. An empty set returns
	 * 0, a single point is returned as is, and x outside minX..maxX clamps to the end points.
	 */
	public static float LinearInterpolateY(Set<Float> yPointsSet, float minX, float maxX, float x) {
		final Float[] yPoints = yPointsSet.toArray(new Float[0]);
		if (yPoints.length == 0) {
			return 0;
		} else if (x <= minX || yPoints.length == 1) {
			return yPoints[0];
		} else if (x >= maxX) {
			return yPoints[yPoints.length - 1];
		}
		// Because x is below maxX, segment stays under length - 1, so segmentNum + 1 stays in
		// bounds.
		final float segment = (x - minX) * (yPoints.length - 1) / (maxX - minX);
		final int segmentNum = (int)Math.floor(segment);
		final float segmentPercent = segment - segmentNum;
		return (yPoints[segmentNum +1] - yPoints[segmentNum]) * (segmentPercent) + yPoints[segmentNum];
	}
}
