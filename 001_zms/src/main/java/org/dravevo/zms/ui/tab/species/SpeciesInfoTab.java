package org.dravevo.zms.ui.tab.species;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.ui.tab.SpeciesTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.jetbrains.annotations.NotNull;

// SHELL: compiles only; to be replaced by the real implementation.
public class SpeciesInfoTab extends SubTab<SpeciesTab>
{
    private final JPanel contentPane = new JPanel();

    public SpeciesInfoTab(DravevoZMS zms, SpeciesTab parent)
    {
        super(zms, parent);
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }
}
