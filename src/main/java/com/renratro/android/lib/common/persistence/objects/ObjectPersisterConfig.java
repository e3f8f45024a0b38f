/*
 * Public fields that select ObjectPersister files. The defaults keep every matching file, at any
 * size.
 */
package com.renratro.android.lib.common.persistence.objects;

public class ObjectPersisterConfig<T>
{
	public static final int PERSIST_ALL = -1;

	public String objectType;
	public String objectName;
	public String objectId;
	public int maxElements = PERSIST_ALL;
	public long maxDataSizeInBytes = Long.MAX_VALUE;
}
