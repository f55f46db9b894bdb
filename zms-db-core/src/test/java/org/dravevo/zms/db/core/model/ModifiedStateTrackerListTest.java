/*
 * Checks that ModifiedStateTrackerList counts equal items, not just their presence. Adding a
 * second copy of a node, or removing one of two copies, must each mark the list as modified,
 * although the set of distinct nodes stays the same.
 */
package org.dravevo.zms.db.core.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModifiedStateTrackerListTest {

    @Test
    void anEqualItemAddedAgainOrOneOfTwoRemovedIsAChange() {
        AncestryData node = new AncestryData(1, null, null, "", "F0", new int[0], null, null, null);
        ModifiedStateTrackerList<AncestryData> added = new ModifiedStateTrackerList<>(new ArrayList<>(List.of(node)));
        added.getData().add(node);
        assertTrue(added.isModified());

        // Starts with two equal nodes and no edit, so the list must not report a change until one
        // copy is removed.
        ModifiedStateTrackerList<AncestryData> removed = new ModifiedStateTrackerList<>(new ArrayList<>(List.of(node, node)));
        assertFalse(removed.isModified());
        removed.getData().remove(node);
        assertTrue(removed.isModified());
    }
}
