/*
 * Draws the image at the largest size that fits the panel, keeping its proportions and centring
 * it; setImage stores the image and repaints.
 */
package org.dravevo.zms.ui.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows an image as large as fits, keeping its proportions, centred.
 */
public class ImagePanel extends JPanel
{
    private BufferedImage image;

    public BufferedImage getImage()
    {
        return image;
    }

    public void setImage(BufferedImage image)
    {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Without an image or with an empty one nothing is drawn, which also keeps the scale below
        // finite.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0)
        {
            return;
        }
        // The smaller ratio lets both sides fit: an 800×400 image in a 400×300 panel gives
        // min(0.5, 0.75) = 0.5, so it is drawn 400×200 at y = 50.
        double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        int width = (int) (image.getWidth() * scale);
        int height = (int) (image.getHeight() * scale);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
    }
}
