/*
 * Keeps only the profiles that the client and server map to the same planner, and keeps none if
 * the revisions differ. Only client entries are walked, so a profile known only to the server is
 * left out. For example, client {a:x, b:y} against server {a:x, b:z} gives {a:x}.
 */
package com.ixnovik.immersiveloot;

import java.util.HashMap;
import java.util.Map;

public final class ProfileAgreement {
    private ProfileAgreement() {
    }

    public static Map<String, String> intersect(long clientRevision, long serverRevision,
                                                Map<String, String> server, Map<String, String> client) {
        if (clientRevision != serverRevision) return Map.of();

        var result = new HashMap<String, String>();
        client.forEach((profile, planner) -> {
            if (planner.equals(server.get(profile))) result.put(profile, planner);
        });
        // The returned map is immutable.
        return Map.copyOf(result);
    }
}
