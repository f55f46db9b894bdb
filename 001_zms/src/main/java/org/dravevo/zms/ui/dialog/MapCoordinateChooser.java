package org.dravevo.zms.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.jxmapviewer.viewer.GeoPosition;

// SHELL: compiles only; to be replaced by the real implementation.
public class MapCoordinateChooser
{
    public MapCoordinateChooser(Component parent)
    {
    }

    public void setSelectedPosition(GeoPosition position, int radius)
    {
    }

    public void zoomToSelectedPosition()
    {
    }

    public int showDialog(Component parent)
    {
        return JOptionPane.CANCEL_OPTION;
    }

    public GeoPosition getSelectedPosition()
    {
        return null;
    }

    public int getSelectedRadius()
    {
        return 0;
    }
}
