package org.dravevo.zms.ui.tab;

import java.util.ResourceBundle;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A tab that contains multiple subtabs in a tabbed pane.
 */
public interface ISubTabbedTab extends ISavableTab
{
    /**
     * Returns the tabbed pane that contains the subtabs.
     *
     * @return the tabbed pane that contains the subtabs
     */
    JTabbedPane getTabbedPane();

    /**
     * Registers all subtabs on the tabbed pane.
     */
    default void registerSubTabs()
    {
        SubTab<?>[] tabs = getTabs();
        SubTab<?> tab = getSelectedTab();
        // Tabs are registered only when the pane's tab count differs from the subtab array, so
        // repeated shows do not add duplicates.
        if (getTabbedPane().getTabCount() != tabs.length)
        {
            Tab.registerAll(getTabbedPane(), ResourceBundle.getBundle("ui"), tabs);
            // Refreshes the look and feel of the newly added tab components.
            SwingUtilities.updateComponentTreeUI(getTabbedPane());
        }
        // The selected subtab is read before any registration, so after unregisterSubTabs has
        // emptied the pane it is usually null and no subtab is shown here.
        if (tab != null)
        {
            tab.show();
        }
    }

    /**
     * Unregisters all subtabs on the tabbed pane.
     */
    default void unregisterSubTabs()
    {
        // The selected subtab is hidden before the pane is cleared, because after removeAll the
        // selection can no longer be resolved.
        SubTab<?> tab = getSelectedTab();
        if (tab != null)
        {
            tab.hide();
        }
        getTabbedPane().removeAll();
    }

    /**
     * Returns the currently selected tab or null if no tab is currently selected.
     *
     * @return the currently selected tab or null if no tab is currently selected
     */
    private SubTab<?> getSelectedTab()
    {
        SubTab<?>[] tabs = getTabs();
        int index = getTabbedPane().getSelectedIndex();
        // The selected index is -1 when nothing is selected, and may exceed the array if the pane
        // holds other tabs.
        if (index >= 0 && index < tabs.length)
        {
            return tabs[index];
        }
        return null;
    }

    /**
     * Returns the list of pages within the tab.
     *
     * @return the list of pages within the tab
     */
    SubTab<?>[] getTabs();

    @Override
    default String getSaveTitle()
    {
        SubTab<?> tab = getSelectedTab();
        // Subtabs that cannot be saved report no title, no changes and a failed save, and
        // discarding does nothing.
        if (tab instanceof ISavableTab savableTab)
        {
            return savableTab.getSaveTitle();
        }
        return null;
    }

    @Override
    default boolean hasUnsavedChanges()
    {
        SubTab<?> tab = getSelectedTab();
        if (tab instanceof ISavableTab savableTab)
        {
            return savableTab.hasUnsavedChanges();
        }
        return false;
    }

    @Override
    default boolean saveChanges()
    {
        SubTab<?> tab = getSelectedTab();
        if (tab instanceof ISavableTab savableTab)
        {
            return savableTab.saveChanges();
        }
        return false;
    }

    @Override
    default void discardChanges()
    {
        SubTab<?> tab = getSelectedTab();
        if (tab instanceof ISavableTab savableTab)
        {
            savableTab.discardChanges();
        }
    }
}
