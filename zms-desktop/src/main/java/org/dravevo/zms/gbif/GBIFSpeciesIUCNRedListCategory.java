package org.dravevo.zms.gbif;

/**
 * The IUCN red list category GBIF gives a taxon, by its code (e.g. EN).
 */
public record GBIFSpeciesIUCNRedListCategory(String code)
{
}
