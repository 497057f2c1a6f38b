// Stand-in for the host's FMLPaths, written from the project's calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders. The game folder is the working directory unless the loader sets another. */
public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir;

    public Path get() {
        Path dir = gameDir;
        return dir != null ? dir : Path.of("").toAbsolutePath();
    }

    /** Called by the loader when the game runs in another folder than the working directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
