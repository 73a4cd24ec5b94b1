// Stand-in host (Minecraft with Fabric Loader, not to be had here): the loader's answers, set by the launcher.
package standin;

import net.fabricmc.loader.api.FabricLoader;

/** Holds what the launcher has started, for the stand-in classes that answer from it. */
public final class Host {
    private static FabricLoader loader;

    private Host() {
    }

    public static FabricLoader loader() {
        if (loader == null) {
            throw new IllegalStateException("the host has not started");
        }
        return loader;
    }

    public static void setLoader(FabricLoader value) {
        loader = value;
    }
}
