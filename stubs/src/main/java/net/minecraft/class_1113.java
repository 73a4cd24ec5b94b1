// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's SoundInstance (intermediary class_1113). */
public interface class_1113 {
  public enum class_1114 {
        field_5476;
    }
}
