// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's InputUtil (intermediary class_3675). */
public class class_3675 {
    public class_3675() { }
  public enum class_307 {
        field_1668, field_1672;
    }
}
