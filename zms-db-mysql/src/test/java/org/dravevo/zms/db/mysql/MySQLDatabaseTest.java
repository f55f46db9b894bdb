/*
 * Tests MySQLDatabase against a real empty schema: one shared connection is installed by upgrading
 * from version 0 to 2, then each test adds, reads, changes and deletes its own rows. Species,
 * ancestry and users are created with placeholder or temporary negative IDs and looked up again by
 * ID equality. The last test reads the driver's open-statement count by reflection to check that
 * no call leaves a statement open.
 */
package org.dravevo.zms.db.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MySQLDatabaseTest {

    /**
     * One instance shared by every test, so each test works on rows it creates itself and uses
     * names of its own.
     */
    private static Database db;

    /**
     * Upgrades run one step at a time, and the version is checked after each, 0 then 1 then 2.
     */
    @BeforeAll
    static void install() throws Exception {
        db = TestDatabases.createEmpty("zms_test_mysql");
        assertTrue(db.connect());
        assertEquals(0, db.getVersion());
        assertTrue(db.upgrade(1));
        assertEquals(1, db.getVersion());
        assertTrue(db.upgrade(2));
        assertEquals(2, db.getVersion());
    }

    @Test
    void installCreatesTheDefaultUser() {
        User admin = db.getUserByName(Database.DEFAULT_USER_NAME);
        assertNotNull(admin);
        // The default user's password is random, so an empty one must fail.
        assertFalse(admin.verifyPassword(""));
        // Version 2 is the last step, so asking for a third must fail.
        assertFalse(db.upgrade(3));
    }

    @Test
    void speciesAreAddedListedUpdatedAndDeletedWithTheirAncestry() {
        // -1 is a placeholder; the returned species must carry the ID that the database assigned.
        Species species = db.addSpecies(new Species(-1, "Okapi", "Okapia johnstoni", "Congo", "", null));
        assertNotNull(species);
        assertTrue(species.getID() > 0);
        assertTrue(db.getAllSpecies().contains(species));

        Species renamed = new Species(species.getID(), "Forest giraffe", "Okapia johnstoni", "DRC", "shy", null);
        assertTrue(db.updateSpecies(renamed));
        // indexOf finds the reloaded row by ID, and its fields are then checked for the update.
        Species listed = db.getAllSpecies().get(db.getAllSpecies().indexOf(species));
        assertEquals("Forest giraffe", listed.getCommonName());
        assertEquals("DRC", listed.getOrigin());

        // F1's parent -1 is the temporary ID of the F0 node in the same list.
        List<AncestryData> nodes = new ArrayList<>(List.of(
                new AncestryData(-1, null, null, "", "F0", new int[0], null, null, null),
                new AncestryData(-2, null, null, "", "F1", new int[]{-1}, null, null, null)));
        assertTrue(db.updateSpeciesAncestry(species, nodes));
        assertEquals(2, db.getSpeciesAncestry(species).size());

        assertTrue(db.deleteSpecies(species));
        assertFalse(db.getAllSpecies().contains(species));
        // Deleting a species takes its ancestry with it, and a second delete of the same species
        // reports false.
        assertTrue(db.getSpeciesAncestry(species).isEmpty());
        assertFalse(db.deleteSpecies(species));
    }

    @Test
    void ancestryNodesWithTemporaryIdsAndParentLinksAreStoredAndThenChanged() {
        Species species = db.addSpecies(new Species(-1, "Kakapo", "Strigops habroptilus", "", "", null));
        Date start = Date.valueOf("2020-05-01");
        // Two roots (-10 and -11), F1 descending from both, and F2 from F1; only the first root
        // carries dates and an origin.
        List<AncestryData> nodes = new ArrayList<>(List.of(
                new AncestryData(-10, start, null, "wild", "F0", new int[0], -45.5, 167.5, 2000),
                new AncestryData(-11, null, null, "", "F0", new int[0], null, null, null),
                new AncestryData(-12, null, null, "", "F1", new int[]{-10, -11}, null, null, null),
                new AncestryData(-13, null, null, "", "F2", new int[]{-12}, null, null, null)));
        assertTrue(db.updateSpeciesAncestry(species, nodes));

        List<AncestryData> stored = db.getSpeciesAncestry(species);
        assertEquals(4, stored.size());
        AncestryData root = find(stored, "wild");
        assertEquals(start, root.getDateStart());
        assertEquals(-45.5, root.getOriginLatitude());
        assertEquals(2000, root.getOriginRadius());
        AncestryData f1 = findGeneration(stored, "F1");
        AncestryData f2 = findGeneration(stored, "F2");
        assertEquals(2, f1.getParents().length);
        // f2's parents equal f1's stored ID, so stored parent links are real IDs. For this line to
        // pass, updateSpeciesAncestry must also have written the assigned IDs back into the nodes
        // passed to it.
        assertTrue(List.of(nodes.get(0).getID(), nodes.get(1).getID()).contains(f1.getParents()[0]));
        assertArrayEquals(new int[]{f1.getID()}, f2.getParents());

        // Remove the second root and its link to F1; F2 now descends from the first root too.
        AncestryData secondRoot = nodes.get(1);
        // secondRoot is the passed-in node, now holding its real ID, and equality by ID lets it
        // remove the stored copy.
        stored.remove(secondRoot);
        f1.setParents(new int[]{root.getID()});
        f2.setParents(new int[]{f1.getID(), root.getID()});
        f1.setNotes("changed");
        // The whole list that should remain is passed in; the node left out is expected to be
        // deleted.
        assertTrue(db.updateSpeciesAncestry(species, stored));

        List<AncestryData> updated = db.getSpeciesAncestry(species);
        assertEquals(3, updated.size());
        assertFalse(updated.contains(secondRoot));
        assertArrayEquals(new int[]{root.getID()}, findGeneration(updated, "F1").getParents());
        assertEquals("changed", findGeneration(updated, "F1").getNotes());
        assertEquals(2, findGeneration(updated, "F2").getParents().length);
    }

    @Test
    void usersAreAddedFoundUpdatedAndDeleted() {
        User user = db.addUser(new User(-1, "keeper", User.hashPassword("secret".toCharArray())));
        assertNotNull(user);
        assertTrue(db.getUserByName("keeper").verifyPassword("secret"));
        assertEquals("keeper", db.getUserByID(user.getID()).getName());
        assertTrue(db.getAllUsers().stream().anyMatch(u -> u.getID() == user.getID()));

        assertTrue(db.updateUser(new User(user.getID(), "head keeper", User.hashPassword("other".toCharArray()))));
        assertNull(db.getUserByName("keeper"));
        User updated = db.getUserByID(user.getID());
        assertEquals("head keeper", updated.getName());
        assertTrue(updated.verifyPassword("other"));
        assertFalse(updated.verifyPassword("secret"));

        assertTrue(db.deleteUser(updated));
        assertNull(db.getUserByID(user.getID()));
        assertFalse(db.deleteUser(updated));
    }

    @Test
    void everyCallClosesTheStatementsItOpens() throws Exception {
        // The baseline is taken first, so statements opened by earlier tests do not count.
        int open = openStatements();
        Species species = db.addSpecies(new Species(-1, "Quokka", "Setonix brachyurus", "", "", null));
        assertTrue(db.updateSpecies(species));
        assertTrue(db.getAllSpecies().contains(species));
        assertTrue(db.updateSpeciesAncestry(species, new ArrayList<>(List.of(
                new AncestryData(-1, null, null, "a", "F0", new int[0], null, null, null),
                new AncestryData(-2, null, null, "b", "F0", new int[0], null, null, null),
                new AncestryData(-3, null, null, "c", "F1", new int[]{-1}, null, null, null),
                new AncestryData(-4, null, null, "d", "F0", new int[0], null, null, null)))));
        // One node goes, one changes its parent: every statement form of the update runs.
        List<AncestryData> nodes = db.getSpeciesAncestry(species);
        nodes.remove(find(nodes, "d"));
        find(nodes, "c").setParents(new int[]{find(nodes, "b").getID()});
        assertTrue(db.updateSpeciesAncestry(species, nodes));
        assertTrue(db.deleteSpecies(species));
        // A null password is accepted, which keeps this step free of hashing.
        User user = db.addUser(new User(-1, "ranger", null));
        assertTrue(db.updateUser(user));
        assertNotNull(db.getUserByName("ranger"));
        assertNotNull(db.getUserByID(user.getID()));
        assertFalse(db.getAllUsers().isEmpty());
        assertTrue(db.deleteUser(user));
        assertEquals(2, db.getVersion());
        // Every call above, getVersion included, must have closed what it opened.
        assertEquals(open, openStatements());
    }

    /**
     * The statements of the database's connection that have not been closed, as the driver counts them.
     */
    private static int openStatements() throws Exception {
        // Reaches the private connection field, then calls the driver's getActiveStatementCount by
        // name. If either member is absent, the lookup throws and the test fails.
        Field field = MySQLDatabase.class.getDeclaredField("conn");
        field.setAccessible(true);
        Object connection = field.get(db);
        return (int) connection.getClass().getMethod("getActiveStatementCount").invoke(connection);
    }

    private static AncestryData find(List<AncestryData> nodes, String notes) {
        // Calling equals on the argument copes with nodes whose notes are null. orElseThrow fails
        // the test when no node matches.
        return nodes.stream().filter(n -> notes.equals(n.getNotes())).findFirst().orElseThrow();
    }

    private static AncestryData findGeneration(List<AncestryData> nodes, String generation) {
        return nodes.stream().filter(n -> generation.equals(n.getGeneration())).findFirst().orElseThrow();
    }
}
