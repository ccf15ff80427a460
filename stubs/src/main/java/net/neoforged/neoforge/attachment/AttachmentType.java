// Stand-in for the host type net.neoforged.neoforge.attachment.AttachmentType (skeleton; members come from the callers).
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
