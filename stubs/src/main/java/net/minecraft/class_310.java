// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MinecraftClient (intermediary class_310). */
public class class_310 {
    public class_638 field_1687; // world
    public class_315 field_1690; // options
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public class_636 field_1761; // interactionManager
    public class_327 field_1772; // textRenderer
    public class_757 field_1773; // gameRenderer
    public class_309 field_1774; // keyboard
    private static class_310 instance;
    private class_3222 serverPlayer;

    public class_310() {
        instance = this;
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
    public class_1144 method_1483() { return null; } // getSoundManager
    public void method_1507(class_437 a0) { } // setScreen
    public class_276 method_1522() { return null; } // getFramebuffer
    public class_1060 method_1531() { return null; } // getTextureManager
    public void method_63588(Runnable task) { execute(task); } // send
    public boolean method_1536() { return false; } // doAttack
    public static class_310 method_1551() { return instance; } // getInstance
    public class_1297 method_1560() { return null; } // getCameraEntity
    public void method_1583() { } // doItemUse
    public void method_1590(boolean a0) { } // handleBlockBreaking
    public class_1041 method_22683() { return null; } // getWindow
}
