// Stand-in for the host's IModFile, written from the project's calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

import net.neoforged.fml.jarcontents.JarContents;

/** A jar or folder that the loader loaded mods (or the game) from. */
public interface IModFile {
    JarContents getContents();

    /** The path of an entry, given as its path segments; the path need not exist. */
    Path findResource(String... pathName);
}
