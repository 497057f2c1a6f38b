// Stand-in for the host's DamageSources, written from the project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of one level. */
public final class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null);
    }

    public DamageSource inWall() {
        return new DamageSource("in_wall", null);
    }

    public DamageSource flyIntoWall() {
        return new DamageSource("fly_into_wall", null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob_attack", attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource("player_attack", attacker);
    }
}
