package org.dravevo.zms.i18n;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleControlProvider;

/**
 * Makes {@code ResourceBundle.getBundle("ui")} return an {@link InterpolatingResourceBundle} over
 * the ui properties files. Registered in META-INF/services.
 */
public class InterpolatingResourceBundleControlProvider implements ResourceBundleControlProvider
{
    public static final String BUNDLE_NAME = "ui";

    private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control()
    {
        @Override
        public List<String> getFormats(String baseName)
        {
            return FORMAT_PROPERTIES;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException
        {
            ResourceBundle strings = super.newBundle(baseName, locale, format, loader, reload);
            return strings != null ? new InterpolatingResourceBundle(strings) : null;
        }
    };

    @Override
    public ResourceBundle.Control getControl(String baseName)
    {
        return BUNDLE_NAME.equals(baseName) ? CONTROL : null;
    }
}
