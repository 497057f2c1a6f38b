// Stand-in for the host's DataComponentType, written from the project's calls.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/** One kind of item component; the ones that are saved know how to turn their value into a tag and back. */
public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
    }

    public String name() {
        return name;
    }

    public boolean persistent() {
        return save != null;
    }

    @SuppressWarnings("unchecked")
    public Tag save(Object value) {
        return save.apply((T) value);
    }

    public T load(Tag tag) {
        return load.apply(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
