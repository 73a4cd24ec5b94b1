/*
 * Reads an MTL stream line by line into mesh.materials, keyed by material name. A newmtl line
 * opens a material, and later Kd and map_Kd lines change it until the next newmtl; such lines
 * before any newmtl are ignored, as are all other keywords.
 */
package com.braberex.wtmc.part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最小の .mtl パーサ。newmtl、Kd（拡散色）と map_Kd（テクスチャ）だけ吸い上げる。
 */
public final class MtlParser {

	private static final Logger LOG = LoggerFactory.getLogger("wtmc/MtlParser");

	private MtlParser() {}

	public static void parseInto(ObjMesh mesh, InputStream stream) throws IOException {
		ObjMesh.Material current = null;
		// Try-with-resources closes the reader, and with it the given stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.isEmpty() || line.charAt(0) == '#') continue;
				String[] tokens = line.split("\\s+");
				String head = tokens[0];
				switch (head) {
					case "newmtl" -> {
						// A missing name becomes "mtl_" plus the line number, e.g. "mtl_7"; a
						// repeated name replaces the earlier entry.
						String name = tokens.length >= 2 ? tokens[1] : "mtl_" + lineNo;
						current = new ObjMesh.Material(name);
						mesh.materials.put(name, current);
					}
					case "Kd" -> {
						if (current != null && tokens.length >= 4) {
							// A component that fails to parse becomes 1; tokens past the third are
							// ignored.
							current.diffuse = new float[] {
									parse(tokens[1], 1f),
									parse(tokens[2], 1f),
									parse(tokens[3], 1f)
							};
						}
					}
					case "map_Kd" -> {
						if (current != null && tokens.length >= 2) {
							// Rejoins the tokens so file names with spaces survive, though runs of
							// whitespace shrink to one space.
							StringBuilder sb = new StringBuilder(tokens[1]);
							for (int i = 2; i < tokens.length; i++) {
								sb.append(' ').append(tokens[i]);
							}
							current.mapKd = sb.toString();
						}
					}
					default -> {
					}
				}
			}
		}
		LOG.debug("[mtl] parsed {} materials", mesh.materials.size());
	}

	private static float parse(String s, float dflt) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
