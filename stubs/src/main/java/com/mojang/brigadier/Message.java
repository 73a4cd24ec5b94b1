// Stand-in for Mojang's brigadier library (not to be had here): only what the mod calls.
package com.mojang.brigadier;

/** A text that can be shown to the user. */
public interface Message {
    String getString();
}
