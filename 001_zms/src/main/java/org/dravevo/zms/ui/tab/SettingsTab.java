package org.dravevo.zms.ui.tab;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.ui.tab.settings.SettingsBackupTab;
import org.dravevo.zms.ui.tab.settings.SettingsProfileTab;
import org.jetbrains.annotations.NotNull;

public class SettingsTab extends Tab implements ISubTabbedTab
{
    private JPanel contentPane;
    private JTabbedPane settingsTabbedPane;

    private final SubTab<?>[] tabs;

    public SettingsTab(DravevoZMS zms)
    {
        super(zms);
        // The order here sets the tab order on the pane and the index that maps a selection back
        // to its subtab.
        tabs = new SubTab[]{
                new SettingsProfileTab(zms, this),
                new SettingsBackupTab(zms, this)
        };
    }

    @Override
    public void onShow()
    {
        // Subtabs are added only when the settings tab is shown, not when it is built.
        registerSubTabs();
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }

    @Override
    public JTabbedPane getTabbedPane()
    {
        return settingsTabbedPane;
    }

    @Override
    public SubTab<?>[] getTabs()
    {
        return tabs;
    }
}
