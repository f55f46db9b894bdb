package org.dravevo.zms.ui.tab;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
import org.dravevo.zms.ui.component.ImagePanel;
import org.dravevo.zms.ui.component.MapPanel;
import org.jxmapviewer.painter.CompoundPainter;
import org.jxmapviewer.viewer.WaypointPainter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeciesTabTest {
    @TempDir
    static Path dir;
    static int run;
    TestServer server;
    DravevoZMS zms;
    SpeciesTab tab;
    JFrame frame;

    @BeforeEach
    void open() throws Exception {
        server = TestServer.start("zms_test_c5_" + run++);
        server.addUser("u", "pw");
        zms = ClientTestSupport.initialize(dir.resolve("client.json"));
        assertTrue(ClientTestSupport.login(zms, server.url(), "u", "pw"));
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
        edt(() -> this.<AbstractButton>get(tab, "addSpeciesButton").doClick());
        waitFor(() -> buttons().size() == before.size() + 1 && tab.getSelectedSpecies() != null
            && tab.getSelectedSpecies().getID() == this.<ModifiedStateTracker<Species>>info("modifiedStateTracker").getData().getID());
        assertFalse(before.contains(tab.getSelectedSpecies()));
        return tab.getSelectedSpecies();
    }

    @Test
    void addEditImageSaveReload() throws Exception {
        Species species = add();
        Path png = dir.resolve("a.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        edt(() -> {
            this.<JTextComponent>info("commonNameTextField").setText("Fire salamander");
            this.<JTextComponent>info("scientificNameTextField").setText("Salamandra salamandra");
        });
        SwingUtilities.invokeLater(() -> this.<AbstractButton>info("chooseImageButton").doClick());
        answer(JFileChooser.class, c -> { c.setSelectedFile(png.toFile()); c.approveSelection(); });
        waitFor(() -> this.<ImagePanel>info("imagePanel").getImage() != null);
        assertTrue(tab.hasUnsavedChanges());
        edt(() -> this.<AbstractButton>info("saveButton").doClick());
        waitFor(() -> buttons().getFirst().getText().contains("Salamandra salamandra"));

        Species stored = zms.getClient().getAllSpecies().getFirst();
        assertEquals(species, stored);
        assertEquals("Fire salamander", stored.getCommonName());
        assertArrayEquals(Files.readAllBytes(png), stored.getImage().getBinaryStream().readAllBytes());

        // Shown again from the server: the fields hold the saved values and nothing is pending.
        edt(() -> this.<ImagePanel>info("imagePanel").setImage(null));
        sub(0).show();
        waitFor(() -> this.<ImagePanel>info("imagePanel").getImage() != null);
        assertEquals(30, this.<ImagePanel>info("imagePanel").getImage().getWidth());
        assertEquals("Fire salamander", this.<JTextComponent>info("commonNameTextField").getText());
        assertFalse(tab.hasUnsavedChanges());
    }

    @Test
    void unsavedChangesGuardAndDelete() throws Exception {
        Species first = add();
        Species second = add();
        edt(() -> this.<JTextComponent>info("scientificNameTextField").setText("Bufo bufo"));
        // Cancel: the other species is not selected and the edit stays.
        SwingUtilities.invokeLater(() -> buttons().getFirst().doClick());
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.CANCEL_OPTION));
        edt(() -> {});
        assertEquals(second, tab.getSelectedSpecies());
        assertEquals(1, buttons().stream().filter(JToggleButton::isSelected).count());
        assertEquals("Bufo bufo", this.<JTextComponent>info("scientificNameTextField").getText());
        // Yes: the edit is saved and the other species is shown.
        SwingUtilities.invokeLater(() -> buttons().getFirst().doClick());
        answer(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
        waitFor(() -> first.equals(tab.getSelectedSpecies()) && buttons().getLast().getText().contains("Bufo bufo"));
        assertTrue(zms.getClient().getAllSpecies().stream().anyMatch(s -> "Bufo bufo".equals(s.getScientificName())));

        // Delete the selected one: it is gone and the remaining species is selected.
        edt(() -> this.<AbstractButton>info("deleteButton").doClick());
        waitFor(() -> buttons().size() == 1 && second.equals(tab.getSelectedSpecies()));
        // The rebuilt list is laid out, not only filled.
        waitFor(() -> buttons().getFirst().getWidth() > 0);
        assertEquals(List.of(second), zms.getClient().getAllSpecies());
    }

    @Test
    void originMapShowsOriginsOfNodes() throws Exception {
        Species species = add();
        assertTrue(zms.getClient().updateSpeciesAncestry(species, List.of(
            new AncestryData(-1, null, null, "", "", new int[0], 47.0, 8.0, 500),
            new AncestryData(-2, null, null, "", "", new int[0], 46.0, 9.0, null),
            new AncestryData(-3, null, null, "", "", new int[]{-1, -2}, null, null, null))));
        edt(() -> tab.getTabbedPane().setSelectedIndex(2));
        MapPanel map = get(sub(2), "originMap");
        WaypointPainter<?> painter = (WaypointPainter<?>) ((CompoundPainter<?>) map.getOverlayPainter()).getPainters().iterator().next();
        waitFor(() -> painter.getWaypoints().size() == 2);
    }

    List<JToggleButton> buttons() {
        return get(tab, "buttons");
    }

    SubTab<?> sub(int i) {
        return tab.getTabs()[i];
    }

    <T> T info(String name) {
        return get(sub(0), name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            boolean[] ok = new boolean[1];
            edt(() -> {
                try {
                    ok[0] = condition.getAsBoolean();
                } catch (RuntimeException e) {
                    // not ready yet
                }
            });
            if (ok[0])
                return;
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** Waits for a modal dialog holding a component of the type and acts on it. */
    static <T extends Component> void answer(Class<T> type, Consumer<T> action) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && (found[0] = find(w, type)) != null)
                    return true;
            return false;
        });
        edt(() -> action.accept(type.cast(found[0])));
    }

    static Component find(Component c, Class<?> type) {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container container)
            for (Component child : container.getComponents())
                if (find(child, type) != null)
                    return find(child, type);
        return null;
    }
}
