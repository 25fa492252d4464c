package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Stand-in for Minecraft's compound NBT tag under its intermediary name (not the real game): a Mojang CompoundTag,
 * whose values it also reads and writes as longs, booleans (bytes), lists and compounds, and in NBT's binary form.
 */
public class class_2487 extends CompoundTag implements class_2520 {
    @Override
    public byte getId() {
        return 10;
    }

    public void method_10569(String key, int value) {
        putInt(key, value);
    }

    public void method_10582(String key, String value) {
        putString(key, value);
    }

    public void method_10544(String key, long value) {
        values.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10566(String key, class_2520 element) {
        values.put(key, element);
    }

    public boolean method_10545(String key) {
        return contains(key);
    }

    /** Whether the key holds a value of the type id (1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound). */
    public boolean method_10573(String key, int type) {
        return values.containsKey(key) && typeOf(values.get(key)) == type;
    }

    public String method_10558(String key) {
        return getStringOr(key, "");
    }

    public int method_10550(String key) {
        return getIntOr(key, 0);
    }

    public long method_10537(String key) {
        return values.get(key) instanceof Number number ? number.longValue() : 0L;
    }

    public boolean method_10577(String key) {
        return values.get(key) instanceof Number number && number.byteValue() != 0;
    }

    /** The compound under the key, or a new empty one. */
    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    /** The list under the key if its elements have the type id (an empty list has any), or a new empty one. */
    public class_2499 method_10554(String key, int type) {
        return values.get(key) instanceof class_2499 list && (list.isEmpty() || list.elementId() == type)
            ? list : new class_2499();
    }

    public void method_10551(String key) {
        values.remove(key);
    }

    public boolean method_33133() {
        return values.isEmpty();
    }

    /** A deep copy: nested compounds and lists are copied too. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    /** Puts the other compound's values in this one; a compound under a key both hold is merged the same way. */
    public class_2487 method_10543(class_2487 other) {
        other.values.forEach((key, value) -> {
            if (value instanceof class_2487 compound && values.get(key) instanceof class_2487 own) {
                own.method_10543(compound);
            } else {
                values.put(key, copyOf(value));
            }
        });
        return this;
    }

    private static Object copyOf(Object value) {
        if (value instanceof class_2487 compound) {
            return compound.method_10553();
        }
        if (value instanceof class_2499 list) {
            class_2499 copy = new class_2499();
            list.forEach(element -> copy.add((class_2520) copyOf(element)));
            return copy;
        }
        return value;
    }

    private static byte typeOf(Object value) {
        return switch (value) {
            case Byte b -> 1;
            case Integer i -> 3;
            case Long l -> 4;
            case String s -> 8;
            case class_2520 element -> element.getId();
            default -> throw new IllegalStateException("no NBT type for " + value);
        };
    }

    /** Host side: writes the compound in NBT's binary form (without the root's type and name). */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeByte(typeOf(entry.getValue()));
            out.writeUTF(entry.getKey());
            writeValue(out, entry.getValue());
        }
        out.writeByte(0);
    }

    private static void writeValue(DataOutput out, Object value) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case String s -> out.writeUTF(s);
            case class_2519 string -> out.writeUTF(string.value());
            case class_2487 compound -> compound.write(out);
            case class_2499 list -> {
                out.writeByte(list.elementId());
                out.writeInt(list.size());
                for (class_2520 element : list) {
                    writeValue(out, element);
                }
            }
            default -> throw new IllegalStateException("no NBT type for " + value);
        }
    }

    /** Host side: reads a compound written by {@link #write}. */
    public static class_2487 read(DataInput in) throws IOException {
        class_2487 compound = new class_2487();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            compound.values.put(key, readValue(in, type));
        }
        return compound;
    }

    private static Object readValue(DataInput in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 8 -> in.readUTF();
            case 9 -> {
                byte elementType = in.readByte();
                class_2499 list = new class_2499();
                for (int i = in.readInt(); i > 0; i--) {
                    Object element = readValue(in, elementType);
                    list.add(element instanceof String s ? class_2519.method_23256(s) : (class_2520) element);
                }
                yield list;
            }
            case 10 -> read(in);
            default -> throw new IOException("unknown NBT type " + type);
        };
    }
}
