/*
 * Describes a loot sound and block-particle effect that is parsed from JSON and replayed on the
 * server at a block position. parse checks the value ranges and turns the ids into a
 * variable-range sound event and a block state. play sounds it with a small random pitch change
 * and sends a burst of block particles above the block's centre.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * After parse, particleState is air exactly when particles is 0, and sound is null when the JSON
 * had no sound key.
 */
record LootFx(SoundEvent sound, float volume, float pitch, BlockState particleState, int particles) {

    /** Jedes Feld optional; NONE spielt weder Sound noch Partikel ab. */
    static final LootFx NONE = new LootFx(null, 1f, 1f, Blocks.AIR.defaultBlockState(), 0);

    static LootFx parse(JsonObject object) {
        SoundEvent sound = null;
        if (object.has("sound")) {
            var id = Identifier.tryParse(GsonHelper.getAsString(object, "sound"));
            // An unparsable id fails the whole parse rather than quietly dropping the sound.
            if (id == null) throw new IllegalArgumentException("bad sound id");
            sound = SoundEvent.createVariableRangeEvent(id);
        }
        float volume = GsonHelper.getAsFloat(object, "volume", 0.8f);
        float pitch = GsonHelper.getAsFloat(object, "pitch", 1f);
        int particles = GsonHelper.getAsInt(object, "particles", 0);
        // The ranges are checked before the particle block is resolved, so a bad count is reported
        // ahead of a bad block id.
        if (volume < 0f || volume > 4f || pitch < 0.5f || pitch > 2f || particles < 0 || particles > 64)
            throw new IllegalArgumentException("volume 0..4, pitch 0.5..2, particles 0..64");
        BlockState particleBlock = Blocks.AIR.defaultBlockState();
        // The particle block is read only when particles are requested. It defaults to gray wool,
        // and air or an unknown id is rejected.
        if (particles > 0) {
            var id = Identifier.tryParse(GsonHelper.getAsString(object, "particle_block", "minecraft:gray_wool"));
            particleBlock = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id)
                    .map(block -> block.defaultBlockState()).orElse(null);
            if (particleBlock == null || particleBlock.isAir()) throw new IllegalArgumentException("unknown particle_block");
        }
        return new LootFx(sound, volume, pitch, particleBlock, particles);
    }

    void play(ServerLevel level, BlockPos pos) {
        if (sound != null) {
            // Dezenter Pitch-Reroll je Wiedergabe (±8 %).
            float variance = 0.92f + level.getRandom().nextFloat() * 0.16f;
            level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch * variance);
        }
        // The air check also covers NONE and any instance built directly with air.
        if (particles > 0 && !particleState.isAir()) {
            // Particles start at the block's horizontal centre, 0.35 above its base, spread 0.25
            // sideways and 0.2 vertically, at speed 0.05.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, particleState),
                    pos.getX() + 0.5, pos.getY() + 0.35, pos.getZ() + 0.5, particles, 0.25, 0.2, 0.25, 0.05);
        }
    }
}
