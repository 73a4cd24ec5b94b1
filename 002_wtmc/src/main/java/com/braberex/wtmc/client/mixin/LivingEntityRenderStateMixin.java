/*
 * Adds per-state storage for a rider roll in degrees and a hidden flag, exposed through
 * WT_RiderTilt and WT_HideRider. LivingEntityRendererTiltMixin writes both when the state is
 * filled and reads them before rendering and during transform setup. The defaults are zero roll
 * and visible.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.render.WT_HideRider;
import com.braberex.wtmc.client.render.WT_RiderTilt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_10042.class)
public abstract class LivingEntityRenderStateMixin
        implements WT_RiderTilt, WT_HideRider {

    @Unique private float wtmc$roll = 0f;
    @Unique private boolean wtmc$hidden = false;

    @Override
    public void wtmc$setRoll(float degrees) {
        this.wtmc$roll = degrees;
    }

    @Override
    public float wtmc$getRoll() {
        return this.wtmc$roll;
    }

    @Override
    public void wtmc$setHidden(boolean hidden) {
        this.wtmc$hidden = hidden;
    }

    @Override
    public boolean wtmc$isHidden() {
        return this.wtmc$hidden;
    }
}
