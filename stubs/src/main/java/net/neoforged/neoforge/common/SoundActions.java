// Stand-in for NeoForge's net.neoforged.neoforge.common.SoundActions: the sound actions of buckets.
package net.neoforged.neoforge.common;

public final class SoundActions {
    public static final SoundAction BUCKET_FILL = new SoundAction("bucket_fill");
    public static final SoundAction BUCKET_EMPTY = new SoundAction("bucket_empty");
}
