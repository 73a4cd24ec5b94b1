/*
 * Declares a hidden flag with a setter and getter for implementors.
 */
package com.braberex.wtmc.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface WT_HideRider {
    void wtmc$setHidden(boolean hidden);

    boolean wtmc$isHidden();
}
