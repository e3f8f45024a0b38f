/*
 * Finds and replaces HTTP headers by name in lists and arrays; a lookup returns the first match.
 */
package com.renratro.android.lib.common.util;

import com.renratro.android.lib.common.http.Header;

import java.util.Iterator;
import java.util.List;

/**
 * Header names are matched ignoring case.
 */
public class Headers
{
    /**
     * Removes every header with that name before appending the new one, so it ends up the only one
     * left, e.g. [Host:a, Accept:b] plus host:c gives [Accept:b, host:c]. The list must allow
     * removal.
     */
    public static void replaceHeader(final List<Header> headers, final Header header)
    {
        final Iterator<Header> iterator = headers.iterator();
        while(iterator.hasNext())
        {
            if(header.getName().equalsIgnoreCase(iterator.next().getName()))
            {
                iterator.remove();
            }
        }
        headers.add(header);
    }

    /**
     * A null list gives null, the same as no match.
     */
    public static Header getFirstHeader(final List<Header> headers, final String name)
    {
        if(headers != null)
        {
            for(final Header header : headers)
            {
                if(name.equalsIgnoreCase(header.getName()))
                {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * The array must not be null; the first match's value is returned.
     */
    public static String getString(final Header[] headers, final String name)
    {
        for(final Header header : headers)
        {
            if(name.equalsIgnoreCase(header.getName()))
            {
                return header.getValue();
            }
        }
        return null;
    }
}
