// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads NBT's binary form (a gzip-compressed named root compound).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Reads with no NbtAccounter, so unlike the game's readCompressed there is no cap on the total
     * size read or on nesting depth.
     */
    public static CompoundTag readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        data.readUTF();
        return (CompoundTag) read(data, 10);
    }

    private static Tag read(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 2 -> ShortTag.valueOf(in.readShort());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> FloatTag.valueOf(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield new ByteArrayTag(bytes);
            }
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> {
                int element = in.readByte();
                int count = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(read(in, element));
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (int child = in.readByte(); child != 0; child = in.readByte()) {
                    String name = in.readUTF();
                    compound.put(name, read(in, child));
                }
                yield compound;
            }
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield new IntArrayTag(ints);
            }
            // Type 12, the long array in the game's format, has no case here and ends as an
            // invalid tag type.
            default -> throw new IOException("Invalid tag type " + type);
        };
    }
}
