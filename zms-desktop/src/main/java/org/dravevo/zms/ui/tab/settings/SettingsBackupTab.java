package org.dravevo.zms.ui.tab.settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.BackupRestoreResult;
import org.dravevo.zms.db.core.IBackupListener;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.i18n.InterpolatingResourceBundle;
import org.dravevo.zms.ui.component.DangerButton;
import org.dravevo.zms.ui.tab.SettingsTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

/**
 * This class represents the <code>backup</code> sub tab: writes a backup of all species, their
 * ancestry and the users to a file, and restores one after confirmation.
 *
 * @see SettingsTab
 */
public class SettingsBackupTab extends SubTab<SettingsTab>
{
    private static final String LOG_TAG = SettingsBackupTab.class.getSimpleName();

    private JPanel contentPane;
    private JButton writeBackupButton;
    private DangerButton restoreBackupButton;

    public SettingsBackupTab(DravevoZMS zms, SettingsTab parent)
    {
        super(zms, parent);
        $$$setupUI$$$();

        writeBackupButton.addActionListener(e -> writeBackup());
        restoreBackupButton.addActionListener(e -> restoreBackup());
    }

    private static InterpolatingResourceBundle getUIBundle()
    {
        return (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
    }

    private void writeBackup()
    {
        InterpolatingResourceBundle uiBundle = getUIBundle();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(uiBundle.getString("backup_file_name", new Date())));
        if (fileChooser.showSaveDialog(contentPane) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fileChooser.getSelectedFile();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
        {
            zms.getClient().writeBackup(out);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to write backup to " + file, e);
            JOptionPane.showMessageDialog(contentPane, uiBundle.getString("error_backup_write_failed", e.getMessage()),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(contentPane, uiBundle.getString("backup_written", file),
                uiBundle.getString("tab_settings_backup"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void restoreBackup()
    {
        InterpolatingResourceBundle uiBundle = getUIBundle();
        JFileChooser fileChooser = new JFileChooser();
        if (fileChooser.showOpenDialog(contentPane) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fileChooser.getSelectedFile();
        BackupRestoreResult result;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            result = zms.getClient().restoreBackup(in, this::confirmRestore);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to restore backup from " + file, e);
            JOptionPane.showMessageDialog(contentPane, uiBundle.getString("error_backup_restore_failed", e.getMessage()),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A cancelled restore was the user's own choice, so it is reported without an error.
        boolean failed = result != BackupRestoreResult.OK && result != BackupRestoreResult.ERROR_CANCELLED;
        JOptionPane.showMessageDialog(contentPane, uiBundle.getString("backup_restore_" + result.name().toLowerCase(Locale.ROOT)),
                uiBundle.getString(failed ? "error" : "tab_settings_backup"),
                failed ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows what the backup holds and asks whether it shall replace the current data */
    private boolean confirmRestore(IBackupListener.BackupInfo backupInfo)
    {
        InterpolatingResourceBundle uiBundle = getUIBundle();
        int nodes = 0;
        for (List<AncestryData> ancestry : backupInfo.ancestryMap().values())
            nodes += ancestry.size();
        String message = uiBundle.getString("confirm_restore_backup", new Date(backupInfo.timestamp()),
                backupInfo.speciesList().size(), nodes, backupInfo.userList().size());
        return JOptionPane.showConfirmDialog(contentPane, message, uiBundle.getString("dialog_confirm_restore_backup_title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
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
        contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 5, 5), -1, -1, false, false));
        final JLabel descriptionLabel = new JLabel();
        descriptionLabel.setText(ResourceBundle.getBundle("ui").getString("backup_description"));
        contentPane.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(buttonPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        writeBackupButton = new JButton();
        MnemonicUtil.loadButtonText(writeBackupButton, ResourceBundle.getBundle("ui").getString("button_write_backup"));
        buttonPanel.add(writeBackupButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        restoreBackupButton = new DangerButton();
        MnemonicUtil.loadButtonText(restoreBackupButton, ResourceBundle.getBundle("ui").getString("button_restore_backup"));
        buttonPanel.add(restoreBackupButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        buttonPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        contentPane.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }
}
