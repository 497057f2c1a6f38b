/*
 * Computes where external menu slots are drawn. Storage slots take the compartment's configured
 * positions that fit inside the viewport, or a centred grid when none fit, and are split into
 * pages. Player slots use a fixed 9-column layout.
 */
package com.ixnovik.immersiveloot.client.external;

import com.ixnovik.immersiveloot.FurnitureProfile;

import java.util.ArrayList;
import java.util.List;

final class ExternalSlotLayout {
    private ExternalSlotLayout() { }

    static Page storagePage(FurnitureProfile.Compartment compartment, int storageSlots, int requestedPage) {
        // Throws when there are no storage slots to lay out.
        if (storageSlots < 1) throw new IllegalArgumentException("Storage slot count must be positive");
        int[] viewport = compartment.guiViewport();
        // Only configured positions whose full 16x16 area lies inside the viewport are kept.
        List<Point> visible = compartment.slotPositions().stream()
                .map(position -> new Point(position.x(), position.y()))
                .filter(point -> inside(point, viewport)).toList();
        int slotsPerPage = visible.isEmpty()
                ? Math.max(0, viewport[2] / 18) * Math.max(0, viewport[3] / 18)
                : visible.size();
        if (slotsPerPage < 1) throw new IllegalArgumentException("Furniture viewport cannot contain a slot");
        // Ceiling division, so 27 slots at 15 per page gives 2 pages, and page 1 starts at slot 15
        // with 12 live slots.
        int pageCount = (storageSlots + slotsPerPage - 1) / slotsPerPage;
        int bounded = Math.max(0, Math.min(requestedPage, pageCount - 1));
        int first = bounded * slotsPerPage;
        int live = Math.min(slotsPerPage, storageSlots - first);
        if (!visible.isEmpty()) {
            return new Page(first, slotsPerPage, pageCount, visible.subList(0, live));
        }
        int maxColumns = Math.max(1, viewport[2] / 18);
        int maxRows = Math.max(1, viewport[3] / 18);
        // Starts with ceil(sqrt(live)) columns and adds columns until the rows fit. For 12 slots
        // that gives 4 columns and 3 rows; in a 100 px wide viewport the grid is 72 px wide and
        // starts 15 px in.
        int columns = Math.min(maxColumns, Math.max(1, (int) Math.ceil(Math.sqrt(live))));
        while ((live + columns - 1) / columns > maxRows && columns < maxColumns) columns++;
        int rows = (live + columns - 1) / columns;
        int originX = viewport[0] + (viewport[2] - columns * 18) / 2 + 1;
        int originY = viewport[1] + (viewport[3] - rows * 18) / 2 + 1;
        ArrayList<Point> generated = new ArrayList<>(live);
        for (int i = 0; i < live; i++)
            generated.add(new Point(originX + i % columns * 18, originY + i / columns * 18));
        return new Page(first, slotsPerPage, pageCount, generated);
    }

    static Point player(int index) {
        if (index < 0 || index >= 36) throw new IllegalArgumentException("Invalid player inventory slot");
        // Hotbar indices 0-8 sit on the bottom row at y 204, and indices 9-35 fill rows at y 146,
        // 164 and 182. Index 10, for example, lands at (45, 146).
        return new Point(27 + (index % 9) * 18, index < 9 ? 204 : 146 + (index / 9 - 1) * 18);
    }

    static boolean inside(Point point, int[] viewport) {
        return viewport != null && viewport.length == 4
                && point.x() >= viewport[0] && point.y() >= viewport[1]
                && point.x() + 16 <= viewport[0] + viewport[2]
                && point.y() + 16 <= viewport[1] + viewport[3];
    }

    record Page(int firstSlot, int slotsPerPage, int pageCount, List<Point> positions) {
        Page {
            // Throws on a negative first slot or a count below one.
            positions = List.copyOf(positions);
            if (firstSlot < 0 || slotsPerPage < 1 || pageCount < 1)
                throw new IllegalArgumentException("Invalid external slot page");
        }

        boolean contains(int storageIndex) {
            // Bounded by the live positions, not slotsPerPage, so a short last page does not claim
            // slots past the end.
            return storageIndex >= firstSlot && storageIndex < firstSlot + positions.size();
        }

        Point position(int storageIndex) { return positions.get(storageIndex - firstSlot); }
    }

    record Point(int x, int y) { }
}
