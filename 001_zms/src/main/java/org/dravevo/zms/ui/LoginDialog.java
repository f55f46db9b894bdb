package org.dravevo.zms.ui;

import javax.swing.JDialog;

import org.dravevo.zms.DravevoZMS;

// SHELL: compiles only; to be replaced by the real implementation.
public class LoginDialog extends JDialog
{
    @FunctionalInterface
    public interface LoginCallback
    {
        boolean login(LoginDialog dialog, String url, String username, char[] password);
    }

    public LoginDialog(DravevoZMS zms, LoginCallback callback)
    {
    }

    public void start()
    {
    }
}
