// Stand-in for the host's ResourceManager, written from the project's calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The files of the loaded packs, by id: "ns:path" stands for <type>/ns/path. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file under <type>/<any ns>/<path>/ whose id passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
