package com.ixnovik.immersiveloot.port201;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Registers {@link AttachmentType}s under a namespace, in the manner of a deferred register.
 */
public final class AttachmentRegister {

    private final String namespace;
    private final List<AttachmentType<?>> entries = new ArrayList<>();

    public AttachmentRegister(String namespace) {
        this.namespace = namespace;
    }

    public static AttachmentRegister create(String namespace) {
        return new AttachmentRegister(namespace);
    }

    /** Registers an attachment under {@code namespace:name}. */
    public <T> AttachmentType<T> register(String name, Supplier<AttachmentType<T>> factory) {
        // The factory runs immediately rather than being deferred. bind throws if the type already
        // has an id or the full id is taken.
        AttachmentType<T> type = factory.get();
        type.bind(new ResourceLocation(namespace, name));
        entries.add(type);
        return type;
    }

    /** Registers the attachment capability on the given bus. */
    public void register(IEventBus modBus) {
        // This does not depend on the entries registered through this register.
        Attachments.registerCapability(modBus);
    }

    public Collection<AttachmentType<?>> getEntries() {
        // A read-only live view, so later registrations show through it.
        return Collections.unmodifiableList(entries);
    }
}
