// Stand-in for the host's TagLoader, written from the project's calls.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads the tags of every registry from data/<ns>/tags/<registry>/<path>.json: "values" lists ids, "#tag"
 * references and {"id", "required"} objects. Where several packs hold the same file, their values add up, lowest
 * pack first; a file with "replace": true drops what the packs below it gave.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static void loadAll(ResourceManager data) {
        for (Registry<?> registry : BuiltInRegistries.all()) load(registry, data);
    }

    private static <T> void load(Registry<T> registry, ResourceManager data) {
        // Uses only the registry's path, while Minecraft also puts a non-minecraft registry's
        // namespace in the folder, so such registries' tags are looked for elsewhere here.
        String folder = "tags/" + registry.key().location().getPath();
        Map<Identifier, JsonArray> files = new HashMap<>();
        data.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length());
            JsonArray values = new JsonArray();
            for (Resource copy : data.getResourceStack(file)) {
                JsonObject json = read(copy);
                if (json.has("replace") && json.get("replace").getAsBoolean()) values = new JsonArray();
                values.addAll(json.getAsJsonArray("values"));
            }
            files.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path), values);
        });
        Map<TagKey<T>, Set<T>> tags = new HashMap<>();
        for (Identifier tag : files.keySet()) {
            tags.put(TagKey.create(registry.key(), tag), resolve(registry, tag, files, new HashSet<>()));
        }
        registry.bindTags(tags);
    }

    private static <T> Set<T> resolve(Registry<T> registry, Identifier tag, Map<Identifier, JsonArray> files,
            Set<Identifier> visiting) {
        // A loop or a missing required entry throws here and stops the whole load, where Minecraft
        // logs that tag as not loaded and goes on with the others.
        if (!visiting.add(tag)) throw new IllegalStateException("tag " + tag + " includes itself");
        Set<T> members = new LinkedHashSet<>();
        for (JsonElement entry : files.get(tag)) {
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required")
                    || entry.getAsJsonObject().get("required").getAsBoolean();
            if (id.startsWith("#")) {
                Identifier nested = Identifier.parse(id.substring(1));
                if (files.containsKey(nested)) members.addAll(resolve(registry, nested, files, visiting));
                else if (required) throw new IllegalStateException("tag " + tag + " names missing tag " + nested);
            } else {
                var value = registry.getOptional(Identifier.parse(id));
                if (value.isPresent()) members.add(value.get());
                else if (required) throw new IllegalStateException("tag " + tag + " names missing entry " + id);
            }
        }
        visiting.remove(tag);
        return members;
    }

    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
