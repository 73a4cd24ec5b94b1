// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A GPU buffer: here its bytes are kept in memory. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final ByteBuffer bytes;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.bytes = ByteBuffer.allocate(size);
    }

    public String label() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public int size() {
        return bytes.capacity();
    }

    public boolean isClosed() {
        return closed;
    }

    /** Copies data into the buffer at offset. */
    public void write(int offset, ByteBuffer data) {
        if (closed) {
            throw new IllegalStateException("buffer " + label + " is closed");
        }
        if (offset + data.remaining() > bytes.capacity()) {
            throw new IllegalArgumentException("write of " + data.remaining() + " bytes at " + offset + " overflows " + label);
        }
        bytes.put(offset, data, data.position(), data.remaining());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    @Override
    public void close() {
        closed = true;
    }
}
