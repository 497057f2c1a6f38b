// Stand-in for the host's AttachmentHolder, written from the project's calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Keeps the attachments of one holder. A holder class extends it (or holds one and hands the calls on),
 * calls {@link #saveAttachments(CompoundTag)} from its own save and {@link #loadAttachments(CompoundTag)}
 * from its own load. Only types built with {@code serialize(...)} are saved, each under its registry id.
 */
public class AttachmentHolder implements IAttachmentHolder {
    /** The key in the holder's tag under which its attachments are saved. */
    public static final String ATTACHMENTS_KEY = "neoforge:attachments";
    private static final Logger LOGGER = LoggerFactory.getLogger("Attachments");

    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(Objects.requireNonNull(type, "type"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T setData(AttachmentType<T> type, T data) {
        T previous = (T) attachments.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(data, "data"));
        onAttachmentsChanged();
        return previous;
    }

    /**
     * Called after an attachment was set. Does nothing here; a holder that is saved only when marked
     * changed overrides it to mark itself.
     */
    protected void onAttachmentsChanged() {
    }

    /** Whether any attachment is set. */
    public final boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    /**
     * Writes the saved attachments into the holder's tag, as one compound under {@link #ATTACHMENTS_KEY}
     * (left out when there is nothing to save). A value its codec cannot write is logged and left out.
     */
    public final void saveAttachments(CompoundTag holderTag) {
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> save(type, value, saved));
        if (!saved.isEmpty()) holderTag.put(ATTACHMENTS_KEY, saved);
    }

    @SuppressWarnings("unchecked")
    private static <T> void save(AttachmentType<T> type, Object value, CompoundTag saved) {
        T data = (T) value;
        if (!type.shouldSerialize(data)) return;
        Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (id == null) {
            LOGGER.error("Attachment of an unregistered type not saved: {}", data);
            return;
        }
        DataResult<Tag> encoded = type.codec().codec().encodeStart(NbtOps.INSTANCE, data);
        Optional<Tag> tag = encoded.result();
        if (tag.isPresent()) saved.put(id.toString(), tag.get());
        else LOGGER.error("Attachment {} not saved: {}", id, encoded.error().map(DataResult.PartialResult::message).orElse("?"));
    }

    /**
     * Reads the attachments that {@link #saveAttachments(CompoundTag)} wrote into the holder's tag and sets
     * them. Ids of types not registered, and values that do not decode, are logged and skipped.
     */
    public final void loadAttachments(CompoundTag holderTag) {
        Optional<CompoundTag> saved = holderTag.getCompound(ATTACHMENTS_KEY);
        if (saved.isEmpty()) return;
        for (String key : saved.get().keySet()) {
            Optional<AttachmentType<?>> type = NeoForgeRegistries.ATTACHMENT_TYPES.getOptional(Identifier.parse(key));
            if (type.isEmpty()) {
                LOGGER.warn("Saved attachment of unknown type {} dropped", key);
                continue;
            }
            load(type.get(), key, saved.get().get(key));
        }
    }

    private <T> void load(AttachmentType<T> type, String key, Tag tag) {
        if (type.codec() == null) {
            LOGGER.warn("Saved attachment {} dropped: its type is not saved", key);
            return;
        }
        DataResult<T> decoded = type.codec().codec().parse(NbtOps.INSTANCE, tag);
        Optional<T> value = decoded.result();
        if (value.isPresent()) attachments.put(type, value.get());
        else LOGGER.error("Saved attachment {} not read: {}", key, decoded.error().map(DataResult.PartialResult::message).orElse("?"));
    }
}
