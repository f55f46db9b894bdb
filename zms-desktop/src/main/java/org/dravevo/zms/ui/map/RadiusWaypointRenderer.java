/*
 * Draws each RadiusWaypoint as the library's default marker plus a translucent blue disc with a
 * solid blue outline. The disc's size comes from converting the radius in meters to pixels at the
 * map's current zoom.
 */
package org.dravevo.zms.ui.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import org.dravevo.zms.ui.util.GeoUtil;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultWaypointRenderer;
import org.jxmapviewer.viewer.WaypointRenderer;

/**
 * A waypoint renderer that draws a circle around the position of the waypoint to form a radius around it.
 */
public class RadiusWaypointRenderer implements WaypointRenderer<RadiusWaypoint>
{
    private final DefaultWaypointRenderer defaultRenderer = new DefaultWaypointRenderer();

    @Override
    public void paintWaypoint(Graphics2D g, JXMapViewer map, RadiusWaypoint waypoint)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The marker is painted first, so the translucent fill and the outline are drawn on top of
        // it.
        defaultRenderer.paintWaypoint(g, map, waypoint);
        Point2D center = map.getTileFactory().geoToPixel(waypoint.getPosition(), map.getZoom());
        Point2D edge = map.getTileFactory().geoToPixel(GeoUtil.offsetByMeters(waypoint.getPosition(), 0, waypoint.getRadius()), map.getZoom());
        // Only the x distance is used, truncated to int: a center x of 100.0 and an edge x of
        // 112.7 give 12, so the circle is 24 pixels wide.
        int radiusPixels = (int) (edge.getX() - center.getX());
        g.setColor(new Color(0, 0, 255, 50));
        g.fillOval((int) center.getX() - radiusPixels, (int) center.getY() - radiusPixels, 2 * radiusPixels, 2 * radiusPixels);
        g.setColor(Color.BLUE);
        g.drawOval((int) center.getX() - radiusPixels, (int) center.getY() - radiusPixels, 2 * radiusPixels, 2 * radiusPixels);
    }
}
