package org.dravevo.zms.ui;

import javax.swing.JFrame;

import org.dravevo.zms.DravevoZMS;

// SHELL: compiles only; to be replaced by the real implementation.
public class MainFrame
{
    private final JFrame frame = new JFrame();

    public MainFrame(DravevoZMS zms)
    {
    }

    public void start()
    {
    }

    public JFrame getFrame()
    {
        return frame;
    }

    public void setExitOnClose(boolean exitOnClose)
    {
    }
}
