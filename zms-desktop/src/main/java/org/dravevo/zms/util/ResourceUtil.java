/*
 * Loads images bundled on the classpath under /images/ and gives null when one is missing or
 * unreadable; the icon name and extension constants belong with it.
 */
package org.dravevo.zms.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class ResourceUtil {

    private static final String LOG_TAG = ResourceUtil.class.getSimpleName();

    public static final String APP_ICON_NAME = "dravevo_io";
    public static final String APP_ICON_EXTENSION = "png";

    public static BufferedImage getImage(String name) {
        BufferedImage image = null;
        // The leading slash resolves from the classpath root, so "a.png" becomes "/images/a.png".
        URL iconURL = ResourceUtil.class.getResource("/images/" + name);
        if (iconURL != null) {
            try {
                image = ImageIO.read(iconURL);
            } catch (IOException ex) {
                Log.e(LOG_TAG, "Failed to read icon", ex);
            }
        }
        // Null also results when ImageIO finds no reader for the format.
        return image;
    }
}
