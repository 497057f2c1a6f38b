// Stand-in for the host's JsonOps, written from the project's calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Codec ops over gson trees. Numbers read from number primitives (booleans count as 1/0), booleans from
 * boolean primitives or numbers, strings from string primitives; maps are JSON objects. "Nothing written
 * yet" is JSON null.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /** Keys must be string primitives. */
    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach((key, value) -> {
            // This stub throws on a key that is not a string primitive; DataFixerUpper's JsonOps
            // takes the key's text, so a number key 5 becomes "5".
            if (!(key instanceof JsonPrimitive name && name.isString())) {
                throw new IllegalArgumentException("JSON object key is not a string: " + key);
            }
            object.add(name.getAsString(), value);
        });
        return object;
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
            // This stub counts any nonzero number as true, so 0.5 and 256 both read as true;
            // DataFixerUpper tests the byte value, which makes both false.
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber().doubleValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // A number primitive is an error in this stub, while DataFixerUpper's JsonOps returns its
        // text.
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<JsonElement>() {
            @Override
            public JsonElement get(String key) {
                JsonElement value = object.get(key);
                return value == null || value.isJsonNull() ? null : value;
            }

            @Override
            public Stream<Pair<JsonElement, JsonElement>> entries() {
                return new ArrayList<>(object.entrySet()).stream()
                        .map(entry -> Pair.<JsonElement, JsonElement>of(new JsonPrimitive(entry.getKey()), entry.getValue()));
            }

            @Override
            public String toString() {
                return object.toString();
            }
        });
    }

    @Override
    public JsonElement set(JsonElement input, String key, JsonElement value) {
        // This stub returns JSON null, the empty value, unchanged; DataFixerUpper builds a new
        // object that holds only this key.
        if (!(input instanceof JsonObject object)) return input;
        JsonObject copy = shallowCopy(object);
        copy.add(key, value);
        return copy;
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (!(input instanceof JsonObject object)) return input;
        JsonObject copy = shallowCopy(object);
        copy.remove(key);
        return copy;
    }

    private static JsonObject shallowCopy(JsonObject object) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) copy.add(entry.getKey(), entry.getValue());
        return copy;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
