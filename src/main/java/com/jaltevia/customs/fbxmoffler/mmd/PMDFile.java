/*
 * Reads a PMD version 1 model file into immutable-list records for its header, vertices,
 * face-vertex indices, materials and bones, then logs the texture names the materials reference.
 * The static read method checks the file name, size, magic and version, then walks the sections in
 * file order through a little-endian Reader. Each count is checked against the bytes left before
 * its list is sized, so a bad count fails with an IOException instead of a huge allocation. The
 * ten toon texture names are built in code, not read from the file, and only serve the texture
 * log.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parser for PMD v1 model files.
 */
public final class PMDFile {

	private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

	/**
	 * Header fields in file order: 3-byte magic, float version, 20-byte model name and 256-byte
	 * comment; the text fields are decoded from Shift_JIS and passed through
	 * MMDFileString.sanitize.
	 */
	public static final class Header {
		public final String magic;
		public final float version;
		public final String modelName;
		public final String comment;

		private Header(String magic, float version, String modelName, String comment) {
			this.magic = magic;
			this.version = version;
			this.modelName = modelName;
			this.comment = comment;
		}
	}

	/**
	 * One 38-byte vertex record: eight floats (32 bytes), two u16 bone indices and two u8 values.
	 */
	public static final class Vertex {
		public final float px;
		public final float py;
		public final float pz;
		public final float nx;
		public final float ny;
		public final float nz;
		public final float u;
		public final float v;
		public final int bone0;
		public final int bone1;
		/**
		 * Weight in 0..1, taken from a u8 divided by 100 and clamped: 50 gives 0.5, while 255
		 * gives 2.55, clamped to 1.0.
		 */
		public final float boneWeight;
		public final int edge;

		private Vertex(float px, float py, float pz,
					   float nx, float ny, float nz,
					   float u, float v,
					   int bone0, int bone1, float boneWeight, int edge) {
			this.px = px;
			this.py = py;
			this.pz = pz;
			this.nx = nx;
			this.ny = ny;
			this.nz = nz;
			this.u = u;
			this.v = v;
			this.bone0 = bone0;
			this.bone1 = bone1;
			this.boneWeight = boneWeight;
			this.edge = edge;
		}
	}

	/**
	 * One 70-byte material record: eleven floats (44 bytes), two u8 values, an i32 count and a
	 * 20-byte Shift_JIS texture field.
	 */
	public static final class Material {
		public final float diffuseR;
		public final float diffuseG;
		public final float diffuseB;
		public final float alpha;
		public final float specularPower;
		public final float specularR;
		public final float specularG;
		public final float specularB;
		public final float ambientR;
		public final float ambientG;
		public final float ambientB;
		public final int toonIndex;
		public final int edgeFlag;
		/**
		 * Raw i32 from the record; nothing here checks it against the face-vertex array length.
		 */
		public final int faceVertexCount;
		/**
		 * May hold several names joined by '*', which the texture log splits apart.
		 */
		public final String textureName;

		private Material(float diffuseR, float diffuseG, float diffuseB, float alpha,
						 float specularPower,
						 float specularR, float specularG, float specularB,
						 float ambientR, float ambientG, float ambientB,
						 int toonIndex, int edgeFlag, int faceVertexCount,
						 String textureName) {
			this.diffuseR = diffuseR;
			this.diffuseG = diffuseG;
			this.diffuseB = diffuseB;
			this.alpha = alpha;
			this.specularPower = specularPower;
			this.specularR = specularR;
			this.specularG = specularG;
			this.specularB = specularB;
			this.ambientR = ambientR;
			this.ambientG = ambientG;
			this.ambientB = ambientB;
			this.toonIndex = toonIndex;
			this.edgeFlag = edgeFlag;
			this.faceVertexCount = faceVertexCount;
			this.textureName = textureName;
		}
	}

	/**
	 * One 39-byte bone record: 20-byte name, u16 parent, u16 tail, u8 type, u16 IK parent and
	 * three floats.
	 */
	public static final class Bone {
		public final String name;
		public final int parent;   // 65535 = none
		public final int tail;
		public final int boneType;
		public final int ikParent;
		public final float x;
		public final float y;
		public final float z;

		private Bone(String name, int parent, int tail, int boneType, int ikParent, float x, float y, float z) {
			this.name = name;
			this.parent = parent;
			this.tail = tail;
			this.boneType = boneType;
			this.ikParent = ikParent;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private final Path path;
	private final Header header;
	private final List<Vertex> vertices;
	/**
	 * Returned by the accessor as the same array, with no copy, unlike the lists.
	 */
	private final int[] faceVertexIndices;
	private final List<Material> materials;
	private final List<Bone> bones;
	private final List<String> toonTextureNames;

	private PMDFile(Path path,
					Header header,
					List<Vertex> vertices,
					int[] faceVertexIndices,
					List<Material> materials,
					List<Bone> bones,
					List<String> toonTextureNames) {
		this.path = path;
		this.header = header;
		// List.copyOf gives read-only lists, so callers cannot add to or remove from the parsed
		// sections.
		this.vertices = List.copyOf(vertices);
		this.faceVertexIndices = faceVertexIndices;
		this.materials = List.copyOf(materials);
		this.bones = List.copyOf(bones);
		this.toonTextureNames = List.copyOf(toonTextureNames);
	}

	public Path path() { return path; }

	public Header header() { return header; }

	public List<Vertex> vertices() { return vertices; }

	public int[] faceVertexIndices() { return faceVertexIndices; }

	public List<Material> materials() { return materials; }

	public List<Bone> bones() { return bones; }

	public List<String> toonTextureNames() { return toonTextureNames; }

	/**
	 * Each check throws IOException, so callers get one exception type for a wrong name, a missing
	 * file and malformed content alike.
	 */
	public static PMDFile read(Path path) throws IOException {
		if (path == null) throw new IOException("PMD path is null.");

		// Checked case-insensitively: "Model.PMD" is accepted.
		String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!name.endsWith(".pmd")) {
			throw new IOException("Not a PMD file: " + path.getFileName());
		}
		if (!Files.exists(path)) {
			throw new IOException("PMD file does not exist: " + path);
		}

		byte[] raw = Files.readAllBytes(path);
		// Files under 300 bytes are rejected before any field is read.
		if (raw.length < 300) {
			throw new IOException("PMD file too small: " + path.getFileName());
		}

		final Reader r = new Reader(raw);

		// The whole header is read before it is checked, so an invalid magic is reported together
		// with the text actually found.
		String magic = r.readFixedAscii(3);
		float version = r.readFloat();
		String modelName = r.readFixedSjis(20);
		String comment = r.readFixedSjis(256);

		if (!"Pmd".equals(magic)) {
			throw new IOException("Invalid PMD magic: " + magic);
		}
		// Accepts a version within 1e-6 of 1.0 to allow for float rounding, and rejects any other
		// value.
		if (Math.abs(version - 1.0f) > 1.0e-6f) {
			throw new IOException("Unsupported PMD version: " + version);
		}

		Header header = new Header(magic, version, modelName, comment);

		int vertexCount = r.readInt();
		if (vertexCount < 0) {
			throw new IOException("Negative PMD vertex count.");
		}
		// Each vertex record is 38 bytes; the data must be there before the list is sized.
		r.require((int) Math.min(Integer.MAX_VALUE, vertexCount * 38L), "vertices");
		List<Vertex> vertices = new ArrayList<>(vertexCount);
		for (int i = 0; i < vertexCount; i++) {
			float px = r.readFloat();
			float py = r.readFloat();
			float pz = r.readFloat();
			float nx = r.readFloat();
			float ny = r.readFloat();
			float nz = r.readFloat();
			float u = r.readFloat();
			float v = r.readFloat();
			int bone0 = r.readU16();
			int bone1 = r.readU16();
			float boneWeight = clamp01(r.readU8() / 100.0f);
			int edge = r.readU8();
			vertices.add(new Vertex(px, py, pz, nx, ny, nz, u, v, bone0, bone1, boneWeight, edge));
		}

		int faceVertexCount = r.readInt();
		if (faceVertexCount < 0) {
			throw new IOException("Negative PMD face-vertex count.");
		}
		// Each face-vertex index is a u16, so 2 bytes each; every three entries make one triangle.
		r.require((int) Math.min(Integer.MAX_VALUE, faceVertexCount * 2L), "face vertices");
		int[] faceVertexIndices = new int[faceVertexCount];
		for (int i = 0; i < faceVertexCount; i++) {
			faceVertexIndices[i] = r.readU16();
		}

		int materialCount = r.readInt();
		if (materialCount < 0) {
			throw new IOException("Negative PMD material count.");
		}
		// Each material record is 70 bytes.
		r.require((int) Math.min(Integer.MAX_VALUE, materialCount * 70L), "materials");
		List<Material> materials = new ArrayList<>(materialCount);
		for (int i = 0; i < materialCount; i++) {
			float diffuseR = r.readFloat();
			float diffuseG = r.readFloat();
			float diffuseB = r.readFloat();
			float alpha = r.readFloat();
			float specularPower = r.readFloat();
			float specularR = r.readFloat();
			float specularG = r.readFloat();
			float specularB = r.readFloat();
			float ambientR = r.readFloat();
			float ambientG = r.readFloat();
			float ambientB = r.readFloat();
			int toonIndex = r.readU8();
			int edgeFlag = r.readU8();
			int matFaceVertexCount = r.readInt();
			String textureName = r.readFixedSjis(20);

			materials.add(new Material(diffuseR, diffuseG, diffuseB, alpha, specularPower,
					specularR, specularG, specularB,
					ambientR, ambientG, ambientB,
					toonIndex, edgeFlag, matFaceVertexCount, textureName));
		}

		// Read as u16, so the count is 0..65535 and cannot be negative; there is no bulk check
		// here, and each field read checks for the end of the data on its own.
		int boneCountCanonical = r.readU16();
		List<Bone> bones = new ArrayList<>(boneCountCanonical);
		for (int i = 0; i < boneCountCanonical; i++) {
			String boneName = r.readFixedSjis(20);
			int parent = r.readU16();
			int tail = r.readU16();
			int boneType = r.readU8();
			int ikParent = r.readU16();
			float x = r.readFloat();
			float y = r.readFloat();
			float z = r.readFloat();
			bones.add(new Bone(boneName, parent, tail, boneType, ikParent, x, y, z));
		}

		// Fixed PMD toon set: "toon01.bmp".."toon10.bmp".
		List<String> toonTextureNames = new ArrayList<>(10);
		for (int i = 1; i <= 10; i++) {
			toonTextureNames.add(String.format(Locale.ROOT, "toon%02d.bmp", i));
		}

		// Runs before the PMDFile is built and uses the file name as given, while the stored path
		// is made absolute and normalized.
		logDetectedTextures(path, materials, toonTextureNames);
		return new PMDFile(path.toAbsolutePath().normalize(),
				header,
				vertices,
				faceVertexIndices,
				materials,
				bones,
				toonTextureNames);
	}

	/**
	 * Maps NaN and the infinities to 0, then limits the value to 0..1.
	 */
	private static float clamp01(float v) {
		if (!Float.isFinite(v)) return 0.0f;
		if (v < 0.0f) return 0.0f;
		if (v > 1.0f) return 1.0f;
		return v;
	}

	/**
	 * Collects names in first-seen order without duplicates, so a texture shared by many materials
	 * is logged once.
	 */
	private static void logDetectedTextures(Path path,
											List<Material> materials,
											List<String> toonTextureNames) {
		Set<String> detected = new LinkedHashSet<>();
		for (Material mat : materials) {
			if (mat == null) continue;
			addPmdMaterialTextureTokens(detected, mat.textureName);
			// toonIndex is a u8 (0..255), so only 0..9 pick a name from the ten-entry list: 0
			// gives "toon01.bmp", while 255 adds nothing.
			if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
				String toon = toonTextureNames.get(mat.toonIndex);
				if (toon != null && !toon.isBlank()) detected.add(toon);
			}
		}

		if (detected.isEmpty()) {
			FBXMoffler.LOGGER.info("[FBXMoffler] PMD texture scan '{}': no texture references found.",
					path.getFileName());
			return;
		}

		FBXMoffler.LOGGER.info("[FBXMoffler] PMD texture scan '{}': {} texture reference(s) -> {}",
				path.getFileName(), detected.size(), detected);
	}

	private static void addPmdMaterialTextureTokens(Set<String> out, String rawTextureName) {
		if (rawTextureName == null || rawTextureName.isBlank()) return;
		// Splits on a literal '*': "face.bmp*face.sph" gives "face.bmp" and "face.sph", and empty
		// or blank pieces such as those from "a.bmp**" are dropped after trimming.
		String[] parts = rawTextureName.split("\\*");
		for (String part : parts) {
			if (part == null) continue;
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				out.add(trimmed);
			}
		}
	}

	/**
	 * Sequential cursor over the file bytes; each read moves the buffer position forward, so reads
	 * must follow the file layout exactly.
	 */
	private static final class Reader {
		private final ByteBuffer bb;

		Reader(byte[] bytes) {
			// PMD numbers are little-endian, so the buffer order is set once and every getShort,
			// getInt and getFloat uses it.
			this.bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		}

		void require(int byteCount, String what) throws IOException {
			// A negative count is treated as end of data, and checking before each get means short
			// input gives an IOException instead of BufferUnderflowException.
			if (byteCount < 0 || bb.remaining() < byteCount) {
				throw new IOException("Unexpected EOF while reading PMD " + what + ".");
			}
		}

		byte[] readBytes(int byteCount) throws IOException {
			require(byteCount, "bytes");
			byte[] out = new byte[byteCount];
			bb.get(out);
			return out;
		}

		int readU8() throws IOException {
			require(1, "u8");
			// Masks the signed byte to 0..255: byte 0xFF becomes 255, not -1.
			return Byte.toUnsignedInt(bb.get());
		}

		int readU16() throws IOException {
			require(2, "u16");
			// Masks the signed short to 0..65535, so a parent index of 0xFFFF reads as 65535.
			return Short.toUnsignedInt(bb.getShort());
		}

		int readInt() throws IOException {
			require(4, "i32");
			return bb.getInt();
		}

		float readFloat() throws IOException {
			require(4, "f32");
			return bb.getFloat();
		}

		String readFixedAscii(int byteCount) throws IOException {
			byte[] bytes = readBytes(byteCount);
			return MMDFileString.sanitize(new String(bytes, StandardCharsets.US_ASCII));
		}

		/**
		 * Always uses exactly byteCount bytes, whatever the decoded text length, so the following
		 * field starts at the correct offset.
		 */
		String readFixedSjis(int byteCount) throws IOException {
			byte[] bytes = readBytes(byteCount);
			return MMDFileString.sanitize(SjisToUnicode.decode(bytes));
		}
	}
}
