/*
 * Records, as a chunk attachment, the positions where supported decoration blocks were written
 * during world generation, so each one can be salvaged at most once. recordSurfaceWrite adds cells
 * during generation, and find later builds an Origin snapshot from a loaded chunk. current, claim,
 * claimHarvest and spentCurrent each recheck that snapshot against the live chunk by object
 * identity, and invalidate marks a position as consumed. Every runtime method does nothing unless
 * it runs on the server thread.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

public final class SalvageOrigins {
  static final String BLOCK = "doomsday_decoration:vendingmachine";
  private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_loot");
  /**
   * Chunks default to EMPTY, and the predicate means a chunk with no cells writes nothing.
   */
  private static final DeferredHolder<AttachmentType<?>, AttachmentType<SalvageOriginData>> ORIGINS = TYPES.register(
      "salvage_origins",
      () -> AttachmentType.builder(() -> SalvageOriginData.EMPTY)
          .serialize(SalvageOriginData.MAP_CODEC, data -> !data.cells().isEmpty()).build());

  private SalvageOrigins() {
  }

  /**
   * Registers the attachment type on the given bus and adds FieldSalvageScope's two listeners to
   * the game event bus.
   */
  static void register(IEventBus bus) {
    TYPES.register(bus);
    NeoForge.EVENT_BUS.addListener(FieldSalvageScope::drops);
    NeoForge.EVENT_BUS.addListener(FieldSalvageScope::permission);
  }

  // Records only block changes that landed in the region's center chunk and are still in place.
  public static void recordSurfaceWrite(WorldGenRegion region, ChunkAccess chunk, BlockPos position,
      BlockState previous, BlockState next) {
    // The block must have really changed, sit inside the center chunk's columns and height range,
    // be served by that same chunk object, still hold exactly next, and be a supported block.
    if (previous.is(next.getBlock())
        || !chunk.getPos().equals(region.getCenter())
        || !inside(chunk, position)
        || region.getChunk(region.getCenter().x(), region.getCenter().z()) != chunk
        || chunk.getBlockState(position) != next
        || !supported(next)) {
      return;
    }

    // Reading with getExistingDataOrNull avoids creating an attachment, and setData runs only when
    // record returned a new instance.
    var current = (SalvageOriginData) chunk.getExistingDataOrNull(ORIGINS.get());
    if (current == null) {
      current = SalvageOriginData.EMPTY;
    }
    // The state is stored as its toString form, so find rejects the block later if any property
    // differs.
    var updated = current.record(position.asLong(), next.toString());
    if (updated != current) {
      chunk.setData(ORIGINS.get(), updated);
    }
  }

  static boolean isVendingMachine(String id) {
    // The id is mapped through DecorProviders.legacy first, and then the base id and its _2 and _3
    // variants are accepted.
    var legacy = DecorProviders.legacy(id);
    return BLOCK.equals(legacy)
        || (BLOCK + "_2").equals(legacy)
        || (BLOCK + "_3").equals(legacy);
  }

  static boolean supported(BlockState state) {
    var block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    // The block must have no block entity, must be a vending machine or a shopping cart according
    // to DecorProviders, and must pass the plainDecorClass check on its class name.
    return !state.hasBlockEntity()
        && (isVendingMachine(block)
            || DecorProviders.is(block, "doomsday_decoration:shopping_cart"))
        && DecorProviders.plainDecorClass(state.getBlock().getClass().getName());
  }

  @Nullable
  static Origin find(ServerLevel level, BlockPos position, BlockState state) {
    if (!level.getServer().isSameThread() || !supported(state)) {
      return null;
    }

    // Shifting by 4 gives chunk coordinates, so x = -17 maps to chunk -2. getChunkNow only returns
    // chunks that are already loaded.
    var chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
    if (chunk == null || chunk.getBlockState(position) != state) {
      return null;
    }

    var data = (SalvageOriginData) chunk.getExistingDataOrNull(ORIGINS.get());
    var cell = data == null ? null : data.find(position.asLong());
    // Origin keeps the exact cell instance, so later checks can tell whether the data has been
    // replaced since then.
    return cell == null
        || cell.consumed()
        || !cell.state().equals(state.toString())
        ? null
        : new Origin(chunk, position.immutable(), state, cell);
  }

  static boolean current(ServerLevel level, Origin origin) {
    // Uses identity comparisons, so a reloaded chunk, a new block state or any consume that
    // replaces the cell makes the origin stale.
    if (!level.getServer().isSameThread()
        || level.getChunkSource().getChunkNow(origin.position.getX() >> 4, origin.position.getZ() >> 4) != origin.chunk
        || origin.chunk.getBlockState(origin.position) != origin.state) {
      return false;
    }

    var data = (SalvageOriginData) origin.chunk.getExistingDataOrNull(ORIGINS.get());
    return data != null
        && data.find(origin.position.asLong()) == origin.cell
        && !origin.cell.consumed();
  }

  static boolean claim(ServerLevel level, Origin origin) {
    if (!current(level, origin)) {
      return false;
    }

    // The data is non-null here because current has just checked it.
    var data = (SalvageOriginData) origin.chunk.getExistingDataOrNull(ORIGINS.get());
    origin.chunk.setData(ORIGINS.get(), data.consume(origin.position.asLong()));
    return true;
  }

  @Nullable
  static Origin claimHarvest(ServerLevel level, Origin origin) {
    if (!claim(level, origin)) {
      return null;
    }

    // Returns an Origin holding the new consumed cell, which is the form spentCurrent accepts.
    var data = (SalvageOriginData) origin.chunk.getExistingDataOrNull(ORIGINS.get());
    var cell = data == null ? null : data.find(origin.position.asLong());
    return cell == null || !cell.consumed()
        ? null
        : new Origin(origin.chunk, origin.position, origin.state, cell);
  }

  /**
   * Unlike current, this skips the block-state check, so a claimed origin stays valid after the
   * block is gone.
   */
  static boolean spentCurrent(ServerLevel level, Origin origin) {
    if (!level.getServer().isSameThread()
        || level.getChunkSource().getChunkNow(origin.position.getX() >> 4, origin.position.getZ() >> 4) != origin.chunk) {
      return false;
    }

    var data = (SalvageOriginData) origin.chunk.getExistingDataOrNull(ORIGINS.get());
    return data != null
        && data.find(origin.position.asLong()) == origin.cell
        && origin.cell.consumed();
  }

  static void invalidate(ServerLevel level, BlockPos position) {
    if (!level.getServer().isSameThread()) {
      return;
    }

    var chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
    if (chunk == null) {
      return;
    }

    var data = (SalvageOriginData) chunk.getExistingDataOrNull(ORIGINS.get());
    if (data == null) {
      return;
    }

    // Marking the cell consumed instead of removing it leaves the position in place, so record
    // will not add it again.
    var updated = data.consume(position.asLong());
    if (updated != data) {
      chunk.setData(ORIGINS.get(), updated);
    }
  }

  private static boolean inside(ChunkAccess chunk, BlockPos position) {
    // The minimum Y is inclusive and the maximum Y is exclusive.
    return position.getX() >> 4 == chunk.getPos().x()
        && position.getZ() >> 4 == chunk.getPos().z()
        && position.getY() >= chunk.getMinY()
        && position.getY() < chunk.getMaxY();
  }

  record Origin(LevelChunk chunk, BlockPos position, BlockState state, SalvageOriginData.Cell cell) {
  }
}
