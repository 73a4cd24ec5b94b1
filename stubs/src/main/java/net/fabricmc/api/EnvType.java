// Stand-in for Fabric Loader (not to be had here): only what the mod calls.
package net.fabricmc.api;

/** The side a class is meant for. */
public enum EnvType {
    CLIENT,
    SERVER
}
