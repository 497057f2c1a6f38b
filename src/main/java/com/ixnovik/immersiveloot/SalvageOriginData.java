/*
 * An immutable list of salvage-origin cells, each keyed by a packed block position, with a state
 * string and a consumed flag. Positions are unique and the list holds at most LIMIT cells, both
 * enforced by the constructor. record and consume return a new instance when something changes and
 * return this otherwise, so callers can compare references to detect a change.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public record SalvageOriginData(List<Cell> cells) {
  /**
   * The same cap applies to the codec's list length and to the constructor, and record quietly
   * ignores new positions once it is reached.
   */
  public static final int LIMIT = 256;
  public static final SalvageOriginData EMPTY = new SalvageOriginData(List.of());
  /**
   * flatXmap turns the constructor's IllegalArgumentException (for example, a duplicate position)
   * into a DataResult error, so bad saved data fails decoding instead of throwing.
   */
  public static final Codec<SalvageOriginData> CODEC = Cell.CODEC.listOf(0, LIMIT).flatXmap(
      cells -> {
        try {
          return DataResult.success(new SalvageOriginData(cells));
        } catch (IllegalArgumentException invalid) {
          return DataResult.error(invalid::getMessage);
        }
      }, data -> DataResult.success(data.cells));
  public static final MapCodec<SalvageOriginData> MAP_CODEC = CODEC.fieldOf("origins");

  public SalvageOriginData {
    // Copying means later changes to the caller's list cannot alter this record or slip past the
    // checks below.
    List<Cell> copy = List.copyOf(cells);
    if (copy.size() > LIMIT) {
      throw new IllegalArgumentException("Too many salvage origins");
    }
    // If two cells share position 5, the second add returns false and construction fails.
    var positions = new HashSet<Long>();
    for (Cell cell : copy) {
      if (cell == null || !positions.add(cell.position())) {
        throw new IllegalArgumentException("Duplicate salvage origin");
      }
    }
    cells = copy;
  }

  @Nullable
  public Cell find(long position) {
    // This is a linear scan, and the list is bounded by LIMIT (256).
    for (Cell cell : cells) {
      if (cell.position == position) {
        return cell;
      }
    }
    return null;
  }

  public SalvageOriginData record(long position, String state) {
    // When a position is already present, its first recorded state is kept and later states are
    // dropped.
    if (cells.size() >= LIMIT || find(position) != null) {
      return this;
    }
    var next = new ArrayList<>(cells);
    next.add(new Cell(position, state, false));
    return new SalvageOriginData(next);
  }

  public SalvageOriginData consume(long position) {
    var current = find(position);
    if (current == null || current.consumed) {
      return this;
    }

    var next = new ArrayList<>(cells);
    // A new Cell replaces the old one at the same index, so the order is kept but identity
    // changes, which makes reference checks against the old cell fail.
    next.set(next.indexOf(current), new Cell(position, current.state, true));
    return new SalvageOriginData(next);
  }

  public record Cell(long position, String state, boolean consumed) {
    /**
     * The same length check runs on both decode and encode.
     */
    private static final Codec<String> STATE_CODEC = Codec.STRING.flatXmap(SalvageOriginData.Cell::validState, SalvageOriginData.Cell::validState);
    static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.fieldOf("position").forGetter(Cell::position),
        STATE_CODEC.fieldOf("state").forGetter(Cell::state),
        Codec.BOOL.fieldOf("consumed").forGetter(Cell::consumed)).apply(instance, Cell::new));

    public Cell {
      // A state must be 1 to 256 characters long.
      if (state == null || state.isEmpty() || state.length() > 256) {
        throw new IllegalArgumentException("Invalid salvage state");
      }
    }

    private static DataResult<String> validState(String state) {
      return state == null || state.isEmpty() || state.length() > 256
          ? DataResult.error(() -> "Invalid salvage state")
          : DataResult.success(state);
    }
  }
}
