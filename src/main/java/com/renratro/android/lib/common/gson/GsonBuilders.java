package com.renratro.android.lib.common.gson;

import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Central place for the Gson settings shared across the library.
 */
public class GsonBuilders
{
	/**
	 * Returns a new builder with common type adapter, exclusion strategies, and settings.
	 * <br>- byte array type adapter (base64 encoding)
	 * <br>- Date type adapter (utc format)
	 * <br>- Serialization exclusion strategy based on {@link com.google.gson.annotations.Expose}
	 * <br>- De-serialization exclusion strategy based on {@link com.google.gson.annotations.Expose}
	 * <br>- Disable HTML character escaping
	 */
	public static GsonBuilder newBuilder()
	{
		// Fields marked Expose(serialize/deserialize = false) are skipped, and characters such as angle
		// brackets stay unescaped in the output.
		return new GsonBuilder()
				.registerTypeHierarchyAdapter(byte[].class, new ByteArrayTypeAdapter())
				.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter())
				.addSerializationExclusionStrategy(new ExposeSerializationExclusionStrategy())
				.addDeserializationExclusionStrategy(new ExposeDeserializationExclusionStrategy())
				.disableHtmlEscaping();
	}
}
