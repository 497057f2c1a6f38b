// Stand-in for the host's RecordBuilder, written from the project's calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Collects the fields a map codec writes, with their errors, and builds the map value at the end. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    /** Adds the value, or records the error (keeping a partial value when there is one). */
    public RecordBuilder<T> add(String key, DataResult<T> value) {
        Optional<DataResult.PartialResult<T>> error = value.error();
        if (error.isEmpty()) {
            value.result().ifPresent(v -> fields.put(key, v));
        } else {
            errors.add(key + ": " + error.get().message());
            error.get().partialResult().ifPresent(v -> fields.put(key, v));
        }
        return this;
    }

    /** The map of every added field, put after the entries of {@code prefix} when that is a map. */
    public DataResult<T> build(T prefix) {
        Map<T, T> map = new LinkedHashMap<>();
        if (!Objects.equals(prefix, ops.empty())) {
            Optional<MapLike<T>> existing = ops.getMap(prefix).result();
            if (existing.isEmpty()) return DataResult.error(() -> "Cannot add fields to a value that is no map: " + prefix);
            existing.get().entries().forEach(entry -> map.put(entry.getFirst(), entry.getSecond()));
        }
        fields.forEach((key, value) -> map.put(ops.createString(key), value));
        T result = ops.createMap(map);
        if (errors.isEmpty()) return DataResult.success(result);
        String message = String.join("; ", errors);
        return DataResult.error(() -> message, result);
    }
}
