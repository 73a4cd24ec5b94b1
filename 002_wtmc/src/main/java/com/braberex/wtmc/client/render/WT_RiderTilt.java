/*
 * Declares a roll angle setter and getter for implementing classes.
 */
package com.braberex.wtmc.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface WT_RiderTilt {

    void wtmc$setRoll(float roll);

    float wtmc$getRoll();
}
