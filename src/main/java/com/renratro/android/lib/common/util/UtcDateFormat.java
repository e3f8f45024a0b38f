/*
 * A SimpleDateFormat fixed to UTC, whose millisecond pattern gives 24 characters. Both formatted
 * output and input to parse are normalised to that length.
 */
package com.renratro.android.lib.common.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parse and format UTC time strings.
 */
public class UtcDateFormat
        extends SimpleDateFormat
{

    private static final long serialVersionUID = -5776231816866840251L;

    public UtcDateFormat()
    {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        this.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
    {
        StringBuffer ret = super.format(date, toAppendTo, fieldPosition);
        validate(ret);
        return ret;
    }

    /**
     * Parse failures come out as IllegalArgumentException, so callers do not have to catch a
     * checked exception.
     */
    @Override
    public Date parse(String text)
    {
        try
        {
            return super.parse(validate(text));
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Assumes the last character is the Z. A 27-character string with six fractional digits is cut
     * to 23 characters and given a Z again. A 20-character string with no fraction drops its Z,
     * gains a dot and three zeros, then gets Z back.
     */
    private void validate(StringBuffer data)
    {
        if (data.length() != 24)
        {
            if (data.length() > 24)
            {
                data.setLength(23);
                data.append('Z');
            }
            else
            {
                data.setLength(data.length() - 1);

                if (data.indexOf(".") < 0)
                {
                    data.append('.');
                }

                while (data.length() < 23)
                {
                    data.append('0');
                }

                data.append('Z');
            }
        }
    }

    private String validate(String basicDate)
    {
        if (basicDate == null)
        {
            return null;
        }

        StringBuffer buffer = new StringBuffer(basicDate);
        validate(buffer);
        return buffer.toString();
    }
}
