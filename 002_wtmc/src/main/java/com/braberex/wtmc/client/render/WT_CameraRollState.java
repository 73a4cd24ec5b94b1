/*
 * Holds one shared, mutable camera roll value, starting at zero.
 */
package com.braberex.wtmc.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WT_CameraRollState {

    private WT_CameraRollState() {}

    public static float roll = 0f;
}
