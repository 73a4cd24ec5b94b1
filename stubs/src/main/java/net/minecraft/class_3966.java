// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's EntityHitResult (intermediary class_3966): a ray's hit on an entity. */
public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity, class_243 pos) {
        super(pos);
        this.entity = entity;
    }

    public class_3966(class_1297 entity) {
        this(entity, entity.method_73189());
    }

    @Override
    public class_239.class_240 method_17783() {
        return class_239.class_240.field_1331;
    }

    public class_1297 method_17782() { // getEntity
        return entity;
    }
}
