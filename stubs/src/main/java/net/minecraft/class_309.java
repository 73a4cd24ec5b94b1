// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Keyboard (intermediary class_309): here, the system clipboard it reads. */
public class class_309 {
    private String clipboard = "";

    public String method_1460() { // getClipboard
        return clipboard;
    }

    public void method_1455(String text) { // setClipboard
        clipboard = text == null ? "" : text;
    }
}
