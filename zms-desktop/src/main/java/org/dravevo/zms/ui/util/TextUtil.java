/*
 * Fits multi-line text into a box and draws it centred. getBestFontSize tries sizes downward one
 * point at a time, starting from the box's larger side, until every line fits, and sets each
 * candidate font on the Graphics as it goes. drawStringCentered then uses whatever font that
 * Graphics holds to centre the lines vertically. It returns the end of the last line drawn.
 */
package org.dravevo.zms.ui.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

public class TextUtil {
    public static Font getBestFontSize(Graphics g, Font base, int width, int height, boolean circle, String... text) {
        // 0.7071 ~ 1/sqrt(2): side ratio of the square inscribed in a circle
        int maxTextBoxWidth = circle ? (int) (width * 0.7071) : width;
        // For example, a 100x100 circle gives a 70x70 text box.
        int maxTextBoxHeight = circle ? (int) (height * 0.7071) : height;

        Font font = null;
        // The search starts from the larger side, so a 200x100 box first tries 200 pt.
        int fontSize = Math.max(width, height);
        int textWidth;
        int textHeight;
        do {
            font = base.deriveFont((float) fontSize);
            g.setFont(font);
            FontMetrics metrics = g.getFontMetrics();

            textWidth = 0;
            for (String line : text) {
                textWidth = Math.max(textWidth, metrics.stringWidth(line));
            }
            textHeight = text.length * (metrics.getAscent() + metrics.getDescent());

            // The size is decremented after measuring, and the loop stops once it reaches 0. The
            // smallest size tried is therefore 1 pt, and it is returned even if the text still
            // does not fit.
            fontSize--;
        } while ((textWidth > maxTextBoxWidth || textHeight > maxTextBoxHeight) && fontSize > 0);

        return font;
    }

    public static Point drawStringCentered(Graphics g, int width, int height, int baseX, int baseY, boolean centerX, String... text) {

        FontMetrics metrics = g.getFontMetrics(g.getFont());
        int lineHeight = metrics.getAscent() + metrics.getDescent(); // Height of one line
        int textHeight = text.length * lineHeight; // Total height for all lines
        // For example, with height 100, two lines of height 20 and ascent 15, y = (100-40)/2 + 15
        // = 45 is the first baseline, and the second line sits at 65.
        int y = (height - textHeight) / 2 + metrics.getAscent(); // Starting y-coordinate
        int lastX = 0;

        for (String line : text) {
            int textWidth = metrics.stringWidth(line); // Get the width of this line
            int x = centerX ? (width - textWidth) / 2 : 0; // Centered x-coordinate

            g.drawString(line, baseX + x, baseY + y); // Draw the line
            y += lineHeight; // Move to the next line
            // Holds the right edge of the last line drawn, and stays 0 when there are no lines.
            lastX = x + textWidth;
        }

        if (text.length > 0) {
            // Steps back one line so the returned y is the last baseline; with no lines, y stays
            // at where the first baseline would be.
            y -= lineHeight;
        }
        return new Point(baseX + lastX, baseY + y);
    }

    public static Point drawStringCentered(Graphics g, int width, int height, String... text) {
        // Draws from the origin, with every line centred horizontally.
        return drawStringCentered(g, width, height, 0, 0, true, text);
    }
}
