// Stand-in for the host's DimensionDataStorage, written from the project's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The saved data of a level, each kind in its own file under the level's data folder, read when first asked for. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The data of the kind, read from its file if need be; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        if (cache.containsKey(type) || Files.exists(file(type))) return computeIfAbsent(type);
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, this::read);
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return type.constructor().get();
        try {
            // No data-version upgrade on read, unlike the game, which updates old files first.
            Tag data = NbtIo.readCompressed(file).get("data");
            return type.codec().parse(NbtOps.INSTANCE, data).getOrThrow();
        } catch (IOException e) {
            // Throws; the game logs a failed read instead.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes each changed kind to its file. */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            Tag encoded = ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow();
            CompoundTag file = new CompoundTag();
            file.put("data", encoded);
            try {
                Files.createDirectories(file(type).getParent());
                // Writes at once; the game writes in the background and waits here.
                NbtIo.writeCompressed(file, file(type));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }
}
