/*
 * Exercises the ancestry sub tab of the species tab: building a node tree in the diagram, saving
 * it and deleting a middle node. It also sets a node's origin from pasted URLs and from a map
 * dialog, and checks AncestryDiagram's layout and GeoURLImporter's patterns. One server and one
 * logged-in client serve all tests, and each test opens its own frame through open. Widgets are
 * reached by field name, and nodes are found by their generation text. Modal dialogs are started
 * from a FutureTask made with later while the test thread waits for them with showing.
 */
package org.dravevo.zms.ui.tab.species;

import static org.dravevo.zms.ui.Screens.all;
import static org.dravevo.zms.ui.Screens.await;
import static org.dravevo.zms.ui.Screens.field;
import static org.dravevo.zms.ui.Screens.later;
import static org.dravevo.zms.ui.Screens.onEdt;
import static org.dravevo.zms.ui.Screens.showing;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.dravevo.zms.ClientTestSupport;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.server.TestServer;
import org.dravevo.zms.ui.component.AncestryDiagram;
import org.dravevo.zms.ui.component.AncestryDiagramPoint;
import org.dravevo.zms.ui.component.MapPanel;
import org.dravevo.zms.ui.tab.SpeciesTab;
import org.dravevo.zms.ui.util.GeoURLImporter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.jxmapviewer.viewer.GeoPosition;

class SpeciesAncestryTabTest {
    /**
     * Shared by every test and set once in logIn.
     */
    private static DravevoZMS zms;

    @BeforeAll
    static void logIn() throws Exception {
        TestServer server = TestServer.start("zms_test_ancestry");
        server.addUser("keeper", "pw");
        zms = ClientTestSupport.initialize(Files.createTempDirectory("ancestry").resolve("client.json"));
        assertTrue(ClientTestSupport.login(zms, server.url(), "keeper", "pw"));
    }

    @AfterAll
    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Each open call leaves a frame behind, so all windows are disposed once the tests are
            // done.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void buildsSavesAndDeletesNodes() throws Exception {
        Species species = zms.getClient().addSpecies(new Species(-1, "", "Ambystoma mexicanum", "", "", null));
        SpeciesAncestryTab tab = open(species);
        onEdt(() -> {
            press(tab, "addNodeButton");
            // Selects the new node, whose generation is still empty, so the fields below edit it.
            click(tab, "");
            ((JTextField) field(tab, "generationTextField")).setText("P");
            JSpinner end = field(tab, "dateEndSpinner");
            // Edits reach the node's data at once, as the next line checks; committing empty text
            // then clears the end date again, which the saved root confirms below.
            end.setValue(end.getNextValue());
            assertNotNull(node(tab, "P").getData().getDateEnd());
            commit(end, "");
            return null;
        });
        Thread.sleep(5);
        onEdt(() -> {
            // With P still selected, the new node becomes its child, as its parents show after the
            // save.
            press(tab, "addNodeButton");
            click(tab, "");
            ((JTextField) field(tab, "generationTextField")).setText("F1");
            ((JTextArea) field(tab, "notesTextArea")).setText("hatched");
            commit(field(tab, "dateStartSpinner"), "05.06.2023");
            // Validated so the diagram lays out the new node before the heights are compared.
            SwingUtilities.getWindowAncestor(tab.getContentPane()).validate();
            assertTrue(node(tab, "F1").getY() > node(tab, "P").getY());
            return null;
        });
        save(tab);
        // Read after the save, so these hold server IDs above zero.
        AncestryData root = node(tab, "P").getData();
        AncestryData child = node(tab, "F1").getData();
        assertTrue(root.getID() > 0 && child.getID() > 0);
        assertArrayEquals(new int[] {root.getID()}, child.getParents());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("05.06.2023"), child.getDateStart());
        assertEquals("hatched", child.getNotes());
        assertNull(root.getDateEnd());

        Thread.sleep(5);
        onEdt(() -> {
            click(tab, "F1");
            // F1 is selected, so F2 is added as F1's child.
            press(tab, "addNodeButton");
            click(tab, "");
            ((JTextField) field(tab, "generationTextField")).setText("F2");
            return null;
        });
        save(tab);
        onEdt(() -> click(tab, "F1"));
        onEdt(() -> press(tab, "deleteNodeButton"));
        save(tab);
        // Deleting F1 leaves 2 nodes, and F2 is reattached to F1's parent, the root.
        assertEquals(2, zms.getClient().getSpeciesAncestry(species).size());
        assertArrayEquals(new int[] {root.getID()}, node(tab, "F2").getData().getParents());
    }

    @Test
    void setsOriginFromUrlsAndMap() throws Exception {
        SpeciesAncestryTab tab = open(zms.getClient().addSpecies(new Species(-1, "", "Testudo hermanni", "", "", null)));
        onEdt(() -> press(tab, "addNodeButton"));
        onEdt(() -> click(tab, ""));
        // A URL sets latitude and longitude only, so the radius stays null.
        importUrl(tab, "geo:48.2082,16.3738", false);
        assertOrigin(tab, 48.2082, 16.3738, null);
        // The #map fragment after the query does not disturb lat and lon.
        importUrl(tab, "https://www.openstreetmap.org/search?lat=47.0707&lon=15.4395#map=12", false);
        assertOrigin(tab, 47.0707, 15.4395, null);
        importUrl(tab, "https://example.org/search?lat=1.5&lon=2.5", true);
        // The refused URL changed nothing, so there is nothing to save.
        assertFalse(((JButton) field(tab, "saveButton")).isEnabled());

        // Run with later because the dialog is modal; the test thread finds it with showing.
        FutureTask<Object> choose = later(() -> press(tab, "chooseOriginButton"));
        JDialog dialog = await(() -> showing(JDialog.class));
        GeoPosition clicked = onEdt(() -> {
            MapPanel map = all(dialog, MapPanel.class).getFirst();
            // A single left click at (200, 150) on the map, then a radius of 500 in the dialog's
            // first spinner.
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, 200, 150, 1, false, MouseEvent.BUTTON1));
            all(dialog, JSpinner.class).getFirst().setValue(500);
            ok(dialog);
            // The expected position is the same map point, converted after OK.
            return map.convertPointToGeoPosition(new Point(200, 150));
        });
        choose.get(20, TimeUnit.SECONDS);
        assertOrigin(tab, clicked.getLatitude(), clicked.getLongitude(), 500);
    }

    @Test
    void diagramPlacesChildrenBelowAllParents() throws Exception {
        AncestryDiagram diagram = new AncestryDiagram();
        diagram.setData(new AncestryData[] {
            new AncestryData(3, null, null, "", "", new int[] {1, 2}, null, null, null),
            new AncestryData(2, null, null, "", "", new int[] {1}, null, null, null),
            new AncestryData(1, null, null, "", "", new int[0], null, null, null)});
        diagram.setSize(diagram.getPreferredSize());
        diagram.doLayout();
        List<AncestryDiagramPoint> points = diagram.getPoints();
        // Data is given child first and the points follow it, so index 2 is node 1 and index 0 is
        // node 3; node 3 must sit below node 2, not only below node 1, since both are its parents.
        assertTrue(points.get(2).getY() < points.get(1).getY() && points.get(1).getY() < points.get(0).getY());
    }

    @Test
    void geoUrlPatterns() {
        GeoPosition position = new GeoPosition(-33.85, 151.2);
        assertEquals(position, GeoURLImporter.importFrom("https://www.google.com/maps/place/Sydney/data=!3m5!8m2!3d-33.85!4d151.2!16s"));
        assertEquals(position, GeoURLImporter.importFrom("https://www.google.com/maps/search/-33.85,+151.2?entry=ttu"));
        assertEquals(position, GeoURLImporter.importFrom("https://openstreetmap.org/search?lat=-33.85&lon=151.2"));
        assertEquals(position, GeoURLImporter.importFrom("geo:-33.85,151.2?z=11"));
        // Whole numbers and a foreign host match no pattern
        assertNull(GeoURLImporter.importFrom("geo:48,16"));
        assertNull(GeoURLImporter.importFrom("https://openstreetmap.org.example/search?lat=1.5&lon=2.5"));
    }

    /** The ancestry sub tab of a species tab in a window, the species selected */
    private static SpeciesAncestryTab open(Species species) throws Exception {
        SpeciesAncestryTab tab = onEdt(() -> {
            SpeciesTab speciesTab = new SpeciesTab(zms);
            JFrame frame = new JFrame();
            frame.setContentPane(speciesTab.getContentPane());
            frame.setSize(1100, 700);
            frame.setVisible(true);
            speciesTab.onShow();
            // Selects the species by clicking the toggle whose text contains its scientific name,
            // and fails if there is none.
            all(speciesTab.getContentPane(), JToggleButton.class).stream().filter(b -> b.getText().contains(species.getScientificName())).findFirst().orElseThrow().doClick();
            // Index 1 is the ancestry sub tab.
            speciesTab.getTabbedPane().setSelectedIndex(1);
            return (SpeciesAncestryTab) speciesTab.getTabs()[1];
        });
        // This empty task ensures work queued by the clicks has run before the tab is used.
        onEdt(() -> null);
        return tab;
    }

    /** Saves with the save button, then shows the tab again */
    private static void save(SpeciesAncestryTab tab) throws Exception {
        JButton save = field(tab, "saveButton");
        onEdt(() -> {
            assertTrue(save.isEnabled());
            save.doClick();
            // Saving finishes within the click, so the button is disabled right after it.
            assertFalse(save.isEnabled());
            tab.show();
            return null;
        });
        // Lets EDT work queued by show finish before the caller reads the diagram.
        onEdt(() -> null);
    }

    /** Answers the URL dialog of the import button, and the error dialog that follows a bad URL */
    private static void importUrl(SpeciesAncestryTab tab, String url, boolean fails) throws Exception {
        FutureTask<Object> task = later(() -> press(tab, "importOriginURLButton"));
        JDialog input = await(() -> showing(JDialog.class));
        onEdt(() -> {
            all(input, JTextField.class).getFirst().setText(url);
            // Returning ok's null lets this block serve as an onEdt callable.
            return ok(input);
        });
        if (fails) {
            JDialog error = await(() -> showing(JDialog.class));
            onEdt(() -> ok(error));
        }
        // Waits up to 20 s for the button's handler, and thus its dialogs, to finish.
        task.get(20, TimeUnit.SECONDS);
    }

    /** Saves, shows the tab again and checks the origin of its only node */
    private static void assertOrigin(SpeciesAncestryTab tab, double latitude, double longitude, Integer radius) throws Exception {
        save(tab);
        AncestryData data = node(tab, "").getData();
        // Compared within 1e-9 degrees.
        assertEquals(latitude, data.getOriginLatitude(), 1e-9);
        assertEquals(longitude, data.getOriginLongitude(), 1e-9);
        assertEquals(radius, data.getOriginRadius());
        // Reselects the only node after the reload so the next import applies to it.
        onEdt(() -> click(tab, ""));
    }

    private static Object click(SpeciesAncestryTab tab, String generation) throws Exception {
        AncestryDiagramPoint point = node(tab, generation);
        // A single MOUSE_CLICKED event at (5, 5) inside the point.
        point.dispatchEvent(new MouseEvent(point, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        return null;
    }

    private static Object press(Object tab, String button) throws Exception {
        ((JButton) field(tab, button)).doClick();
        return null;
    }

    private static Object ok(Container dialog) {
        all(dialog, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().orElseThrow().doClick();
        return null;
    }

    private static void commit(JSpinner spinner, String text) throws Exception {
        // Spinner text goes through the editor's formatted field; commitEdit parses it into the
        // spinner value and throws ParseException if it cannot.
        JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        field.setText(text);
        field.commitEdit();
    }

    private static AncestryDiagramPoint node(SpeciesAncestryTab tab, String generation) throws Exception {
        AncestryDiagram diagram = field(tab, "ancestryDiagram");
        // Takes the first point whose data has this generation and throws if none matches, so
        // tests keep generations distinct.
        return diagram.getPoints().stream().filter(p -> generation.equals(p.getData().getGeneration())).findFirst().orElseThrow();
    }
}
