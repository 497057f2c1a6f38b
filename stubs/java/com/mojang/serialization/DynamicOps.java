// Stand-in for the host's DynamicOps, written from the project's calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds and reads one data format (NBT, JSON) for codecs. Maps have string keys in every format here;
 * {@link #createMap} keeps the order of its entries.
 */
public interface DynamicOps<T> {
    /** The value that stands for "nothing written yet": the prefix an encoding starts from. */
    T empty();

    T createBoolean(boolean value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> entries);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** A copy of the map {@code input} with {@code key} set; {@code input} itself when it is no map. */
    T set(T input, String key, T value);

    /** A copy of the map {@code input} without {@code key}; {@code input} itself when it is no map. */
    T remove(T input, String key);
}
