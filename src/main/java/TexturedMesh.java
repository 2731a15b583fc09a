/*
 * Builds M3G geometry and draws it with one model transform. Geometry comes either from code (flat
 * quads, a flat ring, a triangle fan, a box with selectable faces) or from a little-endian model
 * resource. Each build path writes short positions and, where needed, texture coordinates into a
 * VertexBuffer, makes a TriangleStripArray from fixed or computed strip lengths, and then calls
 * initAppearance to reset culling and depth state. Callers then set texture, colour, depth and
 * culling, build the transform through setIdentity and the post* methods, and call render. Model
 * loading keeps its byte array and read cursor in static fields, so loads must not overlap.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TexturedMesh
{

  /**
   * Filled by whichever build or load method ran last; render, setColor and getVertexBuffer read
   * it, so one of those methods must run first.
   */
  protected VertexBuffer vertexBuffer;
  /**
   * Strips use implicit indices starting at 0, so each strip takes the next consecutive vertices
   * of vertexBuffer in order.
   */
  protected IndexBuffer indexBuffer;
  /**
   * Replaced by initAppearance, initTexturedAppearance or setAppearance; the culling, depth and
   * texture setters change whichever object is current.
   */
  private Appearance appearance;
  /**
   * One object reused by every Appearance this mesh builds; initAppearance and
   * initTexturedAppearance rewrite its settings instead of making a new one.
   */
  private CompositingMode compositingMode;

  /**
   * Last factors passed to postScale, reset to 1 by setIdentity; only the faceCamera path of
   * render applies them, since that path drops the transform's own scale and rotation.
   */
  private float[] scale = new float[3];

  /**
   * Angle in degrees about the y axis, applied only when faceCamera is set.
   */
  public float rotation;
  /**
   * Host-side copy of the last built vertex positions, three shorts per vertex.
   */
  protected short[]       positions;
  /**
   * Host-side copy of texture coordinates, two shorts per vertex; shiftTexCoords offsets its v
   * values only for the length of one upload.
   */
  protected short[]       texCoords;
  protected VertexArray   spareArray;
  /**
   * Set only by buildFlagged and loadModel; shiftTexCoords writes through it, so one of those two
   * must have run.
   */
  protected VertexArray   texCoordArray;

  /**
   * Static scratch for render, shared by every instance, so render calls must not run
   * concurrently.
   */
  private static float[]        matrixBuf = new float[16];
  private static float[]        matrixTmp = new float[16];

  /**
   * Model transform built by setIdentity and the post* methods; render uses it directly when
   * faceCamera is false.
   */
  private Transform transform;
  /**
   * Rebuilt from scratch on every faceCamera render.
   */
  private Transform sceneTransform = new Transform();
  public boolean faceCamera; /* Billboard this */

  /** Creates an empty mesh. */
  public TexturedMesh()
  {
    transform = new Transform();
    sceneTransform = new Transform();
    compositingMode = new CompositingMode();
  }

  public TexturedMesh(int model)
  {
    transform = new Transform();
    sceneTransform = new Transform();
    compositingMode = new CompositingMode();
    loadModel(model);
  }

  /* Reads a little-endian int from the loaded model data. */
  private static int readInt()
  {
    // Masking each byte with 0xFF stops Java's signed bytes from sign-extending; bytes 0x10 0x01
    // 0x00 0x00 give 0x10 | 0x100 = 272. Reading past the array end throws
    // ArrayIndexOutOfBoundsException.
    int r = ((bytes[readPos] & 0xFF) | ((bytes[readPos+1] & 0xFF) << 8) | ((bytes[readPos+2] & 0xFF) << 16) | ((bytes[readPos+3] & 0xFF) << 24));
    // Advances the shared cursor, so loadModel's successive calls read the fields in file order.
    readPos += 4;
    return r;
  }

  public final void loadQuads(MeshData m)
  {
    short[] data;
    // With no frame data the mesh is left untouched and keeps whatever buffers it had.
    if ((data = m.frameData) == null) return;
    // frameData[frameOffset] counts five-short records to skip; the pre-increment below then reads the
    // quad count from the slot after them.
    int i = m.frameOffset + data[m.frameOffset]*5;

    int          numQuads = data[++i];
    // Each row holds x, z, width and depth, the layout buildQuads expects.
    int quads[][] = new int[numQuads][4];
    int quad= 0;
    while (--numQuads >= 0)
    {
      // Each quad record is seven shorts, as drawSprite reads them: three skipped here, then the
      // four scaled values read by the pre-increments below.
      i += 2;
      i++;
      // Multiplying by 1280 and shifting right by 8 scales by exactly 5, since 1280 is 5 * 256; a
      // stored 12 becomes 60 and -3 becomes -15.
      int x = (data[++i] * 1280) >> 8;
      int z = (data[++i] * 1280) >> 8;
      int width = (data[++i] * 1280) >> 8;
      int depth = (data[++i] * 1280) >> 8;
      quads[quad][0] = x;
      quads[quad][1] = z;
      quads[quad][2] = width;
      quads[quad][3] = depth;
      quad++;
    }
    // Replaces the vertex and index buffers and resets the appearance.
    buildQuads(quads);
  }

  public final VertexBuffer getVertexBuffer()
  {
    return vertexBuffer;
  }

  /**
   * Each row of quads is {x, z, width, depth}, and each quad becomes its own four-vertex strip on
   * the y = 0 plane.
   */
  public final void buildQuads(int quads[][])
  {

    // 3*quads.length<<2 parses as (3*n)<<2, giving twelve shorts per quad; the next line gives
    // eight texture shorts per quad.
    positions = new short[3*quads.length<<2];
    texCoords = new short[2*quads.length<<2];

    for (int i = 0; i < quads.length; i++)
    {
      short x1 = (short) quads[i][0];
      short y1 = (short) quads[i][1];
      // Sums are cast to short, so corners beyond 32767 wrap; the row {10, 20, 30, 40} spans x 10
      // to 40 and z 20 to 60.
      short x2 = (short) (x1 + quads[i][2]);
      short y2 = (short) (y1 + quads[i][3]);

      // Corner order (x1,y1), (x2,y1), (x1,y2), (x2,y2) zigzags, so the strip's two triangles
      // cover the rectangle.
      positions[i*12  ] = x1;
      positions[i*12+1] = 0;
      positions[i*12+2] = y1;
      positions[i*12+3] = x2;
      positions[i*12+4] = 0;
      positions[i*12+5] = y1;
      positions[i*12+6] = x1;
      positions[i*12+7] = 0;
      positions[i*12+8] = y2;
      positions[i*12+9] = x2;
      positions[i*12+10]= 0;
      positions[i*12+11]= y2;

      // Texture corners follow the same order; 256 becomes 1.0 through the 1/256 scale set on the
      // buffer below.
      texCoords[  i<<3] = 0;
      texCoords[(i<<3)+1] = 0;
      texCoords[(i<<3)+2] = 256;
      texCoords[(i<<3)+3] = 0;
      texCoords[(i<<3)+4] = 0;
      texCoords[(i<<3)+5] = 256;
      texCoords[(i<<3)+6] = 256;
      texCoords[(i<<3)+7] = 256;
    }

    VertexArray positionArray;
    // Two bytes per component lets the shorts go in unchanged with position scale 1.
    positionArray = new VertexArray(positions.length/3, 3, 2);
    positionArray.set(0, positions.length/3, positions);

    VertexArray   texArray;

    texArray = new VertexArray(texCoords.length/2, 2, 2);
    texArray.set(0, texCoords.length/2, texCoords);

    vertexBuffer = new VertexBuffer();
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setDefaultColor(0xffffffff);
    vertexBuffer.setTexCoords(0, texArray, 1/256f, null);

    // buildIndices(positions, 4) gives quads.length strips of length 4, matching the per-quad
    // vertex groups.
    indexBuffer = new TriangleStripArray(0, buildIndices(positions, 4));


    initAppearance();

  }

  /**
   * Builds a flat ring in the y = 0 plane with inner radius 160 and outer radius 200, as 16
   * separate four-vertex strips.
   */
  public final void buildRing(int numSegments)
  {

    // 16 segments times 4 vertices times 3 shorts gives 192.
    positions = new short[12*4*4];

    int innerRadius = 160;
    int outerRadius = 200;
    for (int i = 0; i < 16; i++)
    {
      // Game.sin/cos values are shifted right by 12, so they carry 12 fractional bits; (i<<9)/16
      // divides the angle range 512 into 16 steps of 32.
      positions[i*12  ] = (short) ((Game.sin((i<<9)/16)*innerRadius)>>12);
      positions[i*12+1] = 0;
      positions[i*12+2] = (short) ((-Game.cos((i<<9)/16)*innerRadius)>>12);

      positions[i*12+3] = (short) ((Game.sin((i<<9)/16)*outerRadius)>>12);
      positions[i*12+4] = 0;
      positions[i*12+5] = (short) ((-Game.cos((i<<9)/16)*outerRadius)>>12);

      // The second edge uses angle step i+1, so for i = 3 the strip spans angles 96 to 128;
      // neighbouring segments repeat their shared edge vertices because each strip is separate.
      positions[i*12+6] = (short) ((Game.sin(((i+1)<<9)/16)*innerRadius)>>12);
      positions[i*12+7] = 0;
      positions[i*12+8] = (short) ((-Game.cos(((i+1)<<9)/16)*innerRadius)>>12);

      positions[i*12+9] = (short) ((Game.sin(((i+1)<<9)/16)*outerRadius)>>12);
      positions[i*12+10] = 0;
      positions[i*12+11] = (short) ((-Game.cos(((i+1)<<9)/16)*outerRadius)>>12);
    }

    VertexArray positionArray;
    positionArray = new VertexArray(positions.length/3, 3, 2);
    positionArray.set(0, positions.length/3, positions);

    // No texture coordinates are attached here, so the ring draws in the default colour set next.
    vertexBuffer = new VertexBuffer();
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setDefaultColor(0xffffffff);

    // 192 shorts / 3 / 4 gives 16 strips.
    indexBuffer = new TriangleStripArray(0, buildIndices(positions, 4));



    initAppearance();

  }

  /**
   * Builds ten triangles fanned around the origin with rim radius 37, each a separate three-vertex
   * strip.
   */
  public final void buildFan(int numSegments)
  {

    // These local arrays shadow the fields, so the positions and texCoords fields keep what an
    // earlier build left there.
    short positions[] = new short[3*3*10];
    short texCoords[] = new short[2*3*10];
    for (int i = 0; i < 10; i++)
    {
      positions[i*9  ] = 0;
      positions[i*9+1] = 0;
      positions[i*9+2] = 0;

      positions[i*9+3] = (short) ((Game.sin((i<<9)/10)*37)>>12);
      // The rim's -cos term goes into the y slot and 0 into z, so the fan lies in the x-y plane,
      // not the x-z plane the ring uses.
      positions[i*9+5] = 0;
      positions[i*9+4] = (short) ((-Game.cos((i<<9)/10)*37)>>12);

      // Angles come from integer division, so steps are 51 or 52: i = 1 gives 51, i = 3 gives 153,
      // and i = 10 reaches 512.
      positions[i*9+6] = (short) ((Game.sin(((i+1)<<9)/10)*37)>>12);
      positions[i*9+8] = 0;
      positions[i*9+7] = (short) ((-Game.cos(((i+1)<<9)/10)*37)>>12);

      // The centre maps to (0,0) and both rim vertices to (1,1) with texture scale 1.0, so each
      // triangle samples along one line of the texture.
      texCoords[i*6  ] = 0;
      texCoords[i*6+1] = 0;

      texCoords[i*6+2] = 1;
      texCoords[i*6+3] = 1;

      texCoords[i*6+4] = 1;
      texCoords[i*6+5] = 1;
    }

    VertexArray positionArray;
    positionArray = new VertexArray(positions.length/3, 3, 2);
    positionArray.set(0, positions.length/3, positions);

    VertexArray   texArray;
    texArray = new VertexArray(texCoords.length/2, 2, 2);
    texArray.set(0, texCoords.length/2, texCoords);

    vertexBuffer = new VertexBuffer();
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setTexCoords(0, texArray, 1.0f, null);
    vertexBuffer.setDefaultColor(0xffffffff);

    // 90 shorts / 3 / 3 gives 10 strips of one triangle each.
    indexBuffer = new TriangleStripArray(0, buildIndices(positions, 3));



    initAppearance();
    // These calls must follow initAppearance, which turns depth testing and front-face culling
    // back on each time it runs.
    setDepthTestOff();
    setCullingOff();

  }

  public final void buildFlagged(int flag, int renderFlags)
  {
    // flag picks one of three half-size sets, so it must be 0, 1 or 2; the box spans -HSIZE to
    // +HSIZE on each axis.
    final int HSIZEX[] = { 50, 100, 100 };
    final int HSIZEY[] = { 75, 75, 150 };
    final int HSIZEZ[] = {  50, 75, 100 };

    // Texture coordinates are scaled by 1/128, so 16 maps to 0.125 and 32 to 0.25.
    final float HWIDTHTEX = 256 * 0.5f;

/* 1 left side, 2 right side, 4 +z face, 8 bottom and -z face */
    int usePositions = 3*4;
    // Each bit adds the shorts its vertices need: the top always takes 12, bit 2 adds 6 for two
    // vertices, bits 0 and 1 add 12 each and bit 3 adds 18; renderFlags 15 gives 60 shorts, or 20
    // vertices.
    if ((renderFlags & (1<<2)) != 0) usePositions += 4*3/2;
    if ((renderFlags & (1<<0)) != 0) usePositions += 4*3;
    if ((renderFlags & (1<<1)) != 0) usePositions += 4*3;
    if ((renderFlags & (1<<3)) != 0) usePositions += 6*3;
    positions = new short[usePositions];
    // Two texture shorts for every three position shorts, one pair per vertex: 60 positions give
    // 40.
    texCoords = new short[(positions.length<<1)/3];

    int positioncount = 0;
    int texcoordcount = 0;

/* Top */
    {
      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) (-HSIZEZ[flag]);

      positions[positioncount++] = (short)HSIZEX[flag];
      positions[positioncount++] = (short)HSIZEY[flag];
      positions[positioncount++] = (short)-HSIZEZ[flag];

      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) HSIZEZ[flag];

      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) HSIZEZ[flag];

      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 20;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 20;
    }

    /* extends the top strip down the +z face */
    if ((renderFlags & (1<<2)) != 0)
    {
      // These two bottom +z vertices continue the top strip, so they must be written straight
      // after it; strip 0 then has 6 vertices.
      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 28;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 28;
    }

    // Strip 0 is the top and is always present; bits 0, 1 and 3 each add one strip, while bit 2
    // only lengthens strip 0.
    int numStrips = 1;
    if ((renderFlags & (1<<0)) != 0)
    {
      numStrips++;
      // Left side at x = -HSIZEX, as its own four-vertex strip.
      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) (-HSIZEZ[flag]);

      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (-HSIZEZ[flag]);

      positions[positioncount++] = (short) (-HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 28;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 28;
      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 32;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 32;
    }
    if ((renderFlags & (1<<1)) != 0)
    {
      numStrips++;
      // Right side at x = +HSIZEX, ordered from +z to -z.
      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (HSIZEY[flag]);
      positions[positioncount++] = (short) (-HSIZEZ[flag]);

      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (HSIZEZ[flag]);

      positions[positioncount++] = (short) (HSIZEX[flag]);
      positions[positioncount++] = (short) (-HSIZEY[flag]);
      positions[positioncount++] = (short) (-HSIZEZ[flag]);

      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 28;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 28;
      texCoords[texcoordcount++] = (short) 0;
      texCoords[texcoordcount++] = (short) 32;
      texCoords[texcoordcount++] = (short) 16;
      texCoords[texcoordcount++] = (short) 32;
    }

    if ((renderFlags & (1<<3)) != 0)
    {
      numStrips++;
      {
        // The bottom's four vertices continue up the -z face with two more, giving the last strip
        // 6 vertices.
        positions[positioncount++] = (short) (-HSIZEX[flag]);
        positions[positioncount++] = (short) (-HSIZEY[flag]);
        positions[positioncount++] = (short) (HSIZEZ[flag]);

        positions[positioncount++] = (short) (HSIZEX[flag]);
        positions[positioncount++] = (short) (-HSIZEY[flag]);
        positions[positioncount++] = (short) (HSIZEZ[flag]);

        positions[positioncount++] = (short) (-HSIZEX[flag]);
        positions[positioncount++] = (short) (-HSIZEY[flag]);
        positions[positioncount++] = (short) (-HSIZEZ[flag]);

        positions[positioncount++] = (short) (HSIZEX[flag]);
        positions[positioncount++] = (short) (-HSIZEY[flag]);
        positions[positioncount++] = (short) (-HSIZEZ[flag]);

        positions[positioncount++] = (short) (-HSIZEX[flag]);
        positions[positioncount++] = (short) (HSIZEY[flag]);
        positions[positioncount++] = (short) (-HSIZEZ[flag]);

        positions[positioncount++] = (short) (HSIZEX[flag]);
        positions[positioncount++] = (short) (HSIZEY[flag]);
        positions[positioncount++] = (short) (-HSIZEZ[flag]);

        texCoords[texcoordcount++] = (short) 16;
        texCoords[texcoordcount++] = (short) 32;
        texCoords[texcoordcount++] = (short) 0;
        texCoords[texcoordcount++] = (short) 32;
        texCoords[texcoordcount++] = (short) 16;
        texCoords[texcoordcount++] = (short) 28;
        texCoords[texcoordcount++] = (short) 0;
        texCoords[texcoordcount++] = (short) 28;

        texCoords[texcoordcount++] = (short) 16;
        texCoords[texcoordcount++] = (short) 20;
        texCoords[texcoordcount++] = (short) 0;
        texCoords[texcoordcount++] = (short) 20;
      }
    }
    // Strip lengths follow write order: 6 for strip 0 when bit 2 is set, 6 for the last strip when
    // bit 3 is set, 4 otherwise. renderFlags 15 gives {6, 4, 4, 6}, 20 vertices in all;
    // renderFlags 8 gives {4, 6}, 10 in all, matching positions.length / 3.
    final int strips[] = new int[numStrips];
    for (int i=0;i<numStrips;i++)
    {
      if ((i == 0 && ((renderFlags & (1<<2)) != 0)) ||
          (i == numStrips-1 && ((renderFlags & (1<<3)) != 0)))
      {
        strips[i] = 6;
      }
      else
      {
        strips[i] = 4;
      }
    }



    VertexArray positionArray;
    positionArray = new VertexArray(positions.length/3, 3, 2);
    positionArray.set(0, positions.length/3, positions);

    texCoordArray = new VertexArray(texCoords.length/2, 2, 2);
    texCoordArray.set(0, texCoords.length/2, texCoords);

    vertexBuffer = new VertexBuffer();
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setTexCoords(0, texCoordArray, 1 / HWIDTHTEX, null);

    // Uses the explicit list instead of buildIndices because the strip lengths differ.
    indexBuffer = new TriangleStripArray(0, strips);


    initAppearance();

  }


  private void loadModel(int ndx)
  {
    // The byte array and cursor are static, so this load replaces any earlier load's state.
    bytes = GameEngine.loadBytes(ndx);
    readPos = 0;

    // The stream starts with the vertex and face counts, each a little-endian int.
    int      numVertices = readInt();
    int      numFaces    = readInt();
    short    vertices[]  = new short[3 * numVertices];
    short    faces[]     = new short[3 * numFaces];

    for (int i = 0; i < numVertices; i++)
    {
      // The file's second value is negated into z and its third goes into y, swapping the y and z
      // axes; each int is truncated to short.
      vertices[i * 3] = (short) readInt();
      vertices[i * 3 + 2] = (short) (-readInt());
      vertices[i * 3 + 1] = (short) readInt();
    }

    for (int i = 0; i < numFaces; i++)
    {
      // Face entries are vertex indices, three per face.
      faces[i * 3] = (short) readInt();
      faces[i * 3 + 1] = (short) readInt();
      faces[i * 3 + 2] = (short) readInt();
    }


    int      numTexCoords = readInt();
    short    texCoords[] = new short[numTexCoords << 1];

    for (int i = 0; i < numTexCoords; i++)
    {
      texCoords[i << 1] = (short) (readInt());
      // v is flipped as 256 - v, so a stored 0 becomes 256, which is 1.0 after the 1/256 texture
      // scale.
      texCoords[ (i << 1) + 1] = (short) (256 - readInt());
    }

    int      numFTC       = readInt();
    // Texture-coordinate indices, three per face, in the same order as the vertex indices.
    int      faceTexCoord[] = new int[numFTC * 3];

    for (int i = 0; i < numFTC; i++)
    {
      faceTexCoord[i * 3] = readInt();
      faceTexCoord[i * 3 + 1] = readInt();
      faceTexCoord[i * 3 + 2] = readInt();
    }

    // Faces are expanded into unindexed triangles: nine position shorts and six texture shorts per
    // face.
    positions = new short[numFaces * 3 * 3];
    this.texCoords = new short[numFaces * 3 << 1];
    short v;

    for (int i = 0; i < (positions.length / 9); i++)
    {
      v = faces[i * 3];
      // The second and third corners are swapped, reversing each face's winding relative to the
      // file; face {0, 1, 2} is emitted as vertices 0, 2, 1.
      short v2 = faces[i * 3 + 2];
      short v3 = faces[i * 3 + 1];

      int ftc1 = -1, ftc2 = -1, ftc3 = -1;

      if (numFTC > 0)
      {
        ftc1 = faceTexCoord[i * 3];
        // Texture indices get the same swap, so they stay paired with their vertices.
        ftc2 = faceTexCoord[i * 3 + 2];
        ftc3 = faceTexCoord[i * 3 + 1];
      }

      positions[i * 9] = vertices[v * 3];
      positions[i * 9 + 1] = vertices[v * 3 + 1];
      positions[i * 9 + 2] = vertices[v * 3 + 2];
      positions[i * 9 + 3] = vertices[v2 * 3];
      positions[i * 9 + 4] = vertices[v2 * 3 + 1];
      positions[i * 9 + 5] = vertices[v2 * 3 + 2];
      positions[i * 9 + 6] = vertices[v3 * 3];
      positions[i * 9 + 7] = vertices[v3 * 3 + 1];
      positions[i * 9 + 8] = vertices[v3 * 3 + 2];

      // Without texture coordinates the texture array stays zero and is not attached to the buffer
      // below.
      if (numTexCoords > 0)
      {
        this.texCoords[i * 6] = texCoords[ftc1 << 1];
        this.texCoords[i * 6 + 1] = texCoords[ (ftc1 << 1) + 1];
        this.texCoords[i * 6 + 2] = texCoords[ftc2 << 1];
        this.texCoords[i * 6 + 3] = texCoords[ (ftc2 << 1) + 1];
        this.texCoords[i * 6 + 4] = texCoords[ftc3 << 1];
        this.texCoords[i * 6 + 5] = texCoords[ (ftc3 << 1) + 1];
      }
    }

    VertexArray positionArray;
    positionArray = new VertexArray(positions.length / 3, 3, 2);
    positionArray.set(0, positions.length / 3, positions);

    texCoordArray = new VertexArray(this.texCoords.length / 2, 2, 2);
    texCoordArray.set(0, this.texCoords.length / 2, this.texCoords);

    vertexBuffer = new VertexBuffer();
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setDefaultColor(0xffffffff);
    if (numTexCoords > 0)
    {
      vertexBuffer.setTexCoords(0, texCoordArray, 1 / 256f, null);
    }

    // Each face becomes its own three-vertex strip.
    indexBuffer = new TriangleStripArray(0, buildIndices(positions, 3));

    initAppearance();

  }

  /**
   * Shared by every instance; loadModel sets them and readInt reads from them.
   */
  private static byte[] bytes;
  private static int readPos;

  /**
   * Sets the colour, as 0xAARRGGBB, used for vertices that have no per-vertex colour.
   */
  public final void setColor(int aRGB)
  {
    vertexBuffer.setDefaultColor(aRGB);
  }

  /**
   * Creates a fresh Appearance with front-face culling and opaque, depth-tested compositing; a
   * texture set earlier is lost with the old Appearance.
   */
  protected final void initAppearance()
  {
    compositingMode.setBlending(CompositingMode.REPLACE);
    compositingMode.setDepthTestEnable(true);
    compositingMode.setDepthWriteEnable(true);
    compositingMode.setAlphaWriteEnable(false);
    PolygonMode polygonMode;
    polygonMode = new PolygonMode();
    polygonMode.setCulling(PolygonMode.CULL_FRONT);

    appearance = new Appearance();
    appearance.setPolygonMode(polygonMode);
    appearance.setCompositingMode(compositingMode);
  }

  /**
   * Installs a new PolygonMode with culling off; the next initAppearance restores front-face
   * culling.
   */
  public final void setCullingOff()
  {
    PolygonMode polygonMode;
    polygonMode = new PolygonMode();
    polygonMode.setCulling(PolygonMode.CULL_NONE);
    appearance.setPolygonMode(polygonMode);
  }

  /**
   * Restores opaque depth-tested settings and also attaches this mesh's CompositingMode to an
   * appearance supplied through setAppearance.
   */
  public final void setDepthTestOn()
  {
    compositingMode.setBlending(CompositingMode.REPLACE);
    compositingMode.setDepthTestEnable(true);
    compositingMode.setDepthWriteEnable(true);
    compositingMode.setAlphaWriteEnable(false);
    appearance.setCompositingMode(compositingMode);
  }

  /**
   * Like setDepthTestOn, but depth test and depth write are off, so the mesh draws over what is
   * already there and leaves the depth buffer unchanged.
   */
  public final void setDepthTestOff()
  {
    compositingMode.setBlending(CompositingMode.REPLACE);
    compositingMode.setDepthTestEnable(false);
    compositingMode.setDepthWriteEnable(false);
    compositingMode.setAlphaWriteEnable(false);
    appearance.setCompositingMode(compositingMode);
  }

  /**
   * Static and tied to no mesh; the texture is RGB, so image alpha is dropped. FUNC_ADD adds
   * texture colour to the fragment colour, and FUNC_REPLACE uses the texture colour. Attach the
   * result with setTexture.
   */
  public final static Texture2D createTexture(int resid, boolean alphaThreshold)
  {
    // Passes 65536 as an argument to Assets.loadImage.
    final Image image = Assets.loadImage(resid, 0, 65536);
    Image2D image2D;
    image2D = new Image2D(Image2D.RGB, image);
    Texture2D texture2D;
    texture2D = new Texture2D(image2D);
    texture2D.setBlending(alphaThreshold ? Texture2D.FUNC_ADD : Texture2D.FUNC_REPLACE);

    return texture2D;
  }

  /**
   * Binds the texture to unit 0; the next initAppearance replaces the appearance and loses it, so
   * call this after building.
   */
  public final void setTexture(Texture2D texture2D)
  {
    appearance.setTexture(0, texture2D);
  }

  /**
   * Builds a new alpha-blended appearance with an RGBA texture on unit 0, depth test and write
   * off, alpha write on and front faces culled. It changes the shared compositingMode, so a later
   * setDepthTestOn switches blending back to REPLACE.
   */
  public final void initTexturedAppearance(int resid)
  {

    final Image image = Assets.loadImage(resid, 0, 65536);

    Image2D image2D;
    image2D = new Image2D(Image2D.RGBA, image);

    Texture2D texture2D;
    texture2D = new Texture2D(image2D);
    texture2D.setBlending(Texture2D.FUNC_REPLACE);

    compositingMode.setBlending(CompositingMode.ALPHA);
    compositingMode.setDepthTestEnable(false);
    compositingMode.setDepthWriteEnable(false);
    compositingMode.setAlphaWriteEnable(true);
    PolygonMode polygonMode;
    polygonMode = new PolygonMode();
    polygonMode.setCulling(PolygonMode.CULL_FRONT);

    appearance = new Appearance();
    appearance.setTexture(0, texture2D);
    appearance.setPolygonMode(polygonMode);
    appearance.setCompositingMode(compositingMode);
  }


  public final void setAppearance(Appearance appearance2)
  {
    appearance = appearance2;
  }

  /**
   * Splits the vertices into equal strips of step vertices; integer division drops any remainder,
   * so 20 vertices with step 3 give 6 strips.
   */
  private final static int[] buildIndices(short[] pos, int step)
  {
    int strips[] = new int[pos.length / 3 / step];

    for (int j = 0; j < strips.length; j++)
    {
      strips[j] = step;
    }

    return strips;
  }

  /**
   * Resets both the transform and the recorded scale, so the billboard path starts from scale 1.
   */
  public final void setIdentity()
  {
    scale[1] = scale[2] = scale[0] = 1.0f;
    transform.setIdentity();
  }

  public final void postTranslate(float x, float y, float z)
  {
    // Components within 0.0001 of zero become exactly 0: 0.00005 becomes 0, while 0.0002 passes
    // through.
    if (x < 0.0001f && x > -0.0001f) x = 0;
    if (y < 0.0001f && y > -0.0001f) y = 0;
    if (z < 0.0001f && z > -0.0001f) z = 0;
    transform.postTranslate(x, y, z);
  }

  public final void postRotateQuat(float x, float y, float z, float w)
  {
    // Post-multiplies the transform by the quaternion rotation (x, y, z, w).
    transform.postRotateQuat(x, y, z, w);
  }

  /**
   * Adds offset to every v coordinate, uploads the result (VertexArray.set copies it), then
   * subtracts it again so texCoords keeps its base values and offsets do not add up. Shifting by
   * 16 moves v by 0.125 with buildFlagged's 1/128 scale, or by 0.0625 with loadModel's 1/256.
   */
  public final void shiftTexCoords(int offset)
  {
    for (int i = 0; i < texCoords.length / 2; i++)
    {
      texCoords[ (i << 1) + 1] += offset;
    }

    texCoordArray.set(0, texCoords.length / 2, texCoords);

    for (int i = 0; i < texCoords.length / 2; i++)
    {
      texCoords[ (i << 1) + 1] -= offset;
    }
  }


  
  /**
   * With faceCamera false the transform is used as built; otherwise only its translation is kept,
   * combined with the view rotation, then scale, a 90 degree turn about x and rotation degrees
   * about y.
   */
  public final void render()
  {
    if (faceCamera)
    {
      // grab the camera matrix
      transform.get(matrixTmp);
      // Transform.get fills the array in row-major order, so indices 3, 7 and 11 hold the
      // translation column.
      Fader.getViewTransform().get(matrixBuf);

      // keep the camera's rotation but take this mesh's translation
      matrixBuf[3] = matrixTmp[3];
      matrixBuf[7] = matrixTmp[7];
      matrixBuf[11] = matrixTmp[11];

      // use it as the model transform
      sceneTransform.set(matrixBuf);

      // Because these post-multiply, vertices get the y rotation first, then the 90 degree turn
      // about x, then the scale.
      sceneTransform.postScale(scale[0], scale[1], scale[2]);
      sceneTransform.postRotate(90, 1, 0, 0);

      // rotate about the y-axis
      sceneTransform.postRotate(rotation, 0, 1, 0);
      Fader.getGraphics3D().render(vertexBuffer, indexBuffer, appearance, sceneTransform);
    }
    else
    {
    	Fader.getGraphics3D().render(vertexBuffer, indexBuffer, appearance, transform);
    }
  }

  public final void postRotate(float turnFraction, float x, float y, float z)
  {
    // turnFraction is a fraction of a turn: 0.25 rotates by 90 degrees.
    transform.postRotate(turnFraction * 360, x, y, z);
  }

  /**
   * Records only the latest factors, not their product: postScale(2,2,2) then postScale(3,3,3)
   * scales the transform by 6 but leaves scale at 3.
   */
  public final void postScale(float x, float y, float z)
  {
    transform.postScale(x, y, z);
    scale[0] = x;
    scale[1] = y;
    scale[2] = z;
  }

}
