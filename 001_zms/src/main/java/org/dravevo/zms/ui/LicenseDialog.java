package org.dravevo.zms.ui;

import java.awt.Component;

import javax.swing.JDialog;

// SHELL: compiles only; to be replaced by the real implementation.
public class LicenseDialog extends JDialog
{
    public void show(Component parent)
    {
    }
}
