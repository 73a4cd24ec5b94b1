/*
 * Client entry point that sets up the mod's client-side pieces once, when the loader starts the
 * client. onInitializeClient is a flat sequence of static register() calls, grouped by area:
 * entity renderers, edit mode, ground, air and ship input, HUDs and overlays, network receivers,
 * and GPU-resident vehicle renderers. The class holds no state of its own; each registered piece
 * keeps whatever it needs, and the logger lines between groups only record how far initialisation
 * got.
 */
package com.braberex.wtmc.client;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.command.WTMCClientCommands;
import com.braberex.wtmc.client.command.WTMCClientEditCommands;
import com.braberex.wtmc.client.hud.AirHud;
import com.braberex.wtmc.client.hud.BattleHud;
import com.braberex.wtmc.client.hud.DrivingHud;
import com.braberex.wtmc.client.hud.EditStatusHud;
import com.braberex.wtmc.client.hud.GaugeHud;
import com.braberex.wtmc.client.hud.GunnerSightHud;
import com.braberex.wtmc.client.hud.MissileLockHud;
import com.braberex.wtmc.client.hud.RadarHud;
import com.braberex.wtmc.client.input.AirDriveHandler;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.client.input.EditInputHandler;
import com.braberex.wtmc.client.input.EditKeyBindings;
import com.braberex.wtmc.client.input.GroundViewTiltHandler;
import com.braberex.wtmc.client.input.ShipDriveHandler;
import com.braberex.wtmc.client.input.VehicleAimHandler;
import com.braberex.wtmc.client.input.VehicleDriveHandler;
import com.braberex.wtmc.client.input.VehicleViewHandler;
import com.braberex.wtmc.client.networking.BattleClientNetworking;
import com.braberex.wtmc.client.networking.EditClientNetworking;
import com.braberex.wtmc.client.networking.HitMarkerClientNetworking;
import com.braberex.wtmc.client.networking.LoadUiClientNetworking;
import com.braberex.wtmc.client.render.CcipMarkerOverlay;
import com.braberex.wtmc.client.render.EditNodeOverlay;
import com.braberex.wtmc.client.render.GunAimMarkerOverlay;
import com.braberex.wtmc.client.render.SeatRenderer;
import com.braberex.wtmc.client.render.ShellRenderer;
import com.braberex.wtmc.client.render.ThermalVisionState;
import com.braberex.wtmc.client.render.VehicleRenderer;
import com.braberex.wtmc.client.render.XrayModuleOverlay;
import com.braberex.wtmc.client.render.gpu.StaticMeshGpuCache;
import com.braberex.wtmc.client.render.gpu.StaticVehicleGpuRenderer;
import com.braberex.wtmc.client.render.gpu.compat.iris.IrisStaticVehicleGpuRenderer;
import com.braberex.wtmc.client.sound.EngineSoundManager;
import com.braberex.wtmc.vehicle.WTMCEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Restricted to the client environment, so none of the render, input or HUD classes referenced
 * here are loaded on a dedicated server.
 */
@Environment(EnvType.CLIENT)
public class WTMCClient implements ClientModInitializer {

    /**
     * Runs once, from the loader. Nothing here catches exceptions, so a register() call that
     * throws stops every group after it from being set up.
     */
    @Override
    public void onInitializeClient() {
        // Writes a fixed marker to the client log before any registration runs.
        WTMCMod.LOGGER.info("[wtmc] client init (Phase 1 Task C2)");

        // Entity renderers.
        EntityRendererRegistry.register(WTMCEntities.VEHICLE, VehicleRenderer::new);
        // The constructor reference is the factory the registry uses to build a renderer for that
        // entity type; seats and shells each get their own renderer class rather than sharing the
        // vehicle one.
        EntityRendererRegistry.register(WTMCEntities.SEAT, SeatRenderer::new);
        EntityRendererRegistry.register(WTMCEntities.SHELL, ShellRenderer::new);

        // Edit mode: networking, key bindings, node overlay and input handling.
        EditClientNetworking.register();
        EditKeyBindings.register();
        EditNodeOverlay.register();
        EditInputHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Edit node overlay + input handlers registered (Phase 2 Task E1).");

        XrayModuleOverlay.register();
        WTMCMod.LOGGER.info("[wtmc] X-ray module overlay registered (Phase 5 Task H5).");

        // Edit status HUD and client-side commands.
        EditStatusHud.register();
        // Two separate command registrars run back to back: one for general client commands and
        // one for edit-mode commands.
        WTMCClientCommands.register();
        WTMCClientEditCommands.register();
        WTMCMod.LOGGER.info("[wtmc] Edit status HUD + client commands registered (Phase 2 Task E2 / B1b makebelt).");

        // Ground vehicle input.
        VehicleAimHandler.register();
        // The drive handler and the ground view-tilt handler follow the aim handler in the same
        // group, although only the first two are named in the log line below.
        VehicleDriveHandler.register();
        GroundViewTiltHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Vehicle drive + aim handlers registered (Phase 3 Task F2 / Phase 4 Task G2).");

        // Air vehicle input.
        AirKeyBindings.register();
        AirDriveHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Air vehicle keybindings + drive handler registered (Phase 6 Task J3).");
        // View, thermal-vision and engine-sound registration sit between the air and ship groups,
        // but nothing in this method ties them to the air key bindings.
        VehicleViewHandler.register();
        ThermalVisionState.register();
        EngineSoundManager.register();
        ShipDriveHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Ship drive handler registered (Phase 6 Task J4b).");
        DrivingHud.register();
        GunnerSightHud.register();
        WTMCMod.LOGGER.info("[wtmc] Driving HUD registered (Phase 4 Task G2).");
        // Air HUD + radar/missile-lock.
        AirHud.register();
        RadarHud.register();
        MissileLockHud.register();
        WTMCMod.LOGGER.info("[wtmc] Air HUD registered (Phase 6 Task J3).");
        // Both marker overlays are registered together, though the log line after them names only
        // the CCIP one.
        CcipMarkerOverlay.register();
        GunAimMarkerOverlay.register();
        WTMCMod.LOGGER.info("[wtmc] CCIP bomb-impact marker overlay registered (Phase 6 Task J5b).");
        GaugeHud.register();
        WTMCMod.LOGGER.info("[wtmc] Throttle/speed gauge HUD registered (Phase 6 Task J3a).");

        // The hit-marker receiver is registered on its own, outside the HUD groups.
        HitMarkerClientNetworking.register();
        WTMCMod.LOGGER.info("[wtmc] Hit-marker receiver registered (Phase 4 Task G3).");

        // Battle status HUD and its receivers, plus the Load-UI prompt.
        BattleHud.register();
        // The battle status receiver and the load-UI receiver are registered with the battle HUD,
        // after every HUD and overlay above.
        BattleClientNetworking.register();
        LoadUiClientNetworking.register();
        WTMCMod.LOGGER.info("[wtmc] Battle HUD + status receiver registered (Phase 7 Task I2).");

        // GPU-resident vehicle renderers (vanilla and Iris).
        StaticVehicleGpuRenderer.register();
        // The vanilla GPU renderer, its mesh cache and the Iris variant are all registered
        // unconditionally. This method does not check whether Iris is installed.
        StaticMeshGpuCache.register();
        IrisStaticVehicleGpuRenderer.register();
        WTMCMod.LOGGER.info("[wtmc] GPU-resident vanilla + Iris vehicle renderers registered (Perf plan R5/Iris compat).");
    }
}
