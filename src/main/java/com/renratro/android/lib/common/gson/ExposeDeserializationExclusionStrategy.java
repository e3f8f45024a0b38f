package com.renratro.android.lib.common.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Skips only the fields marked Expose(deserialize = false); unmarked fields are read.
 */
public class ExposeDeserializationExclusionStrategy implements ExclusionStrategy
{
	@Override
	public boolean shouldSkipField(FieldAttributes f)
	{
		Expose expose = f.getAnnotation(Expose.class);
		// Unlike excludeFieldsWithoutExposeAnnotation, a field without Expose is read; only
		// deserialize = false skips it.
		return expose != null && !expose.deserialize();
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz)
	{
		// Whole classes are never skipped.
		return false;
	}
}
