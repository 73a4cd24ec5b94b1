// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Stand-in for Minecraft's World (intermediary class_1937): a flat world (stone from the bottom up to
 * {@link #GROUND_Y}, air above; blocks can be set) that holds its entities. A server world unless it is the client's.
 */
public abstract class class_1937 implements class_1936, class_4538, class_1945, class_1924 {
    /** The lowest block layer. */
    public static final int BOTTOM_Y = -64;
    /** The first layer of air above the stone floor: entities stand at this height. */
    public static final int GROUND_Y = 64;

    public class_5819 field_9229 = class_5819.method_43047(); // random
    protected final List<class_1297> entities = new ArrayList<>();
    private final Map<Integer, class_1297> byId = new HashMap<>();
    private Map<class_2338, class_2680> blocks = new LinkedHashMap<>();
    private final class_8109 damageSources = new class_8109();
    private long time;

    public class_1937() {
    }

    // ---- blocks ----

    @Override
    public class_2680 method_8320(class_2338 pos) { // getBlockState
        class_2680 set = blocks.get(pos);
        if (set != null) return set;
        int y = pos.method_10264();
        return (y >= BOTTOM_Y && y < GROUND_Y ? class_2246.field_10340 : class_2246.field_10124).method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { // getFluidState
        return method_8320(pos).method_26227();
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
        blocks.put(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()), state);
        return true;
    }

    /** Sets the block to air; false when it already was. The stand-in drops no items. */
    @Override
    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) { // breakBlock
        if (method_8320(pos).method_26215()) return false;
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** The blocks set since the world was made (the rest is the flat floor). */
    public Map<class_2338, class_2680> changedBlocks() {
        return blocks;
    }

    /** Reads and writes the blocks of another world (the client world sees the server's blocks). */
    public void useBlocksOf(class_1937 other) {
        this.blocks = other.blocks;
    }

    @Override
    public int method_31607() { // getBottomY
        return BOTTOM_Y;
    }

    /** Walks the ray cell by cell and returns the first block shape (or stopping fluid) it meets. */
    @Override
    public class_3965 method_17742(class_3959 ctx) { // raycast
        class_243 from = ctx.method_17750();
        class_243 to = ctx.method_17747();
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        int[] cell = new int[3];
        int[] end = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        int cells = 1;
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            end[i] = (int) Math.floor(o[i] + d[i]);
            cells += Math.abs(end[i] - cell[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * tDelta[i];
        }
        class_2338 previous = new class_2338(cell[0], cell[1], cell[2]);
        for (int n = 0; n < cells; n++) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            class_243 hit = hitInBlock(pos, from, to, ctx);
            if (hit != null) return new class_3965(hit, pos, previous, false);
            int axis = tMax[0] <= tMax[1] && tMax[0] <= tMax[2] ? 0 : tMax[1] <= tMax[2] ? 1 : 2;
            previous = pos;
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        return new class_3965(to, class_2338.method_49638(to), previous, true);
    }

    private class_243 hitInBlock(class_2338 pos, class_243 from, class_243 to, class_3959 ctx) {
        class_2680 state = method_8320(pos);
        List<class_238> boxes = new ArrayList<>(state.method_26220(this, pos).method_1090());
        class_3610 fluid = state.method_26227();
        if (ctx.stopsAt(fluid)) boxes.add(new class_238(0, 0, 0, 1, fluid.method_15763(this, pos), 1));
        class_243 best = null;
        for (class_238 local : boxes) {
            class_238 box = local.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
            if (box.method_1006(from)) return from;
            Optional<class_243> p = box.method_992(from, to);
            if (p.isPresent() && (best == null || from.method_1025(p.get()) < from.method_1025(best))) best = p.get();
        }
        return best;
    }

    // ---- entities ----

    /** Adds the entity to the world; false when it was removed or is already here. */
    @Override
    public boolean method_8649(class_1297 entity) { // spawnEntity
        if (entity.method_31481() || byId.containsKey(entity.method_5628())) return false;
        entities.add(entity);
        byId.put(entity.method_5628(), entity);
        return true;
    }

    /** The entity with the id; null when there is none or it was removed. */
    public class_1297 method_8469(int id) { // getEntityById
        class_1297 e = byId.get(id);
        return e == null || e.method_31481() ? null : e;
    }

    /** The entities in the world, in the order they were added. */
    public List<class_1297> entities() {
        return List.copyOf(entities);
    }

    /** Takes the removed entities out of the world and returns them. */
    public List<class_1297> dropRemoved() {
        List<class_1297> gone = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            if (e.method_31481()) {
                entities.remove(e);
                byId.remove(e.method_5628());
                gone.add(e);
            }
        }
        return gone;
    }

    /** Ticks each entity that rides nothing, then its passengers, each placed on its vehicle after its tick. */
    public void tickEntities() {
        for (class_1297 e : List.copyOf(entities)) {
            if (!e.method_31481() && !e.method_5765()) tickWithPassengers(e);
        }
    }

    private void tickWithPassengers(class_1297 e) {
        e.method_5773();
        for (class_1297 p : e.passengers()) {
            if (!p.method_31481() && p.method_5854() == e) tickWithPassengers(p);
            if (!p.method_31481() && p.method_5854() == e) e.updatePassengerPosition(p);
        }
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        return method_18023(class_5575.method_31795(type), box, filter);
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> typeFilter, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            T t = typeFilter.downcast(e);
            if (t != null && !e.method_31481() && e.method_5829().method_994(box) && filter.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- the rest ----

    /** A client world unless it is a server world. */
    @Override
    public boolean method_8608() { // isClient
        return !(this instanceof class_3218);
    }

    @Override
    public net.minecraft.server.MinecraftServer method_8503() { // getServer
        return null;
    }

    /** Plays a sound to the listener: printed by its id. On the server, the player who caused it is left out. */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) { // playSound
        if (method_8608() || except == null) {
            System.out.println("[sound] " + sound.method_14833());
        }
    }

    /** The stand-in draws nothing: the particle is dropped. */
    @Override
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) { // addParticle
    }

    public class_8109 method_48963() { // getDamageSources
        return damageSources;
    }

    public long method_75260() { // getTime
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
