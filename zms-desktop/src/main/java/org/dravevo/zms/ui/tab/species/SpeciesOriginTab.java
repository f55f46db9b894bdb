package org.dravevo.zms.ui.tab.species;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.ui.component.MapPanel;
import org.dravevo.zms.ui.map.RadiusWaypoint;
import org.dravevo.zms.ui.map.RadiusWaypointRenderer;
import org.dravevo.zms.ui.tab.SpeciesTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.jetbrains.annotations.NotNull;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * This class represents the <code>origin</code> sub tab.
 * Shows the origins of the selected species' populations on a map.
 *
 * @see SpeciesTab
 */
public class SpeciesOriginTab extends SubTab<SpeciesTab> {
    private JPanel contentPane;
    /** {@link MapPanel} displaying the origins of the ancestry */
    private MapPanel originMap;
    /** Paints each origin as a position with a radius */
    private final WaypointPainter<RadiusWaypoint> waypointPainter;

    public SpeciesOriginTab(DravevoZMS zms, SpeciesTab parent) {
        super(zms, parent);
        $$$setupUI$$$();
        // The painter needs originMap from setupUI, so it is built afterwards and attached once
        // for the life of the tab.
        waypointPainter = new WaypointPainter<>();
        waypointPainter.setRenderer(new RadiusWaypointRenderer());
        originMap.addOverlayPainter(waypointPainter);
    }

    //region SubTab
    @Override
    public void onShow() {
        // Every node with both coordinates is an origin; a missing radius is drawn as 0.
        Set<RadiusWaypoint> waypoints = new HashSet<>();
        // The ancestry is fetched again on every show, so the map follows the current selection.
        for (AncestryData data : zms.getClient().getSpeciesAncestry(parent.getSelectedSpecies())) {
            if (data.getOriginLatitude() != null && data.getOriginLongitude() != null) {
                Integer radius = data.getOriginRadius();
                GeoPosition position = new GeoPosition(data.getOriginLatitude(), data.getOriginLongitude());
                waypoints.add(new RadiusWaypoint(position, radius != null ? radius : 0));
            }
        }
        // Replaces the previous species' waypoints rather than adding to them.
        waypointPainter.setWaypoints(waypoints);
        // Repaint so the new overlay is drawn even if the zoom stays the same.
        originMap.repaint();
        // With no located nodes the array is empty.
        originMap.zoomTo(waypoints.toArray(new RadiusWaypoint[0]));
    }

    @Override
    public @NotNull JComponent getContentPane() {
        return contentPane;
    }
    //endregion SubTab

    //region GUI designer
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        originMap = new MapPanel();
        // This zoom level applies until the first zoomTo.
        originMap.setZoom(17);
        contentPane.add(originMap, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
    //endregion GUI designer
}
