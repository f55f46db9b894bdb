package org.dravevo.zms.gbif;

/**
 * An answer of GBIF's species match. The usage key is read as text, so that numeric and
 * alphanumeric taxon keys both fit; the match type is NONE when nothing matched.
 */
public record GBIFSpeciesMatch(String usageKey, String matchType)
{
}
