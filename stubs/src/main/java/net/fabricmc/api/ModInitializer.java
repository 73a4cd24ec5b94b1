// Stand-in for Fabric Loader (not to be had here): only what the mod calls.
package net.fabricmc.api;

/** The main entrypoint of a mod. */
public interface ModInitializer {
    void onInitialize();
}
