package com.renratro.android.lib.common.util;

import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Wraps the android.util Base64 streams and rethrows every failure, including null input, as
 * IllegalStateException.
 */
public class Base64
{
    /**
     * Default values for encoder/decoder flags.
     */
    public static final int DEFAULT = 0;

    /**
     * Encoder flags.
     */
    public static final int NO_PADDING = 1;
    /**
     * The values match android.util.Base64, because the flags are passed unchanged to its streams.
     * Combine them with OR, e.g. NO_WRAP | URL_SAFE = 10.
     */
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;
    public static final int NO_CLOSE = 16;

    /**
     * Encode a string to a new base64 encoded string
     * using the given flags.
     *
     * @param value The string to encode.
     * @param flags Base64 encoding flags.
     *
     * @return The encoded string.
     */
    public static String encode(final String value, final int flags)
    {
        try
        {
            // A null value fails here with NullPointerException, which is rethrown as
            // IllegalStateException.
            final byte[] bytes = value.getBytes("UTF-8");
            return encode(bytes, flags);
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to encode Base64 string.", e);
        }
    }

    /**
     * Encode a byte array to a base64 encoded string using
     * the given flags.
     *
     * @param bytes The bytes to encode.
     * @param flags Base64 encoding flags.
     *
     * @return The encoded string.
     */
    public static String encode(final byte[] bytes, final int flags)
    {
        ByteArrayInputStream bais = null;
        try
        {
            bais = new ByteArrayInputStream(bytes);
            return encode(bais, flags);
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to encode Base64 bytes.", e);
        }
        finally
        {
            IO.safeClose(bais);
        }
    }

    /**
     * Encode a stream to a base64 encoded string
     * using the given flags.
     *
     * @param in    The stream to read bytes to encode from.
     * @param flags Base64 encoding flags.
     *
     * @return The encoded string.
     */
    public static String encode(final InputStream in, final int flags)
    {
        ByteArrayOutputStream baos = null;
        Base64OutputStream b64os = null;
        try
        {
            baos = new ByteArrayOutputStream();
            b64os = new Base64OutputStream(baos, flags);
            IO.pipeStreams(in, b64os);
            // Closing writes the trailing partial group and padding, so it must happen before
            // toByteArray. Otherwise, for 4 input bytes, the fourth byte would be missing from the
            // result.
            IO.safeClose(b64os);
            final byte[] bytes = baos.toByteArray();
            return new String(bytes, "UTF-8");
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to encode Base64 stream.", e);
        }
        finally
        {
            // Closes again in case pipeStreams threw before the close above.
            IO.safeClose(b64os);
            IO.safeClose(baos);
        }
    }

    /**
     * Decodes a base64 encoded string into a byte
     * array using the given flags.
     *
     * @param value The string to decode.
     * @param flags Base64 encoding flags.
     *
     * @return The decoded bytes
     */
    public static byte[] decode(final String value, final int flags)
    {
        try
        {
            final byte[] bytes = value.getBytes("UTF-8");
            return decode(bytes, flags);
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to decode Base64 string.", e);
        }
    }

    /**
     * Decodes a base64 encoded byte array into a new
     * byte array using the given flags.
     *
     * @param value The byte array to decode.
     * @param flags Base64 encoding flags.
     *
     * @return The decoded bytes
     */
    public static byte[] decode(final byte[] value, final int flags)
    {
        ByteArrayInputStream bais = null;
        try
        {
            bais = new ByteArrayInputStream(value);
            return decode(bais, flags);
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to decode Base64 bytes.", e);
        }
        finally
        {
            IO.safeClose(bais);
        }
    }

    /**
     * Decodes base64 bytes from the given stream using the
     * given flags.
     *
     * @param in    The stream to read bytes from.
     * @param flags Base64 encoding flags.
     *
     * @return The decoded bytes
     */
    public static byte[] decode(final InputStream in, final int flags)
    {
        ByteArrayOutputStream baos = null;
        Base64InputStream b64is = null;
        try
        {
            baos = new ByteArrayOutputStream();
            // Decoding happens lazily while piping, so malformed input shows up as an IOException
            // during pipeStreams.
            b64is = new Base64InputStream(in, flags);
            IO.pipeStreams(b64is, baos);
            return baos.toByteArray();
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("Unable to decode Base64 stream.", e);
        }
        finally
        {
            // Closing b64is also closes the caller's stream, so decode(InputStream) takes
            // ownership of in.
            IO.safeClose(b64is);
            IO.safeClose(baos);
        }
    }
}
