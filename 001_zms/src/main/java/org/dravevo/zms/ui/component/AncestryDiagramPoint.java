package org.dravevo.zms.ui.component;

import javax.swing.JComponent;

import org.dravevo.zms.db.core.model.AncestryData;

// SHELL: compiles only; to be replaced by the real implementation.
public class AncestryDiagramPoint extends JComponent
{
    public AncestryData getData()
    {
        return null;
    }

    public void setSelected(boolean selected)
    {
    }
}
