/*
 * Drives the species tab in a real frame against a fresh TestServer per test. It covers adding
 * species with the tab's button, editing fields and an image on the Info sub tab, and saving. It
 * also covers the question about unsaved edits before switching species, deleting, and the origin
 * map sub tab. Private widgets are reached by field name through Screens.field, via the buttons,
 * sub and info helpers. Modal dialogs are opened with invokeLater so the test thread can find and
 * answer them, and empty onEdt calls let queued EDT work finish before assertions.
 */
package org.dravevo.zms.ui.tab;

import static org.dravevo.zms.ui.Screens.await;
import static org.dravevo.zms.ui.Screens.closeMessage;
import static org.dravevo.zms.ui.Screens.dialogWith;
import static org.dravevo.zms.ui.Screens.field;
import static org.dravevo.zms.ui.Screens.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.dravevo.zms.ClientTestSupport;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.ModifiedStateTracker;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.server.TestServer;
import org.dravevo.zms.ui.Screens;
import org.dravevo.zms.ui.component.ImagePanel;
import org.dravevo.zms.ui.component.MapPanel;
import org.jxmapviewer.painter.CompoundPainter;
import org.jxmapviewer.viewer.WaypointPainter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeciesTabTest {
    /**
     * The field is static, so every test shares one directory and thus one client.json.
     */
    @TempDir
    static Path dir;
    /**
     * Static because JUnit makes a new instance per test; it gives each test its own database
     * name, zms_test_species_0, _1 and so on.
     */
    static int run;
    TestServer server;
    DravevoZMS zms;
    SpeciesTab tab;
    JFrame frame;

    @BeforeEach
    void open() throws Exception {
        server = TestServer.start("zms_test_species_" + run++);
        server.addUser("u", "pw");
        zms = ClientTestSupport.initialize(dir.resolve("client.json"));
        assertTrue(ClientTestSupport.login(zms, server.url(), "u", "pw"));
        // The tab and frame are built on the EDT, and invokeAndWait ensures the fields are set
        // before show runs.
        SwingUtilities.invokeAndWait(() -> {
            tab = new SpeciesTab(zms);
            frame = new JFrame();
            frame.setContentPane(tab.getContentPane());
            frame.setSize(900, 600);
            frame.setVisible(true);
        });
        tab.show();
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
        zms.stop();
        server.stop();
    }

    /** Adds a species through the tab's own button; it is selected and shown in Info. */
    Species add() throws Exception {
        List<Species> before = zms.getClient().getAllSpecies();
        onEdt(() -> Screens.<AbstractButton>field(tab, "addSpeciesButton").doClick());
        // Done when the list has one more button, a species is selected and the Info tracker holds
        // that same species, so the selection has reached the Info sub tab.
        await(() -> buttons().size() == before.size() + 1 && tab.getSelectedSpecies() != null
            && tab.getSelectedSpecies().getID() == this.<ModifiedStateTracker<Species>>info("modifiedStateTracker").getData().getID() ? true : null);
        // The new species must not equal any species that existed before the click.
        assertFalse(before.contains(tab.getSelectedSpecies()));
        return tab.getSelectedSpecies();
    }

    @Test
    void addEditImageSaveReload() throws Exception {
        Species species = add();
        Path png = dir.resolve("a.png");
        // A blank 30 by 20 PNG; its width is checked after the reload and its bytes against the
        // stored image.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        onEdt(() -> {
            this.<JTextComponent>info("commonNameTextField").setText("Fire salamander");
            this.<JTextComponent>info("scientificNameTextField").setText("Salamandra salamandra");
        });
        // invokeLater is used because the chooser is modal and would block an EDT call until
        // closed; dialogWith then finds it.
        SwingUtilities.invokeLater(() -> this.<AbstractButton>info("chooseImageButton").doClick());
        JFileChooser chooser = dialogWith(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(png.toFile());
            chooser.approveSelection();
        });
        await(() -> this.<ImagePanel>info("imagePanel").getImage() != null ? true : null);
        assertTrue(tab.hasUnsavedChanges());
        onEdt(() -> this.<AbstractButton>info("saveButton").doClick());
        // With one species, the first button is its own, and its label changes once the save
        // reaches the list.
        await(() -> buttons().getFirst().getText().contains("Salamandra salamandra") ? true : null);

        Species stored = zms.getClient().getAllSpecies().getFirst();
        assertEquals(species, stored);
        assertEquals("Fire salamander", stored.getCommonName());
        // The server keeps the image bytes exactly as read from the file.
        assertArrayEquals(Files.readAllBytes(png), stored.getImage().getBinaryStream().readAllBytes());

        // Shown again from the server: the fields hold the saved values and nothing is pending.
        onEdt(() -> this.<ImagePanel>info("imagePanel").setImage(null));
        sub(0).show();
        await(() -> this.<ImagePanel>info("imagePanel").getImage() != null ? true : null);
        assertEquals(30, this.<ImagePanel>info("imagePanel").getImage().getWidth());
        assertEquals("Fire salamander", this.<JTextComponent>info("commonNameTextField").getText());
        assertFalse(tab.hasUnsavedChanges());
    }

    @Test
    void unsavedChangesGuardAndDelete() throws Exception {
        Species first = add();
        Species second = add();
        onEdt(() -> this.<JTextComponent>info("scientificNameTextField").setText("Bufo bufo"));
        // Cancel: the other species is not selected and the edit stays.
        SwingUtilities.invokeLater(() -> buttons().getFirst().doClick());
        JOptionPane question = dialogWith(JOptionPane.class);
        onEdt(() -> question.setValue(JOptionPane.CANCEL_OPTION));
        // The empty task runs after the click and the dialog answer have been handled.
        onEdt(() -> {});
        assertEquals(second, tab.getSelectedSpecies());
        // Exactly one toggle stays selected, so the refused click did not leave the first button
        // selected too.
        assertEquals(1, buttons().stream().filter(JToggleButton::isSelected).count());
        assertEquals("Bufo bufo", this.<JTextComponent>info("scientificNameTextField").getText());
        // The question closed with its window's close button: the same as Cancel.
        SwingUtilities.invokeLater(() -> buttons().getFirst().doClick());
        JOptionPane closed = dialogWith(JOptionPane.class);
        onEdt(() -> {
            Window window = SwingUtilities.getWindowAncestor(closed);
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
        onEdt(() -> {});
        assertEquals(second, tab.getSelectedSpecies());
        assertTrue(tab.hasUnsavedChanges());
        // Yes: the edit is saved and the other species is shown.
        SwingUtilities.invokeLater(() -> buttons().getFirst().doClick());
        JOptionPane again = dialogWith(JOptionPane.class);
        onEdt(() -> again.setValue(JOptionPane.YES_OPTION));
        // Yes saves the edit on second, then switches to first; second's button, the last, shows
        // the new name.
        await(() -> first.equals(tab.getSelectedSpecies()) && buttons().getLast().getText().contains("Bufo bufo") ? true : null);
        assertTrue(zms.getClient().getAllSpecies().stream().anyMatch(s -> "Bufo bufo".equals(s.getScientificName())));

        // Delete the selected one: it is gone and the remaining species is selected.
        onEdt(() -> this.<AbstractButton>info("deleteButton").doClick());
        // Deleting first leaves one button, and the selection moves to second.
        await(() -> buttons().size() == 1 && second.equals(tab.getSelectedSpecies()) ? true : null);
        // The rebuilt list is laid out, not only filled.
        await(() -> buttons().getFirst().getWidth() > 0 ? true : null);
        assertEquals(List.of(second), zms.getClient().getAllSpecies());

        // Yes, but the save fails, as the species is gone from the server: the edit stays.
        Species third = add();
        onEdt(() -> this.<JTextComponent>info("scientificNameTextField").setText("Rana temporaria"));
        // Removed directly in the server database while the client still lists it.
        assertTrue(server.database().deleteSpecies(third));
        SwingUtilities.invokeLater(() -> buttons().getLast().doClick());
        JOptionPane failing = dialogWith(JOptionPane.class);
        onEdt(() -> failing.setValue(JOptionPane.YES_OPTION));
        // Dismisses the error message shown for the failed save.
        closeMessage();
        onEdt(() -> {});
        assertEquals(third, tab.getSelectedSpecies());
        assertTrue(tab.hasUnsavedChanges());
        assertEquals("Rana temporaria", this.<JTextComponent>info("scientificNameTextField").getText());
    }

    @Test
    void originMapShowsOriginsOfNodes() throws Exception {
        Species species = add();
        // Two nodes have origins, -1 with radius 500 and -2 with none; -3 has the other two as
        // parents and no origin, so two waypoints are expected.
        assertTrue(zms.getClient().updateSpeciesAncestry(species, List.of(
            new AncestryData(-1, null, null, "", "", new int[0], 47.0, 8.0, 500),
            new AncestryData(-2, null, null, "", "", new int[0], 46.0, 9.0, null),
            new AncestryData(-3, null, null, "", "", new int[]{-1, -2}, null, null, null))));
        // Index 2 is the sub tab that holds originMap.
        onEdt(() -> tab.getTabbedPane().setSelectedIndex(2));
        MapPanel map = field(sub(2), "originMap");
        // The waypoint painter is the first painter of the map's compound overlay.
        WaypointPainter<?> painter = (WaypointPainter<?>) ((CompoundPainter<?>) map.getOverlayPainter()).getPainters().iterator().next();
        await(() -> painter.getWaypoints().size() == 2 ? true : null);
    }

    /**
     * These are the tab's species toggle buttons, read from its field named buttons.
     */
    List<JToggleButton> buttons() {
        return field(tab, "buttons");
    }

    SubTab<?> sub(int i) {
        return tab.getTabs()[i];
    }

    <T> T info(String name) {
        // Reads a named field of sub tab 0, the Info sub tab; T is inferred at the call site, so a
        // wrong type fails with a ClassCastException there.
        return field(sub(0), name);
    }
}
