// Stand-in for the host's Zombie, written from the project's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A zombie. The stand-in's zombie walks straight at its target unless its navigation leads it elsewhere,
 * and hits the target once a second when within reach.
 */
public class Zombie extends Monster {
    private int attackCooldown;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The host's zombie also gets follow range, armor and a reinforcement chance.
        return Monster.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void serverAiStep() {
        LivingEntity target = getTarget();
        if (!getNavigation().isDone() || target == null || !target.isAlive()) {
            super.serverAiStep();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        if (attackCooldown > 0) attackCooldown--;
        if (distanceToSqr(target) <= 2.0) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (attackCooldown == 0) {
                attackCooldown = 20;
                target.hurtServer(level, damageSources().mobAttack(this), (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue());
            }
        } else {
            walkToward(target.position(), getSpeed());
        }
    }
}
