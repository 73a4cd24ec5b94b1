// Stand-in for Fabric Loader (not to be had here): only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

/** A loaded mod and its files. */
public interface ModContainer {
    Optional<Path> findPath(String file);
}
