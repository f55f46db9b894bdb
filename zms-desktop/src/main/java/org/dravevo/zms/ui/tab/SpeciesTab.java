package org.dravevo.zms.ui.tab;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.ui.tab.species.SpeciesAncestryTab;
import org.dravevo.zms.ui.tab.species.SpeciesInfoTab;
import org.dravevo.zms.ui.tab.species.SpeciesOriginTab;
import org.jetbrains.annotations.NotNull;

public class SpeciesTab extends Tab implements ISubTabbedTab {

    private JPanel contentPane;
    private JPanel speciesList;
    private JTabbedPane speciesTabbedPane;
    private JButton addSpeciesButton;
    private JScrollPane speciesScrollPane;

    private final List<JToggleButton> buttons;
    private Species selectedSpecies;
    private final SubTab<?>[] tabs;

    public SpeciesTab(DravevoZMS zms) {
        super(zms);

        this.$$$setupUI$$$();

        this.buttons = new ArrayList<>();

        this.tabs = new SubTab[] {
            new SpeciesInfoTab(zms, this),
            new SpeciesAncestryTab(zms, this),
            new SpeciesOriginTab(zms, this),
        };

        speciesScrollPane.setBorder(BorderFactory.createEmptyBorder());
        speciesList.setLayout(new BoxLayout(speciesList, BoxLayout.Y_AXIS));

        addSpeciesButton.addActionListener(event -> {
            if (!ensureNoUnsavedChanges())
                return;

            ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
            Species species = new Species(-1, "", "", "", "", null);
            species = zms.getClient().addSpecies(species);
            if (species == null) {
                JOptionPane.showMessageDialog(contentPane,
                    uiBundle.getString("error_add_species_failed"), uiBundle.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!ensureNoUnsavedChanges())
                return;

            this.selectedSpecies = species;
            show();

            // Ensure selected species details are shown, once show() has rebuilt the list
            SwingUtilities.invokeLater(() -> {
                for (JToggleButton btn : buttons) {
                    if (!btn.isSelected())
                        continue;
                    btn.doClick();
                    break;
                }
            });
        });
    }


    public Species getSelectedSpecies() {
        return this.selectedSpecies;
    }


    @Override
    public void onShow() {
        int oldSelectedBtnIdx = -1;

        for (int i = 0; i < buttons.size(); i++) {
            if (!buttons.get(i).isSelected())
                continue;
            oldSelectedBtnIdx = i;
            break;
        }

        speciesList.removeAll();
        buttons.clear();

        List<Species> allSpecies = zms.getClient().getAllSpecies();
        allSpecies.sort(Comparator.comparing(Species::getScientificName));

        for (Species s : allSpecies) {
            StringBuilder text = new StringBuilder("<html>" + s.getScientificName());
            String origin = s.getOrigin();
            if (origin != null && !origin.isEmpty()) {
                text.append("<br/>");
                text.append(origin);
            }
            text.append("</html>");

            JToggleButton btn = new JToggleButton(text.toString());
            btn.setHorizontalAlignment(SwingConstants.LEFT);
            btn.putClientProperty("JButton.buttonType", "tab");
            btn.putClientProperty("JToggleButton.tab.underlinePlacement", SwingConstants.LEFT);
            buttons.add(btn);
            speciesList.add(btn);
            speciesList.add(new JSeparator());

            if (this.selectedSpecies != null && this.selectedSpecies.equals(s)) {
                this.selectedSpecies = s;
                btn.setSelected(true);

                // Ensure selected species is shown
                SwingUtilities.invokeLater(() -> {
                    speciesScrollPane.getViewport().scrollRectToVisible(btn.getBounds());
                });
            }

            btn.addActionListener(event -> {
                if (this.selectedSpecies != null && !this.selectedSpecies.equals(s)) {
                    if (!ensureNoUnsavedChanges()) {
                        // The click toggled this button on; the old species stays selected
                        btn.setSelected(false);
                        return;
                    }
                }
                this.selectedSpecies = s;
                for (JToggleButton b : buttons)
                    b.setSelected(false);
                btn.setSelected(true);
                registerSubTabs();
            });
        }

        // The list is shown anew when it is rebuilt while the tab is showing
        speciesList.revalidate();
        speciesList.repaint();

        if (this.selectedSpecies != null && !allSpecies.contains(this.selectedSpecies)) {
            // Selected species has been removed
            this.selectedSpecies = null;

            // Select the button before the previously selected list index
            oldSelectedBtnIdx = Math.max(oldSelectedBtnIdx - 1, 0);
            if (buttons.size() > oldSelectedBtnIdx)
                buttons.get(oldSelectedBtnIdx).doClick();
            else
                unregisterSubTabs();
        }
    }

    @Override
    public @NotNull JComponent getContentPane() {
        return contentPane;
    }

    @Override
    public JTabbedPane getTabbedPane() {
        return speciesTabbedPane;
    }

    @Override
    public SubTab<?>[] getTabs() {
        return tabs;
    }

    @Override
    public String getSaveTitle() {
        return this.selectedSpecies != null ? this.selectedSpecies.getScientificName() : null;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection CallToPrintStackTrace, SimplifiableIfStatement
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        speciesScrollPane = new JScrollPane();
        contentPane.add(speciesScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(250, 362), null, 0, false));
        speciesList = new JPanel();
        speciesList.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        speciesScrollPane.setViewportView(speciesList);
        speciesTabbedPane = new JTabbedPane();
        contentPane.add(speciesTabbedPane, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addSpeciesButton = new JButton();
        $$$loadButtonText$$$(addSpeciesButton, ResourceBundle.getBundle("ui").getString("button_add_species"));
        panel1.add(addSpeciesButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

}
