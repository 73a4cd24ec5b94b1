// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TypeFilter (intermediary class_5575): selects the entities of one class. */
public interface class_5575<B, T extends B> {
    T downcast(B value);

    Class<? extends B> getBaseClass();

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T downcast(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }
}
