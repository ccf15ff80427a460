// Stand-in for the host type net.fabricmc.fabric.api.attachment.v1.AttachmentType (skeleton; members come from the callers).
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentType<T> {
}
