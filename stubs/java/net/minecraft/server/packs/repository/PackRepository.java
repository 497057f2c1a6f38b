// Stand-in for the host's PackRepository, written from the project's calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The resource packs there are, and the ones selected, in selection order. */
public class PackRepository {
    private final List<String> available;
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Collection<String> availableIds) {
        // The ids are fixed at construction here; Minecraft's repository finds its packs through
        // its sources on reload.
        this.available = List.copyOf(availableIds);
    }

    public Collection<String> getAvailableIds() {
        return available;
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    /** Selects the given packs that are available, in the given order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.contains(id) && !selected.contains(id)) selected.add(id);
    }
}
