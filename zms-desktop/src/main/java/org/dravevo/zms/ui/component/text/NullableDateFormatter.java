package org.dravevo.zms.ui.component.text;

import java.text.DateFormat;
import java.text.ParseException;

import javax.swing.text.DateFormatter;

/**
 * A date formatter for which an empty field means null, a date that is not known. The field may
 * hold any text while it is edited; a text that is no date is reverted when the field commits.
 */
public class NullableDateFormatter extends DateFormatter
{
    public NullableDateFormatter(DateFormat format)
    {
        super(format);
        // Without this an empty field could not be typed into, as each keystroke had to leave a
        // whole date.
        setAllowsInvalid(true);
    }

    @Override
    public Object stringToValue(String text) throws ParseException
    {
        // A text of only spaces counts as empty too.
        if (text == null || text.isBlank())
        {
            return null;
        }
        // Any other text must parse as a whole date, or a ParseException is thrown.
        return super.stringToValue(text);
    }
}
