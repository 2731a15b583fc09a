/*
 * Keeps the presentation layer of a match as static state. It loads meshes, textures and sprites
 * in numbered stages, turns game events into timed visual effects, advances those timers, eases a
 * camera, and paints each frame with lcdui and the M3G API. handleEvent and a few public setters
 * fill small fixed ring buffers (bursts, effect slots, number pop-ups, particles) and set message
 * and phase state; update advances its timers by a fixed step of 25 per call and moves the camera;
 * render reads all of it, together with Game's fields, to draw a 2D backdrop, a 3D pass between
 * Fader.bindTarget and Fader.releaseTarget, and a 2D HUD on top. initialize must run before any
 * reset-style call because it allocates the particle table, buildStrings must run before any text
 * is shown, and loadStage 0 to 9 must run before render or the draw helpers, since they use
 * objects created across those stages. render writes tankPositions, and update uses the positions
 * from the latest render to place shield trails.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class Appearances {

    /**
     * Screen size in pixels; set in initialize and refreshed from GameEngine at the start of every
     * render, so helpers called from render, such as terrainColor and drawStripes, see the current
     * size.
     */
    private static int viewWidth;

    private static int viewHeight;

    /**
     * Letter glyphs for messageText: the frame index is the character minus 'A', and render uses
     * frameData[4] as the upper bound on glyph frames.
     */
    private static MeshData fontSprite;

    /**
     * Digit glyphs: frames 0 to 9 are the digits, frame 10 is drawn in front of positive centre
     * numbers and pop-ups, and frame 11 in front of negative ones. initialize also builds one 3D
     * quad per frame into cellNodes.
     */
    public static MeshData numberSprite;

    public static MeshData popupSprite;

    public static MeshData iconSprite;

    public static MeshData sparkSprite;

    /**
     * One textured quad per numberSprite frame, indexed by digit in drawNumber; render tints all
     * of them with the same HUD colour each frame.
     */
    private static TexturedMesh[] cellNodes;

    /**
     * Shared homogeneous point (x, y, z, 1) handed to Fader.project; callers read the screen x and
     * y back from elements 0 and 1, so each caller must read its result before the next
     * projection.
     */
    private static float[] tmpPoint = new float[4];

    /**
     * Indexed by zone, then slot. loadParticles fills slot 7 of zones 0 and 1 and slots 0, 5 and 7
     * of zone 2; render reads slot 7, using zone 0 for size-3 units, zone 1 for size 2 and zone 2
     * for everything else.
     */
    public static SceneMesh[][] effectParticles;

    public static TexturedMesh shadowNode;

    public static TexturedMesh glowNode;

    /**
     * Set to 1500 when a kind-1 unit effect fires and counted down by 25 per update; render's
     * plane fly-back uses flashTimer / 1500 as its progress.
     */
    private static int flashTimer;

    /**
     * Per-frame list of unit sprites at five ints each (atlas frame, x, y, z, zone), so it holds
     * 60 entries. spriteCount is its fill level, and render turns at most 50 entries into tiles.
     */
    private static int[] spriteBuffer = new int[300];

    private static SceneMesh particleSystem;

    private static int spriteCount;

    /**
     * Sized to textureIds.length, but loadAppearances sets only element 0. That element is the
     * atlas appearance used by particleSystem and restored on effect nodes after their mask pass.
     */
    public static Appearance[] appearances;

    /**
     * Untextured appearance sharing the atlas appearance's REPLACE blending, depth test and write,
     * and front-face culling; render uses it for the fading draw of each effect slot.
     */
    public static Appearance maskAppearance;

    /**
     * Per-player flash time in ms, set to 300 by flashHit and decayed by 25 per update. render and
     * updateSky turn four entries into blends toward white, one per backdrop colour.
     */
    public static int[] hitFlash = new int[4];

    /**
     * Set by loadStage(10). After that, every loadStage call returns without doing anything, so a
     * stage skipped before stage 10 is not built later.
     */
    private static boolean texturesLoaded = false;

    private static TexturedMesh leftNode;

    private static TexturedMesh rightNode;

    public static TexturedMesh flameNode;

    public static TexturedMesh barrelNode;

    public static TexturedMesh barrelTipNode;

    /**
     * Camera-shake time left in ms. update caps its strength at 500, and terrainColor also
     * lightens the backdrop by up to 30 per channel from it.
     */
    public static int shakeTimer;

    /**
     * Sixteen full-width translucent stripes of rising alpha, built in loadStage(0); drawStripes
     * tiles one of them down the screen.
     */
    private static Image[] shadeImages;

    private static Transform tempTransform = new Transform();

    /**
     * Integer world position of each of the three players from the last render; update reads it
     * every fourth call to spawn shield trails at that spot.
     */
    private static int[][] tankPositions = new int[3][3];

    private static Sky skyBackdrop;

    /**
     * Random offset recomputed on every update, and zero when neither shakeTimer nor
     * Game.bigBallTime is active. It is added in eyeXTarget and eyeZTarget, and again in
     * applyCamera and drawSun.
     */
    public static float cameraShakeX;

    public static float cameraShakeY;

    /**
     * Position of the planes drawn over a kind-1 unit in the latest render. bombArcY and bombArcZ
     * hold the heights of the first and second plane, and the actionPending fly-back starts from
     * these values.
     */
    private static int bombX;

    private static int bombArcY;

    private static int bombZ;

    private static int bombArcZ;

    private static TexturedMesh rangeNode;

    private static TexturedMesh rocketNode;

    private static TexturedMesh planeNode;

    private static TexturedMesh markerNode;

    public static TexturedMesh crosshairNode;

    private static TexturedMesh reticleNode;

    private static TexturedMesh groundNode;

    /**
     * Seven slots, of which loadGround fills 0 to 5. drawSky uses slot 0, drawMoon and shadowNode
     * use slot 5, and drawSun picks slots through layerOrder, which names 0 to 3.
     */
    private static Texture2D[] groundTextures;

    /**
     * Indexed by currentColorIndex in render for the body of a player while no shield is up.
     */
    private static Texture2D[] tankTextures;

    /**
     * Four animation frames swapped onto tankBodyNode while a shield is up, played 0, 1, 2, 3, 3,
     * 2, 1, 0 over each second of globalTime.
     */
    private static Texture2D[] flagTextures;

    /**
     * Accumulated by advanceScroll. drawSky derives both its orbiting camera and its ground
     * texture offset from this value.
     */
    public static int scrollPosition;

    /**
     * Counts down 25 per update. On reaching zero it is reset to 100 and shield trails are
     * spawned, so trails appear on every fourth update.
     */
    private static int shakeCooldown;

    private static TexturedMesh aimNode;

    private static TexturedMesh ringNode;

    public static TexturedMesh cloudNode;

    public static TexturedMesh cloudNodeBack;

    public static Texture2D cloudTexture;

    private static TexturedMesh craterNode;

    private static TexturedMesh trailNodeA;

    private static TexturedMesh trailNodeB;

    private static TexturedMesh turretBaseNode;

    /**
     * Grows by 25 per update. During scene events 14 and 15, or a speed boost, passing 100 spawns
     * a screen-space particle and restarts the count. That happens on every fifth update (25, 50,
     * 75, 100, 125).
     */
    private static int blinkTimer;

    public static TexturedMesh sunNode;

    public static TexturedMesh shotNode;

    public static TexturedMesh tankBodyNode;

    public static TexturedMesh tankCannonNode;

    public static TexturedMesh darkNode;

    private static MeshData tankSprite;

    private static MeshData ghostSprite;

    private static MeshData smokeSprite;

    private static MeshData shadowSprite;

    private static MeshData[] itemSprites;

    private static MeshData hudBarSprite;

    /**
     * Counted down by update; set to 10000 when screenFlashPhase passes 10.
     */
    private static int screenFlashTimer;

    public static int screenFlash;

    public static int screenFlashPhase;

    private static MeshData panelSprite;

    /**
     * Clears depth only, not colour. This lets render draw the speed-boost clouds over everything
     * already on screen without earlier geometry hiding them.
     */
    private static Background clearBackground;

    /**
     * Time in ms since setPhase last ran, advanced 25 per update and used by render and
     * updateCamera as the progress of phases 2, 3 and 4.
     */
    private static int phaseTime = 0;

    /**
     * Phases 2, 3 and 4 return to 1 after 1300, 1000 and 3000 ms. Phase 2 starts the camera eye at
     * height 500 and offsets unit heights, phase 3 fades the backdrop to black and flies the tanks
     * toward the camera, and phase 4 shows the bonus number.
     */
    private static int phase = 0;

    /**
     * Cleared by setPhase(2) and set once that phase passes 500 ms.
     */
    private static boolean warningShown = false;

    // 15 particles, each: offset xyz, velocity xyz, acceleration xyz, life, count, type, origin xyz
    private static int[][] missiles;

    /**
     * textMode is nonzero while a timed transition text runs; update clears it once textTimer
     * reaches textDuration.
     */
    private static int textTimer = 0;

    private static int textDuration = 0;

    private static int textMode = 0;

    /**
     * drawn in this order into one atlas, using SceneMesh.spritePositions.
     */
    private static final int[] textureIds = new int[]{
            2097245, 2097247, 2097249, 2097251, 2097253, 2097255, 2162689,
            2162691, 2162693, 2162695, 2162697, 2162699, 2162701, 2162703,
            2162705, 2162707, 2162709, 2162711, 2162713, 2162715, 2162717,
            2162719, 2162721, 2162723, 2162725, 2228225};

    /**
     * Resource id per item type, with the index being the item id used with Game.hasItem and
     * Game.itemAt. A value of -1 marks a type with no sprite; its itemSprites entry stays null.
     */
    private static int[] itemSpriteIds = new int[]{
            2031663, 2031669, 2031676, 2031678, 2031680, 2097152, 2097160,
            2097172, -1, -1, 2097178, 2097186, 2097194, 2097201, 2097204,
            2097209, 2097213, 2097217, 2097218, 2097219, 2097221, 2097227,
            -1, 2097232, 2097236, 2097237, 2097238};

    // 30 slots of 10 ints: active, x, y, z, fade, delay, waited, unused, size | variant << 16, unit
    private static int[] effectSlots = new int[300];

    /**
     * Next slot to write in effectSlots. It wraps modulo 30, so the 31st effect reuses the oldest
     * slot even if that slot is still active.
     */
    private static int effectIndex;

    /**
     * Set by event 74, or by a unit effect when Game.unitEffectMode is 2. While set, render flies
     * the planes back and passes false as the backdrop's bright flag.
     */
    private static boolean actionPending = false;

    /**
     * Started by event 71 and ended by update after 2000 ms. While on, update emits a rising
     * screen particle every fifth call and render draws the two cloud layers.
     */
    private static boolean speedBoost;

    private static int speedBoostTimer;

    /**
     * While true, render draws Game.objects as 2D sprites over the 3D scene. stopGame sets it;
     * resetState and event 40 with sub-code 7 or 9 clear it.
     */
    private static boolean cinematic = false;

    /**
     * Two entries each, one per side. setHpBar loads a 200 ms countdown (value), its start (max)
     * and the peak offset (target). update derives display = value * target / max, which shrinks
     * linearly to 0, and render offsets that side's barrel vertically by display.
     */
    private static int[] hpBarValue = new int[2];

    private static int[] hpBarMax = new int[2];

    private static int[] hpBarTarget = new int[2];

    private static int[] hpBarDisplay = new int[2];

    /**
     * Next write position in smokePuffs, wrapping at 15 so the oldest burst is overwritten.
     */
    private static int ringIndex;

    /**
     * 15 bursts of 10 ints, written by queueBurst: x, z, start size, end size, progress, duration,
     * shape, thickness, delay and time waited.
     */
    private static int[] smokePuffs;

    /**
     * 50 points of x, y, z. initCloudPositions sets x and z of all of them to player 0's world
     * position and leaves y as it was.
     */
    private static int[] cloudPositions;

    /**
     * 5 particles of x, y, z, life left and starting life. update emits one from the current cloud
     * point for each 30 ms of accumulated time.
     */
    private static int[] debrisParticles;

    private static int cloudIndex;

    private static int debrisIndex;

    private static int cloudTimer;

    /**
     * 5 number pop-ups of world x, world z, life in ms (500 at start) and the value to show. Event
     * 35 writes them round-robin, and render draws each one while its life is positive.
     */
    private static int sparkIndex;

    private static int[] sparks;

    /**
     * 35 keys resolved by buildStrings. showText indexes the resolved strings directly, and
     * getIndexedString reaches the last 8. A key of -1 is passed to GameEngine.getString like any
     * other.
     */
    private static int[] stringKeys;

    private static String[] strings;

    /**
     * Milliseconds of update calls since initialize; drives the pulsing, bobbing and spinning
     * animations in render.
     */
    private static int globalTime;

    /**
     * In game mode 2, currentColorIndex uses colorCycle modulo the number of sky gradients; other
     * modes use colorIndex directly.
     */
    public static int colorCycle;

    public static int colorIndex;

    /**
     * For each intro layer, two colours that drawSun blends between according to levelIndex % 5,
     * in steps of a quarter.
     */
    private static final int[][] skyColors;

    /**
     * Set to 700 by a unit effect and counted down 25 per update. terrainColor lightens the
     * backdrop by fadeTimer * 60 / 1000, which is 42 at 700.
     */
    public static int fadeTimer;

    public static float flameScale;

    /**
     * Zoom time of the big centre number, set by showMessage. render divides by it, so it must not
     * be 0 while messageActive is true.
     */
    private static int messageDuration;

    private static int messageNumber;

    private static int messageTimer;

    private static boolean messageActive;

    /**
     * Seven action channels started by startAction and released by clearActions. A started channel
     * ignores further startAction calls until it is cleared.
     */
    private static boolean[] actionsStarted;

    private static boolean[] actionLooping;

    private static int[] actionTimers;

    private static int[] actionElapsed;

    private static int[] actionDurations;

    private static int[] actionColors;

    /**
     * 0 is hidden, 1 requested and 3 showing. update moves 1 to 3 on its next call and 3 back to 0
     * after 2000 ms; states 2 and 4 time out after 500 ms. render draws messageText only in state
     * 3, and any nonzero state suppresses the timer and combo numbers.
     */
    private static int messageState;

    private static int messageElapsed;

    private static String messageText;

    /**
     * Eased camera eye and look-at point, written by updateCamera and used by applyCamera.
     * drawSky, drawMoon and drawSun set views of their own, and drawSun restores this one when it
     * finishes.
     */
    public static float eyeX;

    public static float eyeY;

    public static float eyeZ;

    public static float lookAtX;

    public static float lookAtY;

    public static float lookAtZ;

    // start time, end time and grow time of each intro layer, in seconds
    private static final float[][] layerTimings;

    private static final int[] layerOrder;

    static {
        int[][] spriteRects = {{0, 0}, {32, 0}, {64, 0}, {96, 0}, {128, 0}, {160, 0}, {192, 0}, {224, 0}, {0, 64},
                {32, 64}, {64, 64}, {96, 64}, {128, 64}, {160, 64}, {192, 64}, {224, 64}, {128, 192}, {224, 128},
                {0, 192}, {32, 128}, {64, 128}, {96, 128}, {128, 128}, {160, 128}, {192, 128}, {192, 192}, {32, 192},
                {48, 192}, {64, 192}, {80, 192}, {196, 212, 57, 8}, {160, 224, 16, 32}, {96, 192, 32, 32}, {32, 224},
                {48, 224}, {64, 224}, {80, 224}, {160, 192, 32, 32}, {176, 224, 16, 32}, {0, 128}, {96, 224, 32, 32}};
        ringIndex = 0;
        // smokePuffs holds 15 bursts of 10 ints, cloudPositions 50 points of 3, debrisParticles 5
        // particles of 5 and sparks 5 pop-ups of 4; the update and render loops hard-code these
        // counts.
        smokePuffs = new int[150];
        cloudPositions = new int[150];
        debrisParticles = new int[25];
        cloudIndex = 0;
        debrisIndex = 0;
        cloudTimer = 0;
        sparkIndex = 0;
        sparks = new int[20];
        stringKeys = new int[]{
                65553, 65555, 65568, 65587, 65550, 65557, 65585, 65561, -1, -1,
                65570, 65563, 65559, 65572, 65565, 65578, 65580, 65582, 65584,
                65595, 65574, 65576, -1, 65588, 65592, 65590, 131086, 65597,
                131073, 131075, 131077, 131079, 131081, 131083, 131085};
        colorCycle = 0;
        // All four layers get the same pair, so drawSun's tint runs from the first value toward 0
        // as levelIndex % 5 rises.
        skyColors = new int[][]{
                {2236962, 0},
                {2236962, 0},
                {2236962, 0},
                {2236962, 0}};
        int[][] spreadAngles = {new int[0], {0}, {0, 180}, {0, 90, 270}, {0, 90, 180, 270}, {0, 80, 150, 210, 280},
                {0, 30, 110, 180, 255, 330}, {0, 30, 100, 150, 210, 260, 330}};
        messageDuration = 1000;
        messageNumber = 0;
        messageTimer = 0;
        messageActive = false;
        actionsStarted = new boolean[7];
        actionLooping = new boolean[7];
        actionTimers = new int[7];
        actionElapsed = new int[7];
        actionDurations = new int[7];
        actionColors = new int[7];
        // Neighbouring layers overlap: layer 0 runs to 12.5 s while layer 1 starts at 12.0 s. The
        // last layer's end of 1000 s keeps it on screen from 19.5 s onward.
        layerTimings = new float[][]{
                {0.6F, 12.5F, 1.0F},
                {12.0F, 13.5F, 0.5F},
                {13.0F, 20.1F, 0.8F},
                {19.5F, 1000.0F, 0.5F}};
        // Maps layer i to the groundTextures and skyColors slot that drawSun uses for it, so layer
        // 0 shows slot 2.
        layerOrder = new int[]{2, 3, 1, 0};
    }

    /**
     * Returns transient effect state to idle: action channels, the message, effect slots,
     * particles, pop-ups, cloud and debris seeds, and the fade. Bursts in smokePuffs are left to
     * run out. Requires initialize to have allocated missiles.
     */
    private static final void reset() {
        clearActions();
        messageState = 0;
        messageActive = false;
        // Only the active flag of each slot is cleared; update and render skip inactive slots, so
        // the other nine ints need no reset.
        for (int i = 0; i < 30; i++) {
            effectSlots[10 * i] = 0;
        }
        clearMissiles();
        // Zeroing the life field hides each pop-up, since render draws a pop-up only while its
        // life is positive.
        for (int i = 0; i < 5; i++) {
            sparks[(i << 2) + 2] = 0;
        }
        initCloudPositions();
        initDebris();
        fadeTimer = 0;
    }

    /**
     * Height scale for a unit by size: 150 for size 2, 200 for size 3, and 100 for size 1 or any
     * other size. queueUnitEffect halves it for the effect height, and render uses it for plane
     * and rocket heights.
     */
    private static final float unitRange(Object[] unit) {
        switch (Game.unitSize(unit)) {
            case 2:
                return 150.0F;
            case 3:
                return 200.0F;
            default:
                return 100.0F;
        }
    }

    /**
     * Converts a grid value to world x. The 0.277 factor is shared by every conversion in this
     * class, and Game.gridScaleX stretches x only; with gridScaleX at 1.0, toScreenX(10) is 2.77.
     */
    public static final float toScreenX(int value) {
        return value * Game.gridScaleX * 0.277F;
    }

    /**
     * Same as toScreenX but stretched by Game.gridScaleZ; used for depth distances and, in a few
     * places, heights.
     */
    public static final float toScreenY(int value) {
        return value * Game.gridScaleZ * 0.277F;
    }

    /**
     * Plain scaling with no grid stretch, used for player, pickup and hook coordinates.
     */
    public static final float toWorld(int value) {
        return value * 0.277F;
    }

    /**
     * Same arithmetic as toWorld; used for z and unit-row values.
     */
    public static final float toWorldAlt(int value) {
        return value * 0.277F;
    }

    /**
     * World x of a tank's centre: its left edge [4] plus half its width [14], scaled. For x 1000
     * and width 200 it gives 1100 * 0.277 = 304.7.
     */
    private static float tankCenterX(int index) {
        return (Game.tanks[index][4] + Game.tanks[index][14] / 2) * 0.277F;
    }

    /**
     * Must run first. Besides loading the number, pop-up, font, icon and spark sprites, it
     * allocates the particle table that reset, update and render index, and it restarts globalTime
     * at 0.
     */
    public static void initialize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        globalTime = 0;
        Game.prepareScene();
        numberSprite = new MeshData(Assets.loadPack(new int[]{
                2031652}), true);
        popupSprite = new MeshData(Assets.loadPack(new int[]{
                2031649}), true);
        fontSprite = new MeshData(Assets.loadPack(new int[]{
                1900557}), true);
        iconSprite = new MeshData(Assets.loadResource(1900549));
        sparkSprite = new MeshData(Assets.loadResource(1638410));
        // frameData[4] is taken as the frame count, giving one node per glyph frame.
        cellNodes = new TexturedMesh[numberSprite.frameData[4]];
        for (int i = 0; i < cellNodes.length; i++) {
            cellNodes[i] = new TexturedMesh();
            numberSprite.selectFrame(i);
            cellNodes[i].loadQuads(numberSprite);
            // Digits are drawn without depth testing, so scene geometry does not hide them.
            cellNodes[i].setDepthTestOff();
        }
        // 15 particles of 15 ints each, cleared so every slot starts free with a count of 0.
        missiles = new int[15][15];
        clearMissiles();
    }

    /**
     * Resolves each key through GameEngine.getString, then tells Game the texts are ready.
     * showText, showLongText and getIndexedString index the resolved strings, so this must run
     * before any of them.
     */
    public static final void buildStrings() {
        strings = new String[stringKeys.length];
        for (int i = 0; i < stringKeys.length; i++) {
            strings[i] = GameEngine.getString(stringKeys[i]);
        }
        Game.onTextsLoaded();
    }

    /**
     * Starts the visual reaction to the unit at unitIndex: action channel 6, a 700 ms backdrop
     * lift, and then, by the unit's kind, either a growing square burst (kinds 1 and 6) or an
     * effect slot plus a particle fountain (other kinds). variant is stored in the high 16 bits of
     * the slot's size word, where update reads it to add extra rings.
     */
    private static final void queueUnitEffect(int unitIndex, int variant) {
        startAction(6, true, 500, 2236962);
        Object[] unit = Game.units[unitIndex];
        // unit[0] holds an int array with the column at [1] and the row at [2], in grid units that
        // are scaled by 0.277 below.
        int column = ((int[]) unit[0])[1];
        int row = ((int[]) unit[0])[2];
        int size = Game.unitSize(unit);
        float width;
        switch (Game.unitSize(unit)) {
            case 2:
            case 3:
                width = 200.0F;
                break;
            default:
                width = 90.0F;
                break;
        }
        // Centre of the unit in world x: its scaled column plus half its width. A size-1 unit at
        // column 1000 gives (int)(277 + 45) = 322.
        int localX = (int) (column * 0.277F + width * 0.5F);
        // The effect height becomes 50, 75 or 100 for sizes 1, 2 and 3.
        int halfRange = (int) (unitRange(unit) * 0.5F);
        float depth;
        switch (Game.unitSize(unit)) {
            case 3:
                depth = 300.0F;
                break;
            default:
                depth = 150.0F;
                break;
        }
        // Centre in world z: a size-1 unit at row 2000 gives (int)(554 + 75) = 629.
        int localZ = (int) (row * 0.277F + depth * 0.5F);
        fadeTimer = 700;
        int kind = Game.unitKind(unit);
        if (kind == 1) {
            // Shape 2 with size falling from 512 to 50 over 400 ms. render draws it as a square
            // frame whose half-width, 8192 / size, grows from 16 to about 163 pixels.
            queueBurst(localX, localZ, 512, 50, 400, 24, 0, 2);
            // Arms the plane fly-back in render, whose progress is flashTimer / 1500.
            flashTimer = 1500;
        } else if (kind == 6) {
            queueBurst(localX, localZ, 512, 50, 400, 24, 0, 2);
        } else {
            // Kinds 4 and 5 get an effect slot only while Game.unitHits is at least 1; every other
            // kind reaching this branch gets one unconditionally.
            if (kind != 4 && kind != 5 || Game.unitHits(unit) >= 1) {
                int base = effectIndex * 10;
                // Fields follow the effectSlots layout. With delay and time waited both 0, update
                // skips straight to fading and frees the slot after 600 ms.
                effectSlots[base] = 1;
                effectSlots[base + 1] = localX;
                effectSlots[base + 2] = halfRange;
                effectSlots[base + 3] = localZ;
                // Size goes in the low 16 bits and variant above it: size 2 with variant 1 stores
                // 65538.
                effectSlots[base + 8] = size + (variant << 16);
                effectSlots[base + 4] = 0;
                effectSlots[base + 5] = 0;
                effectSlots[base + 6] = 0;
                effectSlots[base + 7] = 1;
                effectSlots[base + 9] = unitIndex;
                effectIndex = (effectIndex + 1) % 30;
            }
            // Three particles of type 0, a fountain that rises and falls around the unit's centre
            // at the effect height.
            spawnMissile(0, localX, halfRange, localZ, 3, 1);
        }
        // In effect mode 2 the plane fly-back is armed as well, for every kind of unit.
        if (Game.unitEffectMode == 2) {
            actionPending = true;
        }
    }

    /**
     * reset plus clearing the speed boost and the object overlay; reached through event 40 with
     * sub-code 1.
     */
    public static void resetState() {
        reset();
        speedBoost = false;
        cinematic = false;
    }

    /**
     * Starts a mode-1 transition text lasting duration ms, but only when Game.transitionMode is 1;
     * otherwise the call has no effect.
     */
    public static void startMessage(int duration) {
        if (Game.transitionMode == 1) {
            textTimer = 0;
            textDuration = duration;
            textMode = 1;
        }
    }

    /**
     * Disarms the plane fly-back, turns on the object overlay and resets the effect state.
     */
    public static void stopGame() {
        actionPending = false;
        cinematic = true;
        reset();
    }

    /**
     * Dispatches on the low byte of type; only event 10 reads the rest, as a sub-code taken from
     * type >> 8. For example, type 0x50A is event 10 with sub-code 5. a and b carry a unit index,
     * a side, a duration or a value depending on the event.
     */
    public static void handleEvent(int type, int a, int b) {
        switch (type & 0xFF) {
            case 10: {
                int sub = type >> 8;
                switch (sub) {
                    // Sub-codes 0, 1 and 21 show their text without starting channels 3 and 5; any
                    // other sub-code starts both first. startAction ignores a channel that is
                    // already running.
                    case 0:
                    case 1:
                    case 21:
                        break;
                    default:
                        int color = 1118481;
                        startAction(3, true, 400, color);
                        startAction(5, true, 400, color);
                        break;
                }
                // The sub-code doubles as the index into the resolved strings, so it must be below
                // 35.
                showText(sub);
                break;
            }
            // b selects the side, 0 or 1; the peak offset is a third of toScreenY(1).
            case 12:
                if (Game.altLayout) {
                    setHpBar((int) (toScreenY(1) / 3.0F), b);
                    break;
                }
                setHpBar((int) (toScreenY(1) / 3.0F), b);
                break;
            case 30:
                // Phase 2 then runs 1300 ms before update returns to phase 1.
                setPhase(2);
                break;
            case 33:
                // Phase 3 fades to black over 1000 ms. The channels are cleared first so that all
                // six restart, since startAction ignores running ones.
                setPhase(3);
                clearActions();
                startAction(0, false, 1000, 16777215);
                startAction(1, false, 1000, 16777215);
                startAction(2, false, 1000, 16777215);
                startAction(3, false, 1000, 16777215);
                startAction(4, false, 1000, 16777215);
                startAction(5, false, 1000, 16777215);
                // Re-seeds clouds and debris at player 0's current position.
                initCloudPositions();
                initDebris();
                break;
            case 34:
                queueUnitEffect(a, b);
                break;
            // Queues a number pop-up at unit b showing value a for 500 ms, in the next of 5
            // round-robin slots.
            case 35: {
                Object[] u = Game.units[b];
                int column = ((int[]) u[0])[1];
                int row = ((int[]) u[0])[2];
                int base = sparkIndex << 2;
                sparks[base] = (int) (column * 0.277F);
                sparks[base + 1] = (int) (row * 0.277F);
                sparks[base + 2] = 500;
                sparks[base + 3] = a;
                sparkIndex = (sparkIndex + 1) % 5;
                break;
            }
            case 37:
                queueUnitEffect(a, b);
                break;
            // a is the sub-command here and b its argument.
            case 40: {
                int sub = a;
                if (a == 1) {
                    resetState();
                } else if (sub == 2) {
                    startMessage(b);
                } else if (sub == 3) {
                    stopGame();
                } else if (sub == 5) {
                    // Sub-code 5 disarms the plane fly-back and drops every effect slot still
                    // waiting out its delay, then starts a transition text of b ms whose mode
                    // depends on Game.transitionMode.
                    actionPending = false;
                    for (int i = 0; i < 30; i++) {
                        int base = i * 10;
                        if (effectSlots[base] == 1
                                && effectSlots[base + 6] < effectSlots[base + 5]
                                && (effectSlots[base + 9] != -1 || effectSlots[base + 9] == -1)) {
                            effectSlots[base] = 0;
                        }
                    }
                    textTimer = 0;
                    textDuration = b;
                    // Transition modes 1, 3 and 4 give text mode 1, and mode 2 gives text mode 2.
                    // Any other mode leaves textMode as it was, although the text timer has been
                    // restarted.
                    switch (Game.transitionMode) {
                        case 1:
                        case 3:
                        case 4:
                            textMode = 1;
                            break;
                        case 2:
                            textMode = 2;
                            break;
                        default:
                            break;
                    }
                } else if (sub == 11) {
                    // Phase 4 shows the bonus number for up to 2500 ms and lasts 3000 ms. In game
                    // mode 1 on a level of type 3 it also starts channel 6 and shows text 19.
                    setPhase(4);
                    if (Game.gameMode == 1 && Game.levels[Game.levelIndex][0] == 3) {
                        startAction(6, true, 400, 16777215);
                        showText(19);
                    }
                } else if (sub == 7) {
                    cinematic = false;
                } else if (sub == 9) {
                    cinematic = false;
                }
                break;
            }
            case 71:
                // A boost already running is not restarted; update ends it 2000 ms after it began.
                if (!speedBoost) {
                    speedBoost = true;
                }
                break;
            case 74:
                actionPending = true;
                break;
            case 76:
                // Event 76 restarts channels 0 to 5 as one-shots lasting a ms; event 77 does the
                // same with looping channels.
                clearActions();
                startAction(0, false, a, 16777215);
                startAction(1, false, a, 16777215);
                startAction(2, false, a, 16777215);
                startAction(3, false, a, 16777215);
                startAction(4, false, a, 16777215);
                startAction(5, false, a, 16777215);
                break;
            case 77:
                clearActions();
                startAction(0, true, a, 16777215);
                startAction(1, true, a, 16777215);
                startAction(2, true, a, 16777215);
                startAction(3, true, a, 16777215);
                startAction(4, true, a, 16777215);
                startAction(5, true, a, 16777215);
                break;
            case 78:
                // Text mode 2 for a ms, whatever Game.transitionMode is.
                textTimer = 0;
                textDuration = a;
                textMode = 2;
                break;
            case 83:
                // Events 83 and 84 show b / 4 for a ms as the zooming centre number, and event 85
                // shows it negated, which render prefixes with frame 11. A b between -3 and 3
                // gives 0, which render does not draw.
                showMessage(b / 4, a);
                break;
            case 84:
                showMessage(b / 4, a);
                break;
            case 85:
                showMessage(-b / 4, a);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a 200 ms bounce for one side; player must be 0 or 1. update scales current by the
     * remaining fraction, so with current 30 the offset is 26 after the first update (175 * 30 /
     * 200), 3 after the seventh, and 0 from the ninth.
     */
    private static final void setHpBar(int current, int player) {
        hpBarValue[player] = 200;
        hpBarMax[player] = 200;
        hpBarTarget[player] = current;
    }

    /**
     * Builds the atlas appearance and the mask appearance. The early return fires only when both
     * exist, and each is created only while still null, so a partly finished earlier run is
     * completed rather than redone.
     */
    public static final void loadAppearances() {
        if (appearances != null && maskAppearance != null) {
            return;
        }
        // One compositing mode and one culling mode are shared by both appearances.
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.REPLACE);
        compositingMode.setDepthTestEnable(true);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setAlphaWriteEnable(false);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_FRONT);
        if (maskAppearance == null) {
            maskAppearance = new Appearance();
            maskAppearance.setPolygonMode(polygonMode);
            maskAppearance.setCompositingMode(compositingMode);
        }
        if (appearances == null) {
            appearances = new Appearance[textureIds.length];
            appearances[0] = new Appearance();
            appearances[0].setPolygonMode(polygonMode);
            // Atlas canvas of 128 by 128 pixels. Each texture goes at half the coordinate stored
            // for it in SceneMesh.spritePositions, so a stored 64 lands at pixel 32.
            Image canvas = Image.createImage(128, 128);
            Graphics g = canvas.getGraphics();
            for (int i = 0; i < textureIds.length; i++) {
                int ox = SceneMesh.spritePositions[i << 1] >> 1;
                int oy = SceneMesh.spritePositions[(i << 1) + 1] >> 1;
                g.drawImage(Assets.loadImage(textureIds[i], 0, 65536), ox, oy, Graphics.TOP | Graphics.LEFT);
            }
            // Image2D.RGB keeps no alpha channel, so the atlas texture carries colour only.
            appearances[0].setTexture(0, new Texture2D(new Image2D(Image2D.RGB, canvas)));
            appearances[0].setCompositingMode(compositingMode);
            // Requests a collection now that the per-texture images are no longer referenced.
            System.gc();
        }
    }

    /**
     * Creates the per-size meshes once, guarded by effectParticles being null. Only the entries
     * built in the loop exist; the rest of the 3 by 8 table stays null. The first buildFlagged
     * argument is 2, 1 and 0 for zones 0, 1 and 2.
     */
    public static final void loadParticles() {
        if (effectParticles == null) {
            effectParticles = new SceneMesh[3][8];
            for (int i = 0; i < 8; i++) {
                if (i == 7) {
                    effectParticles[0][i] = new SceneMesh();
                    effectParticles[0][i].buildFlagged(2, i);
                    effectParticles[1][i] = new SceneMesh();
                    effectParticles[1][i].buildFlagged(1, i);
                }
                if (i == 7 || i == 0 || i == 5) {
                    effectParticles[2][i] = new SceneMesh();
                    effectParticles[2][i].buildFlagged(0, i);
                }
            }
        }
    }

    /**
     * Creates the two cloud layers sharing one texture, plus the depth-only Background used to lay
     * them over the scene. It is guarded by cloudNode, so repeated calls, such as the one from
     * loadStage(0), do nothing.
     */
    public static final void loadClouds() {
        if (cloudNode == null) {
            cloudNode = new TexturedMesh(917504);
            cloudTexture = TexturedMesh.createTexture(2424834, false);
            cloudNode.setTexture(cloudTexture);
            cloudNodeBack = new TexturedMesh(1179648);
            cloudNodeBack.setTexture(cloudTexture);
            cloudNodeBack.setCullingOff();
            clearBackground = new Background();
            clearBackground.setDepthClearEnable(true);
            clearBackground.setColorClearEnable(false);
        }
    }

    /**
     * Creates the ground mesh and six of its seven texture slots once; loadStage(7) relies on slot
     * 5 existing for shadowNode.
     */
    public static final void loadGround() {
        if (groundNode == null) {
            groundNode = new TexturedMesh(196609);
            groundTextures = new Texture2D[7];
            groundTextures[0] = TexturedMesh.createTexture(2228231, true);
            groundTextures[1] = TexturedMesh.createTexture(2228237, true);
            groundTextures[2] = TexturedMesh.createTexture(2228227, true);
            groundTextures[3] = TexturedMesh.createTexture(2228241, true);
            groundTextures[4] = TexturedMesh.createTexture(2293765, true);
            groundTextures[5] = TexturedMesh.createTexture(2424838, true);
            groundNode.setTexture(groundTextures[0]);
            groundNode.setDepthTestOff();
        }
    }

    /**
     * Covers the screen with one stripe image repeated down its height, choosing a denser image
     * the earlier elapsed is within duration. With 16 images and duration 900, elapsed 0 gives
     * index 15 (alpha 127), 450 gives 7 and 899 gives 0. Nothing is drawn once elapsed reaches
     * duration.
     */
    private static void drawStripes(Graphics g, int elapsed, int duration) {
        if (elapsed < duration) {
            int idx = Math.max(0, shadeImages.length * (duration - 1 - elapsed)
                    / duration);
            int imgH = shadeImages[0].getHeight();
            for (int y = 0; y < viewHeight; y += imgH) {
                g.drawImage(shadeImages[idx], 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Builds one slice of the scene's objects per call; callers pass 0 to 10 in turn, and 10
     * closes loading so that later calls are ignored. Stage 7 needs loadGround's textures, and
     * render needs the objects from stages 0 to 9.
     */
    public static void loadStage(int stage) {
        if (!texturesLoaded) {
            switch (stage) {
                case 0: {
                    int stripeW = viewWidth;
                    // A stripe is an eighth of the screen height, rounded up by one: 320 pixels
                    // gives 41, so eight stripes reach past the bottom.
                    int stripeH = (viewHeight + 8) / 8;
                    shadeImages = new Image[16];
                    for (int i = 0; i < 16; i++) {
                        byte[] pixels = new byte[stripeW * stripeH << 2];
                        // Alpha rises from 7 for i = 0 to 127 for i = 15.
                        int alpha = 127 * (i + 1) / 16;
                        int p = 0;
                        for (int j = 0; j < stripeW * stripeH; j++) {
                            // Each pixel is three bytes of 0xFF followed by one alpha byte, so
                            // every stripe has a single uniform opacity.
                            pixels[p++] = -1;
                            pixels[p++] = -1;
                            pixels[p++] = -1;
                            pixels[p++] = (byte) alpha;
                        }
                        byte[] data = Assets.encodeImage(null, pixels, stripeW,
                                stripeH, 255, 0, 0, 65536);
                        shadeImages[i] = Image.createImage(data, 0, data.length);
                    }
                    barrelNode = new TexturedMesh(983047);
                    barrelTipNode = new TexturedMesh(983048);
                    barrelNode.setTexture(TexturedMesh.createTexture(
                            2293761, false));
                    barrelTipNode.setColor(0);
                    barrelTipNode.setDepthTestOff();
                    tankBodyNode = new TexturedMesh(196610);
                    tankTextures = new Texture2D[5];
                    tankTextures[0] = TexturedMesh.createTexture(2228229, false);
                    tankTextures[1] = TexturedMesh.createTexture(2228233, false);
                    tankTextures[2] = TexturedMesh.createTexture(2228239, false);
                    tankTextures[3] = TexturedMesh.createTexture(2228235, false);
                    tankBodyNode.setTexture(tankTextures[0]);
                    darkNode = new TexturedMesh(1048579);
                    darkNode.setColor(0);
                    tankCannonNode = new TexturedMesh(196611);
                    tankCannonNode.setColor(16777215);
                    tankCannonNode.setDepthTestOff();
                    loadClouds();
                    leftNode = new TexturedMesh(1048583);
                    rightNode = new TexturedMesh(1114112);
                    skyBackdrop = new Sky();
                    skyBackdrop.build();
                    skyBackdrop.setDepthTestOff();
                    new TexturedMesh().buildFan(37);
                    break;
                }
                case 1:
                    flameNode = new TexturedMesh(1048580);
                    flameNode.initTexturedAppearance(2293785);
                    break;
                case 2: {
                    planeNode = new TexturedMesh(1048578);
                    planeNode.setDepthTestOff();
                    planeNode.setCullingOff();
                    markerNode = new TexturedMesh(1048582);
                    rangeNode = new TexturedMesh();
                    rangeNode.buildQuads(new int[][]{{0, 0,
                            (int) (toScreenX(1) * 0.2F), (int) toScreenY(1)}});
                    rocketNode = new TexturedMesh(1048577);
                    rocketNode.setTexture(
                            TexturedMesh.createTexture(2228247, false));
                    // Half extents of one grid cell in world units, truncated to whole units and
                    // shared by the crosshair and reticle quads.
                    short halfW = (short) toScreenX(1);
                    short halfH = (short) toScreenY(1);
                    crosshairNode = new TexturedMesh();
                    crosshairNode.buildQuads(new int[][]{{-halfW, -halfH,
                            (halfW << 1), halfH}});
                    crosshairNode.setTexture(
                            TexturedMesh.createTexture(2293767, false));
                    crosshairNode.setCullingOff();
                    crosshairNode.setDepthTestOff();
                    reticleNode = new TexturedMesh();
                    reticleNode.buildQuads(new int[][]{{-halfW, -halfH,
                            (halfW << 1), halfH}});
                    reticleNode.setCullingOff();
                    reticleNode.setDepthTestOff();
                    aimNode = new TexturedMesh();
                    // Drawn by placeShadow, which flattens and scales it on the ground.
                    aimNode.buildRing(200);
                    aimNode.setColor(16777215);
                    ringNode = new TexturedMesh();
                    // placeRing scales and spins this quad for particle kinds 0 and 6 to 8.
                    ringNode.buildQuads(new int[][]{{-37, -37, 74, 74}});
                    ringNode.setCullingOff();
                    break;
                }
                case 3:
                    flagTextures = new Texture2D[4];
                    flagTextures[0] =
                            TexturedMesh.createTexture(2228243, false);
                    flagTextures[1] =
                            TexturedMesh.createTexture(2228255, false);
                    flagTextures[2] =
                            TexturedMesh.createTexture(2228251, false);
                    flagTextures[3] =
                            TexturedMesh.createTexture(2228249, false);
                    break;
                case 4:
                    craterNode = new TexturedMesh(917505);
                    craterNode.setTexture(
                            TexturedMesh.createTexture(2228253, false));
                    trailNodeA = new TexturedMesh(917506);
                    trailNodeB = new TexturedMesh(917507);
                    trailNodeA.setTexture(
                            TexturedMesh.createTexture(2228257, false));
                    trailNodeB.setTexture(
                            TexturedMesh.createTexture(2228257, false));
                    turretBaseNode = new TexturedMesh(983040);
                    turretBaseNode.setTexture(
                            TexturedMesh.createTexture(2228245, false));
                    sunNode = new TexturedMesh(983042);
                    shotNode = new TexturedMesh(983041);
                    sunNode.setTexture(
                            TexturedMesh.createTexture(2293763, false));
                    shotNode.setTexture(
                            TexturedMesh.createTexture(2293763, false));
                    break;
                case 5:
                    // render reads effectParticles[zone][7], so this stage must run before it.
                    loadParticles();
                    break;
                case 6:
                    loadAppearances();
                    break;
                case 7:
                    loadGround();
                    // Uses groundTextures[5], which loadGround has just created.
                    shadowNode = new TexturedMesh(1114113);
                    shadowNode.setColor(0);
                    shadowNode.setTexture(groundTextures[5]);
                    shadowNode.setDepthTestOff();
                    glowNode = new TexturedMesh(1179649);
                    glowNode.initTexturedAppearance(2424840);
                    break;
                case 8:
                    tankSprite = new MeshData(Assets.loadPack(new int[]{2031629}),
                            true);
                    ghostSprite = new MeshData(Assets.loadPack(new int[]{2031633}),
                            true);
                    smokeSprite = new MeshData(Assets.loadPack(new int[]{2031637}),
                            true);
                    shadowSprite = new MeshData(Assets.loadPack(new int[]{1703939}),
                            true);
                    // Entries whose id is -1 stay null: indices 8, 9 and 22.
                    itemSprites = new MeshData[itemSpriteIds.length];
                    for (int i = 0; i < itemSpriteIds.length; i++) {
                        if (itemSpriteIds[i] != -1) {
                            itemSprites[i] = new MeshData(Assets.loadPack(new int[]{
                                    itemSpriteIds[i]}), true);
                        }
                    }
                    // render draws the menu border from this sprite's animations 0 to 7.
                    panelSprite = new MeshData(Assets.loadPack(new int[]{2293771,
                                    2293781, 2293775, 2293783, 2293777,
                                    2293773, 2293769, 2293779}),
                            true);
                    colorCycle = 0;
                    break;
                case 9:
                    hudBarSprite = new MeshData(Assets.loadResource(1638408));
                    // The particle system is created once and reused on later loads.
                    if (particleSystem == null) {
                        particleSystem = new SceneMesh();
                        particleSystem.initBuffers();
                    }
                    break;
                case 10:
                    texturesLoaded = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Points all 50 cloud seeds at player 0's world x and z; the debris emitter in update spawns
     * from there. The y values are left unchanged.
     */
    private static void initCloudPositions() {
        for (int i = 0; i < 50; i++) {
            int wx = (int) (Game.players[0][4] * 0.277F);
            int wz = (int) (Game.players[0][5] * 0.277F);
            int base = i * 3;
            cloudPositions[base] = wx;
            cloudPositions[base + 2] = wz;
        }
    }

    /**
     * True while Game.shieldTime is positive. While it holds, players are drawn with the flag
     * animation, trails are spawned, and debris gets jitter and longer lives.
     */
    private static boolean hasShield() {
        if (Game.shieldTime > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets each debris life to -100, so all five start expired.
     */
    private static void initDebris() {
        for (int i = 0; i < 5; i++) {
            debrisParticles[i * 5 + 3] = -100;
        }
    }

    /**
     * World x of the first player whose [1] is nonzero, or of player 0 if there is none.
     */
    private static final float playerX() {
        return toWorld(Game.players[activePlayerIndex()][4]);
    }

    /**
     * Jump height as a parabola over Game.jumpTime in ms: 0 at 0 and at 1000, peaking at 500 when
     * t is 0.5. For t = 0.25 it gives (0.25 - 0.0625) * 2000 = 375.
     */
    private static final float arcOffset() {
        float t = Game.jumpTime / 1000.0F;
        return (-t * t + t) * 2000.0F;
    }

    private static final float playerZ() {
        return toWorld(Game.players[activePlayerIndex()][5]);
    }

    /**
     * Draws an item box: a white outline two pixels thick with stepped corners, the interior
     * filled with color, and then the sprite for item type. Requires stage 8's itemSprites, and
     * type must have a sprite.
     */
    private static void drawFrame(int x, int y, int w, int h, int type,
                                  int color, Graphics g) {
        g.setColor(16777215);
        g.fillRect(x - 1, y - 1, w + 2, 1);
        g.fillRect(x, y - 2, w, 1);
        g.fillRect(x - 1, y, 1, h);
        g.fillRect(x - 2, y + 1, 1, h - 2);
        g.fillRect(x + w, y, 1, h);
        g.fillRect(x + w + 1, y + 1, 1, h - 2);
        g.fillRect(x - 1, y + h, w + 2, 1);
        g.fillRect(x, y + h + 1, w, 1);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        // The icon offset comes from item 6's frame origin for every type, so all icons share one
        // anchor.
        MeshData icon = itemSprites[6];
        int originX = icon.frameData[0];
        int originY = icon.frameData[1];
        itemSprites[type].draw(g, x + originX, y + originY);
    }

    /**
     * Linear search of Game.enabledItems; returns false for an empty array.
     */
    public static final boolean containsId(int id) {
        for (int i = 0; i < Game.enabledItems.length; i++) {
            if (Game.enabledItems[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the flat ring mesh at a point with x and z scaled by 0.1 + intensity / 128 and y
     * unscaled: intensity 0 gives 0.1 and 256 gives 2.1.
     */
    public static void placeShadow(float x, float y, float z, int intensity) {
        aimNode.setIdentity();
        aimNode.postTranslate(x, y, z);
        aimNode.postScale(0.1F + intensity * 0.0078125F, 1.0F, 0.1F + intensity * 0.0078125F);
        aimNode.render();
    }

    public static final void setViewport() {
        Fader.setViewport(GameEngine.getWidth(), GameEngine.getHeight());
    }

    /**
     * Draws a positive value as 3D digit quads in a row at height 0 and depth z, spaced 1.8 grid
     * columns apart. Without flip, the last digit sits one spacing left of x; with flip, the first
     * digit starts there. A value of 0 or below has no digits and draws nothing. For 305, pow ends
     * at 1000 and the loop yields 3, 0, 5.
     */
    private static final void drawNumber(int value, float x, float y, float z,
                                         boolean flip) {
        int digits = 0;
        int pow = 1;
        // Counts the digits and builds pow = 10 to the power of the digit count in one pass.
        for (int v = value; v > 0; v /= 10) {
            pow *= 10;
            digits++;
        }
        float spacing = toScreenX(1) * 1.8F;
        x -= digits * spacing;
        if (flip) {
            x += (digits - 1) * spacing;
        }
        for (int i = 0; i < digits; i++) {
            pow /= 10;
            int digit = value / pow % 10;
            cellNodes[digit].setIdentity();
            cellNodes[digit].postTranslate(x, 0.0F, z);
            cellNodes[digit].postScale(0.7F, 0.7F, 0.7F);
            cellNodes[digit].render();
            x += spacing;
        }
    }

    /**
     * Returns the backdrop colour for a screen row by interpolating Game.skyGradients[rowHint],
     * which is stored as colour and percent pairs measured up from the bottom of the screen. Fade,
     * shake and blast add the same amount to every channel, brighten shifts it further, and each
     * channel is clamped to 0..255. With stops {c0, 0, c1, 50, c2, 100} and viewHeight 200,
     * screenY 150 is 25 percent up, half way from c0 to c1.
     */
    private static int terrainColor(int rowHint, int screenY, int brighten) {
        int ty = viewHeight - screenY;
        // A fade of 700 adds 42, and shake, capped at 500, adds up to 30.
        int darken = fadeTimer * 60 / 1000
                + Math.min(shakeTimer, 500) * 60 / 1000;
        if (Game.blastTime > 0) {
            // A blast adds up to 255 as blastTime falls from 1600; blastTime 800 adds 127.
            darken += (1600 - Game.blastTime) * 255 / 1600;
        }
        int pct = ty * 100 / viewHeight;
        int[] stops = Game.skyGradients[rowHint];
        // Stage type 3 and scene event 16 replace the palette with Game.specialGradient.
        if (Game.stageType == 3 || Game.sceneEvent == 16) {
            stops = Game.specialGradient;
        }
        // Walks the stops upward and takes the first one above this row; i starts at 1 so that
        // stop i - 1 exists.
        for (int i = 1; i < stops.length / 2; i++) {
            if (ty < stops[(i << 1) + 1] * viewHeight / 100) {
                int c0 = stops[((i - 1) << 1)];
                int c1 = stops[(i << 1)];
                // Red is taken with a plain shift, which relies on stop colours having no bits
                // above 0xFFFFFF.
                int r0 = c0 >> 16;
                int g0 = c0 >> 8 & 0xFF;
                int b0 = c0 & 0xFF;
                int r1 = c1 >> 16;
                int g1 = c1 >> 8 & 0xFF;
                int b1 = c1 & 0xFF;
                int span =
                        stops[(i << 1) + 1] - stops[((i - 1) << 1) + 1];
                int t = pct - stops[((i - 1) << 1) + 1];
                int r = Math.max(0, Math.min(255, brighten + darken + r0 +
                        (r1 - r0) * t / span)) << 16;
                int g = Math.max(0, Math.min(255, brighten + darken + g0 +
                        (g1 - g0) * t / span)) << 8;
                int b = Math.max(0, Math.min(255, brighten + darken + b0 +
                        (b1 - b0) * t / span));
                return r | g | b;
            }
        }
        // Rows above the last stop get the last colour exactly, with no lightening.
        return stops[stops.length - 2];
    }

    /**
     * Chooses the palette and tank texture: cycling in game mode 2, fixed at colorIndex otherwise.
     */
    private static int currentColorIndex() {
        if (Game.gameMode == 2) {
            return colorCycle % Game.skyGradients.length;
        }
        return colorIndex;
    }

    /**
     * Starts the centre-number zoom; duration must be positive because render divides by it.
     */
    private static final void showMessage(int value, int duration) {
        messageNumber = value;
        messageDuration = duration;
        messageTimer = 0;
        messageActive = true;
    }

    public static final void setFadeTimer(int value) {
        fadeTimer = value;
    }

    /**
     * A channel already started keeps its settings; clearActions must run first to restart it.
     */
    private static final void startAction(int index, boolean loop,
                                          int duration, int color) {
        if (!actionsStarted[index]) {
            actionsStarted[index] = true;
            actionLooping[index] = loop;
            actionElapsed[index] = 0;
            actionDurations[index] = duration;
            actionTimers[index] = 1;
            actionColors[index] = color;
        }
    }

    private static final void clearActions() {
        for (int i = 0; i < 7; i++) {
            actionsStarted[i] = false;
        }
    }

    /**
     * Requires buildStrings. The text appears on the next update and stays for 2000 ms.
     */
    public static final void showText(int key) {
        messageState = 1;
        messageText = strings[key];
        messageElapsed = 0;
    }

    /**
     * Same as showText, but takes the text from the last eight strings through getIndexedString.
     */
    public static final void showLongText(int key) {
        messageState = 1;
        messageText = getIndexedString(key);
        messageElapsed = 500;
    }

    /**
     * With 35 keys, key 0 maps to index 27 and key 7 to the last entry, 34.
     */
    public static final String getIndexedString(int key) {
        return strings[key + stringKeys.length - 8];
    }

    /**
     * Paints the current frame of m with lcdui primitives in g's current colour, scaling every
     * coordinate by scale / 256 and placing the frame origin at ox, oy. Scale 256 is natural size
     * and 128 is half, so a coordinate of 20 becomes 10. Records of types other than 2, 3 and 4
     * are skipped. Returns early when the sprite has no frame data.
     */
    private static void drawSprite(MeshData m, Graphics g, int ox, int oy,
                                   int scale) {
        short[] data = m.frameData;
        if (data == null) {
            return;
        }
        // The scaled frame origin (data[0], data[1]) is subtracted so that (ox, oy) marks the
        // origin point.
        int x = ox - ((data[0] * scale) >> 8);
        int y = oy - ((data[1] * scale) >> 8);
        // Jumps data[frameOffset] * 5 shorts past the frame's start; the short right after the
        // jump is the number of shape records.
        int idx = m.frameOffset + data[m.frameOffset] * 5;
        idx++;
        int count = data[idx];
        // each shape record: type, two skipped values, then four coordinates
        while (--count >= 0) {
            idx++;
            int type = data[idx];
            idx += 2;
            idx++;
            int ax = (data[idx] * scale) >> 8;
            idx++;
            int ay = (data[idx] * scale) >> 8;
            idx++;
            int bx = (data[idx] * scale) >> 8;
            idx++;
            int by = (data[idx] * scale) >> 8;
            if (type == 4) {
                g.drawLine(x + ax, y + ay, x + bx, y + by);
            } else if (type == 3) {
                // Rectangles use the third and fourth values as width and height; lines use them
                // as the end point.
                g.drawRect(x + ax, y + ay, bx, by);
            } else if (type == 2) {
                g.fillRect(x + ax, y + ay, bx, by);
            }
        }
    }

    /**
     * Writes a square burst into the next of 15 slots, overwriting the oldest when all are in use.
     * It waits delay ms, then grows from startSize to endSize over duration ms. Shape 1 draws a
     * frame whose half-width is the size; shape 2 draws one whose half-width is 8192 / size.
     */
    private static final void queueBurst(int x, int z, int startSize,
                                         int endSize, int duration,
                                         int thickness, int delay,
                                         int shape) {
        int base = ringIndex * 10;
        smokePuffs[base] = x;
        smokePuffs[base + 1] = z;
        smokePuffs[base + 2] = startSize;
        smokePuffs[base + 3] = endSize;
        smokePuffs[base + 4] = 0;
        smokePuffs[base + 5] = duration;
        smokePuffs[base + 7] = thickness;
        smokePuffs[base + 6] = shape;
        smokePuffs[base + 8] = delay;
        smokePuffs[base + 9] = 0;
        ringIndex = (ringIndex + 1) % 15;
    }

    /**
     * Every call restarts phaseTime, even when the phase does not change.
     */
    public static final void setPhase(int value) {
        switch (value) {
            case 2:
                warningShown = false;
                break;
            default:
                break;
        }
        phase = value;
        phaseTime = 0;
    }

    /**
     * Advances the effect timers by a fixed 25 ms step per call: phases, flashes, particle
     * emission, effect slots, side bounces, bursts, debris, the text state machine, particles,
     * pop-ups, the centre number, the fade and the speed boost. It also recomputes camera shake
     * and eases the camera.
     */
    public static void update(int delta) {
        screenFlash = Math.max(0, screenFlash - 25);
        screenFlashTimer = Math.max(0, screenFlashTimer - 25);
        if (screenFlash <= 0) {
            screenFlashPhase = 0;
        }
        // Once the flash phase counter passes 10 it returns to 0 and screenFlashTimer is set to
        // 10000.
        if (screenFlashPhase > 10) {
            screenFlashPhase = 0;
            screenFlashTimer = 10000;
        }
        phaseTime += 25;
        switch (phase) {
            case 2:
                if (phaseTime > 500 && !warningShown) {
                    warningShown = true;
                }
                // phaseTime passes 1300 on the 53rd update after setPhase(2).
                if (phaseTime > 1300) {
                    setPhase(1);
                }
                break;
            case 3:
                if (phaseTime > 1000) {
                    setPhase(1);
                }
                break;
            case 4:
                if (phaseTime > 3000) {
                    setPhase(1);
                }
                break;
            default:
                break;
        }
        // The camera moves before the shake below is recomputed, so its targets use the shake from
        // the previous update.
        updateCamera(25);
        flashTimer = Math.max(0, flashTimer - 25);
        for (int i = 0; i < hitFlash.length; i++) {
            hitFlash[i] = Math.max(0, hitFlash[i] - 25);
        }
        if (textMode != 0) {
            textTimer += 25;
            if (textTimer >= textDuration) {
                textMode = 0;
            }
        }
        blinkTimer += 25;
        // Kinds 3, 2 and 5 are screen-space streaks: kind 3 starts above the screen and moves
        // down, kinds 2 and 5 start below and move up, and kind 5 moves at half speed.
        if (Game.sceneEvent == 14) {
            if (blinkTimer > 100) {
                blinkTimer = 0;
                spawnMissile(3, 0, 0, 0, 1, 1);
            }
        } else if (Game.sceneEvent == 15) {
            if (blinkTimer > 100) {
                blinkTimer = 0;
                spawnMissile(2, 0, 0, 0, 1, 1);
            }
        } else if (speedBoost && blinkTimer > 100) {
            blinkTimer = 0;
            spawnMissile(5, 0, 0, 0, 1, 1);
        }
        shakeCooldown = Math.max(0, shakeCooldown - 25);
        // On every fourth update while a shield is up, each live player sheds a two-particle trail
        // from where render last drew it. Trail kind 6, 7 or 8 selects that player's velocity.
        if (shakeCooldown == 0) {
            shakeCooldown = 100;
            for (int i = 0; i < 3; i++) {
                if (Game.players[i][1] != 0) {
                    if (hasShield()) {
                        spawnMissile(i + 6, tankPositions[i][0],
                                tankPositions[i][1], tankPositions[i][2], 2, 1);
                    }
                }
            }
        }
        cameraShakeX = 0.0F;
        cameraShakeY = 0.0F;
        if (shakeTimer > 0) {
            // Strength is 0.1 per ms of shake, capped at 500 ms. With a remainder between 0 and
            // 1999, the offset lies between -50 and 49.95.
            int amt = Math.min(500, shakeTimer);
            cameraShakeX = (Game.random() % 2000 - 1000) *
                    amt / 10000.0F;
            cameraShakeY = (Game.random() % 2000 - 1000) *
                    amt / 10000.0F;
        }
        if (Game.bigBallTime > 0) {
            // A big ball replaces it with a fixed strength of 400, giving offsets between -40 and
            // 39.96 for the same remainders.
            cameraShakeX = (Game.random() % 2000 - 1000) *
                    400 / 10000.0F;
            cameraShakeY = (Game.random() % 2000 - 1000) *
                    400 / 10000.0F;
        }
        shakeTimer = Math.max(0, shakeTimer - 25);
        // Steps the animation of each loaded item sprite; entries with no sprite are null.
        for (int i = 0; i < itemSpriteIds.length; i++) {
            if (itemSprites[i] != null) {
                itemSprites[i].update(25);
            }
        }
        globalTime += 25;
        for (int i = 0; i < 30; i++) {
            int base = i * 10;
            if (effectSlots[base] == 1) {
                // While still in its delay, the slot counts up. On the update that reaches the
                // delay, a variant-1 slot queues two rings, the second starting 150 to 249 ms
                // later.
                if (effectSlots[base + 6] < effectSlots[base + 5]) {
                    effectSlots[base + 6] += 25;
                    if (effectSlots[base + 6] >= effectSlots[base + 5]) {
                        // The variant is the high 16 bits of the size word stored by
                        // queueUnitEffect.
                        int kind = effectSlots[base + 8] >> 16 & 0xFFFF;
                        if (kind == 1) {
                            queueBurst(effectSlots[base + 1],
                                    effectSlots[base + 3], 10, 200,
                                    300 + Math.abs(Game.nextRandom() % 200), 10, 0, 1);
                            queueBurst(effectSlots[base + 1],
                                    effectSlots[base + 3], 10, 200,
                                    300 + Math.abs(Game.nextRandom() % 200), 15,
                                    150 + Math.abs(Game.nextRandom() % 100), 1);
                        }
                    }
                } else {
                    // After the delay the fade counts up to 600 ms and then frees the slot; render
                    // draws only the first 150 ms of it.
                    effectSlots[base + 4] += 25;
                    if (effectSlots[base + 4] > 600) {
                        effectSlots[base] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            // value counts down from 200. When it reaches 0, display keeps its last value for that
            // update and becomes 0 on the next.
            if (hpBarValue[i] > 0) {
                hpBarValue[i] -= 25;
                if (hpBarValue[i] > 0) {
                    hpBarDisplay[i] =
                            hpBarValue[i] * hpBarTarget[i] / hpBarMax[i];
                }
            } else {
                hpBarDisplay[i] = 0;
            }
        }
        for (int i = 0; i < 15; i++) {
            int base = i * 10;
            // Each burst waits out its delay, then its progress keeps growing; render stops
            // drawing it once progress reaches duration, so no free flag is needed.
            if (smokePuffs[base + 9] < smokePuffs[base + 8]) {
                smokePuffs[base + 9] += 25;
            } else {
                smokePuffs[base + 4] += 25;
            }
        }
        cloudTimer += 25;
        // Emits one debris particle per 30 ms of accumulated time. At 25 per call, some calls emit
        // none and others one; never more, because the remainder drops below 30 after one pass.
        while (cloudTimer > 30) {
            int base = cloudIndex * 3;
            int sx = cloudPositions[base];
            int sy = cloudPositions[base + 1];
            int sz = cloudPositions[base + 2];
            int dbase = debrisIndex * 5;
            if (hasShield()) {
                // With a shield up, positions get a jitter of -2 to 2 from nextRandom % 3 and
                // lives of 150 to 349; without one, positions are exact and lives run 100 to 299.
                debrisParticles[dbase] = sx + Game.nextRandom() % 3;
                debrisParticles[dbase + 1] = sy + Game.nextRandom() % 3;
                debrisParticles[dbase + 2] = sz + Game.nextRandom() % 3;
            } else {
                debrisParticles[dbase] = sx;
                debrisParticles[dbase + 1] = sy;
                debrisParticles[dbase + 2] = sz;
            }
            if (hasShield()) {
                debrisParticles[dbase + 3] = 150 + Math.abs(Game.nextRandom() % 200);
            } else {
                debrisParticles[dbase + 3] = 100 + Math.abs(Game.nextRandom() % 200);
            }
            // Slot 4 keeps the starting life next to the countdown in slot 3.
            debrisParticles[dbase + 4] = debrisParticles[dbase + 3];
            debrisIndex = (debrisIndex + 1) % 5;
            cloudTimer -= 30;
        }
        // The cloud seed index advances once per update, not once per emission.
        cloudIndex = (cloudIndex + 1) % 50;
        // Debris lives run down 25 per update and go negative once expired.
        for (int i = 0; i < 5; i++) {
            debrisParticles[i * 5 + 3] -= 25;
        }
        messageElapsed += 25;
        switch (messageState) {
            case 1:
                messageState = 3;
                messageElapsed = 0;
                break;
            case 2:
                if (messageElapsed >= 500) {
                    messageElapsed = 0;
                    messageState = 3;
                }
                break;
            case 3:
                if (messageElapsed >= 2000) {
                    messageElapsed = 0;
                    messageState = 0;
                }
                break;
            case 4:
                if (messageElapsed >= 500) {
                    messageElapsed = 0;
                    messageState = 0;
                }
                break;
            default:
                break;
        }
        // Particles step by 25 ms per update as well.
        updateMissiles(25);
        for (int i = 0; i < 5; i++) {
            sparks[(i << 2) + 2] -= 25;
        }
        messageTimer += 25;
        // The centre number stays active for messageDuration ms after showMessage.
        if (messageTimer > messageDuration) {
            messageActive = false;
        }
        fadeTimer = Math.max(0, fadeTimer - 25);
        // The boost lasts about 2000 ms: the timer passes 2000 on the 81st update, then resets to
        // 0 for the next boost.
        if (speedBoost) {
            speedBoostTimer += 25;
            if (speedBoostTimer > 2000) {
                speedBoost = false;
                speedBoostTimer = 0;
            }
        }
    }

    /**
     * Packs 0..255 channels as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000. Values above 255 spill
     * into the next channel.
     */
    public static final int packColor(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /**
     * Starts a 300 ms flash on that player's backdrop colour; player indexes a four-entry array.
     */
    public static final void flashHit(int player) {
        hitFlash[player] = 300;
    }

    /**
     * Mixes two 0xRRGGBB colours, with t out of 256 as the weight of b. Green is blended alone,
     * while red and blue share one multiply because the 0xFF00FF mask leaves 8 spare bits between
     * them. For a = 0, b = 0xFFFFFF and t = 128: green 255 * 128 = 0x7F80 masks to 0x7F00,
     * red-blue 0xFF00FF * 128 >> 8 masks to 0x7F007F, giving 0x7F7F7F.
     */
    public static final int blendColor(int a, int b, int t) {
        return ((b >> 8 & 0xFF) * t + (a >> 8 & 0xFF) * (255 - t) & 0xFF00)
                + ((b & 0xFF00FF) * t + (a & 0xFF00FF) * (255 - t) >> 8 & 0xFF00FF);
    }

    /**
     * Draws an integer with the sprite's digit frames, right to left from x, leaving a one-pixel
     * gap after each glyph, at scale / 256. The glyph width comes from whichever frame is selected
     * on entry. centered first shifts x right by half the total width, and prefix adds frame 10 to
     * the left of the number. A negative number draws no digits.
     */
    public static void drawNumberSprite(Graphics g, MeshData sprite, int x, int y,
                                        int number, int scale, boolean prefix,
                                        boolean centered) {
        short w = sprite.frameData[2];
        int glyphW = w * scale >> 8;
        if (centered) {
            int digits = 0;
            if (number == 0) {
                digits = 1;
            } else {
                int v = number;
                while (v != 0) {
                    v /= 10;
                    digits++;
                }
            }
            // The shift binds loosest, so this adds (digits * glyphW + digits - 1) >> 1. For 42
            // with 10-pixel glyphs, x moves 10, drawing 2 at the original x + 10 and 4 at x - 1.
            x += digits * glyphW + (digits - 1) >> 1;
        }
        if (number == 0) {
            sprite.selectFrame(0);
            drawSprite(sprite, g, x, y, scale);
        } else {
            while (number > 0) {
                int digit = number % 10;
                number /= 10;
                if (digit >= 0 && digit < 10) {
                    sprite.selectFrame(digit);
                    drawSprite(sprite, g, x, y, scale);
                }
                x -= glyphW + 1;
            }
        }
        if (prefix) {
            sprite.selectFrame(10);
            drawSprite(sprite, g, x, y, scale);
        }
    }

    /**
     * Returns a weight from 0 to 0.8 for blending the camera toward the active player. It is based
     * on the 3D distance from the target unit to the player, or with zoom false to a point behind
     * the player by velocity * 25 / 256, including the jump height. At distance 0 it is 0.8, at
     * half of toScreenY(3) it is (1 - 0.25) * 0.8 = 0.6, and at toScreenY(3) or more it is 0.
     */
    public static float fadeAmount(boolean zoom) {
        float eyeXOffset;
        float eyeYOffset;
        float eyeZOffset;
        if (zoom) {
            eyeXOffset = toScreenX(Game.unitColumn(Game.targetUnit)) - playerX();
            eyeYOffset = -arcOffset();
            eyeZOffset = toScreenY(Game.unitRow(Game.targetUnit)) - playerZ();
        } else {
            int px = Game.players[activePlayerIndex()][4] -
                    (Game.players[activePlayerIndex()][6] * 25 >> 8);
            int pz = Game.players[activePlayerIndex()][5] -
                    (Game.players[activePlayerIndex()][7] * 25 >> 8);
            eyeXOffset = toScreenX(Game.unitColumn(Game.targetUnit)) - toWorld(px);
            eyeYOffset = -arcOffset();
            eyeZOffset = toScreenY(Game.unitRow(Game.targetUnit)) - toWorldAlt(pz);
        }
        float smooth = 1.0F - (float) Math.sqrt(eyeXOffset * eyeXOffset + eyeYOffset *
                eyeYOffset + eyeZOffset * eyeZOffset) / toScreenY(3);
        if (smooth < 0.0F) {
            smooth = 0.0F;
        }
        float diff = 1.0F - smooth;
        return (1.0F - diff * diff) * 0.8F;
    }

    /**
     * The resting eye x sits 60 percent of the way from grid column 10 to tank 0's centre, plus
     * shake. While zooming it moves toward the active player by fadeAmount.
     */
    private static float eyeXTarget() {
        float f = toScreenX(10) + (tankCenterX(0) -
                toScreenX(10)) * 0.6F +
                cameraShakeX;
        if (Game.isZooming()) {
            return f + (playerX() - f) *
                    fadeAmount(true);
        }
        return f;
    }

    /**
     * The resting eye height is 2810; while zooming it descends toward the jump height by
     * fadeAmount.
     */
    private static float eyeYTarget() {
        float f = 2810.0F;
        if (Game.isZooming()) {
            return f + (arcOffset() - f) *
                    fadeAmount(true);
        }
        return f;
    }

    /**
     * The resting eye z is 1551 beyond row 10, plus a tenth of player 0's world z and the shake.
     */
    private static float eyeZTarget() {
        float f = 1551.0F + toScreenY(10);
        f += toWorldAlt(Game.players[0][5]) * 0.1F +
                cameraShakeY;
        if (Game.isZooming()) {
            return f + (playerZ() - f) *
                    fadeAmount(true);
        }
        return f;
    }

    /**
     * Eye height for scene event 14: eyeYTarget minus up to 2510 as Game.liftProgress runs from 0
     * to 1000.
     */
    private static float eyeXAlt() {
        return eyeYTarget() - Game.liftProgress * 2510 / 1000;
    }

    /**
     * Eye z for scene event 14: eyeZTarget minus up to 510.
     */
    private static float eyeYAlt() {
        return eyeZTarget() - Game.liftProgress * 510 / 1000;
    }

    /**
     * Look-at z for scene events 14 and 15: row 10 minus up to 1000 as the lift progresses.
     */
    private static float eyeZAlt() {
        return toScreenY(10) - Game.liftProgress * 1000 / 1000;
    }

    /**
     * Eye height for transition mode 1: 4000 below eyeYTarget at the start, closing on a squared
     * curve. With a quarter of the time left it is 250 below. Requires a nonzero transitionLength.
     */
    private static float lookAtXEnd() {
        int remaining = Game.transitionLength - Game.transitionTime;
        float f = (float) remaining / Game.transitionLength;
        return eyeYTarget() - f * f * 4000.0F;
    }

    /**
     * Eye z for transition mode 1: toScreenY(15) beyond eyeZTarget at the start, closing linearly.
     */
    private static float lookAtYEnd() {
        int remaining = Game.transitionLength - Game.transitionTime;
        return eyeZTarget() + toScreenY(15) * remaining / Game.transitionLength;
    }

    /**
     * Eye height for scene event 15: eyeYTarget minus up to 2810.
     */
    private static float lookAtXAlt() {
        return eyeYTarget() - Game.liftProgress * 2810 / 1000;
    }

    /**
     * Eye z for scene event 15: eyeZTarget plus up to 510.
     */
    private static float lookAtYAlt() {
        return eyeZTarget() + Game.liftProgress * 510 / 1000;
    }

    /**
     * Eye height for transition mode 2: starts 2510 below eyeYTarget and closes linearly.
     */
    private static float lookAtZEnd() {
        int remaining = Game.transitionLength - Game.transitionTime;
        return eyeYTarget() - remaining * 2510 / Game.transitionLength;
    }

    /**
     * Eye z for transition mode 2: starts 510 short of eyeZTarget.
     */
    private static float lookAtZAlt() {
        int remaining = Game.transitionLength - Game.transitionTime;
        return eyeZTarget() - remaining * 510 / Game.transitionLength;
    }

    /**
     * Points Fader's camera from the eased eye, with shake added to x and z once more, toward the
     * eased look-at point, with y as up.
     */
    public static void applyCamera() {
        Fader.lookAt(eyeX + cameraShakeX, eyeY, eyeZ + cameraShakeY,
                lookAtX, lookAtY, lookAtZ, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Index of the first player whose [1] is nonzero, falling back to 0 when there is none.
     */
    private static int activePlayerIndex() {
        for (int i = 0; i < 3; i++) {
            if (Game.players[i][1] != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Computes an eye and look-at target for the current scene state, then eases the stored camera
     * toward it by min(0.5, smooth * delta / 1000). With smooth 4 and delta 25, each call closes
     * 10 percent of the gap. Some states snap instead, copying the target directly.
     */
    public static void updateCamera(int delta) {
        float smooth = 4.0F;
        boolean snap = false;
        float ex = eyeXTarget();
        float ey = eyeYTarget();
        float ez = eyeZTarget();
        // The resting look-at x is 40 percent of the way from column 10 to tank 0's centre, at
        // height 0 on row 10.
        float ax = toScreenX(10) + (tankCenterX(0) -
                toScreenX(10)) * 0.4F;
        float ay = 0.0F;
        float az = toScreenY(10);
        if (Game.isZooming()) {
            int alive = 0;
            for (int i = 0; i < 3; i++) {
                if (Game.players[i][1] != 0) {
                    alive++;
                }
            }
            // The zoom follows the player only when exactly one is alive, with gentler easing of
            // 7.5 percent per 25 ms.
            if (alive == 1) {
                smooth = 3.0F;
                ax += (playerX() - ax) *
                        fadeAmount(true);
                ay = 0.0F + arcOffset() * fadeAmount(true);
                az += (playerZ() - az) *
                        fadeAmount(true);
            }
        }
        if (Game.sceneEvent == 14) {
            ex = eyeXTarget();
            ey = eyeXAlt();
            ez = eyeYAlt();
            ay += Game.liftProgress * toScreenY(10) / 1000.0F;
            az = eyeZAlt();
            // The zoom decays at 2.5 per second, which is 0.0625 per 25 ms call, and stops at 0.
            Game.zoomAmount =
                    Math.max(Game.zoomAmount - 2.5F * delta / 1000.0F, 0.0F);
        } else if (Game.sceneEvent == 15) {
            ex = eyeXTarget();
            ey = lookAtXAlt();
            ez = lookAtYAlt();
            ay -= Game.liftProgress * toScreenY(10) / 1000.0F;
            az = eyeZAlt();
        } else if (Game.sceneEvent != 16 && Game.sceneEvent != 17) {
            int anchorX = (int) toScreenX(10);
            int anchorZ = (int) toScreenY(8);
            if (Game.zoomAmount > 0.01F) {
                int origin = 0;
                // Anchors the zoom on the first live player, or on player 0 if none is alive.
                while (origin < 3 && Game.players[origin][1] == 0) {
                    origin++;
                }
                if (origin == 3) {
                    origin = 0;
                }
                float px = Game.players[origin][4] * 0.277F;
                float pz = Game.players[origin][5] * 0.277F;
                float tx = px + (tankCenterX(0) - px) * 0.3F;
                float ty = 0.4F * eyeYTarget();
                float tz = pz + toScreenY(7);
                // Each coordinate blends toward the zoom target by Game.zoomAmount: 0 keeps the
                // resting view and 1 reaches the target.
                ex += (tx - ex) * Game.zoomAmount;
                ey += (ty - ey) * Game.zoomAmount;
                ez += (tz - ez) * Game.zoomAmount;
                ax += (px - ax) * Game.zoomAmount;
                az += (pz - az) * Game.zoomAmount;
            }
            if (Game.spinTime > 0) {
                // The angle grows by 1024 per 8000 ms of Game.spinTime. In spin mode 1 it is eased
                // and swung by a sine times 48 over 4096, and dist becomes 256 plus a sine term;
                // dist scales the radius in 1/256 steps, so 256 leaves it unchanged.
                int angle = (Game.spinTime << 9 << 1) / 8000;
                int dist = 256;
                if (Game.spinMode == 1) {
                    float a = angle / 1024.0F;
                    float eased = a * a * 2048.0F;
                    angle = Game.sin((int) eased) * 48 >> 12;
                    dist = (Game.sin((int) eased << 1) << 6 >> 12) + 256;
                }
                // Rotates the eye's x, z offset from the anchor (toScreenX(10), toScreenY(8)) by
                // angle, after scaling it by dist / 256, reading sin and cos as fixed point over
                // 4096.
                int dx = (int) (ex - anchorX) * dist >> 8;
                int dz = (int) (ez - anchorZ) * dist >> 8;
                float rx = (Game.cos(angle) * dx >> 12) - (Game.sin(angle) * dz >> 12);
                float rz = (Game.sin(angle) * dx >> 12) + (Game.cos(angle) * dz >> 12);
                ex = rx + anchorX;
                ez = rz + anchorZ;
            }
            if (phase == 2) {
                snap = true;
                // In phase 2 the eye height rises linearly from 500 to its target over 1300 ms; at
                // 650 ms it is half way.
                ey = 500.0F + (ey - 500.0F) * phaseTime / 1300.0F;
            }
            if (Game.transitionLength != 0) {
                switch (Game.transitionMode) {
                    case 1: {
                        snap = true;
                        // factor is the fraction of the transition left, 1 at the start. The
                        // look-at height drops by 2000 times it in mode 1 and rises by the same
                        // amount in mode 2.
                        float factor = (float) (Game.transitionLength - Game.transitionTime) / Game.transitionLength;
                        float lookY = ay - factor * 2000.0F;
                        ex = eyeXTarget();
                        ey = lookAtXEnd();
                        ez = lookAtYEnd();
                        ay = lookY;
                        break;
                    }
                    case 2: {
                        snap = true;
                        float factor = (float) (Game.transitionLength - Game.transitionTime) / Game.transitionLength;
                        float lookY = ay + factor * 2000.0F;
                        ex = eyeXTarget();
                        ey = lookAtZEnd();
                        ez = lookAtZAlt();
                        ay = lookY;
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            ey += Game.liftProgress * toScreenY(20) / 1000.0F;
            ay += Game.liftProgress * toScreenY(20) / 1000.0F;
        }
        // a is the share of the gap closed on this call.
        float a = Math.min(0.5F, smooth * delta / 1000.0F);
        // Snap states also end any zoom in progress.
        if (snap) {
            Game.zoomAmount = 0.0F;
            eyeX = ex;
            eyeY = ey;
            eyeZ = ez;
            lookAtX = ax;
            lookAtY = ay;
            lookAtZ = az;
            return;
        }
        // Exponential easing: each call keeps 1 - a of the old value.
        eyeX = eyeX * (1.0F - a) + ex * a;
        eyeY = eyeY * (1.0F - a) + ey * a;
        eyeZ = eyeZ * (1.0F - a) + ez * a;
        lookAtX = lookAtX * (1.0F - a) + ax * a;
        lookAtY = lookAtY * (1.0F - a) + ay * a;
        lookAtZ = lookAtZ * (1.0F - a) + az * a;
    }

    /**
     * Draws one frame in three passes: a 2D backdrop and overlays, a 3D pass between
     * Fader.bindTarget and Fader.releaseTarget, and a 2D HUD on top. Returns immediately while the
     * game is paused or loading.
     */
    public static void render(Graphics g) {
        if (Game.paused || Game.loading) {
            return;
        }
        viewWidth = GameEngine.getWidth();
        viewHeight = GameEngine.getHeight();
        int cycleIdx = currentColorIndex();
        // The backdrop is drawn in 8-pixel bands, each coloured by terrainColor one pixel below
        // the band's top.
        for (int y = 0; y < viewHeight; y += 8) {
            int color = terrainColor(cycleIdx, y + 1, 0);
            if (phase == 3) {
                int r = color >> 16;
                int gv = color >> 8 & 0xFF;
                int b = color & 0xFF;
                // Phase 3 fades each band to black over 1000 ms. phaseTime does not exceed 1000
                // here, because update leaves phase 3 when it reaches 1025. A red of 200 at 500 ms
                // becomes 100.
                color = r + (0 - r) * phaseTime / 1000 << 16 |
                        gv + (0 - gv) * phaseTime / 1000 << 8 |
                        b + (0 - b) * phaseTime / 1000;
            } else if (Game.liftProgress != 0) {
                // During a lift the bands blend toward white in scene event 16; otherwise the
                // target equals the colour and nothing changes.
                int target = color;
                if (Game.sceneEvent == 16) {
                    target = 16777215;
                }
                int r = color >> 16;
                int gv = color >> 8 & 0xFF;
                int b = color & 0xFF;
                int tr = target >> 16;
                int tg = target >> 8 & 0xFF;
                int tb = target & 0xFF;
                color = (r + (tr - r) * Game.liftProgress / 1000 << 16) |
                        (gv + (tg - gv) * Game.liftProgress / 1000 << 8) |
                        (b + (tb - b) * Game.liftProgress / 1000);
            }
            g.setColor(color);
            g.fillRect(0, y, viewWidth, 8);
        }
        // Bursts are drawn only after their delay and before progress reaches duration, centred on
        // their world point projected to the screen.
        for (int i = 0; i < 15; i++) {
            int base = i * 10;
            if (smokePuffs[base + 4] < smokePuffs[base + 5]
                    && smokePuffs[base + 9] >= smokePuffs[base + 8]) {
                int progress = smokePuffs[base + 4];
                int total = smokePuffs[base + 5];
                int startSize = smokePuffs[base + 2];
                int endSize = smokePuffs[base + 3];
                tmpPoint[0] = smokePuffs[base];
                tmpPoint[1] = 0.0F;
                tmpPoint[2] = smokePuffs[base + 1];
                tmpPoint[3] = 1.0F;
                Fader.project(tmpPoint);
                int sx = (int) tmpPoint[0];
                int sy = (int) tmpPoint[1];
                int thickness = smokePuffs[base + 7];
                int shape = smokePuffs[base + 6];
                g.setColor(16777215);
                if (shape == 2) {
                    // Shape 2 treats size as a depth: the inner half-width is 8192 / size and the
                    // outer 8192 / (size - thickness). Half way through a 512-to-50 burst of
                    // thickness 24, size 281 gives 29 and 31 pixels. Size must stay above
                    // thickness, which those bursts do.
                    int depth = startSize + (endSize - startSize) * progress / total;
                    int innerX = 8192 / depth;
                    int innerY = 8192 / depth;
                    int outerX = 8192 / (depth - thickness);
                    int outerY = 8192 / (depth - thickness);
                    g.fillRect(sx - outerX, sy - outerY, 2 * Math.abs(outerX),
                            Math.abs(outerY - innerY));
                    g.fillRect(sx - outerX, sy + innerY, 2 * Math.abs(outerX),
                            Math.abs(outerY - innerY));
                    g.fillRect(sx - outerX, sy - innerY, outerX - innerX, innerY << 1);
                    g.fillRect(sx + innerX, sy - innerY, outerX - innerX, innerY << 1);
                } else if (shape == 1) {
                    // Shape 1 is a square frame with half-width radius and the given thickness;
                    // half way through a 10-to-200 burst the radius is 105.
                    int radius = startSize + (endSize - startSize) * progress / total;
                    g.fillRect(sx - radius - thickness, sy - radius - thickness,
                            radius + thickness << 1, thickness);
                    g.fillRect(sx - radius - thickness, sy + radius,
                            radius + thickness << 1, thickness);
                    g.fillRect(sx - radius - thickness, sy - radius, thickness,
                            radius << 1);
                    g.fillRect(sx + radius, sy - radius, thickness,
                            radius << 1);
                }
            }
        }
        g.setColor(16777215);
        // Screen-space particles: offsets are fractions of the screen in 1/65536 steps, so x 32768
        // on a 240-pixel screen lands at 120. Kinds 3, 2 and 5 use hudBarSprite here; drawMissiles
        // handles the 3D kinds.
        for (int i = 0; i < 15; i++) {
            if (missiles[i][10] > 0) {
                int sx = missiles[i][12] +
                        (missiles[i][0] * viewWidth >> 16);
                int sy = missiles[i][13] +
                        (missiles[i][1] * viewHeight >> 16);
                int kind = missiles[i][11] & 0xFF;
                if (kind == 3 || kind == 2 || kind == 5) {
                    hudBarSprite.draw(g, sx, sy);
                }
            }
        }
        // Outside phase 3, a status line sits at the projected height of row -25. It shows the
        // message text if one is showing, otherwise the time left in game mode 3 or the combo
        // count.
        if (phase != 3) {
            tmpPoint[0] = toScreenX(10);
            tmpPoint[1] = toScreenY(-25);
            tmpPoint[2] = toScreenY(1);
            tmpPoint[3] = 1.0F;
            Fader.project(tmpPoint);
            // x ignores the projection and follows the camera: with the eye at column 10 it is the
            // screen centre, and it shifts an eighth of the width per toScreenX(10) of eye offset.
            int sx = viewWidth / 2 + (int) (toScreenX(10) - eyeXTarget()) *
                    (viewWidth / 8) / (int) toScreenX(10);
            int sy = (int) tmpPoint[1];
            int gradientStart =
                    terrainColor(cycleIdx, sy, -80);
            int color;
            // During a lift the colour heads toward the next palette's colour; otherwise it is the
            // palette colour shifted by -80 per channel.
            if (Game.liftProgress != 0) {
                int blend =
                        terrainColor((cycleIdx + 1) % Game.skyGradients.length, sy, 0);
                int r0 = gradientStart >> 16;
                int g0 = gradientStart >> 8 & 0xFF;
                int b0 = gradientStart & 0xFF;
                int r1 = blend >> 16;
                int g1 = blend >> 8 & 0xFF;
                int b1 = blend & 0xFF;
                color = (r0 + (r1 - r0) * Game.liftProgress / 1000 << 16) |
                        (g0 + (g1 - g0) * Game.liftProgress / 1000 << 8) |
                        (b0 + (b1 - b0) * Game.liftProgress / 1000);
            } else {
                color = terrainColor(cycleIdx, sy, -80);
            }
            g.setColor(color);
            sy++;
            if (messageState != 0) {
                if (messageState == 3) {
                    String text = messageText;
                    int len = text.length();
                    // Letters are drawn at scale 160 (62.5 percent), with a gap of a sixth of a
                    // glyph and half a cell per space. "GO UP" with 10-pixel glyphs is 5 * 10 + 4
                    // * 1 - 5 = 49 pixels wide and starts 24 pixels left of centre.
                    int cw = fontSprite.frameData[2] * 160 / 256;
                    int spacing = cw / 6;
                    int w = len * cw + (len - 1) * spacing;
                    for (int i = 0; i < len; i++) {
                        char character = text.toUpperCase().charAt(i);
                        if (character == ' ') {
                            w -= (spacing + cw) / 2;
                        }
                    }
                    int startX = sx - (w >> 1);
                    // Text that would start left of the screen is pinned to the left edge instead
                    // of being centred.
                    if (startX < 0) {
                        startX = 0;
                    }
                    for (int i = 0; i < len; i++) {
                        char character = text.toUpperCase().charAt(i);
                        if (character != ' ') {
                            // The glyph index is the letter's offset from 'A'. Characters outside
                            // the font, such as digits, are skipped but still take a full cell.
                            int glyph = character - 65;
                            if (glyph >= 0 &&
                                    glyph < fontSprite.frameData[4]) {
                                fontSprite.selectFrame(glyph);
                                drawSprite(fontSprite, g, startX, sy, 160);
                            }
                            startX += spacing + cw;
                        } else {
                            startX += (spacing + cw) / 2;
                        }
                    }
                }
            } else if (Game.gameMode == 3) {
                // timeLeft / 4 is shown centred at scale 80, under a third of natural size.
                drawNumberSprite(g, numberSprite, sx, sy, Game.timeLeft / 4, 80,
                        false, true);
            } else if (Game.comboCount > 0) {
                drawNumberSprite(g, numberSprite, sx, sy, Game.comboCount, 80,
                        false, true);
            }
        }
        // The 3D pass begins; everything up to releaseTarget renders through M3G into g.
        Fader.bindTarget(g);
        applyCamera();
        if (phase != 3) {
            int level = Game.levelIndex;
            int hint = currentColorIndex();
            int base = terrainColor(hint, viewHeight / 2, 0);
            // HUD tint: the mid-screen palette colour lifted by 24 per channel and capped at 255,
            // then blended half way to white for the digits and markers.
            int lit = Math.min(255, (base >> 16) + 24) << 16
                    | Math.min(255, (base >> 8 & 0xFF) + 24) << 8
                    | Math.min(255, (base & 0xFF) + 24);
            int bright = blendColor(lit, 16777215, 128);
            for (int i = 0; i < cellNodes.length; i++) {
                cellNodes[i].setColor(bright);
            }
            if (Game.gameMode == 2 || Game.gameMode == 1 || Game.gameMode == 4) {
                markerNode.setIdentity();
                markerNode.setColor(bright);
                markerNode.postTranslate(toScreenX(2), 0.0F,
                        toScreenY(16) - toScreenY(1) * 0.5F);
                markerNode.render();
                // The round number starts one spacing left of column 5 on row 15, next to the
                // marker.
                drawNumber(Game.roundNumber, toScreenX(5), 0.0F, toScreenY(15), true);
            }
            // Precedence reads this as mode 1, or mode 2 on stage type 1.
            if (Game.gameMode == 1 || Game.gameMode == 2 && Game.stageType == 1) {
                float xPos = toScreenX(18);
                float zPos = toScreenY(15);
                // Stage types 3 and 1 show a symbol node; other stage types show the level number.
                if (Game.stageType == 3) {
                    leftNode.setIdentity();
                    leftNode.setColor(bright);
                    leftNode.postTranslate(xPos, 0.0F,
                            zPos + toScreenY(1) * 0.5F);
                    leftNode.render();
                } else if (Game.stageType == 1) {
                    rightNode.setIdentity();
                    rightNode.setColor(bright);
                    rightNode.postTranslate(xPos, 0.0F,
                            zPos + toScreenY(1) * 0.5F);
                    rightNode.render();
                } else {
                    int levelNumber = Game.levelOffset + Game.levelIndex + 1;
                    drawNumber(levelNumber, toScreenX(18), 0.0F, toScreenY(15),
                            false);
                }
            } else if (Game.gameMode == 4) {
                drawNumber(Game.levelOffset + Game.levelIndex + 1, toScreenX(18), 0.0F,
                        toScreenY(15), false);
            } else if (Game.gameMode == 2) {
                drawNumber(Game.stageIndex + 1, toScreenX(13), 0.0F,
                        toScreenY(15), false);
                rangeNode.setIdentity();
                rangeNode.postTranslate(toScreenX(14), 0.0F, toScreenY(15));
                rangeNode.setColor(bright);
                rangeNode.postRotate(-0.05F, 0.0F, 1.0F, 0.0F);
                rangeNode.render();
                drawNumber(60, toScreenX(18), 0.0F, toScreenY(15), false);
            }
            skyBackdrop.setIdentity();
            // Four backdrop colours, one per player, flash toward white; (hitFlash << 8) / 300
            // gives 128 with 150 ms left.
            skyBackdrop.setColors(blendColor(lit, 16777215, (hitFlash[0] << 8) / 300),
                    blendColor(lit, 16777215, (hitFlash[1] << 8) / 300),
                    blendColor(lit, 16777215, (hitFlash[2] << 8) / 300),
                    blendColor(lit, 16777215, (hitFlash[3] << 8) / 300), lit);
            skyBackdrop.setBright(!actionPending);
            // The current level's units are the numUnits entries of Game.units starting at
            // firstUnit.
            int numUnits = Game.levels[level][1];
            int firstUnit = Game.levels[level][7];
            // Height offsets for sizes 1, 2 and 3, negated into localDim below (50, 75 and 100 at
            // rest). They are declared outside the loop, so an offset applied for one unit carries
            // into every unit drawn after it.
            float dimMid = -50.0F;
            float dimA = -75.0F;
            float dimB = -100.0F;
            // A fixed seed, restarted every frame, so the n-th visible unit draws the same
            // pseudo-random offset on every frame of a transition.
            int seed = 49344;
            spriteCount = 0;
            for (int i = firstUnit; i < firstUnit + numUnits; i++) {
                Object[] unit = Game.units[i];
                if (!Game.isUnitVisible(unit)) {
                    continue;
                }
                int ux = ((int[]) unit[0])[1];
                int uy = ((int[]) unit[0])[2];
                float px = toWorld(ux);
                float pz = toWorldAlt(uy);
                if (Game.blastTime > 0) {
                    // units sink as the blast wave passes them
                    float drop = 20.0F - Math.abs(Game.distance(10 - Game.unitColumn(unit),
                            8 - Game.unitRow(unit)) * 80 - Game.blastTime + 400) / 20.0F;
                    // The blast term peaks at 20 when blastTime equals 80 times the unit's
                    // distance from (10, 8) plus 400, and is 0 more than 400 ms either side. At
                    // distance 5 it is 20 at blastTime 800 and 10 at 1000.
                    if (drop > 0.0F) {
                        dimMid -= drop;
                        dimA -= drop;
                        dimB -= drop;
                    }
                }
                // seed * 71 + 1377 with int wrap-around gives each unit an offset below 1000.
                // Transition mode 4 lowers the height of units whose offset is still ahead of
                // transitionTime by 10 per ms of difference; phase 2 raises them by 4 per ms.
                if (phase == 2 || Game.transitionMode == 4) {
                    seed = seed * 71 + 1377;
                    int offset = Math.abs(seed) % 1000;
                    if (Game.transitionMode == 4) {
                        float delta = offset - Game.transitionTime;
                        float factor = -delta * 10.0F;
                        if (delta > 0.0F) {
                            dimMid -= factor;
                            dimA -= factor;
                            dimB -= factor;
                        }
                    } else {
                        float delta = offset - phaseTime;
                        float factor = delta * 4.0F;
                        if (delta > 0.0F) {
                            dimMid -= factor;
                            dimA -= factor;
                            dimB -= factor;
                        }
                    }
                }
                int team = Game.unitKind(unit);
                int zone;
                float xOff;
                float localDim;
                float yBase;
                // Size picks the mesh zone, x offset, height term and z offset: size 2 gives zone
                // 1, 100, dimA and 75; size 3 gives zone 0, 100, dimB and 150; any other size
                // gives zone 2, 50, dimMid and 75.
                switch (Game.unitSize(unit)) {
                    case 2:
                        zone = 1;
                        xOff = 100.0F;
                        localDim = -dimA;
                        yBase = 75.0F;
                        break;
                    case 3:
                        zone = 0;
                        xOff = 100.0F;
                        localDim = -dimB;
                        yBase = 150.0F;
                        break;
                    default:
                        zone = 2;
                        xOff = 50.0F;
                        localDim = -dimMid;
                        yBase = 75.0F;
                        break;
                }
                // Height is capped at 15000.
                float localY = Math.min(15000.0F, localDim);
                if (team == 3) {
                    boolean flip = Game.stageType == 1;
                    // The frame is the unit's colour plus four per palette index; on stage type 1
                    // a colour-2 unit uses frame 25.
                    int frame = Game.unitColor(unit) + (currentColorIndex() << 2);
                    if (flip && Game.unitColor(unit) == 2) {
                        frame = 25;
                    }
                    // Unflipped units are batched into spriteBuffer; flipped ones are drawn right
                    // away with the zone's slot-7 mesh.
                    if (!((boolean[]) unit[1])[0]) {
                        spriteBuffer[spriteCount++] = frame;
                        spriteBuffer[spriteCount++] =
                                (int) (px + xOff);
                        spriteBuffer[spriteCount++] = (int) localY;
                        spriteBuffer[spriteCount++] =
                                (int) (pz + yBase);
                        spriteBuffer[spriteCount++] = zone;
                    } else {
                        VertexBuffer vb =
                                effectParticles[zone][7].getVertexBuffer();
                        vb.setDefaultColor(16777215);
                        effectParticles[zone][7].setIdentity();
                        effectParticles[zone][7].setFrame(frame);
                        effectParticles[zone][7].postTranslate(px + xOff,
                                localY, pz + yBase);
                    }
                    if (((boolean[]) unit[1])[0]) {
                        // Before Game.flipStart, the unit's own frame is in front, turning from
                        // -0.5 to 0 over the first 150 ms while frame 18 is drawn a further 0.5
                        // round. From flipStart, frame 18 is in front and turns in over the first
                        // 150 ms. The own frame is drawn with it during those ms and again from
                        // flipStart + flipDuration - 150.
                        int flipTime = Game.unitFlipTime(unit);
                        if (flipTime < Game.flipStart) {
                            float late = flipTime - Game.flipStart - 150;
                            float early = flipTime - 150;
                            if (early < 0.0F) {
                                effectParticles[zone][7].postRotate(
                                        early * 0.5F / 150.0F, 1.0F,
                                        0.0F, 0.0F);
                            }
                            effectParticles[zone][7].render();
                            if (early < 0.0F || late > 0.0F) {
                                effectParticles[zone][7].postRotate(0.5F,
                                        1.0F, 0.0F, 0.0F);
                                effectParticles[zone][7].setFrame(18);
                                effectParticles[zone][7].render();
                            }
                        } else {
                            effectParticles[zone][7].setFrame(18);
                            float late = flipTime - (Game.flipStart + Game.flipDuration - 150);
                            float early = flipTime - (Game.flipStart + 150);
                            if (early < 0.0F) {
                                effectParticles[zone][7].postRotate(
                                        early * 0.5F / 150.0F, 1.0F,
                                        0.0F, 0.0F);
                            }
                            effectParticles[zone][7].render();
                            if (early < 0.0F || late > 0.0F) {
                                effectParticles[zone][7].postRotate(-0.5F,
                                        1.0F, 0.0F, 0.0F);
                                effectParticles[zone][7].setFrame(frame);
                                effectParticles[zone][7].render();
                            }
                        }
                    }
                } else if (team != 6 && team != 1) {
                    // Kinds 2, 4 and 5 map hits to frames. Kind 2 uses 18. Kind 4 uses 19, or 20
                    // when hits is above -1 and not 1. Kind 5 uses 24, 23 and 22 for hits 0, 1 and
                    // 2, and 21 for higher hits. A kind-5 unit with hits of -1 or below gets no
                    // sprite.
                    if (team == 4 || team == 5 || team == 2) {
                        int hits = Game.unitHits(unit);
                        int frame = -1;
                        switch (team) {
                            case 2:
                                frame = 18;
                                break;
                            case 4:
                                frame = 19;
                                if (hits > -1 && hits != 1) {
                                    frame = 20;
                                }
                                break;
                            case 5:
                                if (hits > -1) {
                                    frame = 21;
                                    if (hits == 2) {
                                        frame = 22;
                                    }
                                    if (hits == 1) {
                                        frame = 23;
                                    }
                                    if (hits == 0) {
                                        frame = 24;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (frame >= 0) {
                            spriteBuffer[spriteCount++] = frame;
                            spriteBuffer[spriteCount++] =
                                    (int) (px + xOff);
                            spriteBuffer[spriteCount++] = (int) localY;
                            spriteBuffer[spriteCount++] =
                                    (int) (pz + yBase);
                            spriteBuffer[spriteCount++] = zone;
                        }
                    }
                } else {
                    // Kinds 1 and 6 are batched as frame 16 or 17 and also get a 3D model above
                    // them.
                    int frame = team == 1 ? 16 : 17;
                    spriteBuffer[spriteCount++] = frame;
                    spriteBuffer[spriteCount++] =
                            (int) (px + xOff);
                    spriteBuffer[spriteCount++] = (int) localY;
                    spriteBuffer[spriteCount++] =
                            (int) (pz + yBase);
                    spriteBuffer[spriteCount++] = zone;
                    if (team == 1) {
                        // bob = ((sin * range >> 12) * 0.5 + range) * 0.5, which swings around 50
                        // for range 100. The two planes sit at 2 * range plus and minus bob.
                        float bob = ((Game.sin(globalTime >> 2) *
                                (int) unitRange(unit) >> 12) * 0.5F + unitRange(unit)) * 0.5F;
                        bombX = (int) (px + 100.0F);
                        bombArcY =
                                (int) (unitRange(unit) * 2.0F + bob);
                        bombZ = (int) (pz + 150.0F);
                        bombArcZ =
                                (int) (unitRange(unit) * 2.0F - bob);
                        planeNode.setIdentity();
                        planeNode.postTranslate(bombX, bombArcY,
                                bombZ);
                        planeNode.postRotate(
                                0.25F, 1.0F, 0.0F, 0.0F);
                        planeNode.postScale(0.5F, 0.5F, 0.5F);
                        // Depth testing is on only for these planes and is switched off again
                        // afterwards, which is the state the fly-back below draws with.
                        planeNode.setDepthTestOn();
                        planeNode.render();
                        // Level 0 shows a single plane.
                        if (Game.levelIndex != 0) {
                            planeNode.setIdentity();
                            planeNode.postTranslate(bombX, bombArcZ,
                                    bombZ);
                            planeNode.postRotate(
                                    0.75F, 1.0F, 0.0F, 0.0F);
                            planeNode.postScale(0.5F, 0.5F, 0.5F);
                            planeNode.render();
                        }
                        planeNode.setDepthTestOff();
                    } else if (team == 6) {
                        float bob = ((Game.sin(globalTime >> 2) *
                                (int) unitRange(unit) >> 12) * 0.5F + unitRange(unit)) * 0.5F;
                        rocketNode.setIdentity();
                        rocketNode.postTranslate(px + 100.0F,
                                unitRange(unit) + bob,
                                pz + 150.0F);
                        // The rocket's rotation argument grows by 1 every 1500 ms of globalTime.
                        rocketNode.postRotate(globalTime /
                                1500.0F, 0.0F, 1.0F, 0.0F);
                        rocketNode.render();
                    }
                }
            }
            // stripCount is cleared every frame so a frame with no unit sprites draws nothing
            // stale.
            particleSystem.stripCount = 0;
            // At most 50 tiles are built even if spriteBuffer holds more, each written at its own
            // offset of n * 14.
            int n = 0;
            for (int i = 0; i < spriteCount; i += 5) {
                if (n < 50) {
                    particleSystem.buildTile((short) spriteBuffer[i + 1],
                            (short) spriteBuffer[i + 2],
                            (short) spriteBuffer[i + 3],
                            (short) spriteBuffer[i + 4],
                            (short) spriteBuffer[i],
                            n * 14);
                    n++;
                }
            }
            // Nothing is drawn when no unit was batched.
            if (n > 0) {
                particleSystem.stripCount = n;
                particleSystem.updateBuffers();
                particleSystem.setAppearance(appearances[0]);
                particleSystem.render();
            }
            // Planes fly back while flashTimer runs down from 1500, with progress arc =
            // (flashTimer / 1500) squared. With 750 ms left they are a quarter of the way from
            // home (column 10) toward the bomb position, and at 0 they are home at scale 1.
            if (actionPending) {
                float bob = Game.sin(globalTime >> 2) * (int) toScreenY(1) >> 12 >> 1;
                float t = flashTimer / 1500.0F;
                float arc = t * t;
                float arcRev = 1.0F - arc;
                float locX = toScreenX(10) + (bombX - toScreenX(10)) * arc;
                if (Game.levelIndex != 0) {
                    float startZ = toScreenY(18) + bob;
                    float locY = bombArcZ * arc;
                    float locZ = startZ + (bombZ - startZ) * arc;
                    planeNode.setIdentity();
                    planeNode.postTranslate(locX, locY, locZ);
                    planeNode.postRotate(0.5F + arc * 0.25F, 1.0F,
                            0.0F, 0.0F);
                    planeNode.postScale(0.5F + arcRev * 0.5F, 0.5F +
                            arcRev * 0.5F, 0.5F + arcRev * 0.5F);
                    planeNode.render();
                }
                float startZ = toScreenY(-1) - bob;
                float locY = bombArcY * arc;
                float locZ = startZ + (bombZ - startZ) * arc;
                planeNode.setIdentity();
                planeNode.postTranslate(locX, locY, locZ);
                planeNode.postRotate(arc * 0.25F, 1.0F, 0.0F, 0.0F);
                planeNode.postScale(0.5F + arcRev * 0.5F, 0.5F +
                        arcRev * 0.5F, 0.5F + arcRev * 0.5F);
                planeNode.render();
            }
        }
        // Effect slots are drawn with the mask appearance, shaded from 255 down by fade * 255 /
        // 600, and only during the first 150 ms after the delay; a fade of 125 gives 255 - 53 =
        // 202. The node's colour and appearance are then restored for its other users.
        for (int i = 0; i < 30; i++) {
            int base = i * 10;
            if (effectSlots[base] == 1) {
                // The low 16 bits are the unit size: 2 selects zone 1, 3 selects zone 0, and
                // anything else zone 2.
                int size = effectSlots[base + 8] & 0xFFFF;
                TexturedMesh node = effectParticles[2][7];
                switch (size) {
                    case 2:
                        node = effectParticles[1][7];
                        break;
                    case 3:
                        node = effectParticles[0][7];
                        break;
                    default:
                        break;
                }
                if (effectSlots[base + 6] >= effectSlots[base + 5] &&
                        effectSlots[base + 4] < 150) {
                    tempTransform.setIdentity();
                    tempTransform.postTranslate(
                            effectSlots[base + 1],
                            effectSlots[base + 2],
                            effectSlots[base + 3]);
                    int bright = 255 - effectSlots[base + 4] *
                            255 / 600;
                    node.setColor(bright << 16 | bright << 8 | bright);
                    node.setIdentity();
                    node.postTranslate(effectSlots[base + 1],
                            effectSlots[base + 2],
                            effectSlots[base + 3]);
                    node.setAppearance(maskAppearance);
                    node.render();
                    node.setColor(16777215);
                    node.setAppearance(appearances[0]);
                }
            }
        }
        // Precedence: item 12 active and selected, or a turret timer running.
        if (Game.itemActive[12] && Game.itemAt(Game.itemCursor) == 12 ||
                Game.turretTime != 0) {
            for (int i = 0; i < 3; i++) {
                if (Game.players[i][1] != 0 && Game.turretEnabled[i]) {
                    turretBaseNode.setIdentity();
                    float xw = Game.turretX(i) * 0.277F;
                    float zw = Game.turretZ(i) * 0.277F;
                    turretBaseNode.postTranslate(xw, 0.0F, zw);
                    // For a non-negative angle, turretAngle % 1000 divided by 1000 gives a
                    // rotation argument in [0, 1) about -x.
                    float turnPermille = Game.turretAngle % 1000;
                    turretBaseNode.postRotate(turnPermille / 1000.0F,
                            -1.0F, 0.0F, 0.0F);
                    turretBaseNode.render();
                }
            }
        }
        // Beam from tank 0's centre: the quad is placed at z = oz, stretched along z by (oz - oh)
        // / toScreenY(1) and flattened in y, with a width pulse s of 1 plus or minus about a
        // third.
        if (Game.beams[0][0] == 1) {
            int ox = (int) tankCenterX(0);
            int oz = (int) (Game.beams[0][2] * 0.277F);
            int oh = (int) (Game.beams[0][3] * 0.277F);
            float s = 1.0F + (Game.sin(globalTime >> 2) *
                    100 >> 12) / 300.0F;
            flameScale = s * Game.gridScaleX;
            crosshairNode.setIdentity();
            crosshairNode.faceCamera = false;
            crosshairNode.postTranslate(ox, 0.0F, oz);
            crosshairNode.postScale(s, 0.0F, (oz - oh) / toScreenY(1));
            crosshairNode.setColor(16777215);
            crosshairNode.render();
        }
        for (int i = 0; i < 1; i++) {
            boolean active = Game.guides[0][0] == 1;
            int mode = Game.guides[0][6];
            // The aim guide shows only while no guide is active and item 11 is both active and
            // selected; its red channel pulses around 196.
            if (!active && Game.itemActive[11] &&
                    Game.itemAt(Game.itemCursor) == 11) {
                int ox = (int) tankCenterX(0);
                int oz = (int) (Game.guides[0][2] * 0.277F);
                int oh = (int) (Game.guides[0][3] * 0.277F);
                int red = (Game.sin((globalTime << 9) / 1500) * 63 >> 12) + 196;
                reticleNode.setColor(red << 16);
                reticleNode.setIdentity();
                reticleNode.postTranslate(ox, 0.0F, oz);
                reticleNode.faceCamera = false;
                reticleNode.postScale(0.2F, 0.0F, (oz - oh) / toScreenY(1));
                reticleNode.render();
            }
            // An active mode-1 guide draws a pulsing crosshair toScreenY(15) beyond its point and
            // a crater mark at the point itself.
            if (active && mode == 1) {
                int ox = (int) (Game.guides[0][1] * 0.277F);
                int oz = (int) (Game.guides[0][2] * 0.277F);
                float s = 0.3F + (Game.sin(globalTime) *
                        100 >> 12) / 900.0F;
                tempTransform.postScale(s, 0.0F, 15.0F);
                crosshairNode.setIdentity();
                crosshairNode.setColor(16777215);
                crosshairNode.postTranslate(ox, 0.0F, oz +
                        toScreenY(15));
                crosshairNode.postScale(s, 0.0F, 15.0F);
                crosshairNode.render();
                craterNode.setIdentity();
                craterNode.postTranslate(ox, 0.0F, oz);
                craterNode.render();
            }
        }
        for (int i = 0; i < 1; i++) {
            // A hook in use draws its head at the hook point and ten links from tank 0's centre
            // toward it. Link j sits j tenths of the way out, so link 0 is at the tank and link 9
            // is nine tenths out.
            if (Game.hooks[0][0] == 1) {
                float cx = toWorld(Game.hooks[0][1]);
                float cz = toWorld(Game.hooks[0][3]);
                float tx = toWorld(Game.tanks[0][4] +
                        Game.tanks[0][14] / 2);
                float tz = toWorld(Game.tanks[0][5]);
                int sway = Game.sin((globalTime << 9) / 2000) * 30 >> 12;
                trailNodeA.setIdentity();
                trailNodeA.postTranslate(cx, 0.0F, cz);
                trailNodeA.postRotate(sway / 4000.0F, 0.2F, 1.0F, 0.2F);
                trailNodeA.render();
                for (int j = 0; j < 10; j++) {
                    float linkX = cx * j / 10.0F + tx * (10 -
                            j) / 10.0F;
                    float linkZ = cz * j / 10.0F + tz * (10 -
                            j) / 10.0F;
                    trailNodeB.setIdentity();
                    trailNodeB.postTranslate(linkX, 0.0F, linkZ);
                    trailNodeB.render();
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            // While Game.swingTime is past 200, sunNode is drawn at each edge of tank 0, scaled by
            // 1.4 * sin(3π/4 * p), where p runs from 0 to 1 over the next 700 ms. The scale peaks
            // at 1.4 two thirds of the way in and ends near 0.99; at swingTime 550 it is about
            // 1.29.
            if (Game.swingTime > 200) {
                int xw = Game.tanks[0][4] +
                        (i == 1 ? Game.tanks[0][14] : 0);
                int zw = Game.tanks[0][5];
                // A wing angle of 128 gives no turn, and each 512 away from it adds 1 to the
                // rotation argument.
                float rx = 1.0F * (Game.wingAngle(i) -
                        128) / 512.0F;
                float sz = 1.4F * (float) Math.sin(
                        2.356194490192345 * Math.min(1000, 1000 * (Game.swingTime - 200) / 700) /
                                1000.0);
                sunNode.setIdentity();
                sunNode.postTranslate(xw * 0.277F, 100.0F,
                        zw * 0.277F + 20.0F);
                sunNode.postRotate(rx, 0.0F, 1.0F, 0.0F);
                sunNode.postScale(sz, sz, sz);
                sunNode.render();
            }
        }
        // Pickups are drawn with depth testing on, so they are depth-tested against the scene; the
        // crosshair goes back to no depth test afterwards.
        crosshairNode.setDepthTestOn();
        for (int i = 0; i < Game.pickups.length; i++) {
            if (Game.pickups[i][3] == 1) {
                float pickupX = toWorld(Game.pickups[i][0]);
                float pickupZ = toWorld(Game.pickups[i][1]);
                crosshairNode.setIdentity();
                crosshairNode.postTranslate(pickupX, 0.0F, pickupZ);
                crosshairNode.postScale(0.2F, 0.2F, 0.2F);
                crosshairNode.render();
            }
        }
        crosshairNode.setDepthTestOff();
        drawMissiles();
        // Player bodies: the jump parabola sets their height, scene events 14 and 15 pull them
        // toward the camera as the lift progresses, and transitions 1 and 2 move them by the share
        // of time left.
        for (int i = 0; i < 3; i++) {
            int[] tank = Game.players[i];
            if (tank[1] == 0) {
                continue;
            }
            float t = Game.jumpTime / 1000.0F;
            float posX = toWorld(tank[4]);
            float posY = (-t * t + t) * 2000.0F;
            float posZ = toWorld(tank[5]);
            if (Game.sceneEvent == 14) {
                float lift = Game.liftProgress / 1000.0F;
                float eased = lift * lift;
                posX += (eyeXTarget() - posX) * eased;
                posY += (1500.0F + eyeXAlt() -
                        posY) * Game.liftProgress / 1000.0F;
                posZ += (-(3 * 0.277F) + eyeYAlt() -
                        posZ) * eased;
            } else if (Game.sceneEvent == 15) {
                float lift = Game.liftProgress / 1000.0F;
                float eased = lift * lift;
                posX += (eyeXTarget() - posX) * eased;
                posY += (-500.0F + lookAtXAlt() -
                        posY) * Game.liftProgress / 1000.0F;
                posZ += (-(3 * 0.277F) + lookAtYAlt() -
                        posZ) * eased;
            } else if (Game.transitionLength != 0) {
                if (Game.transitionMode == 1) {
                    int remaining = Game.transitionLength - Game.transitionTime;
                    posX += (eyeXTarget() - posX) * remaining / Game.transitionLength;
                    posY += (500.0F + lookAtXEnd() -
                            posY) * remaining / Game.transitionLength;
                    posZ += (-(1.0F * 0.277F) + lookAtYEnd() -
                            posZ) *
                            remaining / Game.transitionLength;
                } else if (Game.transitionMode == 2) {
                    int remaining = Game.transitionLength - Game.transitionTime;
                    posX += (eyeXTarget() - posX) * remaining / Game.transitionLength;
                    posY += (700.0F + lookAtZEnd() -
                            posY) * remaining / Game.transitionLength;
                    posZ += (-(1.0F * 0.277F) + lookAtZAlt() -
                            posZ) *
                            remaining / Game.transitionLength;
                }
            }
            // Saved for update, which spawns shield trails at this position.
            tankPositions[i][0] = (int) posX;
            tankPositions[i][1] = (int) posY;
            tankPositions[i][2] = (int) posZ;
            if (hasShield()) {
                tankBodyNode.setIdentity();
                tankBodyNode.postTranslate(posX, posY + 37, posZ);
                // Flag frame ping-pong: globalTime % 1000 / 125 runs 0 to 7, and 4 to 7 fold back
                // to 3 to 0.
                int frame = globalTime % 1000 / 125;
                if (frame > 3) {
                    frame = 7 - frame;
                }
                tankBodyNode.setTexture(flagTextures[frame]);
                tankBodyNode.rotation = 0.0F;
                // The pulse is 320 plus sin / 64, divided by 256; a sine of 0 gives 1.25.
                int pulse = (Game.sin(globalTime) << 6 >> 12) + 256 + 64;
                float sc = pulse / 256.0F;
                if (Game.bigBallTime > 0) {
                    sc *= 2.0F;
                }
                tankBodyNode.postScale(sc, sc, sc);
                tankBodyNode.faceCamera = true;
                tankBodyNode.render();
            } else {
                float sc = 1.0F;
                if (Game.bigBallTime > 0) {
                    sc = 2.0F;
                }
                // A slight tilt derived from the position: sin((x + z) / 2) * 32 >> 12.
                float bodyRot =
                        Game.sin((int) (posX + posZ) >> 1) << 5 >> 12;
                tankBodyNode.setIdentity();
                tankBodyNode.postTranslate(posX, posY + 37, posZ);
                tankBodyNode.setTexture(tankTextures[currentColorIndex()]);
                tankBodyNode.rotation = bodyRot;
                tankBodyNode.faceCamera = true;
                tankBodyNode.postScale(sc, sc, sc);
                tankBodyNode.render();
                // The cannon leans -45 at x 0, 0 at column 10 and +45 at column 20.
                float lean = (toScreenX(10) - posX) * -45.0F / toScreenX(10);
                tankCannonNode.setIdentity();
                tankCannonNode.postTranslate(posX, posY + 37, posZ);
                tankCannonNode.faceCamera = true;
                tankCannonNode.rotation = lean;
                tankCannonNode.render();
            }
        }
        // Two tanks from Game.tanks are drawn as barrels. In phase 3 they fly toward the camera
        // and their rotation argument runs from 0 to 1 over 1000 ms.
        for (int i = 0; i < 2; i++) {
            int[] tank = Game.tanks[i];
            if (tank[1] == 0) {
                continue;
            }
            int width = tank[14];
            float posX = tankCenterX(i);
            float posY = 0.0F;
            float posZ = tank[5] * 0.277F;
            float rotX = 0.0F;
            if (phase == 3) {
                posX += (eyeXTarget() - posX) * phaseTime / 1000.0F;
                posY = 0.0F + (eyeYTarget() + toScreenY(5)) *
                        phaseTime / 1000.0F;
                posZ += (eyeZTarget() - posZ -
                        toScreenY(4)) * phaseTime / 1000.0F;
                rotX = 360 * phaseTime / 1000;
            }
            if (Game.transitionLength != 0 && Game.transitionMode == 1) {
                int remaining = Game.transitionLength - Game.transitionTime;
                posX += (eyeXTarget() - posX) * remaining / Game.transitionLength;
                posY += (500.0F + lookAtXEnd() -
                        posY) * remaining / Game.transitionLength;
                posZ += (-(1.0F * 0.277F) + lookAtYEnd() -
                        posZ) *
                        remaining / Game.transitionLength;
            }
            // The hit bounce moves tank 0 up and tank 1 down by the same amount.
            int bounce = hpBarDisplay[i] * (i == 0 ? 1 : -1);
            barrelNode.setIdentity();
            barrelNode.postTranslate(posX, posY + bounce, posZ);
            barrelNode.postRotate(rotX / 360.0F, 1.0F, 0.1F, 0.5F);
            // A width of 1380 maps to an x scale of 1.
            barrelNode.postScale(width / 1380.0F, 1.0F, 1.0F);
            // The second tank is pushed 50 along z and turned 0.5 about y.
            if (i > 0) {
                barrelNode.postTranslate(0.0F, 0.0F, 50.0F);
                barrelNode.postRotate(0.5F, 0.0F, 1.0F, 0.0F);
            }
            barrelNode.render();
            if (i == 0 && Game.swingTime > 0) {
                // The shot's length grows over the first 250 ms of Game.swingTime: sin(min(128,
                // 128 * swingTime / 250)) over 4096.
                float ry = 1.0F * Game.sin(Math.min(128, 128 * Game.swingTime / 250)) /
                        4096.0F;
                shotNode.setIdentity();
                shotNode.postTranslate(posX, posY + bounce + 60.0F, posZ + 100.0F);
                shotNode.postScale(width / 1380.0F, 1.0F, ry);
                shotNode.postTranslate(0.0F, 0.0F, -30.0F);
                shotNode.render();
            }
        }
        if (speedBoost) {
            // Clearing only depth lets the cloud layers draw over everything rendered so far.
            Fader.getGraphics3D().clear(clearBackground);
            cloudNode.setTexture(cloudTexture);
            cloudNode.setIdentity();
            cloudNode.postTranslate(toScreenX(10),
                    toScreenY(-3), toScreenY(11));
            cloudNode.postRotate(0.9F, 1.0F, 0.0F, 0.0F);
            cloudNode.postRotate(globalTime /
                    4000.0F, 0.0F, 1.0F, 0.0F);
            cloudNode.postScale(0.8F, 0.8F, 0.8F);
            cloudNode.render();
            cloudNodeBack.setTexture(cloudTexture);
            cloudNodeBack.setIdentity();
            cloudNodeBack.postTranslate(toScreenX(10),
                    toScreenY(-3), toScreenY(11));
            cloudNodeBack.postRotate(0.3F, 1.0F, 0.0F, 0.0F);
            cloudNodeBack.postRotate(globalTime /
                    2000.0F, 0.0F, 1.0F, 0.0F);
            cloudNodeBack.postScale(0.7F, 0.7F, 0.7F);
            cloudNodeBack.render();
        }
        if (Game.blastTime > 0) {
            // scale = blastTime * 0.75, so 800 gives 600 and an x/z size of 0.1 + 600 / 128, about
            // 4.79.
            int scale = (Game.blastTime << 2) * 300 / 1600;
            int slot = Game.primaryBall();
            float flameX = toWorld(Game.players[slot][4]);
            float flameZ = toWorld(Game.players[slot][5]);
            flameNode.faceCamera = false;
            flameNode.setIdentity();
            flameNode.postTranslate(flameX, 0.0F, flameZ);
            flameNode.postScale(0.1F + scale * 0.0078125F, 1.0F,
                    0.1F + scale * 0.0078125F);
            flameNode.render();
        }
        Fader.releaseTarget(g);
        for (int i = 0; i < Game.objectCount; i++) {
            // Objects are drawn as 2D sprites only in cinematic mode, culled more than 50 pixels
            // outside the screen and raised 9 pixels. objType must index a loaded item sprite;
            // entries 8, 9 and 22 are null.
            if (cinematic) {
                int[] capsule = Game.objects[i];
                if (capsule[1] != 0) {
                    tmpPoint[0] = capsule[4] * 0.277F;
                    tmpPoint[1] = 0.0F;
                    tmpPoint[2] = capsule[5] * 0.277F;
                    tmpPoint[3] = 1.0F;
                    Fader.project(tmpPoint);
                    int sx = (int) tmpPoint[0];
                    int sy = (int) tmpPoint[1];
                    if (sx >= -50 && sx <= viewWidth + 50 && sy >= -50 &&
                            sy <= viewHeight + 50) {
                        sy -= 9;
                        int objType = capsule[2];
                        shadowSprite.draw(g, sx, sy);
                        // Object types pick a base sprite: 0, 1, 14 and 21 use tankSprite, 18, 20,
                        // 24 and 25 use smokeSprite, and everything else uses ghostSprite. The
                        // item sprite is drawn on top.
                        switch (objType) {
                            case 0:
                            case 1:
                            case 14:
                            case 21:
                                tankSprite.draw(g, sx, sy);
                                break;
                            case 18:
                            case 20:
                            case 24:
                            case 25:
                                smokeSprite.draw(g, sx, sy);
                                break;
                            default:
                                ghostSprite.draw(g, sx, sy);
                                break;
                        }
                        itemSprites[objType].draw(g, sx, sy);
                    }
                }
            }
        }
        if (phase == 4) {
            g.setColor(16777215);
            // The bonus number grows from scale 0 to 1500 over 2500 ms; at 1250 ms it is 750,
            // about three times natural size.
            int scale = 1500 * phaseTime / 2500;
            if (phaseTime <= 2500) {
                // Modes 1 and 4 pay by level type: 5000 for type 0, 7500 for type 3 and 10000
                // otherwise. Mode 2 pays 1000 and other modes 5000; mode 3 shows nothing.
                int bonus = 5000;
                int levelType = Game.levels[Game.levelIndex][0];
                if (Game.gameMode != 2) {
                    if (Game.gameMode == 1 || Game.gameMode == 4) {
                        if (levelType == 0) {
                            bonus = 5000;
                        } else if (levelType == 3) {
                            bonus = 7500;
                        } else {
                            bonus = 10000;
                        }
                    }
                } else {
                    bonus = 1000;
                }
                if (Game.gameMode != 3) {
                    drawNumberSprite(g, numberSprite, viewWidth >> 1,
                            viewHeight >> 1, bonus,
                            scale, false, true);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            int base = i << 2;
            if (sparks[base + 2] > 0) {
                // A pop-up grows from scale 0 at life 500 toward 1000 as its life runs out; with
                // 250 ms left the scale is 500. Frame 10 is drawn in front of the value.
                int scale = 1000 - 1000 * sparks[base + 2] / 500;
                g.setColor(16777215);
                float[] point = new float[]{
                        sparks[base], 0.0F,
                        sparks[base + 1], 1.0F
                };
                Fader.project(point);
                int sx = (int) point[0];
                int sy = (int) point[1];
                drawNumberSprite(g, popupSprite,
                        sx, sy, sparks[base + 3], scale,
                        true, false);
            }
        }
        if (!Game.menuOpen) {
            // Item boxes are sized from item 6's frame, one pixel narrower. The left column lists
            // each held item, stepping down 1.5 box heights plus 2 per item.
            int w = itemSprites[6].frameData[2] - 1;
            short h = itemSprites[6].frameData[3];
            int gap = h * 3 / 2;
            int y = 2;
            for (int i = 0; i < 27; i++) {
                if (Game.hasItem(i)) {
                    drawFrame(2, y, w, h, i, 0, g);
                    y += gap + 2;
                }
            }
            GameEngine.getWidth();
            int x = 2;
            int rowY = viewHeight - h - 2;
            // The bottom row starts at the cursor and wraps, showing only items that are both
            // active and enabled. The box at the cursor position is filled with colour 104448 and
            // the rest with 0, placed 2 pixels apart.
            for (int i = 0; i < Game.itemCount(); i++) {
                int idx = (i + Game.itemCursor) % Game.itemCount();
                int id = Game.itemAt(idx);
                if (Game.itemActive[id] && containsId(id)) {
                    drawFrame(x, rowY, w, h, id,
                            i == 0 ? 104448 : 0, g);
                    x += w + 2;
                }
            }
        }
        if (messageActive) {
            // Scale climbs from 128 (half size) to 768 (three times natural size) over
            // messageDuration.
            int scale = 128 + 640 * messageTimer / messageDuration;
            int value = messageNumber;
            if (value != 0) {
                short w = numberSprite.frameData[2];
                short h = numberSprite.frameData[3];
                int glyphW = w * scale >> 8;
                int glyphH = h * scale >> 8;
                int digits = 0;
                int v = value;
                while (v != 0) {
                    v /= 10;
                    digits++;
                }
                // One extra cell for the sign frame.
                digits++;
                int width = digits * glyphW + (digits - 1);
                int sign = value > 0 ? 10 : 11;
                int rest = Math.abs(value);
                // cx is the right edge of the centred number, and digits are drawn leftward from
                // it. For value 25 with 10-pixel glyphs on a 240-pixel screen: width 3 * 10 + 2 =
                // 32, cx 136, so 5 is drawn at 136, 2 at 125 and the sign at 114.
                int cx = viewWidth + width >> 1;
                // Keeps the growing glyphs vertically centred by shifting up half the extra
                // height.
                int cy = (viewHeight >> 1) - (glyphH - h >> 1);
                g.setColor(16777215);
                while (rest != 0) {
                    int digit = rest % 10;
                    rest /= 10;
                    numberSprite.selectFrame(digit);
                    drawSprite(numberSprite, g, cx, cy, scale);
                    cx -= glyphW + 1;
                }
                numberSprite.selectFrame(sign);
                drawSprite(numberSprite, g, cx, cy, scale);
            }
        }
        // Stripes run over 900 ms in phase 3 and over 800 ms during a blast.
        if (phase == 3) {
            drawStripes(g, phaseTime, 900);
        } else if (Game.blastTime > 0) {
            drawStripes(g, Game.blastTime, 800);
        }
        g.setColor(0);
        if (Game.countdown > 0) {
            // Countdown digit: 2500 ms left shows 3. Its scale shrinks from about 1255 to 256 as
            // each second passes, and a copy 70/256 larger is drawn first in colour 3355443 behind
            // it. Frame rem is selected first so the glyph width comes from that frame.
            int rem = 1 + Game.countdown / 1000;
            int frac = Game.countdown % 1000;
            numberSprite.selectFrame(rem);
            int sx = viewWidth >> 1;
            int sy = viewHeight / 3;
            g.setColor(3355443);
            drawNumberSprite(g, numberSprite, sx, sy, rem, frac + 256 + 70, false,
                    true);
            g.setColor(16777215);
            drawNumberSprite(g, numberSprite, sx, sy, rem, frac + 256, false,
                    true);
        }
        // Menu: a gradient body between two 16-pixel bars, then a border tiled from panelSprite's
        // animations under clip rectangles, then the menu's own content.
        if (Game.menuOpen) {
            int pw = Game.menu.width;
            int ph = Game.menu.height;
            int px = Game.menuX;
            int py = Game.menuY;
            MenuItem.fillGradient(g, px + 4, py + 4 + 16, pw -
                    8, ph - 8 - 32, 44799, 55551, 1);
            g.setColor(44799);
            g.fillRect(px + 4, py + 4, pw - 8, 16);
            g.setColor(55551);
            g.fillRect(px + 4, py + ph - 4 - 16, pw - 8, 16);
            MeshData codes = panelSprite;
            int screenW = Game.screenWidth;
            int screenH = Game.screenHeight;
            g.setClip(0, 0, screenW, screenH);
            // top-left corner
            codes.setAnimation(3, 1, false);
            // innerH is the panel height below the top-left piece; sideH below also subtracts the
            // bottom-right piece, leaving the span the side tiles fill.
            int innerH = ph - codes.frameData[3];
            codes.draw(g, px + codes.frameData[0], py +
                    codes.frameData[1]);
            // x and y mark where the top edge and the left edge begin, just past the top-left
            // piece.
            int x = px + codes.frameData[2];
            int y = py + codes.frameData[3];
            // top-right corner
            codes.setAnimation(2, 1, false);
            short topRX = codes.frameData[0];
            short topRY = codes.frameData[1];
            codes.draw(g, px + topRX + pw - codes.frameData[2], py +
                    topRY);
            int topRightX = pw - codes.frameData[2];
            codes.setAnimation(3, 1, false);
            // midW is the span between the top-left and top-right pieces; the clip keeps the last
            // edge tile from spilling onto the corner.
            int midW = topRightX - codes.frameData[2];
            // top edge
            g.setClip(x, 0, midW, screenH);
            codes.setAnimation(5, 1, false);
            short topX = codes.frameData[0];
            short topY = codes.frameData[1];
            short topW = codes.frameData[2];
            // The <= lets one extra tile start at the end of the span; the clip trims it.
            for (int i = 0; i <= midW; i += topW) {
                codes.draw(g, x + topX + i, py +
                        topY);
            }
            g.setClip(0, 0, screenW, screenH);
            // bottom-left corner
            codes.setAnimation(1, 1, false);
            codes.draw(g, px + codes.frameData[0], py +
                    codes.frameData[1] + ph -
                    codes.frameData[3]);
            // bottom-right corner
            codes.setAnimation(0, 1, false);
            short botRX = codes.frameData[0];
            short botRY = codes.frameData[1];
            int sideH = innerH - codes.frameData[3];
            codes.draw(g, px + botRX + pw -
                    codes.frameData[2], py +
                    botRY + ph -
                    codes.frameData[3]);
            int bottomRightX = pw - codes.frameData[2];
            codes.setAnimation(1, 1, false);
            // bottomW is measured between the bottom corners in the same way.
            int bottomW = bottomRightX - codes.frameData[2];
            // bottom edge
            g.setClip(x, 0, bottomW, screenH);
            codes.setAnimation(4, 1, false);
            short botX = codes.frameData[0];
            short botY = codes.frameData[1];
            short botW = codes.frameData[2];
            for (int i = 0; i <= bottomW; i += botW) {
                codes.draw(g, x + botX + i, py +
                        botY + ph -
                        codes.frameData[3]);
            }
            // left and right edges
            g.setClip(0, y, screenW, sideH);
            codes.setAnimation(6, 1, false);
            short leftTileX = codes.frameData[0];
            short leftTileY = codes.frameData[1];
            short leftTileH = codes.frameData[3];
            for (int i = 0; i <= sideH; i += leftTileH) {
                codes.draw(g, px + leftTileX, y + leftTileY +
                        i);
            }
            codes.setAnimation(7, 1, false);
            short rightTileX = codes.frameData[0];
            short rightTileY = codes.frameData[1];
            short rightTileH = codes.frameData[3];
            for (int i = 0; i <= sideH; i += rightTileH) {
                codes.draw(g, px + rightTileX + pw -
                        codes.frameData[2], y + rightTileY +
                        i);
            }
            // The clip is restored to the full screen before the menu content is painted.
            g.setClip(0, 0, screenW, screenH);
            Game.menu.paintAt(g, Game.menuX, Game.menuY);
        }
    }

    /**
     * Zeroes all 15 slots, leaving each one free with a count of 0.
     */
    private static final void clearMissiles() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                missiles[i][j] = 0;
            }
        }
    }

    /**
     * Fills up to count free slots (those with a count at or below 0) with particles of type at
     * origin x, y, z, each given one life. If fewer slots are free, only those are used. A count
     * below 1 fills at most one slot, because the stop test runs after each slot.
     */
    public static final void spawnMissile(int type, int x, int y, int z,
                                          int count, int flags) {
        int needed = count;
        for (int i = 0; i < 15; i++) {
            if (missiles[i][10] <= 0) {
                needed--;
                missiles[i][12] = x;
                missiles[i][13] = y;
                missiles[i][14] = z;
                missiles[i][10] = 1;
                initMissile(i, type);
            }
            if (needed <= 0) {
                break;
            }
        }
    }

    /**
     * Steps live particles by delta ms: position moves with the velocity from before this step,
     * then velocity gains acceleration. A particle whose life drops below 0 loses one count and is
     * re-initialised with its type, so with a count of 1 it stops there. With vertical speed 6000
     * and acceleration -30 over 25 ms, it moves 150000 and leaves a speed of 5250.
     */
    public static final void updateMissiles(int delta) {
        for (int i = 0; i < 15; i++) {
            int[] m = missiles[i];
            if (m[10] > 0) {
                int vx0 = m[3];
                int vy0 = m[4];
                int vz0 = m[5];
                m[3] += m[6] * delta;
                m[4] += m[7] * delta;
                m[5] += m[8] * delta;
                m[0] += vx0 * delta;
                m[1] += vy0 * delta;
                m[2] += vz0 * delta;
                m[9] -= delta;
                if (m[9] < 0) {
                    m[10]--;
                    initMissile(i, m[11]);
                }
            }
        }
    }

    /**
     * Sets a particle's starting offset, velocity, acceleration and life for its type; only the
     * low byte selects the behaviour. Offsets are in 1/65536 units: drawMissiles scales them by 15
     * / 65536 for the 3D kinds, and render by the screen size for kinds 2, 3 and 5.
     */
    private static void initMissile(int index, int type) {
        missiles[index][11] = type;
        int player = 0;
        int kind = type & 0xFF;
        switch (kind) {
            case 0: {
                missiles[index][0] = 0;
                missiles[index][1] = 0;
                missiles[index][2] = 0;
                // Kind 0, a fountain, for non-negative random values: a random direction and a
                // horizontal speed below 3000, upward speed of 6000 to 14000, falling at 30 per
                // ms, and a life of 500 to 999 ms.
                int angle = Game.random() % 512;
                int speed = Game.random() % 3000;
                missiles[index][3] = Game.cos(angle) *
                        speed >> 12;
                missiles[index][4] = Math.min(6000 +
                        Math.abs(Game.sin(angle) * speed * 6 >> 12), 14000);
                missiles[index][5] = Game.sin(angle) * speed >>
                        12;
                missiles[index][6] = 0;
                missiles[index][7] = -30;
                missiles[index][8] = 0;
                missiles[index][9] = 500 + Game.random() % 500;
                break;
            }
            // Kind 1 stays in place for 400 ms; drawMissiles draws it as a spreading disc through
            // placeShadow.
            case 1:
                missiles[index][0] = 0;
                missiles[index][1] = 0;
                missiles[index][2] = 0;
                missiles[index][3] = 0;
                missiles[index][4] = 0;
                missiles[index][5] = 0;
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 400;
                break;
            case 2:
                // Kind 2 starts somewhere across the width, one to two screen heights down, and
                // rises at 100 to 199 per ms for 1000 to 1499 ms.
                missiles[index][0] = Game.random() % 65536;
                missiles[index][1] = 65536 + Game.random() % 65536;
                missiles[index][2] = 0;
                missiles[index][3] = 0;
                missiles[index][4] = -100 - Math.abs(Game.random() % 100);
                missiles[index][5] = 0;
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 1000 + Game.random() % 500;
                break;
            case 3:
                // Kind 3 starts up to a screen height above the top and moves down at 100 to 199
                // per ms.
                missiles[index][0] = Game.random() % 65536;
                missiles[index][1] = 0 - Game.random() % 65536;
                missiles[index][2] = 0;
                missiles[index][3] = 0;
                missiles[index][4] = 100 + Math.abs(Game.random() % 100);
                missiles[index][5] = 0;
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 1000 + Game.random() % 500;
                break;
            case 4:
                // Kind 4 stays in place for 200 ms.
                missiles[index][0] = 0;
                missiles[index][1] = 0;
                missiles[index][2] = 0;
                missiles[index][3] = 0;
                missiles[index][4] = 0;
                missiles[index][5] = 0;
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 200;
                break;
            case 5:
                // Kind 5 is kind 2 at half the rising speed.
                missiles[index][0] = Game.random() % 65536;
                missiles[index][1] = 65536 + Game.random() % 65536;
                missiles[index][2] = 0;
                missiles[index][3] = 0;
                missiles[index][4] = (-100 - Math.abs(Game.random() % 100)) / 2;
                missiles[index][5] = 0;
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 1000 + Game.random() % 500;
                break;
            // types 6 to 8 trail behind player 0 to 2
            case 8:
                player = 2;
            case 7:
                // kind 8 falls through with player already 2. This test keeps case 7 from
                // overwriting that, so kinds 6, 7 and 8 read players 0, 1 and 2.
                if (kind != 8) {
                    player = 1;
                }
            case 6: {
                missiles[index][0] = 0;
                missiles[index][1] = 0;
                missiles[index][2] = 0;
                int angle = Game.random() % 512;
                int mag = Game.random() % 3000;
                // Trails move against the player's velocity ([6] and [7]) with a random spread
                // below 3000, and live 350 to 699 ms.
                int vx = -Game.players[player][6];
                int vz = -Game.players[player][7];
                missiles[index][3] = vx + (Game.cos(angle) * mag >> 12);
                missiles[index][4] = 0;
                missiles[index][5] = vz + (Game.sin(angle) * mag >> 12);
                missiles[index][6] = 0;
                missiles[index][7] = 0;
                missiles[index][8] = 0;
                missiles[index][9] = 350 + Game.random() % 350;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws ringNode at a point, uniformly scaled by s, turned by rx / 150 about x and ry / 150
     * about z, then by their difference about y.
     */
    private static void placeRing(float x, float y, float z, float s, float rx,
                                  float ry) {
        rx = rx / 150.0F;
        ry = ry / 150.0F;
        ringNode.setIdentity();
        ringNode.postTranslate(x, y, z);
        ringNode.postScale(s, s, s);
        ringNode.postRotate(rx, 1.0F, 0.0F, 0.0F);
        ringNode.postRotate(ry, 0.0F, 0.0F, 1.0F);
        ringNode.postRotate(ry - rx, 0.0F, 1.0F, 0.0F);
        ringNode.render();
    }

    /**
     * Draws the 3D particle kinds at origin plus offset * 15 / 65536, so an offset of 150000 adds
     * 34. Kinds 0 and 6 to 8 become rings and kind 1 a spreading disc; other kinds are not drawn
     * here.
     */
    public static final void drawMissiles() {
        for (int i = 0; i < 15; i++) {
            if (missiles[i][10] > 0) {
                int x = missiles[i][12] +
                        (missiles[i][0] * 15 >> 16);
                int y = missiles[i][13] +
                        (missiles[i][1] * 15 >> 16);
                int z = missiles[i][14] +
                        (missiles[i][2] * 15 >> 16);
                int elapsed = missiles[i][9];
                int kind = missiles[i][11] & 0xFF;
                if (kind == 0) {
                    ringNode.setColor(16777215);
                    // Kind-0 rings shrink with their remaining life, at scale 0.5 + life / 500
                    // (2.5 at 1000, 0.5 at 0), and tumble by life and slot index.
                    placeRing(x, y, z,
                            0.5F + elapsed / 1000.0F * 2.0F,
                            (0.3F + (elapsed + i * 100) * 5000 /
                                    100000.0F) / 2.0F,
                            ((elapsed << 1) + i * 100 +
                                    missiles[i][12]) *
                                    5000 / 100000.0F);
                } else if (kind == 1) {
                    // intensity = (400 - life) * 256 / 400, growing from 0 to 256 as the 400 ms
                    // runs out; a life of 200 gives 128, which is a scale of 1.1.
                    placeShadow(x, y, z, (400 - missiles[i][9] << 8) /
                            400);
                } else if (kind == 6 || kind == 7 || kind == 8) {
                    // Trail rings shift from red toward yellow as life runs out: green is 64 at
                    // life 350, 159 at 175 and 255 at 0.
                    int brightness =
                            64 + (700 - elapsed - 350) * 191 / 350;
                    ringNode.setColor(255 << 16 | brightness << 8);
                    placeRing(x, y, z,
                            0.2F + elapsed / 1000.0F * 2.0F,
                            (0.3F + (elapsed + i * 100) * 5000 /
                                    100000.0F) / 2.0F,
                            ((elapsed << 1) + i * 100 +
                                    missiles[i][12]) *
                                    5000 / 100000.0F);
                }
            }
        }
    }

    /**
     * Draws the scrolling ground from an orbiting view. The eye circles at radius 1000 (sine and
     * cosine over 4096) at height 4000, and the look-at wanders within 500, driven by
     * scrollPosition / 11, / 13 and / 21. The texture offset repeats every 25600: a scroll of 1000
     * shifts it by 32.
     */
    public static final void drawSky() {
        Fader.lookAt(Game.sin(scrollPosition / 11) *
                1000 >> 12, 4000.0F, Game.cos(
                scrollPosition / 11) * 1000 >> 12,
                Game.sin(scrollPosition / 13) * 500 >> 12, 0.0F,
                Game.cos(scrollPosition / 21) * 500 >> 12, 0.0F, 1.0F, 0.0F);
        groundNode.setIdentity();
        groundNode.shiftTexCoords((scrollPosition % 25600 << 5) / 1000);
        groundNode.setColor(0);
        groundNode.setTexture(groundTextures[0]);
        groundNode.render();
    }

    /**
     * The same ground pass from a fixed high view, using texture slot 5 and an offset that repeats
     * every 12800 of time; a time of 1000 shifts it by 32.
     */
    public static final void drawMoon(int time) {
        Fader.lookAt(0.0F, 4000.0F, 0.0F, 0.0F, 0.0F, -400.0F, 0.0F, 1.0F, 0.0F);
        groundNode.setIdentity();
        groundNode.shiftTexCoords((time % 12800 << 5) / 1000);
        groundNode.setColor(0);
        groundNode.setTexture(groundTextures[5]);
        groundNode.render();
    }

    public static final void advanceScroll(int delta) {
        scrollPosition += delta;
    }

    /**
     * Plays the layered intro. For elapsed in ms, every layer whose window contains t = elapsed /
     * 1000 seconds is drawn, grown from 0 to full size over its grow time and tinted by level. At
     * 12.25 s, layer 0 is full size while layer 1, begun at 12.0 s, is half grown. The main camera
     * is restored at the end.
     */
    public static void drawSun(int elapsed) {
        float t = 1.0F * elapsed / 1000.0F;
        // For a sine within 4096 either way, shake lies in -100..0, so zPull swings between 0 and
        // 1 and moves the eye and the target together.
        int shake = (Game.sin(globalTime >> 5) * 50 >> 12) - 50;
        float zPull = -shake / 100.0F;
        Fader.lookAt(toScreenX(10) + cameraShakeX, 6400.0F - zPull * 4000.0F,
                toScreenY(17) + cameraShakeY - zPull * toScreenY(8), toScreenX(10),
                zPull * 2000.0F, toScreenY(13) - zPull * toScreenY(8), 0.0F,
                1.0F, 0.0F);
        for (int i = 0; i < layerOrder.length; i++) {
            if (t >= layerTimings[i][0] && t < layerTimings[i][1]) {
                // Grow times under 0.01 s count as instant, avoiding a near-zero divisor.
                float p = Math.max(0.0F, Math.min(layerTimings[i][2] < 0.01
                        ? 1.0F : (t - layerTimings[i][0]) / layerTimings[i][2], 1.0F));
                int sky = layerOrder[i];
                groundNode.setIdentity();
                groundNode.postTranslate(toScreenX(10), -4000.0F, toScreenY(8));
                groundNode.postScale(p, p, p);
                // The tint steps a quarter of the way from colour A to colour B per level,
                // repeating every five levels; level 7 uses step 2, half way.
                int dimStep = Game.levelIndex % 5;
                int cA = skyColors[sky][0];
                int cB = skyColors[sky][1];
                int rA = cA >> 16;
                int gA = cA >> 8 & 0xFF;
                int bA = cA & 0xFF;
                int rB = cB >> 16;
                int gB = cB >> 8 & 0xFF;
                int bB = cB & 0xFF;
                int r = rA + (rB - rA) * dimStep / 4;
                int g = gA + (gB - gA) * dimStep / 4;
                int b = bA + (bB - bA) * dimStep / 4;
                groundNode.setColor(r << 16 | g << 8 | b);
                groundNode.setTexture(groundTextures[sky]);
                groundNode.shiftTexCoords((elapsed << 6) / 1000);
                groundNode.render();
            }
        }
        applyCamera();
    }

    /**
     * Sets the backdrop scaled by scale in x and by 1.02 * scale in z about the point x =
     * toScreenX(20), with the four player colours flashing toward white.
     */
    public static void updateSky(float scale, boolean bright) {
        int base = 16776991;
        float spread = 1.02F;
        int edge = 6781706;
        skyBackdrop.setIdentity();
        // Translating, scaling and translating back keeps toScreenX(20) fixed while the backdrop
        // scales.
        skyBackdrop.postTranslate(toScreenX(20), 0.0F, 0.0F);
        skyBackdrop.postScale(scale, 1.0F, spread * scale);
        skyBackdrop.postTranslate(-toScreenX(20), 0.0F, 0.0F);
        skyBackdrop.setColors(blendColor(base, 16777215, (hitFlash[0] << 8) / 300),
                blendColor(base, 16777215, (hitFlash[1] << 8) / 300),
                blendColor(base, 16777215, (hitFlash[2] << 8) / 300),
                blendColor(base, 16777215, (hitFlash[3] << 8) / 300), edge);
        skyBackdrop.setBright(bright);
    }

    /**
     * Three fountain particles rising from height 100 at world x, z.
     */
    public static void spawnAt(int x, int z) {
        spawnMissile(0, x, 100, z, 3, 1);
    }
}
