/*
 * Counts a species' populations that are still alive, from the ancestry records the client
 * returns. A record counts as alive while its end date is unset or still in the future.
 */
package org.dravevo.zms.ui.util;

import java.util.List;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;

public class SpeciesUtil {
    public static int getAlivePopulationsCount(DravevoZMS zms, Species species) {
        List<AncestryData> populations = zms.getClient().getSpeciesAncestry(species);
        if (populations.isEmpty()) {
            // -1 marks a species with no ancestry records at all, unlike 0, where records exist
            // but every one has ended.
            return -1;
        } else {
            int populationsCount = 0;
            for (AncestryData population : populations) {
                if (isPopulationAlive(population)) {
                    populationsCount++;
                }
            }
            return populationsCount;
        }
    }

    public static boolean isPopulationAlive(AncestryData population) {
        // Compared against the clock on every call, so a population with a future end date stops
        // counting once that moment passes.
        return population.getDateEnd() == null || population.getDateEnd().getTime() > System.currentTimeMillis();
    }
}
