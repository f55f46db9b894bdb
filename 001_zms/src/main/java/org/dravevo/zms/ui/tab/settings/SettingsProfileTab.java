package org.dravevo.zms.ui.tab.settings;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.ui.tab.SettingsTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.jetbrains.annotations.NotNull;

// SHELL: compiles only; to be replaced by the real implementation.
public class SettingsProfileTab extends SubTab<SettingsTab>
{
    private final JPanel contentPane = new JPanel();

    public SettingsProfileTab(DravevoZMS zms, SettingsTab parent)
    {
        super(zms, parent);
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }
}
