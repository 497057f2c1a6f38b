// Stand-in for the host's EventBusSubscriber annotation, written from the project's calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader adds as listeners, on the listed
 * sides: methods for mod-bus events on the mod's bus, the others on the game bus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /**
     * Left empty, registerSubscriber throws; the host infers the mod instead.
     */
    String modid() default "";
}
