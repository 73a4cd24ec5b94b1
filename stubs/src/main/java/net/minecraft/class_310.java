// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client's world, player, options,
 * input devices, screen and sound. standin.ClientHost builds it and runs its ticks.
 */
public class class_310 {
    public class_638 field_1687; // world
    public final class_315 field_1690 = new class_315(); // options
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public class_636 field_1761 = new class_636(); // interactionManager
    public class_327 field_1772; // textRenderer
    public class_757 field_1773; // gameRenderer
    public final class_309 field_1774 = new class_309(); // keyboard
    public final class_312 field_1729; // mouse
    public class_1060 textureManager;
    public class_276 framebuffer;
    private final class_1041 window;
    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private class_1297 cameraEntity;
    private class_3222 serverPlayer;
    private static class_310 instance;

    public class_310(class_1041 window) {
        this.window = window;
        this.field_1729 = new class_312(this);
        instance = this;
    }

    public static class_310 method_1551() { // getInstance
        return instance;
    }

    /** The server-side player that this client plays as (the host's link for the play connection). */
    public class_3222 serverPlayer() {
        return serverPlayer;
    }

    public void setServerPlayer(class_3222 player) {
        this.serverPlayer = player;
    }

    /** Runs the task on the client thread (here, at once). */
    public void execute(Runnable task) {
        task.run();
    }

    public void method_63588(Runnable task) { // send: queued for the next frame
        tasks.add(task);
    }

    /** Runs the tasks sent since the last frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public class_1144 method_1483() { // getSoundManager
        return soundManager;
    }

    /** Opens the screen (initialised at the window's scaled size) or, with null, closes the open one. */
    public void method_1507(class_437 screen) { // setScreen
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            class_2561 title = screen.method_25440();
            System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + (title == null ? "" : title.getString()) + "\"");
        }
    }

    public class_276 method_1522() { // getFramebuffer
        return framebuffer;
    }

    public class_1060 method_1531() { // getTextureManager
        return textureManager;
    }

    public class_1297 method_1560() { // getCameraEntity
        return cameraEntity;
    }

    public void method_1504(class_1297 entity) { // setCameraEntity
        cameraEntity = entity;
    }

    public class_1041 method_22683() { // getWindow
        return window;
    }

    /** The left click of the attack key: hits nothing here (the console's 'attack' is the click); false. */
    public boolean method_1536() { // doAttack
        return false;
    }

    /** The right click of the use key: does nothing here (the console's 'use' is the click). */
    public void method_1583() { // doItemUse
    }

    /** Holding the attack button keeps breaking the block; letting go cancels it. */
    public void method_1590(boolean breaking) { // handleBlockBreaking
        if (breaking) {
            field_1761.setBreakingBlock(true);
        } else {
            field_1761.method_2925();
        }
    }
}
