package org.dravevo.zms.ui.tab;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.gbif.GBIFAPI;
import org.dravevo.zms.gbif.GBIFSpeciesIUCNRedListCategory;
import org.dravevo.zms.gbif.GBIFSpeciesMatch;
import org.dravevo.zms.i18n.InterpolatingResourceBundle;
import org.dravevo.zms.ui.component.IUCNStatus;
import org.dravevo.zms.ui.util.SpeciesUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

public class DashboardTab extends Tab
{
    private static final String LOG_TAG = DashboardTab.class.getSimpleName();

    private JPanel contentPane;
    private JLabel currentlyKeptSpeciesLabel;
    private JLabel currentlyKeptEndangeredSpeciesLabel;
    private JLabel currentlyKeptPopulationsLabel;
    private JLabel noLongerKeptSpeciesLabel;

    /**
     * Maps species ID to its looked-up status and lives as long as the tab, so each species is
     * queried at most once per tab instance.
     */
    private final HashMap<Integer, IUCNStatus.Status> iucnStatusCache;

    public DashboardTab(DravevoZMS zms)
    {
        super(zms);
        $$$setupUI$$$();
        iucnStatusCache = new HashMap<>();
    }

    @Override
    public void onShow()
    {
        InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
        // Placeholders are shown until the background counting in onShowAsync replaces them.
        currentlyKeptSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_species", "..."));
        currentlyKeptPopulationsLabel.setText(uiBundle.getString("stat_currently_kept_populations", "..."));
        currentlyKeptEndangeredSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_endangered_species", "..."));
        noLongerKeptSpeciesLabel.setText(uiBundle.getString("stat_no_longer_kept_species", "..."));
    }

    @Override
    public void onShowAsync()
    {
        InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
        int populationsCount = 0;
        // Runs off the event thread; label updates are posted with invokeLater so Swing components
        // are touched only on the event thread.
        List<Species> speciesList = zms.getClient().getAllSpecies();
        Set<Species> keptSpecies = new HashSet<>();
        for (Species species : speciesList)
        {
            int speciesPopulationsCount = SpeciesUtil.getAlivePopulationsCount(zms, species);
            if (speciesPopulationsCount > 0)
            {
                populationsCount += speciesPopulationsCount;
                keptSpecies.add(species);
                // Copied into a final local because the lambda may run after the loop has changed
                // populationsCount.
                final int currentPopulationsCount = populationsCount;
                SwingUtilities.invokeLater(() ->
                {
                    // keptSpecies.size() is read when the posted task runs, so it can show a
                    // larger count than at posting time.
                    currentlyKeptSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_species", keptSpecies.size()));
                    currentlyKeptPopulationsLabel.setText(uiBundle.getString("stat_currently_kept_populations", currentPopulationsCount));
                });
            }
        }
        // The totals are posted once more after the loop, so that a count of zero also replaces
        // the placeholder.
        final int keptPopulationsCount = populationsCount;
        SwingUtilities.invokeLater(() ->
        {
            currentlyKeptSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_species", keptSpecies.size()));
            currentlyKeptPopulationsLabel.setText(uiBundle.getString("stat_currently_kept_populations", keptPopulationsCount));
        });
        // Species with no living populations count as no longer kept; for example, 10 species with
        // 7 kept shows 3.
        SwingUtilities.invokeLater(() -> noLongerKeptSpeciesLabel.setText(uiBundle.getString("stat_no_longer_kept_species", (speciesList.size() - keptSpecies.size()))));
        List<Species> keptEndangeredSpecies = new ArrayList<>();
        for (Species species : keptSpecies)
        {
            // Species with no match, no red-list category or a failed lookup stay NE and are
            // cached as such, so they are not queried again.
            IUCNStatus.Status status = IUCNStatus.Status.NE;
            if (iucnStatusCache.containsKey(species.getID()))
            {
                status = iucnStatusCache.get(species.getID());
            }
            else
            {
                try
                {
                    GBIFSpeciesMatch match = GBIFAPI.matchSpecies(species.getScientificName());
                    if (match != null)
                    {
                        GBIFSpeciesIUCNRedListCategory redListCategory = GBIFAPI.getSpeciesIUCNRedListCategory(match.usageKey());
                        if (redListCategory != null)
                        {
                            // Throws if the returned code has no matching constant, which the
                            // catch below logs, leaving the status NE.
                            status = IUCNStatus.Status.valueOf(redListCategory.code().toUpperCase());
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "Failed to query species: " + species.getScientificName(), e);
                }
            }
            iucnStatusCache.put(species.getID(), status);
            // Relies on the enum order: every constant declared after LC counts as endangered.
            if (status.ordinal() > IUCNStatus.Status.LC.ordinal())
            {
                keptEndangeredSpecies.add(species);
                SwingUtilities.invokeLater(() -> currentlyKeptEndangeredSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_endangered_species", keptEndangeredSpecies.size())));
            }
        }
        SwingUtilities.invokeLater(() -> currentlyKeptEndangeredSpeciesLabel.setText(uiBundle.getString("stat_currently_kept_endangered_species", keptEndangeredSpecies.size())));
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
        contentPane.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        currentlyKeptSpeciesLabel = new JLabel();
        contentPane.add(currentlyKeptSpeciesLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentlyKeptPopulationsLabel = new JLabel();
        contentPane.add(currentlyKeptPopulationsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentlyKeptEndangeredSpeciesLabel = new JLabel();
        contentPane.add(currentlyKeptEndangeredSpeciesLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        noLongerKeptSpeciesLabel = new JLabel();
        contentPane.add(noLongerKeptSpeciesLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contentPane.add(new Spacer(), new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }
}
