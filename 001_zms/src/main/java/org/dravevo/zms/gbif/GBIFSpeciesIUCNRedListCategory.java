package org.dravevo.zms.gbif;

// SHELL: compiles only; to be replaced by the real implementation.
public record GBIFSpeciesIUCNRedListCategory(String code)
{
}
