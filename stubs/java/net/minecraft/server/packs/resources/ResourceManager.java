// Stand-in for the host's ResourceManager, written from the project's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The files of the loaded packs, by id: "ns:path" stands for <type>/ns/path. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** The file from every pack that has it, the one that wins last. */
    List<Resource> getResourceStack(Identifier id);

    /** Every file under <type>/<any ns>/<path>/ whose id passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
