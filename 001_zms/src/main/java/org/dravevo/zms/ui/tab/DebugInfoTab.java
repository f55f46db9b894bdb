package org.dravevo.zms.ui.tab;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.dravevo.zms.DravevoZMS;
import org.jetbrains.annotations.NotNull;

public class DebugInfoTab extends Tab
{
    private JPanel contentPane;
    private JTable debugInfoTable;

    public DebugInfoTab(DravevoZMS zms)
    {
        super(zms);
    }

    @Override
    public void onShow()
    {
        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        // A fresh model is built on every show, so the values are re-read and rows never pile up.
        DefaultTableModel debugInfoTableModel = new DefaultTableModel();
        debugInfoTable.setModel(debugInfoTableModel);
        debugInfoTableModel.addColumn(uiBundle.getString("name"));
        debugInfoTableModel.addColumn(uiBundle.getString("value"));
        debugInfoTableModel.addRow(new Object[]{"API URL", zms.getConfig().server.url()});
        debugInfoTableModel.addRow(new Object[]{"API username", zms.getConfig().server.username()});
        // Row labels are fixed English text; only the column headers come from the ui bundle.
        debugInfoTableModel.addRow(new Object[]{"API connected", zms.getClient().isConnected()});
        debugInfoTableModel.addRow(new Object[]{"API version", zms.getClient().getVersion()});
    }

    @Override
    public @NotNull JComponent getContentPane()
    {
        return contentPane;
    }
}
