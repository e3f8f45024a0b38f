/*
 * Moves or copies a file, replacing any existing target. From Android O, java.nio.file does the
 * work with REPLACE_EXISTING. Earlier, a move is done as a copy, which leaves the source in place.
 */
package com.renratro.diag.engine.camera;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class FileOps {
  static void moveOverwrite(File from, File to) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    else
      copyOverwrite(from, to);
  }

  static void copyOverwrite(File from, File to) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    else {
      // Removes any existing target before the channel copy. Try-with-resources closes all four
      // streams and channels, even on failure.
      to.delete();
      try (FileInputStream inputStream = new FileInputStream(from);
           FileOutputStream outputStream = new FileOutputStream(to);
           FileChannel inChannel = inputStream.getChannel();
           FileChannel outChannel = outputStream.getChannel()) {
        inChannel.transferTo(0, inChannel.size(), outChannel);
      }
    }
  }
}
