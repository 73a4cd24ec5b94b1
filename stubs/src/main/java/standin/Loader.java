// Stand-in host (Fabric Loader, not to be had here): the loader's answers for the one mod it runs.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** The game folder, and the mod (its id from fabric.mod.json) whose files are under its resource root. */
final class Loader implements FabricLoader {
    private final Path gameDir;
    private final String modId;
    private final Path modRoot;

    Loader(Path gameDir, String modId, Path modRoot) {
        this.gameDir = gameDir;
        this.modId = modId;
        this.modRoot = modRoot;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        if (!modId.equals(id)) return Optional.empty();
        return Optional.of(file -> {
            Path p = modRoot.resolve(file);
            return Files.exists(p) ? Optional.of(p) : Optional.empty();
        });
    }
}
