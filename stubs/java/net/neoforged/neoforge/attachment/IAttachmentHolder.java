// Stand-in for the host's IAttachmentHolder, written from the project's calls.
package net.neoforged.neoforge.attachment;

/** Something that keeps attachments: one value per attachment type. */
public interface IAttachmentHolder {
    /** The value of the type, or null when none was set; looking does not create one. */
    <T> T getExistingDataOrNull(AttachmentType<T> type);

    /** Sets the value of the type; returns the one it replaced, or null. */
    <T> T setData(AttachmentType<T> type, T data);
}
