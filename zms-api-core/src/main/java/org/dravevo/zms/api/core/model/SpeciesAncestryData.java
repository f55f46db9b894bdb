/*
 * Record pairing one Species with its list of AncestryData entries.
 */
package org.dravevo.zms.api.core.model;

import java.util.List;

import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;

public record SpeciesAncestryData(Species species, List<AncestryData> ancestry) {

}
