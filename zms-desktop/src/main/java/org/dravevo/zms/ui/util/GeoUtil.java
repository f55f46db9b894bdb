/*
 * Shifts a position by metres, treating the earth as a sphere with the WGS84 equatorial radius and
 * the offset as a small flat step.
 */
package org.dravevo.zms.ui.util;

import org.jxmapviewer.viewer.GeoPosition;

public class GeoUtil {
    public static GeoPosition offsetByMeters(GeoPosition center, double offsetNorthSouthMeters, double offsetEastWestMeters) {
        final double earthRadius = 6378137.0;
        double dLat = offsetNorthSouthMeters / earthRadius;
        // A degree of longitude shrinks with cos(latitude). For example, 1000 m east moves about
        // 0.00898° at the equator but about 0.01797° at 60°.
        double dLng = offsetEastWestMeters / (earthRadius * Math.cos(Math.toRadians(center.getLatitude())));

        double newLat = center.getLatitude() + Math.toDegrees(dLat);
        double newLng = center.getLongitude() + Math.toDegrees(dLng);

        return new GeoPosition(newLat, newLng);
    }
}
