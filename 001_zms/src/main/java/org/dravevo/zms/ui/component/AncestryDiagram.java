package org.dravevo.zms.ui.component;

import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.dravevo.zms.db.core.model.AncestryData;

// SHELL: compiles only; to be replaced by the real implementation.
public class AncestryDiagram extends JPanel
{
    public void setPointMouseListener(MouseListener listener)
    {
    }

    public List<AncestryDiagramPoint> getPoints()
    {
        return new ArrayList<>();
    }

    public void setData(AncestryData[] data)
    {
    }
}
