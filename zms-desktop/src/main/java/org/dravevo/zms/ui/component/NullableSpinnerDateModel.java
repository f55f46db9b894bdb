package org.dravevo.zms.ui.component;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.swing.SpinnerDateModel;

/**
 * A date spinner model whose value may be null, for a date that is not known. Stepping from an
 * unknown date starts at today.
 */
public class NullableSpinnerDateModel extends SpinnerDateModel
{
    /**
     * Kept here, because the value of the superclass can never be null.
     */
    private Date value;

    @Override
    public Object getValue()
    {
        // Null while the date is not known, unlike the superclass value.
        return value;
    }

    @Override
    public Date getDate()
    {
        return value;
    }

    /**
     * Takes a date or null; listeners are told only when the value changes.
     */
    @Override
    public void setValue(Object value)
    {
        // Null is allowed, any other non-Date is not.
        if (value != null && !(value instanceof Date))
        {
            throw new IllegalArgumentException("illegal value");
        }
        // Objects.equals also covers null, so setting null twice fires nothing.
        if (!Objects.equals(value, this.value))
        {
            this.value = (Date) value;
            fireStateChanged();
        }
    }

    @Override
    public Object getNextValue()
    {
        return step(1);
    }

    @Override
    public Object getPreviousValue()
    {
        return step(-1);
    }

    /**
     * The value moved by the amount in the calendar field the spinner steps, or today at midnight
     * when the value is not known.
     */
    private Date step(int amount)
    {
        Calendar calendar = Calendar.getInstance();
        // Either direction gives today, so stepping back from an unknown date also lands on today.
        if (value == null)
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
        calendar.setTime(value);
        // The field of the superclass, by default Calendar.DAY_OF_MONTH.
        calendar.add(getCalendarField(), amount);
        return calendar.getTime();
    }
}
