package org.dravevo.zms.ui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import org.dravevo.zms.ClientConfig;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.dravevo.zms.util.ConfigUtil;
import org.dravevo.zms.util.Log;

/**
 * Asks for the server URL, the user name and the password, filled in from the config, and hands
 * them to the login callback. A successful login is remembered in the config, the password
 * encrypted, and closes the dialog; Cancel closes it without logging in.
 */
public class LoginDialog extends JDialog
{
    private static final String LOG_TAG = LoginDialog.class.getSimpleName();

    @FunctionalInterface
    public interface LoginCallback
    {
        boolean login(LoginDialog dialog, String url, String username, char[] password);
    }

    private final DravevoZMS zms;
    private final LoginCallback callback;

    private JPanel contentPane;
    private JLabel serverUrlLabel;
    private JTextField serverUrlField;
    private JLabel usernameLabel;
    private JTextField usernameField;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JButton okButton;
    private JButton cancelButton;

    public LoginDialog(DravevoZMS zms, LoginCallback callback)
    {
        $$$setupUI$$$();
        this.zms = zms;
        this.callback = callback;
        setContentPane(contentPane);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().setDefaultButton(okButton);

        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        serverUrlLabel.setText(uiBundle.getString("login_server_url"));
        usernameLabel.setText(uiBundle.getString("login_username"));
        passwordLabel.setText(uiBundle.getString("login_password"));
        MnemonicUtil.loadButtonText(okButton, uiBundle.getString("button_log_in"));
        MnemonicUtil.loadButtonText(cancelButton, uiBundle.getString("cancel"));

        okButton.addActionListener(e -> onOK());
        cancelButton.addActionListener(e -> dispose());
        contentPane.registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        ClientConfig.Server server = zms.getConfig().server;
        serverUrlField.setText(server.url());
        usernameField.setText(server.username());
        char[] password = zms.decryptPassword(server.encryptedPassword());
        if (password != null)
        {
            passwordField.setText(new String(password));
        }
    }

    /**
     * Shows the dialog and returns when it has closed.
     */
    public void start()
    {
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * The login runs off the event thread, with the inputs disabled and the dialog kept open until
     * it has an answer.
     */
    private void onOK()
    {
        String url = serverUrlField.getText().trim();
        String username = usernameField.getText();
        // The client keeps this array for later requests, so it is not cleared here.
        char[] password = passwordField.getPassword();
        setInputEnabled(false);
        new SwingWorker<Boolean, Void>()
        {
            @Override
            protected Boolean doInBackground()
            {
                return callback.login(LoginDialog.this, url, username, password);
            }

            @Override
            protected void done()
            {
                setInputEnabled(true);
                boolean success = false;
                try
                {
                    success = get();
                }
                catch (InterruptedException | ExecutionException e)
                {
                    Log.e(LOG_TAG, "Login failed", e);
                }
                if (success)
                {
                    ClientConfig config = zms.getConfig();
                    config.server = new ClientConfig.Server(url, username, zms.encryptPassword(password));
                    ConfigUtil.saveConfig(config.configPath, config);
                    dispose();
                }
                else
                {
                    ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
                    JOptionPane.showMessageDialog(LoginDialog.this, uiBundle.getString("error_login_failed"),
                            uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void setInputEnabled(boolean enabled)
    {
        serverUrlField.setEnabled(enabled);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        okButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        // Closing the window while a login runs would end the program under it.
        setDefaultCloseOperation(enabled ? DISPOSE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
        setCursor(enabled ? null : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()
    {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        serverUrlLabel = new JLabel();
        contentPane.add(serverUrlLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serverUrlField = new JTextField();
        contentPane.add(serverUrlField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        usernameLabel = new JLabel();
        contentPane.add(usernameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usernameField = new JTextField();
        contentPane.add(usernameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        passwordLabel = new JLabel();
        contentPane.add(passwordLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        passwordField = new JPasswordField();
        contentPane.add(passwordField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(10, 0, 0, 0), -1, -1, false, false));
        contentPane.add(buttonPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        buttonPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        okButton = new JButton();
        buttonPanel.add(okButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JButton();
        buttonPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serverUrlLabel.setLabelFor(serverUrlField);
        usernameLabel.setLabelFor(usernameField);
        passwordLabel.setLabelFor(passwordField);
    }
}
