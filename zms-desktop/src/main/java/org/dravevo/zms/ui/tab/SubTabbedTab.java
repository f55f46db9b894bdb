/*
 * Hosts sub-tabs in one tabbed pane and forwards save handling to the selected one. The pane's
 * selected index is used directly as an index into the subclass's sub-tab array, so their order
 * must match. registerSubTabs fills the pane and shows the selected sub-tab, while
 * unregisterSubTabs hides it and empties the pane.
 */
package org.dravevo.zms.ui.tab;

import java.util.ResourceBundle;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.dravevo.zms.DravevoZMS;

public abstract class SubTabbedTab extends Tab implements ISavableTab {
    public SubTabbedTab(DravevoZMS zms) {
        super(zms);
    }

    protected abstract JTabbedPane getTabbedPane();
    protected abstract SubTab<?>[] getTabs();

    /**
     * Tabs are registered only when the pane's tab count differs from the array length, so
     * repeated calls add no duplicates.
     */
    protected final void registerSubTabs() {
        SubTab<?>[] tabs = getTabs();
        SubTab<?> tab = getSelectedTab();

        if (getTabbedPane().getTabCount() != tabs.length) {
            registerAll(getTabbedPane(), ResourceBundle.getBundle("ui"), tabs);
            SwingUtilities.updateComponentTreeUI(getTabbedPane());
        }

        if (tab != null) {
            tab.show();
        }
    }

    protected final void unregisterSubTabs() {
        // The selected sub-tab is hidden before removeAll, because afterwards the pane has no
        // selection to find it by.
        SubTab<?> tab = getSelectedTab();

        if (tab != null) {
            tab.hide();
        }

        getTabbedPane().removeAll();
    }

    private SubTab<?> getSelectedTab() {
        SubTab<?>[] tabs = getTabs();
        int index = getTabbedPane().getSelectedIndex();

        // An empty pane reports -1, which gives null here.
        if (index >= 0 && index < tabs.length) {
            return tabs[index];
        }

        return null;
    }

    @Override public String getSaveTitle() {
        SubTab<?> tab = getSelectedTab();

        // Non-savable sub-tabs give a null title here, and false or no action in the methods
        // below.
        if (tab instanceof ISavableTab savableTab) {
            return savableTab.getSaveTitle();
        }

        return null;
    }

    @Override public boolean hasUnsavedChanges() {
        SubTab<?> tab = getSelectedTab();

        if (tab instanceof ISavableTab savableTab) {
            return savableTab.hasUnsavedChanges();
        }

        return false;
    }

    @Override public boolean saveChanges() {
        SubTab<?> tab = getSelectedTab();

        if (tab instanceof ISavableTab savableTab) {
            return savableTab.saveChanges();
        }

        return false;
    }

    @Override public void discardChanges() {
        SubTab<?> tab = getSelectedTab();

        if (tab instanceof ISavableTab savableTab) {
            savableTab.discardChanges();
        }
    }
}
