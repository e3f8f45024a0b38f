/*
 * Writes Date values as strings through the UtcDateFormat instance held by this adapter, and
 * parses such strings back into Date objects. The static helper attaches the adapter to a
 * GsonBuilder for Date and its subclasses.
 */
package com.renratro.android.lib.common.gson;

import com.renratro.android.lib.common.util.UtcDateFormat;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
	private final UtcDateFormat mDateFormat = new UtcDateFormat();

	@Override
	public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// The element must be a JSON primitive, and its string form goes to UtcDateFormat
		// unchanged.
		String value = element.getAsString();
		return mDateFormat.parse(value);
	}

	@Override
	public JsonElement serialize(Date value, Type type, JsonSerializationContext context)
	{
		String dateString = mDateFormat.format(value);
		return new JsonPrimitive(dateString);
	}

	public static GsonBuilder registerTypeHierarchyAdapter(GsonBuilder builder)
	{
		// Returns the builder passed in, ready for further chaining.
		return builder.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());
	}
}
