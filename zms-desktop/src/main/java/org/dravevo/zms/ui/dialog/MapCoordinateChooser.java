package org.dravevo.zms.ui.dialog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.dravevo.zms.ui.component.MapPanel;
import org.dravevo.zms.ui.map.RadiusWaypoint;
import org.dravevo.zms.ui.map.RadiusWaypointRenderer;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * A modal dialog to choose a position by clicking on a map, with a radius in metres around it, drawn
 * as a {@link RadiusWaypoint}.
 */
public class MapCoordinateChooser {
    //region Constants
    /** Map zoom showing the whole world, as long as no position is chosen */
    private static final int WORLD_ZOOM = 17;
    /** Map zoom around a chosen position without a radius */
    private static final int POSITION_ZOOM = 5;
    /** Step of the radius spinner in metres */
    private static final int RADIUS_STEP = 10;
    //endregion Constants

    //region Attributes
    private JPanel contentPane;
    /** {@link MapPanel} on which a click chooses the position */
    private MapPanel map;
    /** Radius around the position in metres */
    private JSpinner radiusSpinner;
    private JButton okButton;
    private JButton cancelButton;
    private final JDialog dialog;
    /** Paints the chosen position and its radius */
    private final WaypointPainter<RadiusWaypoint> waypointPainter;
    private GeoPosition selectedPosition;
    /** {@link JOptionPane#OK_OPTION} once confirmed, otherwise {@link JOptionPane#CANCEL_OPTION} */
    private int result;
    //endregion Attributes

    //region Constructor
    public MapCoordinateChooser(Component parent) {
        // Builds the components first, as all later steps use them.
        $$$setupUI$$$();
        dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), ResourceBundle.getBundle("ui").getString("dialog_choose_origin_title"),
            Dialog.ModalityType.APPLICATION_MODAL);
        // Closing by the window frame leaves result as CANCEL_OPTION.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(contentPane);
        // Enter presses OK, but only while OK is enabled.
        dialog.getRootPane().setDefaultButton(okButton);

        waypointPainter = new WaypointPainter<>();
        waypointPainter.setRenderer(new RadiusWaypointRenderer());
        map.addOverlayPainter(waypointPainter);
        map.setZoom(WORLD_ZOOM);
        map.setAddressLocation(new GeoPosition(0, 0));
        // A click, but not the end of a drag that pans the map, chooses the position
        map.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the left button chooses; the radius shown in the spinner is kept.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    setSelectedPosition(map.convertPointToGeoPosition(e.getPoint()), getSelectedRadius());
                }
            }
        });
        // From 0, meaning only a position, up to Integer.MAX_VALUE metres, in steps of 10.
        radiusSpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, RADIUS_STEP));
        // A changed radius redraws the circle at once.
        radiusSpinner.addChangeListener(e -> updateWaypoint());

        okButton.addActionListener(e -> {
            // Set before dispose, because dispose ends the modal setVisible in showDialog, which
            // then returns result.
            result = JOptionPane.OK_OPTION;
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());
        contentPane.registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Laid out now, so that the map has its size when zoomToSelectedPosition fits a radius
        dialog.pack();
        // No position yet, so OK starts disabled.
        updateWaypoint();
    }
    //endregion Constructor

    //region Methods
    /**
     * Shows the modal dialog and returns when it is closed.
     *
     * @return {@link JOptionPane#OK_OPTION} when the chosen position was confirmed, otherwise
     * {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialog(Component parent) {
        // Reset on every show, so a dialog shown again does not return an earlier OK.
        result = JOptionPane.CANCEL_OPTION;
        dialog.setLocationRelativeTo(parent);
        // Blocks until the dialog is disposed, as it is application modal.
        dialog.setVisible(true);
        return result;
    }

    /** Sets the chosen position, null for none, and the radius around it in metres */
    public void setSelectedPosition(GeoPosition position, int radius) {
        selectedPosition = position;
        radiusSpinner.setValue(radius);
        // Called again because setValue fires no change when the radius is unchanged, yet the
        // position may have moved.
        updateWaypoint();
    }

    /** Moves and zooms the map to show the chosen position with its radius, if there is one */
    public void zoomToSelectedPosition() {
        if (selectedPosition != null) {
            // Set first: with radius 0 zoomTo only centres, so this zoom stays; with a radius it
            // fits the circle instead.
            map.setZoom(POSITION_ZOOM);
            map.zoomTo(new RadiusWaypoint(selectedPosition, getSelectedRadius()));
        }
    }

    public GeoPosition getSelectedPosition() {
        return selectedPosition;
    }

    /** @return the radius around the chosen position in metres */
    public int getSelectedRadius() {
        // An Integer, as the model was created with int values.
        return (Integer) radiusSpinner.getValue();
    }

    /** Draws the chosen position; OK can be pressed only once there is one */
    private void updateWaypoint() {
        // At most one waypoint, the chosen position.
        Set<RadiusWaypoint> waypoints = new HashSet<>();
        if (selectedPosition != null) {
            waypoints.add(new RadiusWaypoint(selectedPosition, getSelectedRadius()));
        }
        waypointPainter.setWaypoints(waypoints);
        okButton.setEnabled(selectedPosition != null);
        // Repainted so that the new waypoint shows.
        map.repaint();
    }
    //endregion Methods

    //region GUI designer
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        map = new MapPanel();
        // The map asks for 720 by 480 pixels.
        contentPane.add(map, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, new Dimension(720, 480), null));
        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(bottomPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JLabel hintLabel = new JLabel();
        hintLabel.setText(ResourceBundle.getBundle("ui").getString("choose_origin_hint"));
        bottomPanel.add(hintLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        bottomPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        final JLabel radiusLabel = new JLabel();
        radiusLabel.setText(ResourceBundle.getBundle("ui").getString("radius_meters"));
        bottomPanel.add(radiusLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        radiusSpinner = new JSpinner();
        bottomPanel.add(radiusSpinner, new GridConstraints(0, 3, 1, 1, 8, 1, 2, 0, null, new Dimension(100, -1), null));
        radiusLabel.setLabelFor(radiusSpinner);
        okButton = new JButton();
        MnemonicUtil.loadButtonText(okButton, ResourceBundle.getBundle("ui").getString("ok"));
        bottomPanel.add(okButton, new GridConstraints(0, 4, 1, 1, 0, 1, 3, 0, null, null, null));
        cancelButton = new JButton();
        MnemonicUtil.loadButtonText(cancelButton, ResourceBundle.getBundle("ui").getString("cancel"));
        bottomPanel.add(cancelButton, new GridConstraints(0, 5, 1, 1, 0, 1, 3, 0, null, null, null));
    }
    //endregion GUI designer
}
