// Stand-in for the host's GsonHelper, written from the project's calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/** Reading members of JSON objects, with a clear error when a required one is missing or of the wrong kind. */
public final class GsonHelper {
    private GsonHelper() {
    }

    public static String getAsString(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) throw new JsonParseException("Missing " + key + ", expected a string");
        return object.get(key).getAsString();
    }

    public static String getAsString(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * Reads numeric strings such as "5" too, where Minecraft takes only JSON numbers and otherwise
     * throws JsonSyntaxException; getAsFloat does the same.
     */
    public static int getAsInt(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    public static float getAsFloat(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) throw new JsonParseException("Missing " + key + ", expected an array");
        return object.getAsJsonArray(key);
    }
}
