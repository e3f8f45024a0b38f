/*
 * Measures free and total space on a filesystem through StatFs. On API 18 and later it uses the
 * byte-count methods; before that it multiplies block count by block size. It also checks whether
 * any directory in a list has a required amount free.
 */
package com.renratro.diag.engine.util;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.List;

public class FileUtils {
    public static final long ONE_HUNDRED_MB = 100 * 1024 * 1024;

    private FileUtils() {

    }

    public static long getAvailableBytes(StatFs statsFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statsFs.getAvailableBytes();
        } else {
            // The block count is held as a long before multiplying, so 3,000,000 blocks of 4096
            // bytes gives 12,288,000,000 without int overflow.
            long availBlocks = statsFs.getAvailableBlocks();
            long blockSizeInBytes = statsFs.getBlockSize();
            return availBlocks * blockSizeInBytes;
        }
    }

    public static long getTotalBytes(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getTotalBytes();
        } else {
            long blockSizeInBytes = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            return blockSizeInBytes*blockCount;
        }
    }

    static boolean checkAvailableSpace(File directory, long requiredBytes) {
        // A null directory counts as lacking space.
        if (directory == null) {
            return false;
        }

        return getAvailableSpace(directory) >= requiredBytes;
    }

    private static long getAvailableSpace(File directory) {
        return FileUtils.getAvailableBytes(new StatFs(directory.getPath()));
    }

    public static boolean checkAvailableSpace(List<File> directories, long requiredBytes) {
        // Stops at the first directory with enough space; an empty list yields false.
        final Option<File> firstMatched = ListUtil.first(directories, directory -> FileUtils.checkAvailableSpace(directory, requiredBytes));

        return firstMatched
                .map(x -> true)
                .getOrElse(() -> false);
    }
}
