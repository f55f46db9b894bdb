/*
 * Drives the real login flow against a TestServer from the test thread, with each Swing call made
 * through Screens on the event thread. A wrong password shows an error and keeps the dialog; the
 * right one opens the main frame, whose counts settle at zero on an empty database. A second
 * program run restores the login fields from the saved config. Stopping the server shows a
 * connection-lost message, disposes the frame and opens a new dialog through which a second server
 * is reached. A second test shows that an unreadable config falls back to the defaults and that
 * server entries ignore the password for equality.
 */
package org.dravevo.zms.ui;

import static org.dravevo.zms.ui.Screens.all;
import static org.dravevo.zms.ui.Screens.await;
import static org.dravevo.zms.ui.Screens.closeMessage;
import static org.dravevo.zms.ui.Screens.onEdt;
import static org.dravevo.zms.ui.Screens.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.dravevo.zms.ClientConfig;
import org.dravevo.zms.ClientTestSupport;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.server.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginFlowTest {

    private static final ResourceBundle UI = ResourceBundle.getBundle("ui");

    @Test
    void logsInThroughTheDialogAndReturnsToItWhenTheServerStops(@TempDir Path dir) throws Exception {
        TestServer server = TestServer.start("zms_test_login");
        server.addUser("keeper", "right");
        DravevoZMS zms = ClientTestSupport.initialize(dir.resolve("client.json"));
        // start runs on the event thread while the test thread stays free to poll with await.
        SwingUtilities.invokeLater(zms::start);

        LoginDialog dialog = await(() -> showing(LoginDialog.class));
        logIn(dialog, server.url(), "keeper", "wrong");
        // closeMessage waits for the error dialog, closes it and returns its text; the login
        // dialog must still be showing afterwards.
        assertEquals(UI.getString("error_login_failed"), closeMessage());
        assertTrue(onEdt(dialog::isShowing));

        logIn(dialog, server.url(), "keeper", "right");
        JFrame frame = await(() -> showing(JFrame.class));
        assertEquals("Dravevo ZMS", frame.getTitle());
        JTabbedPane tabs = onEdt(() -> all(frame, JTabbedPane.class).getFirst());
        assertEquals(List.of("Dashboard", "Species", "Settings", "About", "Debug info"),
                onEdt(() -> IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).toList()));
        // An empty database: every count shows 0 rather than the placeholder.
        await(() -> countsOfZero(frame));

        // A new run fills the dialog from the saved config, the password decrypted with the stored key.
        // On the event thread, as initialize applies the theme to the open windows.
        DravevoZMS next = onEdt(() -> ClientTestSupport.initialize(dir.resolve("client.json")));
        String encrypted = next.getConfig().server.encryptedPassword();
        assertEquals("right", new String(next.decryptPassword(encrypted)));
        // Altering the end of the stored text makes decryptPassword return null rather than throw.
        assertNull(next.decryptPassword(encrypted.substring(0, encrypted.length() - 4) + "AAA="));
        // The callback returning false is never called here; the dialog is built only to read what
        // it pre-fills.
        assertEquals(List.of(server.url(), "keeper", "right"),
                onEdt(() -> fields(new LoginDialog(next, (d, u, n, p) -> false))));

        server.stop();
        // The first request after the stop gives an empty list, and the test then expects the
        // connection-lost message.
        assertTrue(zms.getClient().getAllSpecies().isEmpty());
        assertEquals(UI.getString("error_connection_lost"), closeMessage());
        LoginDialog again = await(() -> showing(LoginDialog.class));
        // A new dialog instance is shown, not the first one reopened.
        assertNotSame(dialog, again);
        // The lost client is dropped, so a cancelled login ends the program.
        assertNull(onEdt(zms::getClient));
        // The old main window has been disposed.
        assertTrue(onEdt(() -> !frame.isDisplayable()));
        // The new dialog is pre-filled with the last successful login.
        assertEquals(List.of(server.url(), "keeper", "right"), onEdt(() -> fields(again)));

        // Logging in again opens a new main window; closing that one by hand keeps the JVM.
        TestServer other = TestServer.start("zms_test_relogin");
        other.addUser("keeper", "right");
        logIn(again, other.url(), "keeper", "right");
        JFrame second = await(() -> showing(JFrame.class));
        await(() -> countsOfZero(second));
        onEdt(() -> {
            second.dispose();
            return null;
        });
        zms.stop();
        other.stop();
    }

    @Test
    void aMalformedConfigFileGivesTheDefaultsAndAServerIsKeyedByUrlAndUser(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("client.json");
        // A truncated JSON document, which cannot be parsed.
        Files.writeString(file, "{\"server\": ");
        DravevoZMS zms = onEdt(() -> ClientTestSupport.initialize(file));
        // Parsing fails, so the server settings equal those of a fresh ClientConfig.
        assertEquals(new ClientConfig().server, zms.getConfig().server);

        // The stored password alone makes no other server.
        assertEquals(1, new HashSet<>(List.of(new ClientConfig.Server("https://zoo", "keeper", "a"),
                new ClientConfig.Server("https://zoo", "keeper", "b"))).size());
    }

    private static Boolean countsOfZero(JFrame frame) {
        // Returns null rather than false so that await keeps polling until exactly four labels end
        // in ": 0".
        return all(frame, JLabel.class).stream().filter(label -> label.getText().endsWith(": 0")).count() == 4 ? true : null;
    }

    private static List<String> fields(LoginDialog dialog) {
        // Components come in depth-first tree order, the same order that logIn relies on.
        return all(dialog, JTextComponent.class).stream().map(JTextComponent::getText).toList();
    }

    private static void logIn(LoginDialog dialog, String url, String username, String password) throws Exception {
        onEdt(() -> {
            // Assumes the first three text components are url, username and password, and that the
            // first button is the one that logs in.
            List<JTextComponent> fields = all(dialog, JTextComponent.class);
            fields.get(0).setText(url);
            fields.get(1).setText(username);
            fields.get(2).setText(password);
            all(dialog, JButton.class).getFirst().doClick();
            return null;
        });
    }
}
