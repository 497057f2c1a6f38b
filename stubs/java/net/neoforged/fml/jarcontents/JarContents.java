// Stand-in for the host's JarContents, written from the project's calls.
package net.neoforged.fml.jarcontents;

import java.io.IOException;

/** The entries of a mod file, by their path inside it ("assets/ns/models/x.json"). */
public interface JarContents {
    boolean containsFile(String relativePath);

    /** The entry's bytes, or null when the file holds no such entry. */
    byte[] readFile(String relativePath) throws IOException;
}
