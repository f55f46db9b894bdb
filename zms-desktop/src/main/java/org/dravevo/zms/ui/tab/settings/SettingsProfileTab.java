package org.dravevo.zms.ui.tab.settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dravevo.zms.ClientConfig;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.ui.tab.ISavableTab;
import org.dravevo.zms.ui.tab.SettingsTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.dravevo.zms.util.ConfigUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

/**
 * This class represents the <code>profile</code> sub tab: the signed-in user's own name and
 * password.
 *
 * @see SettingsTab
 */
public class SettingsProfileTab extends SubTab<SettingsTab> implements ISavableTab
{
    private static final String LOG_TAG = SettingsProfileTab.class.getSimpleName();

    private JPanel contentPane;
    private JTextField usernameTextField;
    private JPasswordField passwordField;
    private JButton saveButton;

    /** The signed-in user as the server reported it when the tab was shown or last saved */
    private User self;

    public SettingsProfileTab(DravevoZMS zms, SettingsTab parent)
    {
        super(zms, parent);
        $$$setupUI$$$();

        DocumentListener listener = new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                updateModifiedState();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                updateModifiedState();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                updateModifiedState();
            }
        };
        usernameTextField.getDocument().addDocumentListener(listener);
        passwordField.getDocument().addDocumentListener(listener);

        saveButton.addActionListener(e -> saveChangesWithUI());
    }

    private void updateModifiedState()
    {
        saveButton.setEnabled(hasUnsavedChanges());
    }

    /**
     * The login dialog offers the last login again; when that was this user, it gets the new name
     * and, where a password was remembered, the new one.
     */
    private void updateSavedLogin(String oldName, String name, char[] password)
    {
        ClientConfig config = zms.getConfig();
        ClientConfig.Server server = config.server;
        if (server == null || !oldName.equals(server.username()))
            return;
        String encryptedPassword = server.encryptedPassword();
        if (password != null && encryptedPassword != null)
            encryptedPassword = zms.encryptPassword(password);
        config.server = new ClientConfig.Server(server.url(), name, encryptedPassword);
        ConfigUtil.saveConfig(config.configPath, config);
    }

    //region SubTab
    @Override
    public void onShow()
    {
        // Reloaded on each show, which drops edits that were discarded on leaving the tab.
        self = zms.getClient().getSelf();
        discardChanges();
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }
    //endregion SubTab

    //region ISavableTab
    @Override
    public String getSaveTitle()
    {
        return ResourceBundle.getBundle("ui").getString("profile");
    }

    @Override
    public boolean hasUnsavedChanges()
    {
        return self != null && (!usernameTextField.getText().equals(self.getName()) || passwordField.getPassword().length > 0);
    }

    /**
     * The server refuses a name with ':' or one that another user has. After a change the client
     * reconnects with the new values; should that fail, the client reports the lost connection.
     */
    @Override
    public boolean saveChanges()
    {
        if (self == null)
            return false;
        String name = usernameTextField.getText();
        char[] password = passwordField.getPassword();
        if (password.length == 0)
            password = null;
        // A null password keeps the stored one.
        User user = new User(self.getID(), name, password != null ? User.hashPassword(password) : null);
        if (!zms.getClient().updateUser(user))
            return false;
        updateSavedLogin(self.getName(), name, password);
        if (!zms.getClient().setCredentials(name, password))
            Log.e(LOG_TAG, "Failed to reconnect with the changed profile");
        self = zms.getClient().getSelf();
        discardChanges();
        return true;
    }

    @Override
    public void discardChanges()
    {
        usernameTextField.setText(self != null ? self.getName() : "");
        passwordField.setText("");
        usernameTextField.setEnabled(self != null);
        passwordField.setEnabled(self != null);
        updateModifiedState();
    }
    //endregion ISavableTab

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
        contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 5, 5), -1, -1, false, false));
        final JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(fieldsPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel usernameLabel = new JLabel();
        usernameLabel.setText(ResourceBundle.getBundle("ui").getString("user_name"));
        fieldsPanel.add(usernameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        usernameTextField = new JTextField();
        fieldsPanel.add(usernameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel passwordLabel = new JLabel();
        passwordLabel.setText(ResourceBundle.getBundle("ui").getString("new_password"));
        fieldsPanel.add(passwordLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        passwordField = new JPasswordField();
        fieldsPanel.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel passwordHintLabel = new JLabel();
        passwordHintLabel.setText(ResourceBundle.getBundle("ui").getString("new_password_hint"));
        fieldsPanel.add(passwordHintLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contentPane.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel savePanel = new JPanel();
        savePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(savePanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        savePanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        saveButton = new JButton();
        MnemonicUtil.loadButtonText(saveButton, ResourceBundle.getBundle("ui").getString("save"));
        savePanel.add(saveButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }
}
