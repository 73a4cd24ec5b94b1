// Stand-in for Fabric Loader (not to be had here): only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

/** The loader: the game folder and the loaded mods. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return standin.Host.loader();
    }

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);
}
