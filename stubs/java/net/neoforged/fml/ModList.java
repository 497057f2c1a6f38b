// Stand-in for the host's ModList, written from the project's calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * The ids of the loaded mods, with the game's own ("minecraft", "neoforge"). There is none before the
 * loader begins to fill it; the loader adds each mod as it finds it.
 */
public final class ModList {
    /** A file of the game's own classes, which locates the game's file. */
    private static final String GAME_ENTRY = "net/neoforged/fml/ModList.class";
    /** The descriptor, which locates the file the mods were loaded from. */
    private static final String MODS_ENTRY = "META-INF/neoforge.mods.toml";

    private static volatile ModList instance;

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final Map<String, Optional<IModFileInfo>> files = new ConcurrentHashMap<>();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    /** Null until the loader has added the first mod. */
    public static ModList get() {
        return instance;
    }

    /** Called by the loader for every mod it loads, before any mod is constructed. */
    public static synchronized void addLoaded(String... modIds) {
        if (instance == null) instance = new ModList();
        for (String modId : modIds) instance.loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return ModLoader.mods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    /**
     * The file a loaded mod came from, or null for a mod that is not loaded. The game's own ids name the
     * jar or folder of the game's classes; every other mod the jar or folder that holds the mods'
     * descriptor ({@code META-INF/neoforge.mods.toml}), which several mods may share.
     */
    public IModFileInfo getModFileById(String modId) {
        if (!isLoaded(modId)) return null;
        // Unlike the host, which keeps the file each mod was found in, this stub finds files on
        // the class path: the game's ids share the root that holds this class, and every other
        // loaded id shares whichever root first holds the descriptor.
        String entry = modId.equals("minecraft") || modId.equals("neoforge") ? GAME_ENTRY : MODS_ENTRY;
        return files.computeIfAbsent(modId, id -> Optional.ofNullable(rootOf(entry)).map(ModFile::new)).orElse(null);
    }

    /** The jar or folder on the class path that holds the entry, or null when none does. */
    private static Path rootOf(String entry) {
        URL url = ModList.class.getClassLoader().getResource(entry);
        if (url == null) return null;
        try {
            URI uri = url.toURI();
            Path path;
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                path = jar.provider().getPath(uri);
            } else {
                path = Path.of(uri);
            }
            for (int i = entry.split("/").length; i > 0; i--) path = path.getParent();
            return path;
        } catch (URISyntaxException e) {
            throw new IllegalStateException("bad class path entry " + url, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A mod file read from its jar or folder. */
    private record ModFile(Path root) implements IModFileInfo, IModFile, JarContents {
        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public JarContents getContents() {
            return this;
        }

        @Override
        public Path findResource(String... pathName) {
            Path path = root;
            for (String segment : pathName) path = path.resolve(segment);
            return path;
        }

        @Override
        public boolean containsFile(String relativePath) {
            return Files.isRegularFile(root.resolve(relativePath));
        }

        @Override
        public byte[] readFile(String relativePath) throws IOException {
            Path path = root.resolve(relativePath);
            return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
        }
    }
}
