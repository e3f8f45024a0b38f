package com.renratro.android.lib.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * An exclusive lock on a file, shared by every process that locks the same file. Within one process
 * the callers must serialise themselves, since a second lock on the same file throws.
 */
public class FileMutex implements Closeable
{
    private final RandomAccessFile mFile;
    private FileLock mLock;

    public FileMutex(final File file) throws IOException
    {
        // Opening with "rw" creates the file if it is missing.
        mFile = new RandomAccessFile(file, "rw");
    }

    /**
     * Blocks until no other process holds the lock.
     */
    public void lock() throws IOException
    {
        // A second lock from this process throws OverlappingFileLockException instead of waiting.
        mLock = mFile.getChannel().lock();
    }

    @Override
    public void close() throws IOException
    {
        // Closing before lock() only closes the file; closing the file also frees any lock still
        // held.
        if(mLock != null)
        {
            mLock.release();
        }
        mFile.close();
    }
}
