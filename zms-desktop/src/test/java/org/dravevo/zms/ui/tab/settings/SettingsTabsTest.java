/*
 * Tests two settings features against a TestServer. The first renames the signed-in user and
 * changes the password through the profile sub tab. It checks refused names, logins with old and
 * new credentials, and that the client config stores the new ones. The second writes a backup
 * through DravevoZMSClient, then changes species, ancestry and users. It checks that a corrupted,
 * a newer-version or a declined backup restores nothing and that a confirmed one brings back the
 * earlier state. snapshot reduces a database to an ID-free string so states can be compared after
 * IDs change.
 */
package org.dravevo.zms.ui.tab.settings;

import static org.dravevo.zms.ui.Screens.await;
import static org.dravevo.zms.ui.Screens.closeMessage;
import static org.dravevo.zms.ui.Screens.field;
import static org.dravevo.zms.ui.Screens.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dravevo.zms.ClientConfig;
import org.dravevo.zms.ClientTestSupport;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.client.DravevoZMSClient;
import org.dravevo.zms.db.core.BackupRestoreResult;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.ByteArrayBlob;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.server.TestServer;
import org.dravevo.zms.ui.tab.SettingsTab;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTabsTest {

    @Test
    void profileRenameAndPasswordAreUsedAtNextLogin(@TempDir Path dir) throws Exception {
        TestServer server = TestServer.start("zms_test_profile");
        server.addUser("alice", "pw1");
        server.addUser("bob", "pw");
        DravevoZMS zms = ClientTestSupport.initialize(dir.resolve("client.json"));
        assertTrue(ClientTestSupport.login(zms, server.url(), "alice", "pw1"));
        // Stores the login in the config so the test can check that the rename updates it.
        zms.getConfig().server = new ClientConfig.Server(server.url(), "alice", zms.encryptPassword("pw1".toCharArray()));

        // The array holder lets the EDT lambda hand the tab back.
        SettingsTab[] settings = new SettingsTab[1];
        SwingUtilities.invokeAndWait(() -> settings[0] = new SettingsTab(zms));
        settings[0].show();
        SettingsProfileTab profile = (SettingsProfileTab) settings[0].getTabs()[0];
        JTextField name = field(profile, "usernameTextField");
        JButton save = field(profile, "saveButton");
        await(() -> "alice".equals(name.getText()) ? true : null);
        assertEquals("alice", onEdt(() -> name.getText()));

        // Refused names: the save fails through saveChangesWithUI's error dialog.
        for (String refused : new String[]{"a:b", "bob"}) {
            SwingUtilities.invokeAndWait(() -> name.setText(refused));
            // invokeLater is used because the error dialog is modal; closeMessage closes it from
            // this thread.
            SwingUtilities.invokeLater(save::doClick);
            closeMessage();
            assertNotNull(server.database().getUserByName("alice"));
            assertNull(server.database().getUserByName("a:b"));
        }

        SwingUtilities.invokeAndWait(() -> {
            name.setText("alice2");
            ((JTextField) field(profile, "passwordField")).setText("pw2");
            // A valid name and password are saved in one EDT task, so the checks below follow the
            // click's handling.
            save.doClick();
        });
        assertEquals("alice2", zms.getClient().getSelf().getName());
        // A disabled save button means no edits remain pending.
        assertFalse(onEdt(save::isEnabled));
        assertTrue(connects(server, "alice2", "pw2"));
        // Both the old password and the old name fail, so the change reached the server.
        assertFalse(connects(server, "alice2", "pw1"));
        assertFalse(connects(server, "alice", "pw1"));
        assertEquals("alice2", zms.getConfig().server.username());
        assertEquals("pw2", new String(zms.decryptPassword(zms.getConfig().server.encryptedPassword())));
    }

    @Test
    void backupIsRestoredOnlyWhenIntactAndConfirmed() throws Exception {
        TestServer server = TestServer.start("zms_test_backup");
        server.addUser("keeper", "pw");
        server.addUser("carol", "pc");
        DravevoZMSClient db = new DravevoZMSClient(server.url(), "keeper", "pw".toCharArray());
        assertTrue(db.connect());
        // Species a has a three-byte image and two ancestry nodes; the child points at the root
        // through its unsaved ID -1.
        Species a = db.addSpecies(new Species(-1, "Frog", "Rana a", "Pond", "n", new ByteArrayBlob(new byte[]{1, 2, 3})));
        db.addSpecies(new Species(-1, "Toad", "Bufo b", "", "", null));
        db.updateSpeciesAncestry(a, new ArrayList<>(List.of(
                new AncestryData(-1, new Date(86400000L * 9000), null, "root", "F0", new int[0], 1.5, 2.5, 30),
                new AncestryData(-2, null, null, "child", "F1", new int[]{-1}, null, null, null))));
        String before = snapshot(db);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        db.writeBackup(out);
        byte[] backup = out.toByteArray();

        // Change everything, including the signed-in user's password.
        db.deleteSpecies(a);
        db.addSpecies(new Species(-1, "Newt", "Triturus c", "", "", null));
        db.deleteUser(db.getUserByName("carol"));
        server.addUser("dave", "pd");
        User self = db.getSelf();
        // The password is changed on the server, and setCredentials then gives the client the new
        // one.
        assertTrue(db.updateUser(new User(self.getID(), "keeper", User.hashPassword("new".toCharArray()))));
        assertTrue(db.setCredentials(null, "new".toCharArray()));
        String changed = snapshot(db);

        byte[] edited = backup.clone();
        // Flips the lowest bit of the middle byte, which is expected to give a hash mismatch.
        edited[edited.length / 2] ^= 1;
        byte[] newer = backup.clone();
        // Byte 3 is raised to one past Database.BACKUP_VERSION, which is expected to be refused as
        // an unsupported version.
        newer[3] = (byte) (Database.BACKUP_VERSION + 1);
        assertEquals(BackupRestoreResult.ERROR_HASH_MISMATCH, db.restoreBackup(new ByteArrayInputStream(edited), info -> true));
        assertEquals(BackupRestoreResult.ERROR_UNSUPPORTED_VERSION, db.restoreBackup(new ByteArrayInputStream(newer), info -> true));
        assertEquals(BackupRestoreResult.ERROR_CANCELLED, db.restoreBackup(new ByteArrayInputStream(backup), info -> {
            // The callback sees the backup's contents: 2 species, 2 ancestry nodes in all and 3
            // users; returning false declines.
            assertEquals(List.of(2, 2, 3), List.of(info.speciesList().size(),
                    info.ancestryMap().values().stream().mapToInt(List::size).sum(), info.userList().size()));
            return false;
        }));
        // The refused restores left the changed state untouched.
        assertEquals(changed, snapshot(db));

        assertEquals(BackupRestoreResult.OK, db.restoreBackup(new ByteArrayInputStream(backup), info -> true));
        assertEquals(before, snapshot(db));
        // After the restore the session still works, and keeper keeps the new password rather than
        // the backed-up one, while carol, deleted after the backup, comes back with hers.
        assertTrue(db.isConnected());
        assertTrue(server.database().getUserByName("keeper").verifyPassword("new"));
        assertTrue(server.database().getUserByName("carol").verifyPassword("pc"));
    }

    /** Species, ancestry (parents by their notes) and user names, free of IDs */
    private static String snapshot(Database db) throws Exception {
        // TreeMaps sort their keys, so the string does not depend on the order the database
        // returns rows in.
        TreeMap<String, Object> result = new TreeMap<>();
        for (Species s : db.getAllSpecies()) {
            TreeMap<String, String> nodes = new TreeMap<>();
            List<AncestryData> ancestry = db.getSpeciesAncestry(s);
            for (AncestryData n : ancestry) {
                List<String> parents = new ArrayList<>();
                for (int p : n.getParents())
                    ancestry.stream().filter(x -> x.getID() == p).forEach(x -> parents.add(x.getNotes()));
                nodes.put(n.getNotes(), List.of(n.getGeneration(), String.valueOf(n.getDateStart()), String.valueOf(n.getDateEnd()),
                        String.valueOf(n.getOriginLatitude()), String.valueOf(n.getOriginLongitude()),
                        String.valueOf(n.getOriginRadius()), parents.toString()).toString());
            }
            // Blob positions start at 1, and the cast assumes the image length fits an int.
            byte[] image = s.getImage() != null ? s.getImage().getBytes(1, (int) s.getImage().length()) : null;
            result.put(s.getScientificName(), List.of(s.getCommonName(), s.getOrigin(), s.getNotes(),
                    Arrays.toString(image), nodes.toString()));
        }
        // Users add keys of the form "user <name>" with empty values.
        db.getAllUsers().forEach(u -> result.put("user " + u.getName(), ""));
        return result.toString();
    }

    private static boolean connects(TestServer server, String name, String password) {
        DravevoZMSClient client = new DravevoZMSClient(server.url(), name, password.toCharArray());
        try {
            return client.connect();
        } finally {
            // Disconnects even when connect fails or throws.
            client.disconnect();
        }
    }
}
