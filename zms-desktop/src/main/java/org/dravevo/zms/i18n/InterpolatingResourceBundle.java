package org.dravevo.zms.i18n;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * A resource bundle whose strings may hold {@link MessageFormat} placeholders such as {0}, filled
 * in by {@link #getString(String, Object...)}.
 */
public class InterpolatingResourceBundle extends ResourceBundle
{
    private final ResourceBundle strings;

    public InterpolatingResourceBundle(ResourceBundle strings)
    {
        this.strings = strings;
    }

    /**
     * Returns the string for the key with its placeholders replaced by the arguments, formatted as
     * {@link MessageFormat} formats them.
     */
    public String getString(String key, Object... args)
    {
        return MessageFormat.format(getString(key), args);
    }

    @Override
    protected Object handleGetObject(@NotNull String key)
    {
        return strings.containsKey(key) ? strings.getObject(key) : null;
    }

    @Override
    public @NotNull Enumeration<String> getKeys()
    {
        return strings.getKeys();
    }
}
