package org.dravevo.zms.ui.component;

import com.formdev.flatlaf.FlatClientProperties;

import javax.swing.JButton;

/**
 * A button for an action that deletes or clears something, drawn in the theme's red.
 */
public class DangerButton extends JButton
{
    public DangerButton()
    {
        // Refers to the theme's colour variable, so the red follows the theme.
        putClientProperty(FlatClientProperties.STYLE, "foreground: $Actions.Red");
    }
}
