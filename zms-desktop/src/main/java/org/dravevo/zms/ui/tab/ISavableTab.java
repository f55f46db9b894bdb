package org.dravevo.zms.ui.tab;

/**
 * A tab that holds unsaved changes and offers to save or discard them.
 */
public interface ISavableTab
{
    /**
     * Returns the title to use for the menu to save the unsaved changes.
     *
     * @return the title to use for the menu to save the unsaved changes
     */
    String getSaveTitle();

    /**
     * Returns whether the tab contains unsaved changes.
     *
     * @return whether the tab contains unsaved changes
     */
    boolean hasUnsavedChanges();

    /**
     * Attempts to save the unsaved changes and returns true if saving was successful, false otherwise.
     *
     * @return true if saving was successful, false otherwise
     */
    boolean saveChanges();

    /**
     * Discards unsaved changes.
     */
    void discardChanges();
}
