// Stand-in for the host's SectionRenderDispatcher, written from the project's calls.
package net.minecraft.client.renderer.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;

/**
 * The client's render sections, by section node ({@link SectionPos#asLong()}). A section is made for a position
 * when the client first wants it drawn, starts dirty with an empty mesh, takes each compiled mesh through
 * {@link RenderSection#setSectionMesh}, and is reset when it stops being drawn.
 */
public class SectionRenderDispatcher {
    private final Map<Long, RenderSection> sections = new LinkedHashMap<>();

    /** The section at the position, made when there is none yet. */
    public RenderSection getOrCreate(SectionPos origin) {
        return sections.computeIfAbsent(origin.asLong(), node -> new RenderSection(origin));
    }

    /** Marks the section at the section coordinates for rebuilding, if it exists. */
    public void setDirty(int sectionX, int sectionY, int sectionZ) {
        RenderSection section = sections.get(SectionPos.asLong(sectionX, sectionY, sectionZ));
        if (section != null) section.setDirty();
    }

    public Collection<RenderSection> sections() {
        return Collections.unmodifiableCollection(sections.values());
    }

    /** The sections waiting to be rebuilt, in the order they were made. */
    public List<RenderSection> dirtySections() {
        return sections.values().stream().filter(RenderSection::isDirty).toList();
    }

    /** Stops drawing the section at the position: it is reset and dropped. */
    public void remove(SectionPos origin) {
        RenderSection section = sections.remove(origin.asLong());
        if (section != null) section.reset();
    }

    /** Resets and drops every section, as when the level changes. */
    public void clear() {
        for (RenderSection section : List.copyOf(sections.values())) section.reset();
        sections.clear();
    }

    /** One 16×16×16 section of the level and the mesh it is drawn with. */
    public class RenderSection {
        private final SectionPos origin;
        private SectionMesh sectionMesh = SectionMesh.EMPTY;
        private boolean dirty = true;

        RenderSection(SectionPos origin) {
            this.origin = origin;
        }

        /** The key of the section: its position packed into a long. */
        public long getSectionNode() {
            return origin.asLong();
        }

        public SectionPos getOrigin() {
            return origin;
        }

        /** Takes a newly compiled mesh; the section is then up to date. Returns the mesh it replaces. */
        public SectionMesh setSectionMesh(SectionMesh mesh) {
            SectionMesh previous = sectionMesh;
            sectionMesh = mesh;
            dirty = false;
            return previous;
        }

        public void setDirty() {
            dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        /** Drops the section's mesh; it is dirty again. */
        public void reset() {
            sectionMesh = SectionMesh.EMPTY;
            dirty = true;
        }
    }
}
