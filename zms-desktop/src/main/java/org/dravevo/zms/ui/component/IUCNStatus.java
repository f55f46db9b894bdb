package org.dravevo.zms.ui.component;

/**
 * The IUCN red list status of a species.
 */
public class IUCNStatus
{
    /**
     * The red list categories by their codes, from the least to the most threatened. Every
     * category after LC counts as endangered.
     */
    public enum Status
    {
        /** Not evaluated */
        NE,
        /** Data deficient */
        DD,
        /** Least concern */
        LC,
        /** Near threatened */
        NT,
        /** Vulnerable */
        VU,
        /** Endangered */
        EN,
        /** Critically endangered */
        CR,
        /** Extinct in the wild */
        EW,
        /** Extinct */
        EX
    }
}
