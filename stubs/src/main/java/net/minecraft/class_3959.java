// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's RaycastContext (intermediary class_3959). */
public class class_3959 {
    public class_3959(class_243 a0, class_243 a1, class_3959.class_3960 a2, class_3959.class_242 a3, class_1297 a4) { }
    public class_3959(class_243 a0, class_243 a1, class_3959.class_3960 a2, class_3959.class_242 a3, class_3726 a4) { }
  public enum class_242 {
        field_1347, field_1348;
    }
  public enum class_3960 {
        field_17558;
    }
}
