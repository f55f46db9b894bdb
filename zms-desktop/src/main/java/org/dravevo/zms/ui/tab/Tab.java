package org.dravevo.zms.ui.tab;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.i18n.InterpolatingResourceBundle;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

public abstract class Tab {

    private static class VetoableSingleSelectionModel extends DefaultSingleSelectionModel {

        private final VetoableChangeSupport vetoableChangeSupport;

        private VetoableSingleSelectionModel() {
            this.vetoableChangeSupport = new VetoableChangeSupport(this);
        }

        @Override
        public void setSelectedIndex(int index) {
            // Returning on an unchanged index keeps listeners from firing for no-ops, and it ends
            // the re-entrant call the veto listener makes when it reselects the old index.
            if (getSelectedIndex() == index)
                return;
            try {
                vetoableChangeSupport.fireVetoableChange("selectedIndex", getSelectedIndex(), index);
            } catch (PropertyVetoException e) {
                // On a veto the index stays as it was and no ChangeEvent is fired, so the tabbed
                // pane keeps showing the old tab.
                return; // Prevent model from updating
            }
            super.setSelectedIndex(index);
        }

        /**
         * Adds a {@code VetoableChangeListener} to the model's listener list.
         *
         * @param listener the VetoableChangeListener to be added
         */
        public void addVetoableChangeListener(VetoableChangeListener listener) {
            vetoableChangeSupport.addVetoableChangeListener(listener);
        }

    }

    private static final String LOG_TAG = Tab.class.getSimpleName();

    protected final DravevoZMS zms;

    private Future<?> onShowFuture;
    private Future<?> onHideFuture;

    public Tab(DravevoZMS zms) {
        this.zms = zms;
    }

    public String getName() {
        // Derives the bundle key suffix from the class name, e.g. "SpeciesInfoTab" becomes
        // "SpeciesInfo", then "Species_Info", then "species_info".
        return getClass().getSimpleName()
            .replaceFirst("(?i)tab$", "")
            .replaceAll("([a-z])([A-Z])", "$1_$2")
            .replaceAll("__+", "_")
            .toLowerCase();
    }

    /**
     * Marks this tab as translatable. When {@code true}, the localised name will be obtained from the
     * {@code ui_*.properties} files, as {@code tab_<name>}.
     *
     * @return if this tab should be translated
     */
    public boolean isNameTranslatable() {
        return true;
    }

    public void onShow() {}
    public void onShowAsync() {}
    public final void show() {
        // Both steps run on the event thread, so onShow() may touch Swing directly. A
        // still-running onShowAsync() from an earlier show is cancelled with interruption before a
        // new one is queued.
        SwingUtilities.invokeLater(() -> {
            // Cancel previous background task
            if (onShowFuture != null)
                onShowFuture.cancel(true);
            // Show immediately
            onShow();
            // Submit onShowAsync() handler to be run in background thread
            onShowFuture = zms.getBackgroundExecutor().submit(() -> {
                // A task submitted to an executor keeps its exception inside the Future, which
                // nobody reads, so it would vanish without this log.
                try {
                    onShowAsync();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Exception while running onShowAsync()", t);
                }
            });
        });
    }

    public void onHide() {}
    public void onHideAsync() {}
    public final void hide() {
        // Same ordering as show(): an earlier onHideAsync() is cancelled before onHide() runs and
        // a new task is queued.
        SwingUtilities.invokeLater(() -> {
            // Cancel previous background task
            if (onHideFuture != null)
                onHideFuture.cancel(true);
            // Hide immediately
            onHide();
            // Submit onHideAsync() handler to be run in background thread
            onHideFuture = zms.getBackgroundExecutor().submit(() -> {
                try {
                    onHideAsync();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Exception while running onHideAsync()", t);
                }
            });
        });
    }

    public abstract @NotNull JComponent getContentPane();


    /**
     * A false result means the caller must abandon the switch. The user answering No discards
     * changes and returns true; Cancel, closing the dialog or a failed save keep them and return
     * false.
     */
    public final boolean ensureNoUnsavedChanges() {
        if (this instanceof ISavableTab tab) {
            // The cast compiles against the ResourceBundle type, but it throws
            // ClassCastException at runtime unless the "ui" bundle is an
            // InterpolatingResourceBundle.
            InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
            if (tab.hasUnsavedChanges()) {
                int response = JOptionPane.showConfirmDialog(
                    getContentPane(), uiBundle.getString("confirm_unsaved_changes"),
                    uiBundle.getString("dialog_confirm_unsaved_changes_title"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (response == JOptionPane.CANCEL_OPTION || response == JOptionPane.CLOSED_OPTION)
                    return false;
                if (response == JOptionPane.YES_OPTION) {
                    if (!saveChangesWithUI()) {
                        // After a failed save the edits stay and the switch is refused.
                        return false;
                    }
                } else
                    tab.discardChanges();
            }
        }
        return true;
    }

    public final boolean saveChangesWithUI() {
        if (this instanceof ISavableTab tab) {
            InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
            // A failed save shows an error dialog named by getSaveTitle(), which may be null.
            if (!tab.saveChanges()) {
                JOptionPane.showMessageDialog(getContentPane(),
                    uiBundle.getString("error_save_failed", new Object[] {tab.getSaveTitle()}),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }


    /**
     * Registers all given tabs.
     * This will ensure the current tab does not have any unsaved changes before allowing to switch.
     *
     * @param tabbedPane the target JTabbedPane
     * @param bundle     the UI ResourceBundle
     * @param tabs       the Tabs to display
     */
    public static void registerAll(JTabbedPane tabbedPane, ResourceBundle bundle, Tab... tabs) {
        // Use custom model for tabbedPane to allow vetoing state changes
        VetoableSingleSelectionModel model = new VetoableSingleSelectionModel();
        // The model is installed before any addTab(), so the first tab's automatic selection (-1
        // to 0) also passes through the listener and shows that tab.
        tabbedPane.setModel(model);
        model.addVetoableChangeListener(e -> {
            int index = (int) e.getNewValue();
            int oldIndex = (int) e.getOldValue();
            // The old index is -1 when nothing was selected before, and then there is no tab to
            // check or hide.
            if (oldIndex >= 0 && oldIndex < tabs.length) {
                if (!tabs[oldIndex].ensureNoUnsavedChanges()) {
                    // Restore old selected tab
                    tabbedPane.setSelectedIndex(oldIndex);
                    // Prevent state from updating
                    throw new PropertyVetoException("Tab changes not saved", e);
                }
                // The old tab is hidden only after its changes have been settled, so a vetoed
                // switch never hides it.
                tabs[oldIndex].hide();
            }
            if (index >= 0 && index < tabs.length)
                tabs[index].show();
        });
        for (Tab tab : tabs) {
            String name = tab.isNameTranslatable()
                ? bundle.getString("tab_" + tab.getName())
                : tab.getName();
            tabbedPane.addTab(name, tab.getContentPane());
        }
    }

}
