package org.dravevo.zms.ui.component.text;

import java.text.DateFormat;

import javax.swing.text.DateFormatter;

// SHELL: compiles only; to be replaced by the real implementation.
public class NullableDateFormatter extends DateFormatter
{
    public NullableDateFormatter(DateFormat format)
    {
        super(format);
    }
}
