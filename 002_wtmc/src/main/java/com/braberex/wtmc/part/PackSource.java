package com.braberex.wtmc.part;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstracts where a pack's files come from - an extracted directory tree or a zip archive.
 */
public abstract class PackSource implements Closeable {
    /** The pack root - a directory, or an archive file. */
    protected final Path root;

    protected PackSource(Path root) {
        this.root = root;
    }

    /** The source's root path as text. */
    public String displayName() {
        return root.toString();
    }

    /** Whether the source is a plain directory tree. */
    public boolean isDirectoryBacked() {
        // Only the directory-tree subclass counts as directory-backed; every other source reports
        // false.
        return this instanceof DirectorySource;
    }

    /**
     * The on-disk directory backing this source, or {@code null} if the pack is archived. Only
     * directory-backed packs have one.
     */
    public Path directoryRoot() {
        return isDirectoryBacked() ? root : null;
    }

    /**
     * Opens a source for the given pack path: a directory-backed source when the path is a
     * directory tree, otherwise a zip-backed source over the archive file.
     */
    public static PackSource open(Path path) throws IOException {
        // Anything that is not a directory, including a path that does not exist, becomes a zip
        // source. The zip constructor never opens the file, so a bad path only surfaces on first
        // use.
        if (Files.isDirectory(path)) return new DirectorySource(path);
        return new ZipSource(path);
    }

    /** Whether a file exists at the given pack-relative path (forward-slash separated). */
    public abstract boolean exists(String relativePath);

    /** Opens the file at the given pack-relative path. Caller closes the stream. */
    public abstract InputStream open(String relativePath) throws IOException;

    /**
     * Lists pack-relative paths under a pack-relative directory, optionally recursive. Files only,
     * forward-slash separated.
     */
    public abstract List<String> listFiles(String relativeDir, boolean recursive) throws IOException;

    /** Backed by an extracted directory tree. */
    private static final class DirectorySource extends PackSource {
        DirectorySource(Path root) {
            super(root);
        }

        @Override
        public boolean exists(String relativePath) {
            return Files.isRegularFile(resolve(relativePath));
        }

        @Override
        public InputStream open(String relativePath) throws IOException {
            return new BufferedInputStream(Files.newInputStream(resolve(relativePath)));
        }

        @Override
        public List<String> listFiles(String relativeDir, boolean recursive) throws IOException {
            Path dir = resolve(relativeDir);
            List<String> out = new ArrayList<>();
            // A missing directory, or a path naming a file, yields an empty list rather than an
            // exception.
            if (!Files.isDirectory(dir)) return out;
            // The stream is closed so the directory handles are released. Files.walk also yields
            // the directory itself, which the regular-file filter drops.
            try (Stream<Path> stream = recursive ? Files.walk(dir) : Files.list(dir)) {
                // Results are relativized against the pack root, not the listed directory. For
                // example, root/parts/a.json becomes "parts/a.json". Backslashes are turned into
                // '/' so results match the zip form.
                stream.filter(Files::isRegularFile)
                    .forEach(p -> out.add(root.relativize(p).toString().replace('\\', '/')));
            }
            return out;
        }

        /** Resolves a forward-slash pack-relative path against the root directory. */
        private Path resolve(String relativePath) {
            // Forward slashes become the platform separator before resolving.
            return root.resolve(relativePath.replace('/', File.separatorChar));
        }

        @Override
        public void close() {
        }
    }

    /** Backed by a zip archive. */
    private static final class ZipSource extends PackSource {
        ZipSource(Path root) {
            super(root);
        }

        @Override
        public boolean exists(String relativePath) {
            // Each call reopens the archive. Any I/O failure, such as a missing or corrupt
            // archive, reports false.
            try (ZipFile zipFile = new ZipFile(root.toFile())) {
                ZipEntry entry = findEntry(zipFile, relativePath);
                return entry != null && !entry.isDirectory();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public InputStream open(String relativePath) throws IOException {
            // Buffer the entry into memory so the returned stream stays valid after the zip closes.
            try (ZipFile zipFile = new ZipFile(root.toFile())) {
                ZipEntry entry = findEntry(zipFile, relativePath);
                // A missing entry is reported the same way a missing file would be.
                if (entry == null) throw new FileNotFoundException(relativePath);
                try (InputStream in = zipFile.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        }

        @Override
        public List<String> listFiles(String relativeDir, boolean recursive) throws IOException {
            // The trailing slash keeps "parts" from matching "parts2/x.json". An empty directory
            // lists the whole archive.
            String prefix = relativeDir.isEmpty() ? "" : relativeDir + "/";
            List<String> out = new ArrayList<>();
            try (ZipFile zipFile = new ZipFile(root.toFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.isDirectory()) continue;
                    // Entry names are normalized to '/' before matching, and the normalized name
                    // is the one returned.
                    String name = e.getName().replace('\\', '/');
                    if (!name.startsWith(prefix)) continue;
                    String rest = name.substring(prefix.length());
                    // Non-recursive listing keeps only entries directly inside the prefix. For
                    // example, "parts/a.json" is kept and "parts/sub/b.json" is skipped.
                    if (!recursive && rest.contains("/")) continue;
                    out.add(name);
                }
            }
            return out;
        }

        /** Finds an entry by pack-relative path, matching names normalized to '/' separators. */
        private static ZipEntry findEntry(ZipFile zipFile, String relativePath) {
            ZipEntry entry = zipFile.getEntry(relativePath);
            if (entry != null) return entry;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.getName().replace('\\', '/').equals(relativePath)) return e;
            }
            return null;
        }

        /**
         * Nothing to release, because every operation opens and closes its own ZipFile.
         */
        @Override
        public void close() {
        }
    }
}
