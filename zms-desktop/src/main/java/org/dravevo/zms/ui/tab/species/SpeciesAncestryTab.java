/*
 * Lets the user edit a species' ancestry as a diagram of members, where each member lists its
 * parents by ID and members with no parents are origins. Clicks on diagram points build the
 * selectedData list, and that list drives everything else: the add and delete buttons use it, and
 * the detail tabs show its single entry. Edits change the AncestryData objects in place inside the
 * list held by modifiedStateTracker. After each edit, updateModifiedState enables the save button
 * and updateDiagram redraws. onShow must run before any button or field is used, because it
 * reloads the ancestry from the client and creates the tracker. saveChanges sends the whole list
 * back to the client.
 */
package org.dravevo.zms.ui.tab.species;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.ModifiedStateTrackerList;
import org.dravevo.zms.ui.component.AncestryDiagram;
import org.dravevo.zms.ui.component.AncestryDiagramPoint;
import org.dravevo.zms.ui.component.DangerButton;
import org.dravevo.zms.ui.component.MapPanel;
import org.dravevo.zms.ui.component.NullableSpinnerDateModel;
import org.dravevo.zms.ui.component.text.NullableDateFormatter;
import org.dravevo.zms.ui.dialog.MapCoordinateChooser;
import org.dravevo.zms.ui.map.RadiusWaypoint;
import org.dravevo.zms.ui.map.RadiusWaypointRenderer;
import org.dravevo.zms.ui.tab.ISavableTab;
import org.dravevo.zms.ui.tab.SpeciesTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.dravevo.zms.ui.util.GeoURLImporter;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.dravevo.zms.util.IntUtil;
import org.jetbrains.annotations.NotNull;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * This class represents the <code>ancestry</code> sub tab.
 * Responsible for editing the species ancestry.
 *
 * @see SpeciesTab
 */
public class SpeciesAncestryTab extends SubTab<SpeciesTab> implements ISavableTab {
    //region Constants
    private final static String DATE_FORMAT = "dd.MM.yyyy";
    //endregion Constants

    //region Attributes
    /** Content pane containing the splitPane with the ancestry diagram and the ancestry data details */
    private JPanel contentPane;
    /** Splitpane on the left is the ancestry diagram, the right side the details */
    private JSplitPane splitPane;
    /** JComponent drawing the ancestry diagram */
    private AncestryDiagram ancestryDiagram;
    /** This button is responsible for saving changes */
    private JButton saveButton;
    /** This button adds a member to the ancestry tree */
    private JButton addNodeButton;
    /** This button removes the currently selected members from the ancestry tree */
    private DangerButton deleteNodeButton;

    /**
     * Holds the info and origin tabs for the selected member; updateSelectedState shows it only
     * when exactly one member is selected.
     */
    private JTabbedPane ancestryDataDetailTabbedPane;
    /**
     * Start date of the single selected member, shown in dd.MM.yyyy format; each change is written
     * straight back to that member.
     */
    private JSpinner dateStartSpinner;
    /**
     * End date of the single selected member, set up the same way as the start date spinner.
     */
    private JSpinner dateEndSpinner;
    /**
     * Free notes of the single selected member, written back on every caret event.
     */
    private JTextArea notesTextArea;
    /**
     * Generation of the single selected member, kept as plain text rather than parsed as a number.
     */
    private JTextField generationTextField;
    /** {@link MapPanel} displaying the map with the ancestry origin */
    private MapPanel originMap;
    /** Button opening a {@link MapCoordinateChooser} */
    private JButton chooseOriginButton;
    /** These {@link java.util.List} of data that is currently selected in the diagram, set via clicking on points in said diagram */
    private final List<AncestryData> selectedData;
    /** Object capable of tracking if there are unsaved changes in the list of data of the species ancestry */
    private ModifiedStateTrackerList<AncestryData> modifiedStateTracker;
    /** Objects used to paint waypoints on a {@link JXMapViewer}, containing a position and a radius */
    private final WaypointPainter<RadiusWaypoint> waypointPainter;
    /** Deletes the ancestry origin information of the selected member */
    private DangerButton clearOriginButton;
    /**
     * Origin tab, which updateSelectedState adds to the tabbed pane only for members without
     * parents and removes otherwise.
     */
    private JPanel originPane;
    /**
     * Asks for a URL and sets the selected member's origin from the position GeoURLImporter reads
     * out of it.
     */
    private JButton importOriginURLButton;
    //endregion Attributes

    //region Constructor
    public SpeciesAncestryTab(DravevoZMS zms, SpeciesTab parent) {
        // The superclass constructor stores zms and parent, which onShow and the save methods
        // later use to reach the client and the selected species.
        super(zms, parent);
        // Builds every component first, since all the listener registrations below need the fields
        // it assigns.
        $$$setupUI$$$();
        selectedData = new ArrayList<>();
        waypointPainter = new WaypointPainter<>();

        // Clicks on single points of the diagram arrive here, with the clicked
        // AncestryDiagramPoint as the event source.
        ancestryDiagram.setPointMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // If point has been clicked, set it as selected point
                AncestryDiagramPoint point = (AncestryDiagramPoint) e.getSource();
                // Taken before any reset, so a plain click on an already selected point clears the
                // selection and then deselects that point. A plain click on one of three selected
                // points therefore leaves nothing selected.
                boolean isSelected = selectedData.contains(point.getData());
                // Without shift or ctrl held, the clicked point replaces the current selection
                boolean isReset = (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) == 0;
                // A reset clears both the selection list and the highlight of every point, so the
                // two never disagree.
                if (isReset) {
                    selectedData.clear();
                    for (AncestryDiagramPoint p : ancestryDiagram.getPoints()) {
                        p.setSelected(false);
                    }
                }
                // With shift or ctrl held and no reset, this toggles only the clicked point and
                // leaves the rest of the selection as it was.
                if (isSelected) {
                    // deselect
                    selectedData.remove(point.getData());
                    point.setSelected(false);
                } else {
                    // select
                    selectedData.add(point.getData());
                    point.setSelected(true);
                }
                // Refreshes the delete button, the add button label and the detail tabs for the
                // new selection.
                updateSelectedState();
            }
        });

        // Adds one new member whose parents are all the currently selected members; with nothing
        // selected it becomes a new origin.
        addNodeButton.addActionListener(e -> {
            // The ID is always zero or negative, even when the cast gives Integer.MIN_VALUE,
            // because abs and negation both wrap that value back to itself.
            int temporaryId = Math.abs((int) System.currentTimeMillis()) * -1;
            // Get the currently selected data
            List<Integer> parents = new ArrayList<>();
            // Selecting members 4 and 7 gives the new member parents {4, 7}, which joins two lines
            // into one descendant.
            for (AncestryData selected : selectedData) {
                parents.add(selected.getID());
            }
            // Add node to ancestry
            List<AncestryData> data = modifiedStateTracker.getData();
            // Dates, notes, generation and origin start empty, so only the parent links and the
            // temporary ID are set.
            AncestryData newData = new AncestryData(temporaryId, null, null, "", "", IntUtil.toArray(parents), null, null, null);
            data.add(newData);

            // The new member is not selected, so the selection and the detail tabs stay as they
            // were.
            updateDiagram();
            updateModifiedState();
            updateSelectedState();
        });

        // Deletes every selected member and links each of their children to the deleted member's
        // own parents, so no child is left pointing at a removed ID.
        deleteNodeButton.addActionListener(e -> {
            // Remove selected nodes from ancestry
            List<AncestryData> data = modifiedStateTracker.getData();
            // Works for chains as well: with B a child of A and C a child of B, deleting both A
            // and B rewires C to A's parents in either order. This is because each rewire also
            // updates selected members that are still to be processed.
            for (AncestryData selected : selectedData) {
                for (AncestryData node : data) {
                    // Rewire parents
                    List<Integer> parents = IntUtil.toList(node.getParents());
                    if (parents.contains(selected.getID())) {
                        // The cast to Integer picks remove(Object), so the ID value is removed
                        // rather than the element at that index.
                        parents.remove((Integer) selected.getID());
                        // Get parents ancestors and make them your own parents (ancestors), or nobody's ancestor / the origin of the species if no grandparents
                        parents.addAll(IntUtil.toList(selected.getParents()));
                        node.setParents(IntUtil.toArray(parents));
                    }
                }
            }
            // Remove nodes
            data.removeAll(selectedData);
            // The selection must be emptied too, since it would otherwise hold members that no
            // longer exist in the data.
            selectedData.clear();

            updateDiagram();
            updateModifiedState();
            updateSelectedState();
        });

        // Saving goes through saveChangesWithUI, from the savable tab contract, which calls
        // saveChanges below.
        saveButton.addActionListener(e -> saveChangesWithUI());

        // START DATE
        dateStartSpinner.setModel(new NullableSpinnerDateModel());
        // Pairs the nullable date model with a nullable formatter in the dd.MM.yyyy pattern so the
        // field can also show an empty date.
        JSpinner.DateEditor dateStartEditor = new JSpinner.DateEditor(dateStartSpinner, DATE_FORMAT);
        dateStartEditor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new NullableDateFormatter(dateStartEditor.getFormat())));
        dateStartSpinner.setEditor(dateStartEditor);
        // Writes the spinner value to the first selected member; the spinner is only visible when
        // exactly one member is selected.
        dateStartSpinner.addChangeListener(e -> {
            AncestryData selected = selectedData.getFirst();
            selected.setDateStart((Date) dateStartSpinner.getValue());
            updateModifiedState();
            updateDiagram();
        });

        // END DATE
        dateEndSpinner.setModel(new NullableSpinnerDateModel());
        JSpinner.DateEditor dateEndEditor = new JSpinner.DateEditor(dateEndSpinner, DATE_FORMAT);
        dateEndEditor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new NullableDateFormatter(dateEndEditor.getFormat())));
        dateEndSpinner.setEditor(dateEndEditor);
        // Same write-back as the start date, into the member's end date.
        dateEndSpinner.addChangeListener(e -> {
            AncestryData selected = selectedData.getFirst();
            selected.setDateEnd((Date) dateEndSpinner.getValue());
            updateModifiedState();
            updateDiagram();
        });

        // A caret listener fires on every caret move, including the setText call in
        // updateSelectedState. Each such event copies the field text into the first selected
        // member and redraws the diagram.
        generationTextField.addCaretListener(e -> {
            AncestryData selected = selectedData.getFirst();
            selected.setGeneration(generationTextField.getText());
            updateModifiedState();
            updateDiagram();
        });

        // Same caret write-back as the generation field, into the member's notes.
        notesTextArea.addCaretListener(e -> {
            AncestryData selected = selectedData.getFirst();
            selected.setNotes(notesTextArea.getText());
            updateModifiedState();
            updateDiagram();
        });

        // ORIGIN
        waypointPainter.setRenderer(new RadiusWaypointRenderer());
        // The painter draws RadiusWaypoints as an overlay on the origin map; updateOriginMap
        // replaces its set of waypoints.
        originMap.addOverlayPainter(waypointPainter);
        // Opens a coordinate chooser preset to the selected member's current origin, and stores
        // the result only if the user confirms with OK.
        chooseOriginButton.addActionListener(e -> {
            MapCoordinateChooser mapCoordinateChooser = new MapCoordinateChooser(getContentPane());
            // Get current origin, allow changing it
            AncestryData selected = selectedData.getFirst();
            Integer radius = selected.getOriginRadius();
            GeoPosition selectedPosition = null;
            if (selected.getOriginLatitude() != null && selected.getOriginLongitude() != null) {
                selectedPosition = new GeoPosition(selected.getOriginLatitude(), selected.getOriginLongitude());
            }
            // A missing radius is passed as 0, and a missing position stays null, so the chooser
            // starts with nothing marked.
            mapCoordinateChooser.setSelectedPosition(selectedPosition, radius != null ? radius : 0);
            mapCoordinateChooser.zoomToSelectedPosition();
            int result = mapCoordinateChooser.showDialog(contentPane);
            if (result == JOptionPane.OK_OPTION) {
                selectedPosition = mapCoordinateChooser.getSelectedPosition();
                // Set new origin
                selected.setOriginLatitude(selectedPosition.getLatitude());
                selected.setOriginLongitude(selectedPosition.getLongitude());
                selected.setOriginRadius(mapCoordinateChooser.getSelectedRadius());
                updateModifiedState();
                updateOriginMap();
            }
        });
        // Sets all three origin values to null, which updateOriginMap treats as no waypoint for
        // this member.
        clearOriginButton.addActionListener(e -> {
            AncestryData selected = selectedData.getFirst();
            selected.setOriginLatitude(null);
            selected.setOriginLongitude(null);
            selected.setOriginRadius(null);
            updateModifiedState();
            updateOriginMap();
        });
        importOriginURLButton.addActionListener(e -> {
            ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
            String url = JOptionPane.showInputDialog(contentPane, null, uiBundle.getString("import_origin_from_url"), JOptionPane.PLAIN_MESSAGE);
            // Cancelling the dialog returns null and an empty entry is blank; both leave the
            // origin untouched without showing an error.
            if (url == null || url.trim().isEmpty()) {
                return;
            }
            GeoPosition position = GeoURLImporter.importFrom(url);
            if (position != null) {
                // Set new origin
                AncestryData selected = selectedData.getFirst();
                selected.setOriginLatitude(position.getLatitude());
                selected.setOriginLongitude(position.getLongitude());
                // A URL only gives a position, so any earlier radius is cleared rather than kept
                // with the new point.
                selected.setOriginRadius(null);
                updateModifiedState();
                updateOriginMap();
            } else {
                // A null position from the importer means the URL could not be read, and the user
                // gets an error dialog instead.
                JOptionPane.showMessageDialog(contentPane, uiBundle.getString("import_origin_from_url_failed"),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }
    //endregion Constructor

    //region Methods
    /** Updates the state of UI components that are related to the model containing unsaved changes */
    private void updateModifiedState() {
        // Enabled exactly when the tracker reports a difference from the last loaded or saved
        // state.
        saveButton.setEnabled(modifiedStateTracker.isModified());
    }

    /**
     * Draws one waypoint for each selected member with a full position, and zooms the map to fit
     * them.
     */
    private void updateOriginMap() {
        // Show the origin of the species on the map
        Set<RadiusWaypoint> waypoints = new HashSet<>();
        // Get all selected members' origins, usually it is just one member
        for (AncestryData selected : selectedData) {
            Integer radius = selected.getOriginRadius();
            GeoPosition selectedPosition = null;
            // Both coordinates must be present; a member with only one of them gets no waypoint.
            if (selected.getOriginLatitude() != null && selected.getOriginLongitude() != null) {
                selectedPosition = new GeoPosition(selected.getOriginLatitude(), selected.getOriginLongitude());
            }
            if (selectedPosition != null) {
                // A null radius becomes 0; a member with a position is drawn even when it has no
                // radius.
                waypoints.add(new RadiusWaypoint(selectedPosition, radius != null ? radius : 0));
            }
        }
        // Replacing the whole set each time removes waypoints of members that are no longer
        // selected.
        waypointPainter.setWaypoints(waypoints);
        originMap.repaint();
        // Zoom the map to show waypoints, if any
        originMap.zoomTo(waypoints.toArray(new RadiusWaypoint[0]));
    }

    /** Updates the state of UI components which are changed when the selected data changes */
    private void updateSelectedState() {
        // The ui bundle provides the text for the add button label and the origin tab title.
        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        // Delete needs at least one selected member, while add always works.
        boolean hasSelection = !selectedData.isEmpty();
        deleteNodeButton.setEnabled(hasSelection);

        // With a selection the add button creates a child generation; without one it creates a new
        // population, which matches the parents chosen by the add listener.
        MnemonicUtil.loadButtonText(addNodeButton, hasSelection ? uiBundle.getString("button_add_generation") : uiBundle.getString("button_add_population"));

        // Show data details of first selected data, if only one data is selected,
        ancestryDataDetailTabbedPane.setVisible(selectedData.size() == 1);
        // With zero or several members selected the fields are not refreshed, so they may still
        // show the last single member.
        if (ancestryDataDetailTabbedPane.isVisible()) {
            AncestryData data = selectedData.getFirst();
            // Setting the spinner values fires their change listeners, which write the same values
            // back into this member.
            dateStartSpinner.setValue(data.getDateStart());
            dateEndSpinner.setValue(data.getDateEnd());
            generationTextField.setText(data.getGeneration());
            notesTextArea.setText(data.getNotes());
            // Members without parents are origins, so only they get the origin tab.
            // JTabbedPane.add moves a tab that is already present rather than adding it twice.
            if (data.getParents().length == 0) { // No parents? Origin!
                ancestryDataDetailTabbedPane.add(originPane, uiBundle.getString("origin"));
                updateOriginMap();
            } else {
                ancestryDataDetailTabbedPane.remove(originPane);
            }
        }
    }

    /** Reloads the list of points representing the species ancestry in the {@link AncestryDiagram} */
    private void updateDiagram() {
        // The diagram gets a fresh array of the tracker's current data, so every change shows up
        // after a call here.
        ancestryDiagram.setData(modifiedStateTracker.getData().toArray(new AncestryData[0]));
        // Selection flags are set again from selectedData, matched with List.contains, so the
        // highlight outlasts the redraw.
        if (!selectedData.isEmpty()) {
            for (AncestryDiagramPoint point : ancestryDiagram.getPoints()) {
                point.setSelected(selectedData.contains(point.getData()));
            }
        }
    }

    //region SubTab
    @Override
    public void onShow() {
        // Enter in this tab triggers the save button while it is enabled.
        contentPane.getRootPane().setDefaultButton(saveButton);
        // Set divider location to half
        splitPane.setDividerLocation(0.5);
        // Each show reloads the ancestry from the client for the species selected in the parent
        // tab, so unsaved edits from earlier visits are not carried over.
        modifiedStateTracker = new ModifiedStateTrackerList<>(zms.getClient().getSpeciesAncestry(parent.getSelectedSpecies()));
        // The old selection refers to objects from the previous load, so it is emptied before the
        // refresh.
        selectedData.clear();
        updateDiagram();
        updateModifiedState();
        updateSelectedState();
    }

    @Override
    public @NotNull JComponent getContentPane() {
        // Returns the panel that $$$setupUI$$$ built as the root of this tab.
        return contentPane;
    }
    //endregion SubTab

    //region ISavableTab
    @Override
    public String getSaveTitle() {
        // Names the species whose ancestry would be saved.
        return parent.getSelectedSpecies().getScientificName();
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Delegates to the tracker created in onShow, so it needs onShow to have run first.
        return modifiedStateTracker.isModified();
    }

    @Override
    public boolean saveChanges() {
        // The full list is sent, including new members with their zero or negative temporary IDs.
        List<AncestryData> data = modifiedStateTracker.getData();
        // Only if the client reports success does the tracker take the current data as the new
        // saved state and disable the save button.
        if (zms.getClient().updateSpeciesAncestry(parent.getSelectedSpecies(), data)) {
            modifiedStateTracker.applyChanges();
            updateModifiedState();
            return true;
        }
        // On failure the changes stay pending and the save button stays enabled.
        return false;
    }

    @Override
    public void discardChanges() {
        // Only the tracker is reset; the diagram and fields are not refreshed here.
        modifiedStateTracker.discardChanges();
    }
    //endregion ISavableTab
    //endregion Methods

    //region GUI designer
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // Three rows: node buttons at the top, the split pane in the middle and the save button at
        // the bottom.
        contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel savePanel = new JPanel();
        savePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 5, 5), -1, -1, false, false));
        // In GridConstraints the first four arguments are row, column, row span and column span,
        // so this panel takes row 2.
        contentPane.add(savePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        saveButton = new JButton();
        $$$loadButtonText$$$(saveButton, ResourceBundle.getBundle("ui").getString("save"));
        savePanel.add(saveButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        // The spacer takes the spare width and pushes the save button to the right edge.
        savePanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JPanel nodeButtonPanel = new JPanel();
        nodeButtonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(nodeButtonPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        addNodeButton = new JButton();
        // Starts with the generation label; updateSelectedState switches it as soon as the tab is
        // shown.
        $$$loadButtonText$$$(addNodeButton, ResourceBundle.getBundle("ui").getString("button_add_generation"));
        nodeButtonPanel.add(addNodeButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        nodeButtonPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
        deleteNodeButton = new DangerButton();
        $$$loadButtonText$$$(deleteNodeButton, ResourceBundle.getBundle("ui").getString("delete_generation"));
        nodeButtonPanel.add(deleteNodeButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        splitPane = new JSplitPane();
        // The designer's fixed divider position, which onShow overrides with half the width.
        splitPane.setDividerLocation(243);
        splitPane.setDividerSize(10);
        splitPane.setResizeWeight(0.0);
        // Only this row gets a minimum size, of 200 by 200 pixels.
        contentPane.add(splitPane, new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, null, new Dimension(200, 200), null));
        final JScrollPane diagramScrollPane = new JScrollPane();
        splitPane.setLeftComponent(diagramScrollPane);
        // The diagram sits inside a scroll pane, so a large tree can be scrolled.
        ancestryDiagram = new AncestryDiagram();
        diagramScrollPane.setViewportView(ancestryDiagram);
        final JPanel detailPanel = new JPanel();
        detailPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        splitPane.setRightComponent(detailPanel);
        ancestryDataDetailTabbedPane = new JTabbedPane();
        detailPanel.add(ancestryDataDetailTabbedPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The first tab holds the dates, generation and notes of the selected member.
        ancestryDataDetailTabbedPane.addTab(ResourceBundle.getBundle("ui").getString("tab_species_info"), null, infoPanel, null);
        final JScrollPane infoScrollPane = new JScrollPane();
        infoPanel.add(infoScrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel infoFieldsPanel = new JPanel();
        // Six rows by two columns: date labels, date spinners, generation label, generation field,
        // notes label, notes area.
        infoFieldsPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        infoScrollPane.setViewportView(infoFieldsPanel);
        dateStartSpinner = new JSpinner();
        infoFieldsPanel.add(dateStartSpinner, new GridConstraints(1, 0, 1, 1, 8, 1, 6, 0, null, null, null));
        dateEndSpinner = new JSpinner();
        infoFieldsPanel.add(dateEndSpinner, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
        generationTextField = new JTextField();
        infoFieldsPanel.add(generationTextField, new GridConstraints(3, 0, 1, 1, 8, 1, 6, 0, null, null, null));
        final JLabel startDateLabel = new JLabel();
        $$$loadLabelText$$$(startDateLabel, ResourceBundle.getBundle("ui").getString("start_date"));
        infoFieldsPanel.add(startDateLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel endDateLabel = new JLabel();
        $$$loadLabelText$$$(endDateLabel, ResourceBundle.getBundle("ui").getString("end_date"));
        infoFieldsPanel.add(endDateLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel generationLabel = new JLabel();
        $$$loadLabelText$$$(generationLabel, ResourceBundle.getBundle("ui").getString("generation"));
        infoFieldsPanel.add(generationLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel notesLabel = new JLabel();
        $$$loadLabelText$$$(notesLabel, ResourceBundle.getBundle("ui").getString("notes"));
        infoFieldsPanel.add(notesLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JScrollPane notesScrollPane = new JScrollPane();
        // The notes area spans both columns of the last row and takes the free space.
        infoFieldsPanel.add(notesScrollPane, new GridConstraints(5, 0, 1, 2, 0, 3, 7, 7, null, new Dimension(0, -1), null));
        notesTextArea = new JTextArea();
        // Wraps at word edges, so long notes never need horizontal scrolling.
        notesTextArea.setLineWrap(true);
        notesTextArea.setWrapStyleWord(true);
        notesScrollPane.setViewportView(notesTextArea);
        originPane = new JPanel();
        originPane.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Added here at build time; updateSelectedState later removes it or adds it back depending
        // on the member's parents.
        ancestryDataDetailTabbedPane.addTab(ResourceBundle.getBundle("ui").getString("origin"), null, originPane, null);
        clearOriginButton = new DangerButton();
        $$$loadButtonText$$$(clearOriginButton, ResourceBundle.getBundle("ui").getString("button_clear_origin"));
        originPane.add(clearOriginButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        originPane.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        originMap = new MapPanel();
        originMap.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        originMap.setZoom(17);
        // The map spans all five columns of the second row below the origin buttons.
        originPane.add(originMap, new GridConstraints(1, 0, 1, 5, 0, 3, 7, 7, null, null, null));
        importOriginURLButton = new JButton();
        $$$loadButtonText$$$(importOriginURLButton, ResourceBundle.getBundle("ui").getString("button_import_origin_from_url"));
        // The buttons run left to right as clear, choose and import, each in its own column after
        // the leading spacer.
        originPane.add(importOriginURLButton, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, null, null));
        chooseOriginButton = new JButton();
        $$$loadButtonText$$$(chooseOriginButton, ResourceBundle.getBundle("ui").getString("button_choose_origin"));
        originPane.add(chooseOriginButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    }

    /**
     * Returns the same root panel as getContentPane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /** Sets the label text, using the first single '&' to mark the mnemonic character */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        // Example: "Sa&ve" gives the text "Save" with mnemonic 'v' at index 2. "A&&B" gives "A&B"
        // with no mnemonic, and a trailing single '&' is dropped.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                // Skips the '&' itself so only the character after it is appended.
                i++;
                if (i == text.length()) {
                    break;
                }
                // Only the first '&' followed by a character other than '&' sets the mnemonic;
                // later ones are just removed from the text.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is taken in the output text, which already has the earlier '&'
                    // signs removed.
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /** Sets the button text, using the first single '&' to mark the mnemonic character */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        // Same parsing as the label version; it differs only in calling setMnemonic, which for a
        // button also sets the key that activates it.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            // Runs only when a mnemonic was found, so text without any '&' leaves the button's
            // mnemonic unchanged.
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
    //endregion GUI designer
}
