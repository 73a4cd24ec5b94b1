// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Stand-in for Minecraft's CustomPayload (intermediary class_8710): a mod's packet, by its id. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** A codec from a writer taking (value, buffer) and a reader taking the buffer. */
    static <B, T extends class_8710> class_9139<B, T> method_56484(BiConsumer<T, B> encoder, Function<B, T> decoder) {
        return new class_9139<>() {
            @Override
            public T decode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(B buf, T value) {
                encoder.accept(value, buf);
            }
        };
    }

    /** The id of a payload type. */
    record class_9154<T extends class_8710>(class_2960 id) {
        @Override
        public String toString() {
            return id.toString();
        }
    }
}
