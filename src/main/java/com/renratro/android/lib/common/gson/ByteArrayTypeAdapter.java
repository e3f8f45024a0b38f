/*
 * Converts byte arrays to and from JSON strings in Base64 without line breaks, as a Gson adapter
 * for byte[] and its hierarchy.
 */
package com.renratro.android.lib.common.gson;

import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArrayTypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]>
{
	@Override
	public byte[] deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// NO_WRAP is used on both sides, so encoded values stay on one line and decode back the
		// same way; e.g. the bytes {1, 2, 3} become "AQID".
		return Base64.decode(element.getAsString(), Base64.NO_WRAP);
	}

	@Override
	public JsonElement serialize(byte[] value, Type type, JsonSerializationContext context)
	{
		return new JsonPrimitive(Base64.encodeToString(value, Base64.NO_WRAP));
	}

	/**
	 * Returns the builder passed in, so calls can be chained.
	 */
	public static GsonBuilder registerTypeHierarchyAdapter(GsonBuilder builder)
	{
		return builder.registerTypeHierarchyAdapter(byte[].class, new ByteArrayTypeAdapter());
	}
}
