/*
 * Stream helpers: closing and flushing that ignore null and swallow IOException, disconnecting a
 * connection, and copying bytes between streams through an 8192-byte buffer without closing either
 * stream.
 */
package com.renratro.android.lib.common.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class IO
{
    public static void safeClose(final Closeable closeable)
    {
        try
        {
            if(closeable != null)
            {
                closeable.close();
            }
        }
        catch(IOException e)
        {
            // ignored
        }
    }

    public static void safeClose(final HttpURLConnection connection)
    {
        if(connection != null)
        {
            connection.disconnect();
        }
    }

    public static void safeFlush(final Flushable flushable)
    {
        try
        {
            if(flushable != null)
            {
                flushable.flush();
            }
        }
        catch(IOException e)
        {
            // ignored
        }
    }

    public static long pipeStreams(final InputStream in, final OutputStream out) throws IOException
    {
        // -1 copies until the input ends.
        return pipeStreams(in, out, -1);
    }

    /**
     * Copies at most length bytes; a negative length copies to the end of the input.
     */
    public static long pipeStreams(final InputStream in, final OutputStream out, final long length) throws IOException
    {
        final byte[] buffer = new byte[8192];
        long total = 0;
        while(length < 0 || total < length)
        {
            // Each read asks for no more than is still wanted, so length 10000 reads 8192 bytes
            // and then 1808.
            final int max = length < 0 ? buffer.length : (int)Math.min(buffer.length, length - total);
            final int read = in.read(buffer, 0, max);
            // End of input stops the copy early, so the returned count can be below length.
            if(read == -1)
            {
                break;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
