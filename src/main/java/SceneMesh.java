/*
 * Builds and updates the vertex data of one M3G mesh made of many small boxes or flat quads,
 * packed into short arrays inherited from TexturedMesh. Callers fill the arrays with buildTile or
 * buildFigure at chosen vertex offsets, set stripCount, then call updateBuffers (tile layout,
 * cached strips) or buildStrip (figure layout, new strips) to upload positions and texture
 * coordinates and pick the index buffer. initBuffers or allocateLargeBuffers must run first, since
 * the upload methods and setFrame use the arrays they create. Texture coordinates are stored as
 * halved pixel offsets into a 256 pixel texture and scaled back on upload.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SceneMesh extends TexturedMesh {

	/**
	 * Number of tiles or figures the next upload draws; updateBuffers uses it to index stripCache,
	 * so there it must lie between 1 and 49, and buildStrip emits this many strip groups.
	 */
	public int stripCount;
	/**
	 * Frame whose texture offset the stored texture coordinates currently include; setFrame shifts
	 * from it, and it starts at 0.
	 */
	private int currentFrame;

	/**
	 * Pixel (u, v) pairs, 26 in all, read at frame * 2 and frame * 2 + 1; frame 12, for example,
	 * gives (128, 64).
	 */
	public static final short[] spritePositions = {
		0, 0, 32, 0, 64, 0, 96, 0, 128, 0,
		160, 0, 192, 0, 224, 0, 0, 64, 32, 64,
		64, 64, 96, 64, 128, 64, 160, 64, 192, 64,
		224, 64, 32, 192, 224, 128, 0, 192, 32, 128,
		64, 128, 96, 128, 128, 128, 160, 128, 192, 128, 0, 128};

	/**
	 * Shared by all instances and built once; entry n holds n repeats of the 6, 4, 4 strip
	 * pattern, and entry 0 is never filled.
	 */
	private static TriangleStripArray[] stripCache;

	/**
	 * Writes one box of 14 vertices starting at vertex index: a 6 vertex strip (top then front), a
	 * 4 vertex left strip and a 4 vertex right strip. The cached strips read vertices
	 * consecutively from 0, so tile k lines up with them only when written at index k * 14.
	 */
	public final void buildTile(int centerX, int centerY, int centerZ, int waterLevel, int tileType, int index) {
		int[] halfWidths = {50, 100, 100};
		int[] halfDepths = {75, 75, 150};
		int[] heights = {50, 75, 100};
		// waterLevel 2, 1 and 0 map to levels 0, 1 and 2, from the smallest box to the largest;
		// other values fall outside the size tables.
		int level = 2 - waterLevel;
		int dynamicHeight = 0;
		if (tileType == 25) { // Top face bobs up and down over a 5 second period
			int time = (int) (System.currentTimeMillis() % 5000);
			// At time 2500 the sine is 1, so wave is 1.7 and on level 2 the top rises by 100 * 1.7
			// = 170 units.
			float wave = 1.7F * (float) Math.abs(Math.sin(Math.PI * time / 5000));
			dynamicHeight = (int) (heights[level] * wave);
		}

		// Calculate UVs
		short u1 = spritePositions[tileType << 1];
		short v1 = spritePositions[(tileType << 1) + 1];
		// Coordinates are halved here and the upload scale of 1/128 maps them back onto the 256
		// pixel texture: u1 = 32 is stored as 16 and reaches the renderer as 0.125. The sides
		// sample rows 56 to 64 of the cell, the top rows 0 to 40.
		short u1h = (short) (u1 >> 1), u2h = (short) ((u1 + 32) >> 1);
		short v1h = (short) ((v1 + 56) >> 1), v2h = (short) ((v1 + 64) >> 1);

		short uTopLeft = (short) (u1 >> 1), vTopLeft = (short) (v1 >> 1);
		short uTopRight = (short) ((u1 + 32) >> 1), vTopRight = (short) ((v1 + 40) >> 1);
		short uBottomLeft = (short) (u1 >> 1), vBottomLeft = (short) ((v1 + 56) >> 1);
		short uBottomRight = (short) ((u1 + 32) >> 1), vBottomRight = (short) ((v1 + 64) >> 1);

		// Three position shorts and two texture shorts per vertex, so both offsets derive from the
		// same vertex index.
		int pos = index * 3;
		int texIdx = index << 1;

		// Top Face
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ - halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ - halfDepths[level]);
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ + halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ + halfDepths[level]);

		texCoords[texIdx++] = uTopLeft;
		texCoords[texIdx++] = vTopLeft;
		texCoords[texIdx++] = uTopRight;
		texCoords[texIdx++] = vTopLeft;
		texCoords[texIdx++] = uTopLeft;
		texCoords[texIdx++] = vTopRight;
		texCoords[texIdx++] = uTopRight;
		texCoords[texIdx++] = vTopRight;

		// Front Face (continues the top strip)
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos++] = (short) (centerZ + halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos++] = (short) (centerZ + halfDepths[level]);

		texCoords[texIdx++] = uBottomLeft;
		texCoords[texIdx++] = vBottomLeft;
		texCoords[texIdx++] = uBottomRight;
		texCoords[texIdx++] = vBottomLeft;

		// Left Face
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ - halfDepths[level]);
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ + halfDepths[level]);
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos++] = (short) (centerZ - halfDepths[level]);
		positions[pos++] = (short) (centerX - halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos++] = (short) (centerZ + halfDepths[level]);

		texCoords[texIdx++] = u1h;
		texCoords[texIdx++] = v1h;
		texCoords[texIdx++] = u2h;
		texCoords[texIdx++] = v1h;
		texCoords[texIdx++] = u1h;
		texCoords[texIdx++] = v2h;
		texCoords[texIdx++] = u2h;
		texCoords[texIdx++] = v2h;

		// Right Face
		positions[pos++] = (short) (centerX + halfWidths[level]);
		// Same layout as the left face at x = centerX + halfWidth, but each top and bottom pair
		// lists +z before -z, mirroring the left strip's vertex order.
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ + halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY + heights[level] + dynamicHeight);
		positions[pos++] = (short) (centerZ - halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos++] = (short) (centerZ + halfDepths[level]);
		positions[pos++] = (short) (centerX + halfWidths[level]);
		positions[pos++] = (short) (centerY - heights[level]);
		positions[pos] = (short) (centerZ - halfDepths[level]);

		texCoords[texIdx++] = uBottomLeft;
		texCoords[texIdx++] = vBottomLeft;
		texCoords[texIdx++] = uBottomRight;
		texCoords[texIdx++] = vBottomLeft;
		texCoords[texIdx++] = uBottomLeft;
		texCoords[texIdx++] = vBottomRight;
		texCoords[texIdx++] = uBottomRight;
		texCoords[texIdx] = vBottomRight;
	}

	/**
	 * Builds the strip cache on the first call from any instance, then gives this mesh room for
	 * 700 vertices, which is 50 tiles of 14; the VertexArray component size 2 matches the short
	 * arrays.
	 */
	public final void initBuffers() {
		// Pre-calculate strip cache
		if (stripCache == null) {
			stripCache = new TriangleStripArray[50];
			for (int i = 1; i < 50; i++) {
				// One 6, 4, 4 strip pattern per tile
				int[] indices = new int[i * 3];
				int idx = 0;
				for (int j = 0; j < i; j++) {
					indices[idx++] = 6;
					indices[idx++] = 4;
					indices[idx++] = 4;
				}
				stripCache[i] = new TriangleStripArray(0, indices);
			}
		}
		positions = new short[2100];
		texCoords = new short[1400];
		spareArray = new VertexArray(positions.length / 3, 3, 2);
		texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		vertexBuffer = new VertexBuffer();
	}

	/**
	 * Uploads every vertex of the arrays, used or not, then picks the cached strip array for
	 * stripCount tiles; vertices past the last strip are uploaded but not drawn.
	 */
	public final void updateBuffers() {
		float texHalfSize = 256.0F * 0.5F;

		spareArray.set(0, positions.length / 3, positions);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		vertexBuffer.setPositions(spareArray, 1.0f, null);
		// texHalfSize is 128, so a stored 64 becomes 0.5 of the texture width.
		vertexBuffer.setTexCoords(0, texCoordArray, 1.0F / texHalfSize, null);

		indexBuffer = stripCache[stripCount];
	}

	/**
	 * Sets appearance 0 on every call, even when the frame is unchanged, then moves all texture
	 * coordinates by the difference between the two frames' halved offsets and re-uploads them.
	 */
	public final void setFrame(int frame) {
		setAppearance(Appearances.appearances[0]);

		if (frame == currentFrame) {
			return; // Already in this frame
		}
		// Halved texture offsets of the old and the new frame
		short oldU = (short) (spritePositions[currentFrame << 1] >> 1);
		short oldV = (short) (spritePositions[(currentFrame << 1) + 1] >> 1);
		short newU = (short) (spritePositions[frame << 1] >> 1);
		short newV = (short) (spritePositions[(frame << 1) + 1] >> 1);

		// From frame 0 (0, 0) to frame 1 (32, 0), every u grows by 16 and every v by 0; entries no
		// tile or figure has written shift too.
		for (int i = 0; i < texCoords.length; i += 2) {
			texCoords[i] += newU - oldU;
			texCoords[i + 1] += newV - oldV;
		}
		texCoordArray.set(0, texCoords.length / 2, texCoords);
		currentFrame = frame;
	}

	/**
	 * Room for 2700 vertices: 270 boat figures of 10 vertices or 675 flat quads of 4; the strip
	 * cache is left alone, as buildStrip makes its own strips.
	 */
	public final void allocateLargeBuffers() {
		positions = new short[8100];
		texCoords = new short[5400];
		spareArray = new VertexArray(positions.length / 3, 3, 2);
		texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		vertexBuffer = new VertexBuffer();
	}

	/**
	 * Writes one figure using frame 12's texture cell. A boat takes 10 vertices at index * 10, a 6
	 * vertex strip (top quad plus front edge) and a 4 vertex side strip; anything else is a flat 4
	 * vertex quad at index * 4 with no texture coordinates written. Only the sign of tiltRatio is
	 * read.
	 */
	public final void buildFigure(int centerX, int centerY, int groundHeight, int index, boolean isBoat, float tiltRatio) {
		// Calculate UVs
		int u = spritePositions[12 << 1];
		int v = spritePositions[(12 << 1) + 1];
		// Side quad
		short u1 = (short) u, u2 = (short) (u + 32);
		short v1 = (short) (v + 56), v2 = (short) (v + 64);
		// Top quad
		short u3 = (short) u, u4 = (short) (u + 32);
		short v3 = (short) v, v4 = (short) (v + 40);
		// Front edge
		short u5 = (short) u, u6 = (short) (u + 32);
		short v5 = (short) (v + 56);

		short u1h = (short) (u1 >> 1), u2h = (short) (u2 >> 1);
		short v1h = (short) (v1 >> 1), v2h = (short) (v2 >> 1);
		short u3h = (short) (u3 >> 1), u4h = (short) (u4 >> 1);
		short v3h = (short) (v3 >> 1), v4h = (short) (v4 >> 1);
		short u5h = (short) (u5 >> 1), u6h = (short) (u6 >> 1);
		short v5h = (short) (v5 >> 1);

		if (isBoat) {
			// 30 position shorts and 20 texture shorts make the 10 vertices, matching the 6, 4
			// groups buildStrip emits when isVertical is true.
			int posIdx = index * 30;
			int texIdx = index * 20;

			// Top quad at the given height
			positions[posIdx++] = (short) (centerX - 40);
			// The top quad sits at y = -groundHeight while the front edge and side bottoms stay at
			// y = 0.
			positions[posIdx++] = (short) (-groundHeight);
			positions[posIdx++] = (short) (centerY + 20);
			positions[posIdx++] = (short) (centerX + 40);
			positions[posIdx++] = (short) (-groundHeight);
			positions[posIdx++] = (short) (centerY + 20);
			positions[posIdx++] = (short) (centerX - 40);
			positions[posIdx++] = (short) (-groundHeight);
			positions[posIdx++] = (short) (centerY - 20);
			positions[posIdx++] = (short) (centerX + 40);
			positions[posIdx++] = (short) (-groundHeight);
			positions[posIdx++] = (short) (centerY - 20);

			texCoords[texIdx++] = u3h;
			texCoords[texIdx++] = v3h;
			texCoords[texIdx++] = u4h;
			texCoords[texIdx++] = v3h;
			texCoords[texIdx++] = u3h;
			texCoords[texIdx++] = v4h;
			texCoords[texIdx++] = u4h;
			texCoords[texIdx++] = v4h;

			// Front edge down to the ground
			positions[posIdx++] = (short) (centerX - 40);
			positions[posIdx++] = 0;
			positions[posIdx++] = (short) (centerY - 20);
			positions[posIdx++] = (short) (centerX + 40);
			positions[posIdx++] = 0;
			positions[posIdx++] = (short) (centerY - 20);

			texCoords[texIdx++] = u5h;
			texCoords[texIdx++] = v5h;
			texCoords[texIdx++] = u6h;
			texCoords[texIdx++] = v5h;

			// Side quad, on the left or the right depending on the tilt sign
			if (tiltRatio >= 0) {
				positions[posIdx++] = (short) (centerX - 40);
				positions[posIdx++] = 0;
				positions[posIdx++] = (short) (centerY + 20);
				positions[posIdx++] = (short) (centerX - 40);
				positions[posIdx++] = (short) (-groundHeight);
				positions[posIdx++] = (short) (centerY + 20);
				positions[posIdx++] = (short) (centerX - 40);
				positions[posIdx++] = 0;
				positions[posIdx++] = (short) (centerY - 20);
				positions[posIdx++] = (short) (centerX - 40);
				positions[posIdx++] = (short) (-groundHeight);
				positions[posIdx] = (short) (centerY - 20);
			} else {
				positions[posIdx++] = (short) (centerX + 40);
				positions[posIdx++] = (short) (-groundHeight);
				positions[posIdx++] = (short) (centerY + 20);
				positions[posIdx++] = (short) (centerX + 40);
				positions[posIdx++] = 0;
				positions[posIdx++] = (short) (centerY + 20);
				positions[posIdx++] = (short) (centerX + 40);
				positions[posIdx++] = (short) (-groundHeight);
				positions[posIdx++] = (short) (centerY - 20);
				positions[posIdx++] = (short) (centerX + 40);
				positions[posIdx++] = 0;
				positions[posIdx] = (short) (centerY - 20);
			}

			texCoords[texIdx++] = u2h;
			texCoords[texIdx++] = v1h;
			texCoords[texIdx++] = u2h;
			texCoords[texIdx++] = v2h;
			texCoords[texIdx++] = u1h;
			texCoords[texIdx++] = v1h;
			texCoords[texIdx++] = u1h;
			texCoords[texIdx] = v2h;
		} else {
			// Texture coordinates at these slots keep whatever values they already held.
			int posIdx = index * 12;

			// Flat quad on the ground
			positions[posIdx++] = (short) (centerX - 40);
			positions[posIdx++] = 0;
			positions[posIdx++] = (short) (centerY + 20);
			positions[posIdx++] = (short) (centerX + 40);
			positions[posIdx++] = 0;
			positions[posIdx++] = (short) (centerY + 20);
			positions[posIdx++] = (short) (centerX - 40);
			positions[posIdx++] = 0;
			positions[posIdx++] = (short) (centerY - 20);
			positions[posIdx++] = (short) (centerX + 40);
			positions[posIdx++] = 0;
			positions[posIdx] = (short) (centerY - 20);
		}
	}

	/**
	 * Uploads like updateBuffers but allocates a new strip array on each call. With isVertical and
	 * stripCount 3, the lengths are 6, 4, 6, 4, 6, 4, covering vertices 0 to 29 as three boats;
	 * otherwise three strips of 4 cover vertices 0 to 11 as three flat quads.
	 */
	public final void buildStrip(boolean isVertical) {
		float texHalfSize = 256.0F * 0.5F;

		spareArray.set(0, positions.length / 3, positions);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		vertexBuffer.setPositions(spareArray, 1.0f, null);
		vertexBuffer.setTexCoords(0, texCoordArray, 1.0F / texHalfSize, null);

		// Build TriangleStripArray
		int[] indices;
		if (isVertical) {
			indices = new int[stripCount << 1];
			int idx = 0;
			for (int j = 0; j < stripCount; j++) {
				indices[idx++] = 6;
				indices[idx++] = 4;
			}
		} else {
			indices = new int[stripCount];
			int idx = 0;
			for (int j = 0; j < stripCount; j++) {
				indices[idx++] = 4;
			}
		}

		indexBuffer = new TriangleStripArray(0, indices);
	}
}
