// Stand-in for the host's Attributes, written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The host's own attributes. */
public final class Attributes {
    /**
     * Only four attributes here; the host also has armor, knockback resistance, step height and
     * more.
     */
    public static final Holder<Attribute> MAX_HEALTH = () -> Values.MAX_HEALTH;
    public static final Holder<Attribute> MOVEMENT_SPEED = () -> Values.MOVEMENT_SPEED;
    public static final Holder<Attribute> JUMP_STRENGTH = () -> Values.JUMP_STRENGTH;
    public static final Holder<Attribute> ATTACK_DAMAGE = () -> Values.ATTACK_DAMAGE;

    private Attributes() {
    }

    private static final class Values {
        static final Attribute MAX_HEALTH = new Attribute(20.0);
        static final Attribute MOVEMENT_SPEED = new Attribute(0.7);
        static final Attribute JUMP_STRENGTH = new Attribute(0.42);
        static final Attribute ATTACK_DAMAGE = new Attribute(2.0);
    }
}
