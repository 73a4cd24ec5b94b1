// Stand-in for Fabric Loader (not to be had here): only what the mod calls.
package net.fabricmc.api;

/** The client entrypoint of a mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
