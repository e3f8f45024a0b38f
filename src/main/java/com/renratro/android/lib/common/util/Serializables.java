/*
 * Uses Java serialization in two ways. deepClone writes an object to an in-memory buffer and reads
 * a fresh copy back. getSize writes the object through a byte counter into a sink that discards
 * the output, to learn its serialized length. Both close their streams through IO.safeClose in
 * finally blocks, and both need every object reachable from the argument to be serializable.
 */
package com.renratro.android.lib.common.util;

import com.google.common.io.CountingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Serializables
{
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepClone(T obj) throws Exception
    {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;

        try
        {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            bis = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bis);
            return (T) ois.readObject();
        }
        finally
        {
            IO.safeClose(bos);
            IO.safeClose(bis);
            IO.safeClose(oos);
            IO.safeClose(ois);
        }
    }

    public static long getSize(Serializable obj) throws IOException
    {
        CountingOutputStream cos = null;
        ObjectOutputStream oos = null;
        NoOpOutputStream noOp = null;

        try
        {
            /* @formatter:off */
            noOp = new NoOpOutputStream(); 
            cos = new CountingOutputStream(noOp);
            oos = new ObjectOutputStream(cos);
            /* @formatter:on */

            oos.writeObject(obj);
        }
        finally
        {
            IO.safeClose(oos);
            IO.safeClose(cos);
            IO.safeClose(noOp);
        }

        // The count is read after the finally block has closed the ObjectOutputStream, which
        // flushes its buffered data into the counter. So the result includes the stream header and
        // every byte written.
        return cos.getCount();
    }

    private static final class NoOpOutputStream
            extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
            // do nothing
        }
    }

}
