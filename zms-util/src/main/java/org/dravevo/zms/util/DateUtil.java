package org.dravevo.zms.util;

import java.sql.Date;

/**
 * Utility class for providing operations on date.
 *
 */
public class DateUtil
{
    /**
     * @param utilDate the java.util.Date which needs to converted to java.sql.Date.
     * @return Sql Date from java.util.Date
     */
    public static Date convertToSqlDate(java.util.Date utilDate)
    {
        // A null input gives null; otherwise the millisecond value is carried over unchanged.
        return (utilDate != null ? new Date(utilDate.getTime()) : null);
    }
}
