/*
 * Pairs a map position with a fixed integer radius, which the renderer in this package treats as
 * meters when drawing the circle.
 */
package org.dravevo.zms.ui.map;

import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * A waypoint that additionally has a radius.
 */
public class RadiusWaypoint extends DefaultWaypoint
{
    private final int radius;

    public RadiusWaypoint(GeoPosition pos, int radius)
    {
        super(pos);
        this.radius = radius;
    }

    public int getRadius()
    {
        return radius;
    }
}
