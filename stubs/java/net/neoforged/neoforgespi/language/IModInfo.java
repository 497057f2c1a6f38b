// Stand-in for the host's IModInfo, written from the project's calls.
package net.neoforged.neoforgespi.language;

import java.util.Map;

/** What a mod's descriptor declares about it. */
public interface IModInfo {
    /** The mod's "modproperties" table of its descriptor; empty when it has none. */
    Map<String, Object> getModProperties();
}
