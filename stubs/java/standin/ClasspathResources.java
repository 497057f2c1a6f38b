// Stand-in resource manager of the host, written from the project's calls: packs are the classpath folders and the world's data packs or the client's selected resource packs.
package standin;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads "assets" (client) or "data" (server) from every classpath root that has that folder, and over them from
 * pack folders, later packs over earlier ones: the packs of a data packs folder (each sub-folder a pack, by name),
 * or the folders a supplier gives, asked again on every read.
 */
public final class ClasspathResources implements ResourceManager {
    private final String type;
    private final Supplier<List<Path>> packs;

    public ClasspathResources(String type) {
        this(type, () -> List.of());
    }

    public ClasspathResources(String type, Path packs) {
        this(type, () -> folders(packs));
    }

    /** Reads the given pack folders, lowest first, over the classpath. */
    public ClasspathResources(String type, Supplier<List<Path>> packs) {
        this.type = type;
        this.packs = packs;
    }

    /** The sub-folders of a packs folder, by name. */
    private static List<Path> folders(Path packs) {
        if (packs == null || !Files.isDirectory(packs)) return List.of();
        try (Stream<Path> found = Files.list(packs)) {
            return found.sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The type folders of the packs, lowest first. */
    private List<Path> packRoots() {
        // The game's resource manager keeps a fixed pack list from one reload to the next; here
        // the supplier is asked again on every call, so pack changes show at once.
        return packs.get().stream().map(pack -> pack.resolve(type)).filter(Files::isDirectory).toList();
    }

    private static URL url(Path file) {
        try {
            return file.toUri().toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ClassLoader loader() {
        return ClasspathResources.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (Path root : packRoots().reversed()) {
            Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(url(file)));
        }
        URL url = loader().getResource(type + "/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        try {
            List<Resource> stack = new ArrayList<>();
            for (URL url : Collections.list(loader().getResources(type + "/" + id.getNamespace() + "/" + id.getPath()))) {
                stack.addFirst(new Resource(url));
            }
            for (Path root : packRoots()) {
                Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
                if (Files.isRegularFile(file)) stack.add(new Resource(url(file)));
            }
            return stack;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            List<Path> bases = new ArrayList<>(packRoots().reversed());
            for (URL root : Collections.list(loader().getResources(type))) bases.add(toPath(root));
            for (Path base : bases) {
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path namespace : namespaces.toList()) {
                        Path folder = namespace.resolve(path);
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String relative = namespace.relativize(file).toString().replace('\\', '/');
                                Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString()
                                        .replace("/", ""), relative);
                                if (filter.test(id)) found.putIfAbsent(id, new Resource(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The file a classpath URL names, inside its jar where it is in one. */
    static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
