// Stand-in for the host's TextureSlots, written from the project's calls.
package net.minecraft.client.resources.model.sprite;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.resources.Identifier;

/**
 * A model's texture slots resolved: each slot name to its material, after a child's slots replaced its parents'
 * and {@code #name} references were followed.
 */
public final class TextureSlots {
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureSlots");
    /** The texture of anything whose texture cannot be found. */
    private static final Material MISSING = new Material(Identifier.withDefaultNamespace("missingno"), false);

    private final Map<String, Material> materials;

    private TextureSlots(Map<String, Material> materials) {
        this.materials = Map.copyOf(materials);
    }

    /** The material of a slot ({@code name} or {@code #name}), or null when it has none. */
    public @Nullable Material getMaterial(String name) {
        return materials.get(name.startsWith("#") ? name.substring(1) : name);
    }

    /** The baked material of a slot; the missing texture, with a warning, when the slot has none. */
    public Material.Baked bake(String reference, ModelDebugName owner) {
        Material material = getMaterial(reference);
        if (material == null) {
            LOGGER.warn("Missing texture reference '{}' in model {}", reference, owner.debugName());
            material = MISSING;
        }
        return material.bake();
    }

    /** Resolves the slots of a model and its parents, the model first: a child's entry replaces its parent's. */
    public static TextureSlots resolve(List<Data> chain) {
        Map<String, Entry> merged = new HashMap<>();
        for (int index = chain.size() - 1; index >= 0; index--) merged.putAll(chain.get(index).entries());
        Map<String, Material> resolved = new HashMap<>();
        for (String name : merged.keySet()) {
            Entry entry = merged.get(name);
            // A chain of references longer than the slots can only be a cycle.
            for (int step = 0; step <= merged.size() && entry instanceof Reference reference; step++) {
                entry = merged.get(reference.target());
            }
            if (entry instanceof Value value) resolved.put(name, value.material());
        }
        return new TextureSlots(resolved);
    }

    /** The slots one model file declares: a sprite, {@code {"sprite": .., "force_translucent": ..}}, or {@code #slot}. */
    public record Data(Map<String, Entry> entries) {
        public static final Data EMPTY = new Data(Map.of());

        public static Data fromJson(JsonObject json) {
            Map<String, Entry> entries = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> slot : json.entrySet()) {
                JsonElement value = slot.getValue();
                if (value.isJsonObject()) {
                    JsonObject object = value.getAsJsonObject();
                    entries.put(slot.getKey(), new Value(new Material(sprite(object.get("sprite").getAsString()),
                            object.has("force_translucent") && object.get("force_translucent").getAsBoolean())));
                } else {
                    String text = value.getAsString();
                    entries.put(slot.getKey(), text.startsWith("#") ? new Reference(text.substring(1))
                            : new Value(new Material(sprite(text), false)));
                }
            }
            return new Data(Map.copyOf(entries));
        }

        private static Identifier sprite(String text) {
            Identifier id = Identifier.tryParse(text);
            if (id == null) throw new JsonParseException(text + " is not a valid sprite id");
            return id;
        }
    }

    /** A slot's declared content. */
    public sealed interface Entry permits Value, Reference {
    }

    /** A slot holding a material. */
    public record Value(Material material) implements Entry {
    }

    /** A slot taking another slot's material. */
    public record Reference(String target) implements Entry {
    }
}
