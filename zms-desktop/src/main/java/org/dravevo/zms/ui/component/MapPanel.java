package org.dravevo.zms.ui.component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

import org.dravevo.zms.ui.map.RadiusWaypoint;
import org.dravevo.zms.ui.util.GeoUtil;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.painter.CompoundPainter;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;

/**
 * An OpenStreetMap map that is dragged to pan and zoomed with the mouse wheel, with any number of
 * overlay painters.
 */
public class MapPanel extends JXMapViewer
{
    /**
     * Share of the view that zoomTo lets the waypoints fill.
     */
    private static final double ZOOM_FIT_FRACTION = 0.7;

    private final List<Painter<JXMapViewer>> overlayPainters = new ArrayList<>();

    public MapPanel()
    {
        // Tiles are fetched from the OpenStreetMap tile servers.
        setTileFactory(new DefaultTileFactory(new OSMTileFactoryInfo()));
        // One listener takes the press and the drag that pan the map.
        MouseInputListener panListener = new PanMouseInputListener(this);
        addMouseListener(panListener);
        addMouseMotionListener(panListener);
        addMouseWheelListener(new ZoomMouseWheelListenerCursor(this));
    }

    /**
     * Adds a painter drawn over the map, after those added before.
     */
    public void addOverlayPainter(Painter<JXMapViewer> painter)
    {
        overlayPainters.add(painter);
        // Replaced with one painter that covers all overlays so far, drawn in the order they were
        // added.
        setOverlayPainter(new CompoundPainter<JXMapViewer>(overlayPainters));
    }

    /**
     * Centres and zooms the map so that the waypoints, with the circle of a radius waypoint, are
     * in view; with none, the map stays as it is.
     */
    public void zoomTo(Waypoint... waypoints)
    {
        // A set, so waypoints at the same place count once; two of them alone only centre the map.
        Set<GeoPosition> positions = new HashSet<>();
        for (Waypoint waypoint : waypoints)
        {
            GeoPosition position = waypoint.getPosition();
            positions.add(position);
            if (waypoint instanceof RadiusWaypoint radiusWaypoint && radiusWaypoint.getRadius() > 0)
            {
                int radius = radiusWaypoint.getRadius();
                // Points offset by plus and minus the radius make the fit take in the circle, not
                // only its centre.
                positions.add(GeoUtil.offsetByMeters(position, radius, radius));
                positions.add(GeoUtil.offsetByMeters(position, -radius, -radius));
            }
        }
        if (positions.isEmpty())
        {
            return;
        }
        // A single position, such as one waypoint with radius 0, only moves the map and keeps the
        // zoom.
        if (positions.size() == 1)
        {
            setAddressLocation(positions.iterator().next());
        }
        else
        {
            // The fit leaves 30% of the view around the positions.
            zoomToBestFit(positions, ZOOM_FIT_FRACTION);
        }
    }
}
