/*
 * Gson adapter that writes a Joda DateMidnight as a "yyyy-MM-dd" string and parses such strings
 * back, so registering it for that type makes date fields travel as plain calendar dates.
 */
package ru.lanmeno.shtrafy.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateMidnight;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateMidnightConverter implements JsonSerializer<DateMidnight>, JsonDeserializer<DateMidnight> {
    /**
     * Only the year, month and day are written, so the midnight time and the zone are not kept in
     * the JSON.
     */
    private DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public JsonElement serialize(DateMidnight src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(DATE_FORMAT.print(src));
    }

    @Override
    public DateMidnight deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString needs a primitive element, and text that does not fit the pattern makes the
        // Joda parse throw IllegalArgumentException rather than JsonParseException.
        return DateMidnight.parse(json.getAsString(), DATE_FORMAT);
    }
}
