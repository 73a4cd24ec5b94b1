// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634). */
public class class_634 {
    public class_634() { }
    public void method_45730(String a0) { } // sendChatCommand
}
