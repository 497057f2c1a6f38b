// Stand-in for the host's IModFileInfo, written from the project's calls.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/** What the loader knows of a mod file. */
public interface IModFileInfo {
    IModFile getFile();
}
