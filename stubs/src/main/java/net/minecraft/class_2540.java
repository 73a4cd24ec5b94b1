// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer read back in order. */
public class class_2540 {
    private ByteBuffer buf = ByteBuffer.allocate(64);
    private int readIndex;

    private void ensure(int more) {
        if (buf.position() + more > buf.capacity()) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + more));
            buf.flip();
            bigger.put(buf);
            buf = bigger;
        }
    }

    private void need(int bytes) {
        if (readIndex + bytes > buf.position()) {
            throw new IndexOutOfBoundsException("read of " + bytes + " byte(s) at " + readIndex + " past " + buf.position());
        }
    }

    public int readableBytes() {
        return buf.position() - readIndex;
    }

    public class_2540 method_52997(int value) { // writeByte
        ensure(1);
        buf.put((byte) value);
        return this;
    }

    public int readInt() {
        need(4);
        int v = buf.getInt(readIndex);
        readIndex += 4;
        return v;
    }

    public class_2540 method_52941(float value) {
        ensure(4);
        buf.putFloat(value);
        return this;
    }

    public float readFloat() {
        need(4);
        float v = buf.getFloat(readIndex);
        readIndex += 4;
        return v;
    }

    public class_2540 method_52940(double value) {
        ensure(8);
        buf.putDouble(value);
        return this;
    }

    public double readDouble() {
        need(8);
        double v = buf.getDouble(readIndex);
        readIndex += 8;
        return v;
    }

    public class_2540 method_52964(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public class_2540 writeByte(int value) {
        ensure(1);
        buf.put((byte) value);
        return this;
    }

    public byte readByte() {
        need(1);
        return buf.get(readIndex++);
    }

    /** Writes an int in 7-bit groups, low first, the high bit marking that more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public class_2540 method_10814(String value) {
        return method_10788(value, 32767);
    }

    /**
     * Throws IllegalArgumentException where Minecraft throws an EncoderException, and unlike
     * Minecraft it never checks the UTF-8 byte count against the most bytes maxLength characters
     * can take.
     */
    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        ensure(bytes.length);
        buf.put(bytes);
        return this;
    }

    public String method_19772() {
        return method_10800(32767);
    }

    public String method_10800(int maxLength) {
        // Unlike Minecraft, which throws a DecoderException before reading when the length is
        // negative or over the most bytes maxLength characters can take, this stub checks neither
        // and throws IllegalArgumentException only after decoding.
        int length = method_10816();
        need(length);
        String value = new String(buf.array(), readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
