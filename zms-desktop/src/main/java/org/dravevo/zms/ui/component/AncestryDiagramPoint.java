package org.dravevo.zms.ui.component;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.UIManager;

import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.ui.util.TextUtil;

/**
 * A round point of the {@link AncestryDiagram}, showing the generation and the start and end date
 * of its node; a selected point is filled with the selection colour.
 */
public class AncestryDiagramPoint extends JComponent
{
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Largest text size, as a multiple of the label font, so that a single short line is not drawn
     * huge.
     */
    private static final float MAX_FONT_SCALE = 1.5f;
    private static final int BORDER_WIDTH = 2;

    private final AncestryData data;
    private boolean selected;

    /**
     * A mouse listener that this constructor adds itself; it is not removed by
     * setPointMouseListener.
     */
    public AncestryDiagramPoint(AncestryData data)
    {
        this.data = data;
        // A date still being typed is committed to the node it belongs to before the click changes
        // the selection. Taking the focus would not do: the focus events may come after the click.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                // Only a formatted field is committed; any other focus owner is left as it is.
                if (owner instanceof JFormattedTextField field)
                {
                    try
                    {
                        field.commitEdit();
                    }
                    catch (ParseException ignored)
                    {
                        // The field reverts a text that is no date when it loses the focus
                    }
                }
            }
        });
    }

    public AncestryData getData()
    {
        return data;
    }

    /**
     * Repaints even when the state is unchanged.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        repaint();
    }

    /**
     * The lines drawn inside the point: the generation, then the start and end date, each only
     * when known.
     */
    private String[] getLines()
    {
        // A new format on each call, as SimpleDateFormat is not safe to share across threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        List<String> lines = new ArrayList<>();
        // A blank generation is left out, like a missing one.
        if (data.getGeneration() != null && !data.getGeneration().isBlank())
        {
            lines.add(data.getGeneration());
        }
        if (data.getDateStart() != null)
        {
            lines.add(format.format(data.getDateStart()));
        }
        if (data.getDateEnd() != null)
        {
            // The dash makes the end date read as the end of a range after the start date.
            lines.add("\u2013 " + format.format(data.getDateEnd()));
        }
        // No known value gives an empty array, and then no text is drawn.
        return lines.toArray(new String[0]);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Inset so that the border stroke, centred on the outline, stays inside the component
        int size = Math.min(getWidth(), getHeight()) - 2 * BORDER_WIDTH;
        int offset = BORDER_WIDTH;

        g2.setColor(UIManager.getColor(selected ? "List.selectionBackground" : "List.background"));
        g2.fillOval(offset, offset, size, size);
        g2.setStroke(new BasicStroke(BORDER_WIDTH));
        // A selected point has its border in the fill colour, so it shows no separate outline.
        g2.setColor(UIManager.getColor(selected ? "List.selectionBackground" : "Label.disabledForeground"));
        g2.drawOval(offset, offset, size, size);

        String[] lines = getLines();
        if (lines.length > 0)
        {
            Font base = UIManager.getFont("Label.font");
            Font font = TextUtil.getBestFontSize(g2, base, size, size, true, lines);
            // Caps the text size; a 12-point label font allows at most 18 points.
            g2.setFont(font.getSize2D() > base.getSize2D() * MAX_FONT_SCALE ? base.deriveFont(base.getSize2D() * MAX_FONT_SCALE) : font);
            g2.setColor(UIManager.getColor(selected ? "List.selectionForeground" : "Label.foreground"));
            // Centred on the whole component, which is the centre of the circle too.
            TextUtil.drawStringCentered(g2, getWidth(), getHeight(), lines);
        }
        g2.dispose();
    }
}
