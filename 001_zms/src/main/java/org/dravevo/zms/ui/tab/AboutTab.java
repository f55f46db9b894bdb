package org.dravevo.zms.ui.tab;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.i18n.InterpolatingResourceBundle;
import org.dravevo.zms.ui.LicenseDialog;
import org.dravevo.zms.ui.component.ImagePanel;
import org.dravevo.zms.util.ResourceUtil;
import org.dravevo.zms.util.VersionUtil;
import org.jetbrains.annotations.NotNull;

public class AboutTab extends Tab
{
    private static final int COPYRIGHT_START = 2025;

    private JPanel contentPane;
    private ImagePanel logoPanel;
    private JLabel versionInfoLabel;
    private JLabel branchInfoLabel;
    private JLabel runtimeVersionLabel;
    private JLabel licenseLabel;
    private JLabel licenseLinkLabel;

    public AboutTab(DravevoZMS zms)
    {
        super(zms);
        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        // The hand cursor marks the label as clickable, since clicks are handled by the mouse
        // listener and not as a real link.
        licenseLinkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        licenseLinkLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A new dialog is built on every click, titled from the ui bundle captured in the
                // constructor.
                LicenseDialog licenseDialog = new LicenseDialog();
                licenseDialog.setIconImages(zms.getIconImages());
                licenseDialog.setTitle(uiBundle.getString("license"));
                licenseDialog.show(contentPane);
            }
        });
    }

    @Override
    public void onShow()
    {
        // The logo is loaded only the first time the tab is shown and then kept on the panel.
        if (logoPanel.getImage() == null)
        {
            logoPanel.setImage(ResourceUtil.getImage("dravevo_io.png"));
        }
        InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
        String version = VersionUtil.getVersion();
        String gitBranch = VersionUtil.getGitBranch();
        versionInfoLabel.setText(uiBundle.getString("version_info", version));
        // Setting null clears the branch label when no branch is known.
        branchInfoLabel.setText(gitBranch != null ? uiBundle.getString("git_branch_info", gitBranch) : null);
        runtimeVersionLabel.setText(uiBundle.getString("java_version_info", Runtime.version()));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Gives a range such as "2025-2027" once the current year passes the start year, and the
        // bare year otherwise.
        licenseLabel.setText(uiBundle.getString("copyright_info", (year > COPYRIGHT_START) ? COPYRIGHT_START + "-" + year : year));
        licenseLinkLabel.setText("<html><a href=\"license\">" + uiBundle.getString("copyright_license_info") + "</a>");
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }
}
