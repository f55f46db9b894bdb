/*
 * Edits one species as a sub tab of the species tab. onShow copies the parent's selected species,
 * fills the text fields and image panel from that copy, and only then wraps it in a
 * ModifiedStateTracker. From then on, the document listeners and the image chooser write each edit
 * into the tracked copy and set the save button from the tracker's modified state. Saving sends
 * the copy to the client and, on success, applies it and asks the parent to reload; deleting
 * removes the species and also asks the parent to reload. The text listeners and the image and
 * delete buttons all read the tracker field, so onShow must have run before any edit or click.
 */
package org.dravevo.zms.ui.tab.species;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.model.ByteArrayBlob;
import org.dravevo.zms.db.core.model.ModifiedStateTracker;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.i18n.InterpolatingResourceBundle;
import org.dravevo.zms.ui.component.DangerButton;
import org.dravevo.zms.ui.component.ImagePanel;
import org.dravevo.zms.ui.tab.ISavableTab;
import org.dravevo.zms.ui.tab.SpeciesTab;
import org.dravevo.zms.ui.tab.SubTab;
import org.dravevo.zms.ui.util.MnemonicUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

/**
 * This class represents the <code>info</code> sub tab.
 * Responsible for editing the names, origin, notes and image of the selected species.
 *
 * @see SpeciesTab
 */
public class SpeciesInfoTab extends SubTab<SpeciesTab> implements ISavableTab {
    /**
     * Tag passed to Log.e when the chosen file or the stored image cannot be read.
     */
    private static final String LOG_TAG = SpeciesInfoTab.class.getSimpleName();

    private JPanel contentPane;
    private JTextField commonNameTextField;
    private JTextField scientificNameTextField;
    private JTextField originTextField;
    private JTextArea notesTextArea;
    private ImagePanel imagePanel;
    private JButton chooseImageButton;
    private JButton saveButton;
    private DangerButton deleteButton;
    /** Tracks a copy of the selected species, so the list keeps the stored values until a save; null while the fields are being filled */
    private ModifiedStateTracker<Species> modifiedStateTracker;

    public SpeciesInfoTab(DravevoZMS zms, SpeciesTab parent) {
        super(zms, parent);
        // Must run before the listeners below are attached, because it creates every field they
        // are attached to; without it these calls would hit null.
        $$$setupUI$$$();

        // Each lambda reads modifiedStateTracker when an event fires, not when it is built, so
        // edits always go into the copy made by the latest onShow.
        onTextChange(commonNameTextField, text -> modifiedStateTracker.getData().setCommonName(text));
        onTextChange(scientificNameTextField, text -> modifiedStateTracker.getData().setScientificName(text));
        onTextChange(originTextField, text -> modifiedStateTracker.getData().setOrigin(text));
        onTextChange(notesTextArea, text -> modifiedStateTracker.getData().setNotes(text));

        chooseImageButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            // The filter lists the suffixes of every format ImageIO can decode, so the chooser
            // offers only files that can be decoded in the next steps.
            fileChooser.setFileFilter(new FileNameExtensionFilter(ResourceBundle.getBundle("ui").getString("image_files"), ImageIO.getReaderFileSuffixes()));
            if (fileChooser.showOpenDialog(contentPane) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The file's own bytes are stored; reading them as an image first rejects other files.
            BufferedImage image = null;
            byte[] bytes = null;
            try {
                bytes = Files.readAllBytes(fileChooser.getSelectedFile().toPath());
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException ex) {
                Log.e(LOG_TAG, "Failed to read image " + fileChooser.getSelectedFile(), ex);
            }
            // A null image covers two cases: an IOException while reading, and a file that
            // ImageIO.read cannot decode, for which it returns null rather than throwing.
            if (image == null) {
                ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
                JOptionPane.showMessageDialog(contentPane, uiBundle.getString("error_read_image_failed"),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The untouched file bytes are stored, so the saved format is the original one. The
            // panel shows the decoded copy. updateModifiedState is needed because no document
            // listener sees an image change.
            modifiedStateTracker.getData().setImage(new ByteArrayBlob(bytes));
            imagePanel.setImage(image);
            updateModifiedState();
        });

        saveButton.addActionListener(e -> saveChangesWithUI());

        deleteButton.addActionListener(e -> {
            Species species = modifiedStateTracker.getData();
            // On failure nothing is changed locally: the tracker keeps its pending edits and the
            // tab stays on the same species.
            if (!zms.getClient().deleteSpecies(species)) {
                // The cast relies on the "ui" bundle being an InterpolatingResourceBundle, which
                // UiBundleTest also assumes. Its getString with an argument puts the species'
                // stored scientific name into the message.
                InterpolatingResourceBundle uiBundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
                JOptionPane.showMessageDialog(contentPane, uiBundle.getString("error_delete_species_failed", getSaveTitle()),
                    uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Pending edits of a deleted species are dropped, so selecting its neighbour asks nothing.
            modifiedStateTracker.discardChanges();
            // The species tab reloads its list and selects a neighbour of the deleted species.
            parent.show();
        });
    }

    /** Writes every change of the field's text into the tracked species */
    private void onTextChange(JTextComponent field, Consumer<String> setter) {
        // Inserts and removals both go to changedUpdate, so every kind of edit runs the same path.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // JTextComponent.setText fires a removal and then an insertion. While onShow fills
                // the fields with the tracker null, both events stop here, so filling never counts
                // as an edit.
                if (modifiedStateTracker == null) {
                    return;
                }
                // The whole current text is read, not the changed part of the event. For example,
                // typing "x" after "Lio" passes "Liox" to the setter.
                setter.accept(field.getText());
                updateModifiedState();
            }
        });
    }

    /** Updates the state of UI components that are related to the model containing unsaved changes */
    private void updateModifiedState() {
        // hasUnsavedChanges is false while the tracker is null, so the button stays disabled
        // during filling.
        saveButton.setEnabled(hasUnsavedChanges());
    }

    /** Reads the stored image, or null if there is none or it cannot be read */
    private BufferedImage readImage(Blob blob) {
        // A species without an image gives null, which onShow passes to the image panel.
        if (blob == null) {
            return null;
        }
        try {
            // ImageIO.read also returns null, without throwing, when no reader recognises the
            // stored bytes.
            return ImageIO.read(blob.getBinaryStream());
        } catch (IOException | SQLException e) {
            Log.e(LOG_TAG, "Failed to read species image", e);
            return null;
        }
    }

    //region SubTab
    @Override
    public void onShow() {
        // Pressing Enter in the tab now activates the save button through the root pane.
        contentPane.getRootPane().setDefaultButton(saveButton);
        Species selected = parent.getSelectedSpecies();
        // Edits go into this new Species, so the parent's selected object keeps the stored values
        // until a save succeeds.
        Species species = new Species(selected.getID(), selected.getCommonName(), selected.getScientificName(),
            selected.getOrigin(), selected.getNotes(), selected.getImage());
        // Without a tracker the document listeners ignore the texts set here.
        modifiedStateTracker = null;
        commonNameTextField.setText(species.getCommonName());
        scientificNameTextField.setText(species.getScientificName());
        originTextField.setText(species.getOrigin());
        notesTextArea.setText(species.getNotes());
        imagePanel.setImage(readImage(species.getImage()));
        // Created only after filling, so the filled values are the tracker's unmodified starting
        // point.
        modifiedStateTracker = new ModifiedStateTracker<>(species);
        // With a fresh tracker nothing is modified yet, so this disables the save button.
        updateModifiedState();
    }

    @Override
    public @NotNull JComponent getContentPane() {
        return contentPane;
    }
    //endregion SubTab

    //region ISavableTab
    @Override
    public String getSaveTitle() {
        // Taken from the parent's stored species, not the edited copy, so a renamed but unsaved
        // species is titled by its old scientific name.
        return parent.getSelectedSpecies().getScientificName();
    }

    @Override
    public boolean hasUnsavedChanges() {
        // The null check keeps this false while onShow is filling the fields.
        return modifiedStateTracker != null && modifiedStateTracker.isModified();
    }

    @Override
    public boolean saveChanges() {
        // If updateSpecies returns false, the tracker keeps its changes and false is returned, so
        // the edits stay pending and the save button stays enabled.
        if (zms.getClient().updateSpecies(modifiedStateTracker.getData())) {
            // Applying makes the saved copy the new unmodified state, and updateModifiedState then
            // disables the save button.
            modifiedStateTracker.applyChanges();
            updateModifiedState();
            // The species tab reloads its list, which shows the new names.
            parent.show();
            return true;
        }
        return false;
    }

    @Override
    public void discardChanges() {
        // The widgets are not refreshed here; they show the stored species the next time the tab is
        // shown.
        modifiedStateTracker.discardChanges();
    }
    //endregion ISavableTab

    //region GUI designer
    private void $$$setupUI$$$() {
        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        contentPane = new JPanel();
        // Two rows in one column: the fields panel on top and the button panel below.
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel fieldsPanel = new JPanel();
        // Five rows by three columns: labels in column 0, inputs in column 1, and the image with
        // its button in column 2.
        fieldsPanel.setLayout(new GridLayoutManager(5, 3, new Insets(5, 5, 5, 5), -1, -1, false, false));
        contentPane.add(fieldsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 7, null, null, null));
        final JLabel commonNameLabel = new JLabel(uiBundle.getString("common_name"));
        fieldsPanel.add(commonNameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        commonNameTextField = new JTextField();
        fieldsPanel.add(commonNameTextField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel scientificNameLabel = new JLabel(uiBundle.getString("scientific_name"));
        fieldsPanel.add(scientificNameLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        scientificNameTextField = new JTextField();
        fieldsPanel.add(scientificNameTextField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel originLabel = new JLabel(uiBundle.getString("origin"));
        fieldsPanel.add(originLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        originTextField = new JTextField();
        fieldsPanel.add(originTextField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel notesLabel = new JLabel(uiBundle.getString("notes"));
        fieldsPanel.add(notesLabel, new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, null, null, null));
        final JScrollPane notesScrollPane = new JScrollPane();
        fieldsPanel.add(notesScrollPane, new GridConstraints(3, 1, 1, 1, 0, 3, 7, 7, null, new Dimension(150, 100), null));
        notesTextArea = new JTextArea();
        notesTextArea.setLineWrap(true);
        notesTextArea.setWrapStyleWord(true);
        notesScrollPane.setViewportView(notesTextArea);
        imagePanel = new ImagePanel();
        imagePanel.setBorder(BorderFactory.createEtchedBorder());
        // Spans rows 0 to 3 of column 2, beside all four inputs; the choose button goes under it
        // in row 4.
        fieldsPanel.add(imagePanel, new GridConstraints(0, 2, 4, 1, 0, 3, 3, 3, null, new Dimension(250, 250), null));
        chooseImageButton = new JButton();
        // MnemonicUtil removes the first single '&' from the bundle text and makes the character
        // after it the button's mnemonic.
        MnemonicUtil.loadButtonText(chooseImageButton, uiBundle.getString("button_choose_image"));
        fieldsPanel.add(chooseImageButton, new GridConstraints(4, 2, 1, 1, 1, 1, 3, 0, null, null, null));
        final JPanel buttonPanel = new JPanel();
        // Three cells: delete on the left, a spacer in the middle, save on the right.
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 5, 5, 5), -1, -1, false, false));
        contentPane.add(buttonPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        deleteButton = new DangerButton();
        MnemonicUtil.loadButtonText(deleteButton, uiBundle.getString("button_delete_species"));
        buttonPanel.add(deleteButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        // The spacer takes the spare width, pushing delete and save to opposite edges.
        buttonPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        saveButton = new JButton();
        MnemonicUtil.loadButtonText(saveButton, uiBundle.getString("save"));
        buttonPanel.add(saveButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    }

    /**
     * Returns the same panel as getContentPane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
    //endregion GUI designer
}
