// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's copies of the entities, ticked by
 * the client. Client and server run in one process here, so the client sees the server world's blocks.
 */
public class class_638 extends class_1937 {
    private final class_310 client;
    private final class_1937 blocks;
    private long time;

    public class_638(class_310 client, class_1937 serverWorld) {
        this.client = client;
        this.blocks = serverWorld;
    }

    /** Adds an entity (the client's player, or a copy of a server entity) to this world. */
    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    /** One client tick of the world: time advances, each entity ticks, removed ones are dropped. */
    public void tickEntities() {
        time++;
        for (class_1297 e : java.util.List.copyOf(entities)) {
            if (!e.method_31481()) {
                e.method_5773();
            }
        }
        entities.removeIf(class_1297::method_31481);
    }

    @Override
    public long method_75260() { // getTime
        return time;
    }

    @Override
    public boolean method_8608() { // isClient
        return true;
    }

    /** A sound made by the client's own player is played here; other world sounds come from the server. */
    @Override
    public void method_43128(class_1657 source, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) { // playSound
        if (source != null && source == client.field_1724) {
            client.method_1483().play(sound, category, x, y, z, volume, pitch);
        }
    }

    @Override
    public class_2680 method_8320(class_2338 pos) { // getBlockState
        return blocks.method_8320(pos);
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { // getFluidState
        return blocks.method_8316(pos);
    }

    @Override
    public class_3965 method_17742(class_3959 context) { // raycast
        return blocks.method_17742(context);
    }

    @Override
    public int method_31607() { // getBottomY
        return blocks.method_31607();
    }
}
