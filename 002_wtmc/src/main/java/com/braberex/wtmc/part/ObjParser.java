package com.braberex.wtmc.part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Wavefront OBJ flavored files into an {@link ObjMesh}.
 *
 * Supported directives: {@code v}, {@code vt}, {@code vn}, {@code f},
 * {@code g} / {@code o} (group boundary), {@code usemtl}, {@code mtllib}.
 *
 * Ignored directives (silently): comment lines starting with {@code #} and any
 * other directive such as {@code s}, {@code l} or {@code p}.
 */
public final class ObjParser {

    private static final Logger LOG = LoggerFactory.getLogger("wtmc/ObjParser");

    private ObjParser() {}

    /** Parse from a stream and compute normals via {@link NormalCalculator}. */
    public static ObjMesh parse(InputStream stream) throws IOException {
        ObjMesh mesh = new ObjMesh();
        // Faces that appear before any g or o directive land in this group.
        ObjMesh.Group current = new ObjMesh.Group("default");
        mesh.groups.put("default", current);
        String currentMaterial = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // The line is trimmed first, so the split never yields a leading empty token.
                String[] tokens = line.split("\\s+");
                String head = tokens[0];
                switch (head) {
                    // Missing or unparsable components become 0 and extra components are ignored,
                    // so "v 1 2" gives [1, 2, 0].
                    case "v" -> mesh.positions.add(readFloats(tokens, 3));
                    case "vt" -> mesh.texCoords.add(readFloats(tokens, 2));
                    case "vn" -> mesh.normals.add(readFloats(tokens, 3));
                    case "o", "g" -> {
                        // A nameless group is named after its line so it starts a fresh group. A
                        // repeated name reopens the existing group and appends to it.
                        String name = tokens.length >= 2 ? tokens[1] : "group_" + lineNo;
                        current = mesh.groups.computeIfAbsent(name, ObjMesh.Group::new);
                        // The active material carries across group boundaries.
                        current.currentMaterial = currentMaterial;
                    }
                    case "usemtl" -> {
                        // A usemtl without a name clears the material for the faces that follow.
                        currentMaterial = tokens.length >= 2 ? tokens[1] : null;
                        current.currentMaterial = currentMaterial;
                    }
                    case "mtllib" -> {
                        // The library itself is not read; only its name is recorded as a material entry.
                        if (tokens.length >= 2 && !mesh.materials.containsKey(tokens[1])) {
                            ObjMesh.Material mtl = new ObjMesh.Material(tokens[1]);
                            mesh.materials.put(tokens[1], mtl);
                        }
                    }
                    case "f" -> {
                        // Each face records the material active at this point, unaffected by later
                        // usemtl lines.
                        ObjMesh.Face face = readFace(tokens, currentMaterial);
                        if (face != null) current.faces.add(face);
                    }
                    default -> {
                        // Unknown directive — ignore.
                    }
                }
            }
        }

        // Drop the default group if it ended up empty and other groups exist.
        ObjMesh.Group defaultGroup = mesh.groups.get("default");
        // An empty default group is kept when it is the only group, so the mesh always has at
        // least one group.
        if (defaultGroup != null && defaultGroup.faces.isEmpty() && mesh.groups.size() > 1) {
            mesh.groups.remove("default");
        }
        // This runs after the empty default group is removed.
        NormalCalculator.compute(mesh);
        return mesh;
    }

    private static float[] readFloats(String[] tokens, int n) {
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int srcIdx = i + 1;
            if (srcIdx >= tokens.length) {
                out[i] = 0f;
                continue;
            }
            try {
                out[i] = Float.parseFloat(tokens[srcIdx]);
            } catch (NumberFormatException e) {
                out[i] = 0f;
            }
        }
        return out;
    }

    private static ObjMesh.Face readFace(String[] tokens, String material) {
        int verts = tokens.length - 1;
        // Faces with fewer than three corners are dropped.
        if (verts < 3) return null;
        int[] pos = new int[verts];
        int[] tex = new int[verts];
        int[] norm = new int[verts];
        for (int i = 0; i < verts; i++) {
            String vertexRef = tokens[i + 1];
            // The -1 limit keeps empty fields, so "3//7" gives position 3, texture -1 and normal
            // 7. A bare "3" leaves texture and normal at -1.
            String[] parts = vertexRef.split("/", -1);
            pos[i] = parts.length > 0 ? safeIdx(parts[0]) : -1;
            tex[i] = parts.length > 1 ? safeIdx(parts[1]) : -1;
            norm[i] = parts.length > 2 ? safeIdx(parts[2]) : -1;
        }
        return new ObjMesh.Face(pos, tex, norm, material);
    }

    private static int safeIdx(String s) {
        // Negative indices are kept as written, and ObjMesh skips them when reading vertices.
        if (s == null || s.isEmpty()) return -1;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
