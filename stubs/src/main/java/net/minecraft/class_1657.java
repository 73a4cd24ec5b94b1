// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a player with an inventory who sees messages. */
public class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();

    public class_1657(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public float getEyeHeight() {
        return method_5715() ? 1.27f : 1.62f;
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43470("Player");
    }

    /** On the server a sneaking rider gets off. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_73183().method_8608() && method_5715() && method_5765()) method_5848();
    }

    /** Shows a message: in chat, or above the hotbar (overlay). */
    public void method_7353(class_2561 message, boolean overlay) { // sendMessage
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public boolean method_7270(class_1799 stack) { // giveItemStack
        return inventory.method_7394(stack);
    }

    /** Throws the stack out of the inventory; the stand-in keeps no dropped items in the world. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) { // dropItem
        class_1542 dropped = new class_1542(stack.copy());
        stack.setCount(0);
        return dropped;
    }

    public boolean method_21823() { // shouldCancelInteraction
        return method_5715();
    }

    public class_1661 method_31548() { // getInventory
        return inventory;
    }

    public class_1656 method_31549() { // getAbilities
        return abilities;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) { // getStackInHand
        return inventory.method_7391();
    }

    @Override
    public void method_5783(class_3414 sound, float volume, float pitch) { // playSound
        method_73183().method_43128(null, method_23317(), method_23318(), method_23321(), sound, class_3419.field_15248, volume, pitch);
    }
}
