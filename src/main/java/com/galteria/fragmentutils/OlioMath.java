/*
 * Static helpers for 2D geometry: the direction from one point to another in degrees, and the
 * plain and squared distance between two points.
 */
package com.galteria.fragmentutils;

import android.graphics.PointF;
import android.support.annotation.NonNull;

public class OlioMath {

    public static float angle(@NonNull PointF from, @NonNull PointF to) {
        return angle(from.x, from.y, to.x, to.y);
    }

    public static float angle(float xFrom, float yFrom, float xTo, float yTo) {

        double deltaX = xTo - xFrom;
        double deltaY = yTo - yFrom;
        // atan2 gives radians in [-π, π], measured from the positive x axis. For example, from
        // (0,0) to (0,-1) it gives -90°, which the next step maps to 270°.
        double radians = Math.atan2(deltaY, deltaX);
        final double degrees = Math.toDegrees(radians);
        // normalize to the range [0, 360)
        return (float) ((degrees + 360) % 360);
    }

    public static float distance(@NonNull PointF from, @NonNull PointF to) {
        float squareDistance = squaredDistance(from, to);
        return (float) Math.sqrt(squareDistance);
    }

    public static float squaredDistance(@NonNull PointF from, @NonNull PointF to) {
        return squaredDistance(from.x, from.y, to.x, to.y);
    }

    public static float squaredDistance(float xFrom, float yFrom, float xTo, float yTo) {
        float deltaX = xTo - xFrom;
        float deltaY = yTo - yFrom;
        return deltaX * deltaX + deltaY * deltaY;
    }
}
