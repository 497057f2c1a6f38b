// Stand-in for the host's BlockModelDefinition, written from the project's calls.
package net.minecraft.client.renderer.block.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.math.Quadrant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A blockstates file: either {@code variants} (a key such as {@code facing=east,open=true}, or {@code ""} for
 * every state, to one variant or a weighted list of them; the first key that a state matches wins) or
 * {@code multipart} (cases whose {@code when} condition holds for the state each add their variant). A variant
 * is {@code {"model": id, "x": 0|90|180|270, "y": .., "z": .., "uvlock": bool, "weight": n}}.
 */
public final class BlockModelDefinition {
    private final List<VariantCase> variants;
    private final List<PartCase> multipart;

    private BlockModelDefinition(List<VariantCase> variants, List<PartCase> multipart) {
        this.variants = variants;
        this.multipart = multipart;
    }

    public static BlockModelDefinition fromJson(JsonObject json) {
        List<VariantCase> variants = new ArrayList<>();
        List<PartCase> multipart = new ArrayList<>();
        if (json.has("variants")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("variants").entrySet()) {
                variants.add(new VariantCase(parseKey(entry.getKey()), parseChoices(entry.getValue())));
            }
        }
        if (json.has("multipart")) {
            for (JsonElement element : json.getAsJsonArray("multipart")) {
                JsonObject part = element.getAsJsonObject();
                Predicate<BlockState> when = part.has("when") ? parseCondition(part.getAsJsonObject("when")) : state -> true;
                multipart.add(new PartCase(when, parseChoices(part.get("apply"))));
            }
        }
        if (variants.isEmpty() && multipart.isEmpty()) {
            throw new JsonParseException("Neither 'variants' nor 'multipart' found");
        }
        if (!variants.isEmpty() && !multipart.isEmpty()) {
            throw new JsonParseException("'variants' and 'multipart' are mutually exclusive");
        }
        return new BlockModelDefinition(List.copyOf(variants), List.copyOf(multipart));
    }

    /** The model a state shows, each variant baked by {@code bake}; null when the definition covers no such state. */
    public @Nullable BlockStateModel instantiate(BlockState state, Function<Variant, BlockStateModelPart> bake) {
        for (VariantCase variant : variants) {
            if (matches(state, variant.key)) return choose(variant.choices, bake);
        }
        List<BlockStateModel> applied = new ArrayList<>();
        for (PartCase part : multipart) {
            if (part.when.test(state)) applied.add(choose(part.choices, bake));
        }
        if (applied.isEmpty()) return null;
        return applied.size() == 1 ? applied.getFirst() : new Composite(List.copyOf(applied));
    }

    /** A model that always shows the one part. */
    public static BlockStateModel single(BlockStateModelPart part) {
        return new Single(part);
    }

    private static BlockStateModel choose(List<Choice> choices, Function<Variant, BlockStateModelPart> bake) {
        if (choices.size() == 1) return new Single(bake.apply(choices.getFirst().variant));
        List<BlockStateModelPart> parts = new ArrayList<>();
        int[] weights = new int[choices.size()];
        for (int index = 0; index < choices.size(); index++) {
            parts.add(bake.apply(choices.get(index).variant));
            weights[index] = choices.get(index).weight;
        }
        return new Weighted(List.copyOf(parts), weights);
    }

    private static Map<String, String> parseKey(String key) {
        Map<String, String> conditions = new LinkedHashMap<>();
        if (key.isEmpty()) return conditions;
        for (String condition : key.split(",")) {
            int equals = condition.indexOf('=');
            if (equals < 0) throw new JsonParseException("Malformed variant key " + key);
            conditions.put(condition.substring(0, equals), condition.substring(equals + 1));
        }
        return conditions;
    }

    private static List<Choice> parseChoices(JsonElement json) {
        List<Choice> choices = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) choices.add(parseChoice(element.getAsJsonObject()));
        } else {
            choices.add(parseChoice(json.getAsJsonObject()));
        }
        if (choices.isEmpty()) throw new JsonParseException("Empty variant list");
        return List.copyOf(choices);
    }

    private static Choice parseChoice(JsonObject json) {
        Identifier model = Identifier.parse(json.get("model").getAsString());
        Variant.SimpleModelState state = new Variant.SimpleModelState(quadrant(json, "x"), quadrant(json, "y"),
                quadrant(json, "z"), json.has("uvlock") && json.get("uvlock").getAsBoolean());
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        if (weight < 1) throw new JsonParseException("Invalid weight " + weight + ", must be at least 1");
        return new Choice(new Variant(model, state), weight);
    }

    private static Quadrant quadrant(JsonObject json, String axis) {
        int degrees = json.has(axis) ? json.get(axis).getAsInt() : 0;
        return switch (Math.floorMod(degrees, 360)) {
            case 0 -> Quadrant.R0;
            case 90 -> Quadrant.R90;
            case 180 -> Quadrant.R180;
            case 270 -> Quadrant.R270;
            default -> throw new JsonParseException("Invalid " + axis + " rotation " + degrees
                    + ", only multiples of 90 are allowed");
        };
    }

    /** {@code {"OR": [..]}}, {@code {"AND": [..]}}, or property names to values ({@code a|b}, {@code !a}) that must all hold. */
    private static Predicate<BlockState> parseCondition(JsonObject json) {
        if (json.has("OR")) return any(json.getAsJsonArray("OR"));
        if (json.has("AND")) return all(json.getAsJsonArray("AND"));
        List<Predicate<BlockState>> terms = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String name = entry.getKey();
            String values = entry.getValue().getAsString();
            boolean negated = values.startsWith("!");
            List<String> accepted = List.of((negated ? values.substring(1) : values).split("\\|"));
            terms.add(state -> {
                String actual = valueName(state, name);
                return actual != null && accepted.contains(actual) != negated;
            });
        }
        return state -> terms.stream().allMatch(term -> term.test(state));
    }

    private static Predicate<BlockState> any(JsonArray conditions) {
        List<Predicate<BlockState>> terms = new ArrayList<>();
        for (JsonElement condition : conditions) terms.add(parseCondition(condition.getAsJsonObject()));
        return state -> terms.stream().anyMatch(term -> term.test(state));
    }

    private static Predicate<BlockState> all(JsonArray conditions) {
        List<Predicate<BlockState>> terms = new ArrayList<>();
        for (JsonElement condition : conditions) terms.add(parseCondition(condition.getAsJsonObject()));
        return state -> terms.stream().allMatch(term -> term.test(state));
    }

    private static boolean matches(BlockState state, Map<String, String> key) {
        for (Map.Entry<String, String> condition : key.entrySet()) {
            if (!condition.getValue().equals(valueName(state, condition.getKey()))) return false;
        }
        return true;
    }

    /** The name of the state's value of the named property, or null when its block has no such property. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static @Nullable String valueName(BlockState state, String property) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (entry.getKey().getName().equals(property)) {
                return ((Property) entry.getKey()).getName((Comparable) entry.getValue());
            }
        }
        return null;
    }

    private record Choice(Variant variant, int weight) {
    }

    private record VariantCase(Map<String, String> key, List<Choice> choices) {
    }

    private record PartCase(Predicate<BlockState> when, List<Choice> choices) {
    }

    /** One part, always. */
    private record Single(BlockStateModelPart part) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> result) {
            result.add(part);
        }

        @Override
        public Material.Baked particleMaterial() {
            return part.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return part.materialFlags();
        }
    }

    /** One of several parts, picked by weight. */
    private record Weighted(List<BlockStateModelPart> parts, int[] weights) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> result) {
            int total = 0;
            for (int weight : weights) total += weight;
            int pick = random.nextInt(total);
            for (int index = 0; index < parts.size(); index++) {
                pick -= weights[index];
                if (pick < 0) {
                    result.add(parts.get(index));
                    return;
                }
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return parts.getFirst().particleMaterial();
        }

        @Override
        public int materialFlags() {
            int flags = 0;
            for (BlockStateModelPart part : parts) flags |= part.materialFlags();
            return flags;
        }
    }

    /** The models of every multipart case that applies, together. */
    private record Composite(List<BlockStateModel> models) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> result) {
            for (BlockStateModel model : models) model.collectParts(random, result);
        }

        @Override
        public Material.Baked particleMaterial() {
            return models.getFirst().particleMaterial();
        }

        @Override
        public int materialFlags() {
            int flags = 0;
            for (BlockStateModel model : models) flags |= model.materialFlags();
            return flags;
        }
    }
}
