// Stand-in for the host's CuboidModel, written from the project's calls.
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

/**
 * A block model file as read: its boxes ({@code elements}, null when it has none and takes its parent's), its
 * {@code ambientocclusion} (null: its parent's), its {@code textures} and its {@code parent}. Other keys are
 * ignored.
 */
public record CuboidModel(@Nullable UnbakedGeometry geometry, @Nullable Boolean ambientOcclusion,
        TextureSlots.Data textureSlots, @Nullable Identifier parent) {

    /** Reads model JSON into a {@link CuboidModel}. */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(CuboidModel.class, new Deserializer()).create();

    private static final class Deserializer implements JsonDeserializer<CuboidModel> {
        @Override
        public CuboidModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            JsonObject json = element.getAsJsonObject();
            UnbakedGeometry geometry = null;
            if (json.has("elements")) {
                List<CuboidModelElement> elements = new ArrayList<>();
                for (JsonElement box : json.getAsJsonArray("elements")) {
                    elements.add(CuboidModelElement.fromJson(box.getAsJsonObject()));
                }
                geometry = new UnbakedCuboidGeometry(elements);
            }
            Boolean ambientOcclusion = json.has("ambientocclusion") ? json.get("ambientocclusion").getAsBoolean() : null;
            TextureSlots.Data textures = json.has("textures")
                    ? TextureSlots.Data.fromJson(json.getAsJsonObject("textures")) : TextureSlots.Data.EMPTY;
            Identifier parent = null;
            if (json.has("parent")) {
                parent = Identifier.tryParse(json.get("parent").getAsString());
                if (parent == null) throw new JsonParseException("Invalid parent " + json.get("parent"));
            }
            return new CuboidModel(geometry, ambientOcclusion, textures, parent);
        }
    }
}
