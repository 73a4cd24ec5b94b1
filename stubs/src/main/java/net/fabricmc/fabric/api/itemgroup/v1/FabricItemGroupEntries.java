// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

/** The entries of a creative tab, as the tab is filled. */
public class FabricItemGroupEntries implements class_1761.class_7704 {
    private final List<class_1799> stacks = new ArrayList<>();

    @Override
    public void method_45421(class_1935 item) {
        stacks.add(new class_1799(item.method_8389()));
    }

    @Override
    public void method_45420(class_1799 stack) {
        stacks.add(stack);
    }

    public List<class_1799> stacks() {
        return stacks;
    }
}
