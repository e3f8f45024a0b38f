/*
 * Stores serializable objects as files under the app's private "persistence" directory, with one
 * subdirectory per objectType and each file named objectName_objectId. Writes pass through object,
 * gzip and encryption streams, and reads unwrap them in reverse. When maxElements is positive,
 * persist prunes the oldest files before writing, and it deletes the new file if it exceeds
 * maxDataSizeInBytes. loadFiles returns matching files oldest first, and loading skips unreadable
 * files, deleting them.
 */
package com.renratro.android.lib.common.persistence.objects;

import android.content.Context;
import android.text.TextUtils;

import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.util.Ciphers;
import com.renratro.android.lib.common.util.IO;
import com.renratro.android.lib.common.util.LongCompat;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ObjectPersister<T>
{
	private final Logger mLogger = LoggerFactory.getLogger(ObjectPersister.class);

	public List<T> load(final ObjectPersisterConfig config)
	{
		if (config == null)
		{
			throw new IllegalStateException("Config must not be null");
		}

		List<File> files = loadFiles(config);
		// Both a null and an empty file list yield an immutable empty list rather than null.
		return ((files != null) && !files.isEmpty()) ? load(files) : Collections.<T>emptyList();
	}

	public List<File> loadFiles(final ObjectPersisterConfig config)
	{
		if (config == null)
		{
			throw new IllegalStateException("Config must not be null");
		}

		Context context = (Context) ConfigurationInstanceManager.getInstance().get("AppContext");
		File parentDirectory = context.getDir("persistence", Context.MODE_PRIVATE);
		File objectTypeDirectory = new File(parentDirectory, config.objectType);
		if (!objectTypeDirectory.exists())
		{
			return Collections.emptyList();
		}

		// With an objectId, at most one file matches, named objectName_objectId. Otherwise every
		// file whose name starts with objectName_ (ignoring case) is returned, or all files when
		// objectName is null.
		if (!TextUtils.isEmpty(config.objectId))
		{
			String filename = String.format("%s_%s", config.objectName, config.objectId);
			File file = new File(objectTypeDirectory, filename);
			if (!file.exists())
			{
				return Collections.emptyList();
			}

			return Lists.newArrayList(file);
		}
		else
		{
			File[] files = listFiles(config, objectTypeDirectory);
			// Sorting by lastModified ascending puts the oldest file first, so objects come back
			// in order of their last write.
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File lhs, File rhs)
				{
					return LongCompat.compare(lhs.lastModified(), rhs.lastModified());
				}
			});

			return Lists.newArrayList(files);
		}
	}

	public List<T> load(List<File> files)
	{
		if ((files == null) || files.isEmpty())
		{
			return Collections.emptyList();
		}

		List<T> objects = new ArrayList<T>(files.size());
		for (File file : files)
		{
			T obj = load(file);
			// Files that failed to load come back as null and are dropped, so the result can be
			// shorter than the file list.
			if (obj == null)
			{
				continue;
			}

			objects.add(obj);
		}

		return objects;
	}

	public T load(File file)
	{
		InputStream in = null;
		try
		{
			// Open the file and wrap it with
			// decryption, gzip and object streams
			in = new FileInputStream(file);
			in = Ciphers.openDecryptionStream(in);
			in = new GZIPInputStream(in);
			in = new ObjectInputStream(in);

			// Read the object
			return (T) ((ObjectInputStream) in).readObject();
		}
		catch (Exception e)
		{
			// A file that cannot be opened, decrypted, decompressed or deserialized is deleted, so
			// later loads do not hit it again.
			mLogger.error("Failed to load object from file: %s", e, file);
			file.delete();
			return null;
		}
		finally
		{
			// Clean up
			IO.safeClose(in);
		}
	}

	public String persist(final ObjectPersisterConfig config, T data)
	{
		if (config == null)
		{
			throw new IllegalStateException("Config must not be null");
		}

		if (data == null)
		{
			throw new IllegalStateException("Payload must not be null");
		}

		// Get the parent directory and the object type directory
		Context context = (Context) ConfigurationInstanceManager.getInstance().get("AppContext");
		File parentDirectory = context.getDir("persistence", Context.MODE_PRIVATE);
		File objectTypeDirectory = new File(parentDirectory, config.objectType);
		if (!objectTypeDirectory.exists())
		{
			objectTypeDirectory.mkdirs();
		}

		try
		{
			// Pruning runs before the write, and a failure here is only logged, so it never stops
			// the object from being persisted.
			pruneFiles(config, objectTypeDirectory, data, config.maxElements);
		}
		catch (Exception e)
		{
			mLogger.error("Unable to prune object files.", e);
		}

		String objectId = config.objectId;
		// Without an objectId, a random UUID names the file, so each such call adds a new file
		// instead of overwriting one.
		if (TextUtils.isEmpty(objectId))
		{
			objectId = UUID.randomUUID().toString();
		}

		String filename = String.format("%s_%s", config.objectName, objectId);
		File file = new File(objectTypeDirectory, filename);
		try
		{
			// Persist the object to the file system
			persist(data, file);
		}
		catch (Exception e)
		{
			// Deleting a partially written file keeps it from being loaded later as a corrupt
			// object, and the method then returns null once the file is gone.
			mLogger.error("Failed to persist object to file: %s", e, file);

			// Purge the file if we didn't write the object correctly
			file.delete();
		}

		// Make sure the file we just persisted does not exceed the maximum data size. If it does, then delete it.
		if (file.exists() && (file.length() > config.maxDataSizeInBytes))
		{
			file.delete();
		}

		// Returns the id that was used, including a generated UUID, only if the file survived. For
		// example, with maxDataSizeInBytes 1024, a 1500-byte file is deleted above and null is
		// returned.
		return file.exists() ? objectId : null;
	}

	private void persist(T data, File file) throws Exception
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			// The streams wrap as file, encryption, gzip, object, so the object is serialized,
			// then compressed, then encrypted. load(File) must unwrap them in the reverse order.
			out = Ciphers.openEncryptionStream(out);
			out = new GZIPOutputStream(out);
			out = new ObjectOutputStream(out);
			((ObjectOutputStream) out).writeObject(data);
		}
		finally
		{
			IO.safeClose(out);
		}
	}

	public void delete(final ObjectPersisterConfig config)
	{
		if (config == null)
		{
			throw new IllegalStateException("Config must not be null");
		}

		// Deletes whatever loadFiles selects: either the single objectId file or every file
		// matching objectName. Individual delete results are ignored.
		List<File> files = loadFiles(config);
		for (File file : files)
		{
			file.delete();
		}
	}

	private void pruneFiles(final ObjectPersisterConfig config, File directory, T data, int maxObjects)
	{
		// Bail if we have no limits on the number of objects being persisted
		if (maxObjects <= 0)
		{
			return;
		}

		File[] files = listFiles(config, directory);

		// Figure out how many files we need to delete from the system
		int toDeleteCount = (files.length + 1) - maxObjects;
		if (toDeleteCount <= 0)
		{
			return;
		}

		// Sort the files from last modified ascending
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{
				return LongCompat.compare(lhs.lastModified(), rhs.lastModified());
			}
		});

		for (int index = 0; index < toDeleteCount; index++)
		{
			File file = files[index];
			try
			{
				if (file.exists())
				{
					file.delete();
				}
			}
			catch (Exception e)
			{
				mLogger.warn("Unable to delete file or directory.", e);
			}
		}
	}

	private File[] listFiles(final ObjectPersisterConfig config, File directory)
	{
		final String objectName = config.objectName;
		return directory.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				if (objectName == null)
				{
					return true;
				}

				// The objectName_ prefix is matched case-insensitively with Locale.US, so Report_1
				// and report_2 both count toward the same limit.
				return pathname.getName().toLowerCase(Locale.US).startsWith(objectName.toLowerCase(Locale.US) + '_');
			}
		});
	}
}
