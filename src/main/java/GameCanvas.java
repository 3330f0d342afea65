/*
 * Runs the whole game screen: a single thread in run() calls tick() to advance a byte-coded screen
 * state machine, render() to draw that state into the off-screen frameBuffer, and
 * repaint/serviceRepaints so paint() copies the buffer to the display, with frames at least 80 ms
 * apart. Key events from the event thread are folded into bit flags that pollKeys turns into
 * pressedKeys once per tick, and each state consumes them through isPressed. Resources are
 * LZMA-compressed files that openResource unpacks into decodeOut; they are parsed into level
 * tables, entities and packed images, and the images are rebuilt as in-memory PNGs for
 * Image.createImage. Loading of common data and of each level is spread over several ticks through
 * loadStage and loadProgress, with 1000 marking the end. Scores, unlock flags and the sound
 * setting persist in single-record RMS stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is created and driven by its own thread through run(). Almost all state is static,
 * so static helpers such as onLevelEnd, playSound and showHudMessage can be called without a
 * reference to the canvas.
 */
public class GameCanvas
extends Canvas
implements Runnable, SoundListener {
    /**
     * Strings of the first text block in /config, split on '~'. Screens pick them by fixed index,
     * such as 11 + cursorIndex for the main-menu entry or 52 and 51 for the footer labels.
     */
    static String[] menuText;
    /**
     * Strings of the second text block in /config, split on '~'. They are indexed through
     * menuIndexes (row titles), menuMapping (briefing text) and level prop 10 (the label under the
     * pause menu).
     */
    static String[] menuLabels;
    /**
     * Set once the key sequence held in comboState has been entered. It is stored as byte 0 of the
     * flags record, and while it is false the main-menu cursor skips entry 1 in both directions.
     */
    static boolean firstItemUnlocked;
    /**
     * Current screen; tick and render both switch on it. Values 5, 7 and 10 are set and replaced
     * within the same tick in state 3, so neither switch has cases for them.
     */
    static byte screenState;
    /**
     * Counts ticks: 60 on the splash, which is about 4.8 s at the 80 ms frame pace, then 10 for
     * the black text screen of state 30.
     */
    static int timeout = 60;
    static Image panelImage;
    static Image logoImage;
    static Image overlayImage;
    /**
     * Off-screen copy of the 176x208 display. render and the footer code draw here, and paint only
     * copies it to the screen.
     */
    static Image frameBuffer = Image.createImage(176, 208);
    static Graphics frameGraphics = frameBuffer.getGraphics();
    /**
     * Set when a screen's content changes. Screens that skip repainting unchanged frames test it
     * and clear it, and in between the buffer keeps the old picture.
     */
    static boolean needsRedraw;
    /**
     * Shared cursor: main menu 0-6, pause menu 0-5, letter position 0-2 in name entry. Each screen
     * sets it to 0 when it is entered.
     */
    static int cursorIndex;
    /**
     * Row index into levelIds, levelSlots and levelStreams; together with selectedCol it names the
     * mission to brief, load or score.
     */
    static byte selectedRow;
    static byte selectedCol;
    /**
     * High-score rank returned by insertScore: 0-9 for a new entry, -1 for none, and -2 while the
     * table is browsed from the main menu.
     */
    static byte selectedSlot;
    /**
     * highestRow and highestCol hold the furthest mission reached. advanceLevel raises them, and
     * saveFlags stores them as bytes 1 and 2 of the flags record.
     */
    static byte highestCol;
    static byte highestRow;
    /**
     * Three letters A-Z edited in name entry. It is not reset between entries, so the last name
     * entered is offered again.
     */
    static StringBuffer nameBuffer = new StringBuffer("AAA");
    static boolean levelFailed;
    static boolean levelWon;
    static int frameCounter = 0;
    static boolean showingDialog;
    /**
     * Tells the text screens 6 and 9 where the right soft key returns to. Only these two literals
     * are ever assigned, and Java interns literals, so the == comparisons in tick and
     * drawFooterFor match.
     */
    static String currentMenu = "GS_MAIN_MENU";
    /**
     * 24-pixel status strip built by drawStatusIcon; drawOverlays copies it to y 184 while layer 7
     * is on.
     */
    static Image bottomBarImage = Image.createImage(176, 24);
    static Graphics bottomBarGraphics = bottomBarImage.getGraphics();
    private static long splashStartTime;
    private static Image splashImage1;
    private static Image splashImage2;
    static int cameraX;
    static int cameraY;
    /**
     * Layer array from World.computeView, refreshed by renderWorld and showHudMessage. An entry
     * above 0 turns on the matching overlay in drawOverlays.
     */
    static int[] viewState;
    /**
     * Holds the top and bottom message bars. drawOverlays redraws it only when the message lines
     * change; on other frames it just copies the two 27-pixel strips from it.
     */
    static Image hudImage = Image.createImage(176, 208);
    static Graphics hudGraphics = hudImage.getGraphics();
    /**
     * Lines last drawn into hudImage. Setting it to null forces the bars to be redrawn, which
     * every path back into play does.
     */
    static String[] lastMsgLines;
    /**
     * First line shown of wrappedLines. It moves in steps of visibleLines, so pages never overlap.
     */
    static int scrollOffset;
    static int visibleLines;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Advanced only by updateTimer, so it counts play ticks. Its low bits give the phase of the
     * moving marks and the radar rings.
     */
    static int tickCount = 0;
    static long lastSecondMillis = System.currentTimeMillis();
    /**
     * Alternates between 2 and 5 on every overlay frame, which gives the two positions of each
     * moving mark.
     */
    static byte animFlip;
    static String[] wrappedLines;
    // element 0 holds the current position in the key sequence, the rest are the expected keys
    int[] comboState = new int[]{1, 1, 1, 2, 2, 4, 8};
    /**
     * Five message slots: slot 4 is the centred panel and slots 0-3 are the sliding lines. The
     * timers count frames, and hudIds holds the menuText index shown in each slot.
     */
    static byte[] hudTimers = new byte[5];
    static short[] hudIds = new short[5];
    static int[] hudColors = new int[]{0xFF0000, 0xFFFFFF, 0xFF00, 0xFFFF00};
    static boolean hudDirty;
    /**
     * Ten ranks per mission slot in one flat array. A mission's block starts at 10 times its
     * running slot number, counted across all rows.
     */
    static int[] highScores;
    static String[] highNames;
    /**
     * tileLeft..tileRight and tileTop..tileBottom are the inclusive tile columns and rows that
     * mapBuffer currently holds.
     */
    int tileLeft;
    int tileRight;
    int tileTop;
    int tileBottom;
    /**
     * Forces drawMap to redraw every visible tile into mapBuffer. It is set when play starts,
     * because the buffer may still hold an earlier map.
     */
    static boolean mapDirty;
    /**
     * Wrapping tile cache, larger than the view by up to two tiles each way. It is created once,
     * with the tile size of the first level loaded.
     */
    static Image mapBuffer;
    static Graphics mapGraphics;
    static boolean paused = false;
    static boolean running = true;
    /**
     * True while paint copies frameBuffer; run() skips its update while it is set.
     */
    static boolean painting;
    static long lastFrameTime;
    /**
     * Key bits as given by keyToFlag. keysDown and keysReleased are filled by the event thread,
     * pressedKeys is what the game reads and consumes, and heldKeys is ORed into pressedKeys on
     * each poll.
     */
    static int pressedKeys = 0;
    static int keysDown = 0;
    static int keysReleased = 0;
    static int heldKeys = 0;
    static byte spareFlag = 0;
    static boolean soundOn = true;
    /**
     * One less than the count stored at the start of /sound.bin; it sizes the sounds array and
     * bounds every loop over it.
     */
    static int soundCount;
    static int currentSound = -1;
    static Sound[] sounds;
    static int unusedCount = 0;
    /**
     * Total mission slots over all rows, summed in loadConfig. It sizes the score tables at 10
     * entries per slot, and since it is a byte the total must stay below 128.
     */
    static byte levelCount;
    static short[] levelIds;
    /**
     * Per row, the slot values read from /config. Only the array lengths are used here, as the
     * number of missions in each row.
     */
    static short[][] levelSlots;
    static String[][] levelNames;
    static short[] menuIndexes;
    static short[] menuMapping;
    static short[][] levelParams;
    /**
     * Per mission, the decompressed level file kept in memory. loadLevelStep resets it and reads
     * it again for each attempt.
     */
    static DataInputStream[][] levelStreams;
    /**
     * Per prototype: [0] flags, [1] sprite slot, [2] state, [3..6] bounds, and from [7] on the
     * default props that readEntity copies into each entity.
     */
    public static short[][] protoTable;
    /**
     * Per sprite sheet, [0] is the image as stored and [1] is its left-right mirrored copy.
     */
    static Image[][] spriteImages;
    static Image[] tileImages;
    /**
     * Path of the tile sheet now in tileImages. loadLevelStep skips decoding when the next level
     * uses the same sheet.
     */
    static String currentResource = "";
    /**
     * loadStage is the next step of the running loader and advances once per tick. loadProgress is
     * 0-100 for the progress bar and 1000 when the loader is done.
     */
    static int loadStage;
    static int loadProgress;
    /**
     * Stream the loaders read from. readEntity also reads this field directly, whatever stream is
     * passed to it.
     */
    static DataInputStream resourceStream;
    static byte[] tempBytes;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    /**
     * Log2 of tileSize, so x >> tileShift gives a tile column.
     */
    public static int tileShift;
    public static int tilesPerRow;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * One byte per map cell in row-major order; -1 marks an empty cell, which is drawn black.
     */
    public static byte[] tileIndices;
    static Image iconImage;
    /**
     * The particle arrays are sized for rain (36); snow uses only the first snowCount entries.
     */
    static int particleCount = 36;
    private int[] particleX = new int[particleCount];
    private int[] particleY = new int[particleCount];
    private int[] particleSpeed = new int[particleCount];
    private int[] particleDx = new int[particleCount];
    private byte[] particleKind = new byte[particleCount];
    /**
     * windDir is the horizontal drift picked for the next gust, and windTimer counts frames until
     * the next pick.
     */
    private int windDir;
    private int windTimer;
    private boolean rainInit = false;
    private boolean snowInit = false;
    static boolean effectsOn = true;
    static int spareLevel = 1;
    int spareCounter = 0;
    int particleMinSpeed = 6;
    int particleSpeedBase = 2;
    int windPeriod = 20;
    /**
     * nextInt() % n gives values from -(n-1) to n-1, so the particle code gets negative offsets as
     * well as positive ones.
     */
    static Random random = new Random();
    static int snowCount = 12;
    /**
     * Layout of the image being rebuilt, shared by readPackedHeader, computeLayout, writeChunks
     * and finishChunk. Because this state is static, only one image can be rebuilt at a time.
     */
    static int imageWidth = 0;
    static int imageHeight = 0;
    static int bitDepth = 0;
    static int paletteLen = 0;
    static int hasAlpha = 0;
    static int dataLength = 0;
    static int trnsLength = 0;
    static int bufferSize = 0;
    static int idatStart = 0;
    static boolean oddWidth = true;
    static int writePos = 0;
    static int[] crcTable = new int[256];
    static boolean crcReady = false;
    /**
     * PNG bytes being built; decodeImage passes them to Image.createImage and then drops the
     * array.
     */
    static byte[] outBuffer = null;
    static byte[] inBuffer;
    static int inLength;
    /**
     * Range decoder state: range and code are 32-bit values kept in longs so they stay unsigned,
     * and pastEnd is set once reads run off the end of the input.
     */
    static long rangeRange;
    static long rangeCode;
    static int pastEnd;
    static int inPos;
    /**
     * Output of the last decompress. Each call allocates a new array, so streams made earlier keep
     * their own data.
     */
    static byte[] decodeOut;
    /**
     * LZMA probability table; it is allocated for each decompress and released afterwards.
     */
    static short[] probs;
    static int outLen;
    static int spareIndex = 0;

    /**
     * Loads everything needed before the first frame: the sound setting, the sounds, the /config
     * tables (which also load scores and flags), the prototypes, the four utility images and the
     * two splash PNGs. A failure to load a splash image is ignored.
     */
    public GameCanvas() {
        screenState = 0;
        // A missing record, as on the first run, leaves sound on; otherwise a first byte equal to
        // 1 means on.
        byte[] soundFlag = GameCanvas.readRecord("RainBowSix3_SOUND");
        if (soundFlag == null) {
            soundOn = true;
        } else {
            soundOn = soundFlag[0] == 1;
        }
        this.loadSounds();
        GameCanvas.loadConfig();
        GameCanvas.loadProto();
        GameCanvas.loadUtilImages();
        try {
            splashImage1 = Image.createImage("/1.png");
            splashImage2 = Image.createImage("/2.png");
        }
        catch (IOException iOException) {
        }
        // Splash timing in render state 0 is measured from this moment.
        splashStartTime = System.currentTimeMillis();
    }

    /**
     * Acts only during play (state 17); hideNotify also calls it, so losing focus pauses a running
     * mission. The text under the menu is the menuLabels entry at level prop 10, split on '#', and
     * layer 2 (the white fill in drawOverlays) is switched off.
     */
    static void openPauseMenu() {
        if (screenState == 17) {
            screenState = 20;
            cursorIndex = 0;
            showingDialog = false;
            wrappedLines = GameCanvas.split(menuLabels[World.levelInfo.props[10]], "#");
            World.setLayer(0, 2);
        }
    }

    /**
     * Common exit from a mission. It clears World and the map, then picks the next screen. A win
     * on the last slot of the last row shows the ending text (21); a win with World.canContinue
     * set goes straight to the next mission; any other win shows the results (18). A failure shows
     * the briefing and then starts loading (16) to replay the same mission. With neither flag set
     * it only shows the briefing, and callers such as pause entry 4 and state 30 then override the
     * state.
     */
    public static void onLevelEnd(boolean won, boolean failed) {
        levelWon = won;
        levelFailed = failed;
        World.reset();
        // Dropping tileIndices releases the level's map bytes; loadLevelStep builds them again on
        // the next load.
        tileIndices = null;
        if (won) {
            World.completeLevel();
            cursorIndex = 0;
            // The last mission is the last column of the last row, for example row 2 col 4 when
            // levelIds has 3 rows and row 2 has 5 slots.
            if (selectedCol == levelSlots[selectedRow].length - 1 && selectedRow == levelIds.length - 1) {
                GameCanvas.setScrollText(menuText[98], "#", 11);
                screenState = 21;
                needsRedraw = true;
            } else if (World.canContinue) {
                GameCanvas.advanceLevel();
            } else {
                screenState = 18;
                needsRedraw = true;
            }
        } else if (failed) {
            GameCanvas.showBriefing();
            screenState = 16;
            needsRedraw = true;
        } else {
            GameCanvas.showBriefing();
        }
    }

    /**
     * Switches to the briefing (15) for selectedRow. The text is menuLabels[menuMapping[row]]
     * split on '#', shown 10 lines per page, and selectedCol is left as it is.
     */
    static void showBriefing() {
        screenState = 15;
        needsRedraw = true;
        GameCanvas.setScrollText(menuLabels[menuMapping[selectedRow]], "#", 10);
    }

    /**
     * Advances one frame: polls keys, runs the handler for screenState, then draws the footer for
     * the resulting state into frameBuffer. Any exception is printed and the rest of the frame is
     * skipped, so the loop keeps running.
     */
    public void tick() {
        ++frameCounter;
        try {
            this.pollKeys();
            switch (screenState) {
                // Splash. It ends after 60 ticks or on any key, then shows text 124 on a black
                // screen (state 30) for 10 ticks.
                case 0: {
                    if (--timeout > 0 && !GameCanvas.consumePressed()) break;
                    GameCanvas.setScrollText(menuText[124], "#", 14);
                    // panelImage is released before the heavier loading starts.
                    panelImage = null;
                    System.gc();
                    timeout = 10;
                    screenState = 30;
                    break;
                }
                // Loads the common resources, one stage per tick, until updateLoader reports 1000.
                case 1: {
                    GameCanvas.updateLoader();
                    if (loadProgress != 1000) break;
                    // The loader counters are reset here so that loadLevelStep later starts at
                    // stage 0.
                    loadStage = 0;
                    loadProgress = 0;
                    screenState = 2;
                    GameCanvas.playSound(2, 2);
                    break;
                }
                // Title screen: any key opens the main menu with the exit dialog closed.
                case 2: {
                    if (!GameCanvas.consumePressed()) break;
                    GameCanvas.showingDialog = false;
                    cursorIndex = 0;
                    screenState = 3;
                    GameCanvas.playSound(6, 1);
                    break;
                }
                // Main menu. While the exit dialog is shown, only the right soft key (close) and
                // fire or the left soft key (quit the loop) are handled.
                case 3: {
                    currentMenu = "GS_MAIN_MENU";
                    if (GameCanvas.showingDialog) {
                        if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                            GameCanvas.showingDialog = false;
                            break;
                        }
                        if (!GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) break;
                        running = false;
                        break;
                    }
                    // handleCombo sees the raw flags before the menu consumes them, so the combo
                    // keys also move the cursor.
                    this.handleCombo(GameCanvas.pressedKeys);
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        // Entry n maps to state 4 + n. States 5, 7 and 10 are rewritten at once to
                        // 11, to 3 after toggling sound, and to 3 with the exit dialog, so they
                        // never last into the next tick.
                        GameCanvas.screenState = (byte)(3 + cursorIndex + 1);
                        if (GameCanvas.screenState == 5) {
                            GameCanvas.screenState = 11;
                            GameCanvas.setScrollText(menuText[128], "#", 6);
                        } else if (GameCanvas.screenState == 7) {
                            GameCanvas.soundOn = !soundOn;
                            this.saveSound(soundOn);
                            GameCanvas.screenState = 3;
                        } else if (GameCanvas.screenState == 10) {
                            // The exit dialog is drawn over the menu by render and closed or
                            // confirmed at the top of this case.
                            GameCanvas.showingDialog = true;
                            GameCanvas.screenState = 3;
                        } else if (GameCanvas.screenState == 8 || GameCanvas.screenState == 5) {
                            // The score table opens on row 0 in browse mode (-2), where left and
                            // right walk through the mission slots.
                            GameCanvas.selectedRow = 0;
                            GameCanvas.selectedSlot = -2;
                        } else if (GameCanvas.screenState == 4) {
                            // A new run starts from row 0 with World.canContinue false, so row and
                            // column choice stay limited to the progress stored in highestRow and
                            // highestCol.
                            GameCanvas.selectedRow = 0;
                            GameCanvas.selectedSlot = -2;
                            World.canContinue = false;
                        } else if (GameCanvas.screenState == 9) {
                            // Builds the credits page from menuText entries and the MIDlet-Version
                            // property, 11 lines per page.
                            GameCanvas.setScrollText("#" + menuText[109] + "##" + menuText[110] + "#" + menuText[111] + "##" + "RainbowSix 3#" + menuText[119] + " " + CMIDlet.midlet.getAppProperty("MIDlet-Version") + "#" + menuText[122] + "###" + "#" + menuText[1] + "#" + menuText[132] + menuText[121] + "#" + menuText[133] + "#" + menuText[2] + "#" + menuText[134] + menuText[3] + "#" + menuText[135] + menuText[4] + "#" + menuText[136] + menuText[5] + "#" + menuText[137] + menuText[6] + "#" + menuText[138] + menuText[7] + "#" + menuText[139] + "#" + menuText[8] + "#" + menuText[140] + menuText[9] + "#" + menuText[141] + menuText[10] + "#" + menuText[142], "#", 11);
                            needsRedraw = true;
                        } else if (GameCanvas.screenState == 6) {
                            GameCanvas.setScrollText(menuText[40] + "#" + menuText[41] + "##" + menuText[42] + "#" + menuText[43] + "##" + menuText[44] + "#" + menuText[45] + "##" + menuText[46] + "#" + menuText[47] + "##" + menuText[48] + "#" + menuText[49] + "##", "#", 11);
                            needsRedraw = true;
                        }
                        GameCanvas.playSound(7, 1);
                    } else if (GameCanvas.isPressed(World.LEFT, true) || GameCanvas.isPressed(World.UP, true)) {
                        // Left and up move back, right and down move forward, both wrapping over
                        // 0-6.
                        GameCanvas.cursorIndex--;
                        if (GameCanvas.cursorIndex < 0) {
                            GameCanvas.cursorIndex = 6;
                        }
                        // Entry 1 is skipped in both directions until the combo sets
                        // firstItemUnlocked.
                        if (!firstItemUnlocked && GameCanvas.cursorIndex == 1) {
                            GameCanvas.cursorIndex = 0;
                        }
                    } else if (GameCanvas.isPressed(World.RIGHT, true) || GameCanvas.isPressed(World.DOWN, true)) {
                        GameCanvas.cursorIndex++;
                        if (GameCanvas.cursorIndex > 6) {
                            GameCanvas.cursorIndex = 0;
                        }
                        if (!firstItemUnlocked && cursorIndex == 1) {
                            GameCanvas.cursorIndex = 2;
                        }
                    }
                    // Flags not handled here are dropped, so they do not carry into the next tick.
                    GameCanvas.pressedKeys = 0;
                    break;
                }
                // Row selection. Fire starts at column 0 of the chosen row by showing its
                // briefing; the right soft key returns to the main menu.
                case 4: {
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        GameCanvas.selectedCol = 0;
                        GameCanvas.showBriefing();
                        GameCanvas.playSound(7, 1);
                        break;
                    }
                    if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                        GameCanvas.cursorIndex = 0;
                        GameCanvas.screenState = 3;
                        GameCanvas.playSound(7, 1);
                        break;
                    }
                    if (GameCanvas.isPressed(World.LEFT, true) || GameCanvas.isPressed(World.UP, true)) {
                        GameCanvas.selectedRow--;
                        if (GameCanvas.selectedRow < 0) {
                            // Wrapping backwards goes to the last row when World.canContinue is
                            // set, and otherwise to highestRow, the furthest row reached.
                            GameCanvas.selectedRow = World.canContinue ? (byte)(levelSlots.length - 1) : GameCanvas.highestRow;
                        }
                        break;
                    }
                    if (!GameCanvas.isPressed(World.RIGHT, true) && !GameCanvas.isPressed(World.DOWN, true)) break;
                    // menuIndexes has one entry per row, like levelSlots, so both ends of the
                    // range match the backward wrap.
                    byte max = World.canContinue ? (byte)(menuIndexes.length - 1) : GameCanvas.highestRow;
                    if (GameCanvas.selectedRow >= max) {
                        GameCanvas.selectedRow = 0;
                        break;
                    }
                    GameCanvas.selectedRow++;
                    break;
                }
                // Paged text for both the help and the credits screens. Fire shows the next page
                // if there is one, and the right soft key leaves.
                case 6: 
                case 9: {
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        if (scrollOffset + visibleLines < wrappedLines.length) {
                            GameCanvas.scrollOffset += visibleLines;
                            needsRedraw = true;
                        }
                        break;
                    }
                    if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                        // From the pause menu the right soft key goes back to play, with layer 7
                        // on and the message bars marked for a redraw.
                        if (currentMenu == "GS_MAIN_MENU") {
                            GameCanvas.screenState = 3;
                            break;
                        }
                        if (currentMenu != "GS_PAUSE_MENU") break;
                        GameCanvas.screenState = 17;
                        World.setLayer(1, 7);
                        lastMsgLines = null;
                        break;
                    }
                    break;
                }
                // Score table. In browse mode left and right step through every mission slot in
                // order across rows and wrap at both ends; after a name was just entered, fire
                // goes on to the next mission instead.
                case 8: {
                    if (GameCanvas.selectedSlot == -2) {
                        if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                            GameCanvas.screenState = 3;
                            break;
                        }
                        if (GameCanvas.isPressed(World.LEFT, true)) {
                            if (GameCanvas.selectedCol > 0) {
                                GameCanvas.selectedCol--;
                                break;
                            }
                            if (GameCanvas.selectedRow > 0) {
                                GameCanvas.selectedRow--;
                                GameCanvas.selectedCol = (byte)(GameCanvas.levelSlots[selectedRow].length - 1);
                                break;
                            }
                            // Left from row 0 col 0 wraps to the last column of the last row.
                            GameCanvas.selectedRow = (byte)(GameCanvas.levelIds.length - 1);
                            GameCanvas.selectedCol = (byte)(GameCanvas.levelSlots[selectedRow].length - 1);
                            break;
                        }
                        if (GameCanvas.isPressed(World.RIGHT, true)) {
                            if (GameCanvas.selectedCol < GameCanvas.levelSlots[selectedRow].length - 1) {
                                GameCanvas.selectedCol++;
                                break;
                            }
                            if (GameCanvas.selectedRow < GameCanvas.levelIds.length - 1) {
                                GameCanvas.selectedRow++;
                                GameCanvas.selectedCol = 0;
                                break;
                            }
                            // Right from the last slot of the last row wraps to row 0 col 0.
                            GameCanvas.selectedRow = 0;
                            GameCanvas.selectedCol = 0;
                            break;
                        }
                        break;
                    }
                    if (!GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) break;
                    GameCanvas.advanceLevel();
                    break;
                }
                // Confirming here sets World.canContinue and opens row selection with every row
                // open.
                case 11: {
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        GameCanvas.screenState = 4;
                        World.canContinue = true;
                        break;
                    }
                    if (!GameCanvas.isPressed(World.SOFT_RIGHT, true)) break;
                    GameCanvas.screenState = 3;
                    break;
                }
                // Briefing. Left and right change the mission column, up and down page the text,
                // fire starts loading and the right soft key returns to row selection.
                case 15: {
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        // Confirm starts loading the chosen mission; levelFailed is cleared so
                        // that loadLevelStep passes false to World.startLevel.
                        GameCanvas.screenState = 16;
                        needsRedraw = true;
                        levelFailed = false;
                        GameCanvas.playSound(7, 1);
                        break;
                    }
                    if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                        GameCanvas.screenState = 4;
                        GameCanvas.selectedRow = 0;
                        GameCanvas.playSound(7, 1);
                        break;
                    }
                    if (GameCanvas.isPressed(World.LEFT, true)) {
                        GameCanvas.selectedCol--;
                        if (GameCanvas.selectedCol < 0) {
                            // On the furthest row without World.canContinue, the columns are
                            // limited to 0..highestCol, so wrapping back lands on highestCol
                            // instead of the row's last slot.
                            if (GameCanvas.selectedRow == GameCanvas.highestRow && !World.canContinue) {
                                GameCanvas.selectedCol = GameCanvas.highestCol;
                                break;
                            }
                            GameCanvas.selectedCol = (byte)(GameCanvas.levelSlots[selectedRow].length - 1);
                        }
                        break;
                    }
                    if (GameCanvas.isPressed(World.RIGHT, true)) {
                        // Example: highestRow 1, highestCol 2, on row 1 at col 2, right gives 3,
                        // which is above 2, so the column wraps to 0.
                        if (GameCanvas.selectedRow == GameCanvas.highestRow && !World.canContinue) {
                            GameCanvas.selectedCol++;
                            if (GameCanvas.selectedCol <= GameCanvas.highestCol) break;
                            GameCanvas.selectedCol = 0;
                            break;
                        }
                        GameCanvas.selectedCol++;
                        if (GameCanvas.selectedCol <= GameCanvas.levelSlots[selectedRow].length - 1) break;
                        GameCanvas.selectedCol = 0;
                        break;
                    }
                    // Up and down move one page; the bounds checks stop at the first and last
                    // pages.
                    if (GameCanvas.isPressed(World.UP, true)) {
                        if (GameCanvas.scrollOffset <= 0) break;
                        GameCanvas.scrollOffset -= GameCanvas.visibleLines;
                        break;
                    }
                    if (!GameCanvas.isPressed(World.DOWN, true) || GameCanvas.scrollOffset + GameCanvas.visibleLines >= GameCanvas.wrappedLines.length) break;
                    GameCanvas.scrollOffset += GameCanvas.visibleLines;
                    break;
                }
                // Runs one loading stage per tick. At 1000 it resets the loader, clears the key
                // flags and the HUD message timers, marks the map buffer for a full redraw and
                // enters play.
                case 16: {
                    GameCanvas.loadLevelStep(selectedRow, selectedCol, levelFailed);
                    if (loadProgress == 1000) {
                        loadStage = 0;
                        loadProgress = 0;
                        pressedKeys = 0;
                        World.refresh();
                        // hudDirty is cleared and all five timers are zeroed so that messages from
                        // the last mission are not shown again.
                        hudDirty = false;
                        for (int i = 0; i < 5; ++i) {
                            GameCanvas.hudTimers[i] = 0;
                        }
                        GameCanvas.mapDirty = true;
                        GameCanvas.screenState = 17;
                        GameCanvas.lastMsgLines = null;
                    }
                    break;
                }
                // Play: World.refresh runs each tick and updateTimer counts seconds; the left soft
                // key opens the pause menu.
                case 17: {
                    World.refresh();
                    this.updateTimer();
                    if (!GameCanvas.isPressed(World.SOFT_LEFT, true)) break;
                    GameCanvas.openPauseMenu();
                    break;
                }
                // Results. Fire inserts World.counters[0] into this mission's score table.
                case 18: {
                    if (!GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) break;
                    GameCanvas.selectedSlot = GameCanvas.insertScore(World.counters[0], GameCanvas.selectedRow, GameCanvas.selectedCol);
                    GameCanvas.cursorIndex = 0;
                    // With no rank gained, or with World.canContinue set, name entry is skipped
                    // and the next mission's briefing follows.
                    if (GameCanvas.selectedSlot == -1 || World.canContinue) {
                        GameCanvas.advanceLevel();
                        break;
                    }
                    GameCanvas.screenState = 19;
                    break;
                }
                // Name entry. Left and right pick the letter 0-2, up and down cycle it through
                // A-Z, and fire stores the name, saves every score and shows the table with the
                // new rank blinking.
                case 19: {
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        GameCanvas.setScoreName(selectedRow, selectedCol, selectedSlot, nameBuffer.toString());
                        GameCanvas.saveScores();
                        GameCanvas.cursorIndex = 0;
                        // selectedSlot still holds the new rank, so the table is not in browse
                        // mode and fire there continues to the next mission.
                        GameCanvas.screenState = 8;
                        needsRedraw = true;
                        break;
                    }
                    if (GameCanvas.isPressed(World.LEFT, true)) {
                        if (GameCanvas.cursorIndex > 0) {
                            GameCanvas.cursorIndex--;
                        }
                        break;
                    }
                    if (GameCanvas.isPressed(World.RIGHT, true)) {
                        if (GameCanvas.cursorIndex < 2) {
                            GameCanvas.cursorIndex++;
                        }
                        break;
                    }
                    if (GameCanvas.isPressed(World.UP, true)) {
                        // Stepping below 'A' wraps to 'Z', for example 'A' - 1 becomes 'Z'.
                        char ch = (char)(GameCanvas.nameBuffer.charAt(GameCanvas.cursorIndex) - 1);
                        if (ch < 'A') {
                            ch = 'Z';
                        }
                        GameCanvas.nameBuffer.setCharAt(GameCanvas.cursorIndex, ch);
                        break;
                    }
                    if (!GameCanvas.isPressed(World.DOWN, true)) break;
                    // Stepping past 'Z' wraps to 'A'.
                    char ch = (char)(GameCanvas.nameBuffer.charAt(GameCanvas.cursorIndex) + 1);
                    if (ch > 'Z') {
                        ch = 'A';
                    }
                    GameCanvas.nameBuffer.setCharAt(GameCanvas.cursorIndex, ch);
                    break;
                }
                // Pause menu over the frozen world. The exit dialog takes over the keys the same
                // way as in the main menu, and the right soft key resumes play.
                case 20: {
                    needsRedraw = true;
                    currentMenu = "GS_PAUSE_MENU";
                    if (GameCanvas.showingDialog) {
                        if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                            GameCanvas.showingDialog = false;
                            break;
                        }
                        if (!GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) break;
                        running = false;
                        break;
                    }
                    this.handleCombo(GameCanvas.pressedKeys);
                    if (GameCanvas.isPressed(World.SOFT_RIGHT, true)) {
                        GameCanvas.screenState = 17;
                        World.setLayer(1, 7);
                        lastMsgLines = null;
                    }
                    if (GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) {
                        // Entries 0-5: resume, replay the mission, help text, sound toggle, back
                        // to the main menu, and the exit dialog.
                        switch (cursorIndex) {
                            case 0: {
                                GameCanvas.screenState = 17;
                                World.setLayer(1, 7);
                                lastMsgLines = null;
                                break;
                            }
                            case 1: {
                                // World.damage runs first, then onLevelEnd with failed set, which
                                // loads the same mission again.
                                World.damage(null, 0);
                                GameCanvas.onLevelEnd(false, true);
                                break;
                            }
                            case 2: {
                                GameCanvas.setScrollText(menuText[40] + "#" + menuText[41] + "##" + menuText[42] + "#" + menuText[43] + "##" + menuText[44] + "#" + menuText[45] + "##" + menuText[46] + "#" + menuText[47] + "##" + menuText[48] + "#" + menuText[49] + "##", "#", 11);
                                GameCanvas.screenState = 6;
                                break;
                            }
                            case 3: {
                                GameCanvas.soundOn = !soundOn;
                                this.saveSound(soundOn);
                                break;
                            }
                            // onLevelEnd with neither flag set clears the level and shows a
                            // briefing, which the next two lines replace with the main menu.
                            case 4: {
                                World.damage(null, 0);
                                GameCanvas.onLevelEnd(false, false);
                                GameCanvas.cursorIndex = 0;
                                GameCanvas.screenState = 3;
                                break;
                            }
                            case 5: {
                                GameCanvas.showingDialog = true;
                                break;
                            }
                        }
                        GameCanvas.playSound(7, 1);
                    } else if (GameCanvas.isPressed(World.LEFT, true) || GameCanvas.isPressed(World.UP, true)) {
                        // Left and up move back, right and down move forward, wrapping over 0-5.
                        GameCanvas.cursorIndex--;
                        if (GameCanvas.cursorIndex < 0) {
                            GameCanvas.cursorIndex = 5;
                        }
                    } else if (GameCanvas.isPressed(World.RIGHT, true) || GameCanvas.isPressed(World.DOWN, true)) {
                        GameCanvas.cursorIndex++;
                        if (GameCanvas.cursorIndex > 5) {
                            GameCanvas.cursorIndex = 0;
                        }
                    }
                    GameCanvas.pressedKeys = 0;
                    break;
                }
                // Ending text. Fire goes to the next mission when World.canContinue is set
                // (advanceLevel then returns to the main menu, since no mission is left), and
                // otherwise to the results.
                case 21: {
                    if (!GameCanvas.isPressed(World.FIRE | World.SOFT_LEFT, true)) break;
                    if (World.canContinue) {
                        GameCanvas.advanceLevel();
                        break;
                    }
                    GameCanvas.screenState = 18;
                    needsRedraw = true;
                    break;
                }
                // After 10 ticks onLevelEnd clears World, then the state moves to loading (1),
                // overriding the briefing that onLevelEnd chose.
                case 30: {
                    if (--timeout > 0) break;
                    timeout = 0;
                    GameCanvas.onLevelEnd(false, false);
                    screenState = 1;
                    break;
                }
            }
            // The footer is drawn here, before render, so screens that skip redrawing (such as 6
            // and 9) still keep up-to-date labels.
            this.drawFooterFor(screenState);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the next mission slot: the next column, or column 0 of the next row once the row is
     * used up. Past the last row it returns to the main menu with row 0 and column 0. Otherwise it
     * shows the briefing and raises highestRow or highestCol when the new slot is further. The
     * flags are saved either way. Example: row 0 with 3 slots at col 2 moves to row 1 col 0.
     */
    static void advanceLevel() {
        GameCanvas.selectedCol++;
        if (GameCanvas.selectedCol >= GameCanvas.levelSlots[selectedRow].length) {
            GameCanvas.selectedRow++;
            GameCanvas.selectedCol = 0;
        }
        if (GameCanvas.selectedRow >= GameCanvas.levelIds.length) {
            GameCanvas.screenState = 3;
            GameCanvas.playSound(2, 1);
            GameCanvas.selectedRow = 0;
        } else {
            GameCanvas.showBriefing();
            if (GameCanvas.highestRow < GameCanvas.selectedRow) {
                GameCanvas.highestRow = GameCanvas.selectedRow;
                GameCanvas.highestCol = 0;
            } else if (GameCanvas.highestRow == GameCanvas.selectedRow && GameCanvas.highestCol < GameCanvas.selectedCol) {
                GameCanvas.highestCol = GameCanvas.selectedCol;
            }
        }
        GameCanvas.saveFlags();
    }

    /**
     * Fills the rectangle with the panel colour, then draws darker horizontal lines every 2 px
     * from the bottom edge upward. The clip is left set to the rectangle, so the line at y + h
     * falls outside it.
     */
    public static void drawFillPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(88, 89, 115);
        g.fillRect(x, y, w, h);
        g.setColor(40, 41, 67);
        for (int i = y + h; i > y; i -= 2) {
            g.drawLine(x, i, x + w, i);
        }
    }

    /**
     * Updates the off-screen bottom bar and then switches layer 7 on so that drawOverlays copies
     * it. Type 0 clears the panel from x 34. Type 3 draws an icon at x 75 + 25 * data1, adds a
     * second icon when the high half of data2 is above 0, then falls into type 1. Type 1 draws a
     * gauge 17 px further right, where data2 packs the current value in its high 16 bits and the
     * total in its low 16 bits.
     */
    public static void drawStatusIcon(int type, int data1, int data2) {
        switch (type) {
            case 0: {
                GameCanvas.drawFillPanel(GameCanvas.bottomBarGraphics, 34, 0, 157, 24);
                break;
            }
            case 3: {
                int x = 75 + data1 * 25;
                GameCanvas.bottomBarGraphics.setClip(x, 2, 16, 20);
                GameCanvas.bottomBarGraphics.drawImage(iconImage, x - 16, 2, Graphics.TOP | Graphics.LEFT);
                x += 2;
                GameCanvas.bottomBarGraphics.setClip(x, 2, 13, 20);
                if (data2 >> 16 > 0) {
                    GameCanvas.bottomBarGraphics.drawImage(iconImage, x - 32, 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            // falls through to draw the gauge as well
            case 1: {
                // Example: data2 0x00320064 means 50 of 100, which drawGauge turns into an 8-pixel
                // fill.
                GameCanvas.drawGauge(GameCanvas.bottomBarGraphics, 92 + data1 * 25, 2, data2 >> 16, data2 & 0xFFFF, false);
                break;
            }
            case 2: {
                // Type 2 redraws one of two counters, at x 40 when data1 is 2 and at x 57
                // otherwise. The 4x5 glyph area is cleared with the panel pattern and refilled
                // from iconImage at a source offset of 4 px per unit of data2.
                if (data1 == 2) {
                    GameCanvas.bottomBarGraphics.setClip(40, 8, 12, 13);
                    GameCanvas.bottomBarGraphics.drawImage(iconImage, -38, 2, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.bottomBarGraphics.setClip(52, 17, 4, 5);
                    GameCanvas.drawFillPanel(GameCanvas.bottomBarGraphics, 52, 17, 4, 5);
                    GameCanvas.bottomBarGraphics.drawImage(iconImage, 31 - data2 * 4, -4, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                GameCanvas.bottomBarGraphics.setClip(57, 8, 12, 13);
                GameCanvas.bottomBarGraphics.drawImage(iconImage, -33, 2, Graphics.TOP | Graphics.LEFT);
                GameCanvas.bottomBarGraphics.setClip(69, 17, 4, 5);
                GameCanvas.drawFillPanel(GameCanvas.bottomBarGraphics, 69, 17, 4, 5);
                GameCanvas.bottomBarGraphics.drawImage(iconImage, 48 - data2 * 4 - 40, -4, Graphics.TOP | Graphics.LEFT);
            }
        }
        World.setLayer(1, 7);
    }

    /**
     * loadProgress is 0-100 while a loader runs, so the inner bar is loadProgress * 90 / 100 px
     * wide; 50 gives 45 px. The tick that sets 1000 also leaves the loading state, so this is
     * never drawn with 1000.
     */
    static void drawProgressBar(Graphics g, int y, int border, int fill) {
        int x = 43;
        g.setColor(fill);
        g.fillRect(x, y + 2, 90, 8);
        g.setColor(border);
        g.drawRect(x, y + 2, 90, 8);
        g.fillRect(x, y + 4, loadProgress * 90 / 100, 5);
    }

    /**
     * Draws the current screenState into frameBuffer. Screens with static content redraw only when
     * needsRedraw is set, or on every fourth frame, and the buffer keeps their picture in between.
     */
    public void render() {
        Graphics g = GameCanvas.frameGraphics;
        switch (screenState) {
            case 0: {
                try {
                    long now = System.currentTimeMillis();
                    // The first 2 s show splash image 1; from 2 to 4 s, image 2 with text. After 4
                    // s nothing is drawn, so the last picture stays until tick leaves state 0.
                    if (now - splashStartTime < 2000L) {
                        GameCanvas.drawFillScreen(g, 0xFFFFFF, false);
                        g.drawImage(splashImage1, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    }
                    if (now - splashStartTime < 4000L) {
                        GameCanvas.drawFillScreen(g, 0xFFFFFF, false);
                        // splashImage1 is released once the second picture takes over.
                        splashImage1 = null;
                        g.drawImage(splashImage2, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
                        GameCanvas.drawText(g, "\u793a\u4f8b\u7f51\u7edc\u4ee3\u7406\u53d1\u884c", 88, 132, 0xFF0000, mediumFont, 17, false);
                        GameCanvas.drawText(g, "Examplesoft", 88, 162, 0xFF0000, mediumFont, 17, false);
                        GameCanvas.drawText(g, "\u793a\u4f8b\u516c\u53f8", 88, 177, 0xFF0000, mediumFont, 17, false);
                    }
                }
                catch (Exception exception) {}
                break;
            }
            case 1: {
                GameCanvas.drawLogoScreen(g);
                GameCanvas.drawProgressBar(g, 145, 0xFF0000, 0);
                break;
            }
            case 2: {
                GameCanvas.drawLogoScreen(g);
                GameCanvas.drawText(g, "\u00a9 2004 \u793a\u4f8b\u516c\u53f8", 88, 190, 0xFFFFFF, smallFont, 17, true);
                // (frameCounter & 4) == 0 holds for 4 frames out of 8, so the prompt blinks at
                // that rhythm.
                if ((frameCounter & 4) == 0) {
                    GameCanvas.drawText(g, menuText[24], 88, 147, 0xFF0000, smallFont, 17, false);
                    break;
                }
                break;
            }
            case 3: {
                int arrow = 0;
                GameCanvas.drawLogoScreen(g);
                GameCanvas.drawText(g, "\u00a9 2004 \u793a\u4f8b\u516c\u53f8", 88, 190, 0xFFFFFF, smallFont, 17, true);
                // Entry text is menuText[11 + cursorIndex]; entry 3 (which maps to state 7) gets
                // the on or off text 25 or 26 appended.
                String menu = menuText[cursorIndex + 11];
                if (cursorIndex + 3 + 1 == 7) {
                    menu = menu + (soundOn ? menuText[25] : menuText[26]);
                }
                // The side arrows move 4 px inward on the same 4-frames-on, 4-frames-off cycle as
                // the blinking text.
                if ((frameCounter & 4) == 0) {
                    arrow = 4;
                }
                GameCanvas.drawArrow(g, 31 + arrow, 153, 3, 0xFF0000);
                GameCanvas.drawArrow(g, 144 - arrow, 153, 1, 0xFF0000);
                GameCanvas.drawText(g, menu, 88, 147, 0xFF0000, smallFont, 17, false);
                if (showingDialog) {
                    this.drawDialog(g);
                    break;
                }
                this.drawFooter(menuText[52], menuText[123]);
                break;
            }
            case 4: {
                GameCanvas.drawLogoScreen(g);
                GameCanvas.drawText(g, "\u00a9 2004 \u793a\u4f8b\u516c\u53f8", 88, 190, 0xFFFFFF, smallFont, 17, true);
                GameCanvas.drawText(g, menuLabels[menuIndexes[selectedRow]], 88, 147, 0xFF0000, smallFont, 17, false);
                int arrow = 0;
                if ((frameCounter & 4) == 0) { arrow = 4;}
                GameCanvas.drawArrow(g, 31 + arrow, 153, 3, 0xFF0000);
                GameCanvas.drawArrow(g, 144 - arrow, 153, 1, 0xFF0000);
                this.drawFooter(menuText[52], "  " + menuText[51]);
                break;
            }
            case 6: {
                if (!needsRedraw) break;
                needsRedraw = false;
                GameCanvas.drawPanel(g, GameCanvas.menuText[39], false);
                GameCanvas.drawScrollList(g, 10, 20, 0, 20, false);
                break;
            }
            // Redrawn on every fourth frame or when asked. The mission's block starts at 10 times
            // its running slot number, the same index that insertScore and setScoreName compute.
            case 8: {
                if ((frameCounter & 3) != 0 && !needsRedraw) break;
                GameCanvas.drawPanel(g, menuText[15], false);
                int i = GameCanvas.selectedCol;
                for (byte b = 0; b < GameCanvas.selectedRow; ++b) {
                    i += GameCanvas.levelSlots[b].length;
                }
                int index = i * 10;
                int y = 45;
                for (i = 0; i < 10; ++i) {
                    int fg = 0x888888;
                    // The rank just entered blinks on the 8-frame cycle; in browse mode
                    // selectedSlot is -2, so nothing blinks and arrows are shown instead.
                    if (GameCanvas.selectedSlot == i && (frameCounter & 4) == 0) {
                        fg = 0xFFFFFF;
                    }
                    GameCanvas.drawText(g, i + 1 + "", 30, y, fg, smallFont, 20, false);
                    GameCanvas.drawText(g, GameCanvas.highNames[i + index], 50, y, fg, smallFont, 20, false);
                    GameCanvas.drawText(g, highScores[i + index] + "", 76, y, fg, smallFont, 20, false);
                    y += 14;
                }
                if (selectedSlot == -2 && (frameCounter & 4) == 0) {
                    GameCanvas.drawArrow(g, 156, 31, 1, 0xFFFFFF);
                    GameCanvas.drawArrow(g, 20, 31, 3, 0xFFFFFF);
                }
                GameCanvas.drawText(g, menuLabels[menuIndexes[selectedRow]] + ": " + menuText[27] + " " + (selectedCol + 1), 88, 25, 0xF0F0F0, smallFont, 17, false);
                if (GameCanvas.selectedSlot == -2) {
                    this.drawFooter(menuText[123], menuText[129]);
                    break;
                }
                this.drawFooter(menuText[130], menuText[123]);
                break;
            }
            case 9: {
                if (!needsRedraw) break;
                needsRedraw = false;
                GameCanvas.drawPanel(g, menuText[16], false);
                GameCanvas.drawScrollList(g, 88, 20, 0, 17, false);
                break;
            }
            case 11: {
                GameCanvas.drawPanel(g, menuText[12], false);
                GameCanvas.drawScrollList(g, 88, 36, 150, 17, false);
                this.drawFooter(menuText[52], "   " + menuText[51]);
                break;
            }
            // Redrawn on every fourth frame or when asked; the footer is drawn on every frame. The
            // flat-bottom panel leaves a 27-pixel strip for the mission number and the column
            // arrows.
            case 15: {
                if ((frameCounter & 3) == 0 || GameCanvas.needsRedraw) {
                    GameCanvas.needsRedraw = false;
                    GameCanvas.drawPanel(g, menuLabels[menuIndexes[selectedRow]], true);
                    GameCanvas.drawScrollList(g, 15, 20, 155, 20, true);
                    g.setClip(0, 0, 176, 208);
                    GameCanvas.drawText(g, menuText[27] + " " + (GameCanvas.selectedCol + 1), 88, 190, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                    int arrow = 0;
                    if ((frameCounter & 4) == 0) { arrow = 4;}
                    GameCanvas.drawArrow(g, 50 + arrow, 195, 3, 0xFFFFFF);
                    GameCanvas.drawArrow(g, 126 - arrow, 195, 1, 0xFFFFFF);
                }
                this.drawFooter(menuText[52], "  " + menuText[51]);
                break;
            }
            // The briefing picture from state 15 stays in the buffer; only the progress bar at y
            // 189 is repainted on each frame.
            case 16: {
                if (GameCanvas.needsRedraw) {
                    GameCanvas.needsRedraw = false;
                    GameCanvas.drawPanel(g, menuLabels[menuIndexes[selectedRow]], true);
                    GameCanvas.drawScrollList(g, 15, 20, 155, 20, true);
                }
                g.setClip(0, 0, 176, 208);
                GameCanvas.drawProgressBar(g, 189, 0x67819A, 0x585973);
                break;
            }
            case 17: {
                this.renderWorld(g);
                break;
            }
            // Drawn once per entry into the state. Each row pairs a label at x 18 with a value at
            // x 98, 15 px apart; the third value is counters[2] minus counters[3] minus
            // counters[4].
            case 18: {
                if (GameCanvas.needsRedraw) {
                    GameCanvas.needsRedraw = false;
                    int top = 30;
                    GameCanvas.drawPanel(g, menuText[29], false);
                    GameCanvas.drawText(g, menuText[30], 18, top, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, GameCanvas.formatTime(World.counters[1]), 98, top, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[31], 18, top + 15, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[2], 98, top + 15, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[33], 18, top + 30, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + (World.counters[2] - World.counters[3] - World.counters[4]), 98, top + 30, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[34], 18, top + 45, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[3], 98, top + 45, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[35], 18, top + 60, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[4], 98, top + 60, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[77], 18, top + 75, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[8], 98, top + 75, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[32], 18, top + 90 + 3, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, menuText[36], 18, top + 105 + 3, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[9], 98, top + 105 + 3, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[37], 18, top + 120 + 3, 0xCDF1F1, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[10], 98, top + 120 + 3, 0xffffff, smallFont, 0, false);
                    GameCanvas.drawText(g, menuText[91], 18, top + 135 + 3, 0xF68156, smallFont, 20, false);
                    GameCanvas.drawText(g, "" + World.counters[0], 98, top + 135 + 3, 0xF68156, smallFont, 0, false);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xF0F0F0);
                    this.drawFooter(menuText[130], menuText[123]);
                }
                break;
            }
            // The three letters sit 6 px apart at x 82, 88 and 94, and the underline at 78 + 6 *
            // cursorIndex marks the one being edited.
            case 19: {
                GameCanvas.drawPanel(g, GameCanvas.menuText[92], false);
                GameCanvas.drawText(g, GameCanvas.menuText[93], 88, 30, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                GameCanvas.drawText(g, GameCanvas.menuText[94] + (GameCanvas.selectedSlot + 1), 88, 50, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                GameCanvas.drawText(g, GameCanvas.menuText[95], 88, 70, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                String c1 = "" + GameCanvas.nameBuffer.toString().charAt(0);
                String c2 = "" + GameCanvas.nameBuffer.toString().charAt(1);
                String c3 = "" + GameCanvas.nameBuffer.toString().charAt(2);
                GameCanvas.drawText(g, c1, 82, 90, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                GameCanvas.drawText(g, c2, 88, 90, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                GameCanvas.drawText(g, c3, 94, 90, 0xFFFFFF, GameCanvas.smallFont, 17, false);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                int x = 78 + GameCanvas.cursorIndex * 6;
                int y = 100;
                g.drawLine(x, y, x + 6, y);
                this.drawFooter(menuText[130], menuText[123]);
                break;
            }
            // The frozen world is redrawn under black bars with six entries 14 px apart from y 48;
            // the selected entry is white and the others grey.
            case 20: {
                this.renderWorld(g);
                this.drawBars(g);
                g.setClip(0, 0, 176, 208);
                for (int i = 0; i < 6; ++i) {
                    String c = GameCanvas.menuText[i + 18];
                    if (i == 3) {
                        c = c + (GameCanvas.soundOn ? menuText[25] : menuText[26]);
                    }
                    GameCanvas.drawText(g, c, 88, 48 + i * 14, i == GameCanvas.cursorIndex ? 0xFFFFFF : 0x888888, GameCanvas.smallFont, 17, true);
                }
                if (GameCanvas.showingDialog) this.drawDialog(g);
                else {
                    // The label lines are centred in the bottom bar: y = (24 - 8n) / 2 + 178, so 2
                    // lines start at y 182, 12 px apart.
                    int y = (24 - GameCanvas.wrappedLines.length * 8 >> 1) + 208 - 24 - 6;
                    for (int i = 0; i < GameCanvas.wrappedLines.length; ++i) {
                        GameCanvas.drawText(g, GameCanvas.wrappedLines[i], 88, y, 0xFFFFFF, GameCanvas.smallFont, 17, true);
                        y += 12;
                    }
                    this.drawFooter(menuText[52], "  " + menuText[51]);
                }
                break;
            }
            case 21: {
                if ((frameCounter & 3) == 0 || GameCanvas.needsRedraw) {
                    GameCanvas.needsRedraw = false;
                    GameCanvas.drawPanel(g, GameCanvas.menuText[97], false);
                    GameCanvas.drawScrollList(g, 88, 38, 0, 17, false);
                }
                this.drawFooter(menuText[130], menuText[123]);
                break;
            }
            case 30: {
                GameCanvas.drawFillScreen(g, 0, false);
                GameCanvas.drawScrollList(g, 88, 10, 150, 17, false);
                break;
            }
        }
    }

    /**
     * Runs on the event thread and only copies frameBuffer. While painting is set, run() skips its
     * update, so the buffer is not drawn into during the copy.
     */
    public void paint(Graphics g) {
        GameCanvas.painting = true;
        g.setClip(0, 0, 176, 208);
        g.drawImage(frameBuffer, 0, 0, 0);
        GameCanvas.painting = false;
    }

    /**
     * Draws a play frame: the map, then sprites in the order of World's draw list, black boxes
     * over dark-cover entities, the player (and aim) unless the pause menu is open, and then the
     * overlays. World.flushFrame ends the frame.
     */
    public void renderWorld(Graphics g) {
        GameCanvas.viewState = World.computeView();
        GameCanvas.cameraX = viewState[0];
        GameCanvas.cameraY = viewState[1];
        this.drawMap(g);
        short idx = World.drawFirst;
        // The draw list is linked through World.drawNext and ends at a negative index.
        while (idx >= 0) {
            World.drawList[idx].draw(g);
            idx = World.drawNext[idx];
        }
        // Clipping to 184 rows keeps world drawing out of the bottom bar.
        g.setClip(0, 0, 176, 184);
        g.setColor(0);
        for (int i = 0; i < World.darkCoverCount; ++i) {
            short[] b = World.entities[World.darkCovers[i]].getBounds();
            // Bounds are inclusive, so bounds 10..19 give a 10-pixel width.
            g.fillRect(b[0] - GameCanvas.cameraX, b[1] - GameCanvas.cameraY, b[2] - b[0] + 1, b[3] - b[1] + 1);
        }
        if (PlayerEntity.visible && screenState != 20) {
            if (PlayerEntity.aim != null) {
                GameCanvas.drawObject(g, PlayerEntity.aim);
            }
            GameCanvas.drawObject(g, PlayerEntity.player);
        }
        this.drawOverlays(g);
        World.flushFrame();
    }

    /**
     * Black bars 27 px high at the top and bottom, each with a blue-grey line on its inner edge.
     */
    void drawBars(Graphics g) {
        int barH = 27;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, barH);
        g.fillRect(0, 208 - barH, 176, barH);
        g.setColor(0x67819A);
        g.drawLine(0, barH - 1, 176, barH - 1);
        g.drawLine(0, 208 - barH, 176, 208 - barH);
    }

    /**
     * Returns mm:ss with both parts padded to two digits: 125 gives "02:05" and 600 gives "10:00".
     * Minutes are not capped, so 6000 seconds give "100:00".
     */
    static String formatTime(int seconds) {
        String s = "";
        int tmp = seconds / 60;
        if (tmp <= 9) {
            s = s + "0";}
        s = s + tmp + ":";
        tmp = seconds % 60;
        if (tmp <= 9) {
            s = s + "0";
        }
        return s + tmp;
    }

    /**
     * Draws a 5-pixel triangle whose tip points up (0), right (1), down (2) or left (3); for dir 1
     * the tip is at x + 2, for dir 3 at x - 2.
     */
    static void drawArrow(Graphics g, int x, int y, int dir, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        switch (dir) {
            case 0: {
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            }
            case 1: {
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y, x + 2, y);
                break;
            }
            case 2: {
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            }
            case 3: {
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y, x - 2, y);
                break;
            }
        }
    }

    /**
     * Starts paged text at its first line; visible is the number of lines per page, which every
     * scroll step also uses.
     */
    static void setScrollText(String text, String sep, int visible) {
        GameCanvas.scrollOffset = 0;
        GameCanvas.wrappedLines = GameCanvas.split(text, sep);
        GameCanvas.visibleLines = visible;
    }

    /**
     * Draws one page of wrappedLines, with line i at top + 5 + 14 * i. With showArrows set, an up
     * arrow at the top shows when earlier lines exist and a down arrow at top + h - 2 shows when
     * more follow.
     */
    static void drawScrollList(Graphics g, int x, int top, int h, int anchor, boolean showArrows) {
        int lineH = 5;
        g.setColor(0xFFFFFF);
        int upArrowY = top;
        int downArrowY = top + h - 2;
        g.setClip(0, 0, 176, 208);
        if (showArrows) {
            if (GameCanvas.scrollOffset != 0) {
                GameCanvas.drawArrow(g, 88, upArrowY, 0, 0xFFFFFF);
            }
            if (GameCanvas.scrollOffset + GameCanvas.visibleLines < GameCanvas.wrappedLines.length) {
                GameCanvas.drawArrow(g, 88, downArrowY, 2, 0xFFFFFF);
            }
        }
        for (int i = 0; i < GameCanvas.visibleLines; ++i) {
            int idx = GameCanvas.scrollOffset + i;
            if (idx >= GameCanvas.wrappedLines.length) break;
            GameCanvas.drawText(g, GameCanvas.wrappedLines[idx], x, top + lineH + i * 14, 0xFFFFFF, GameCanvas.smallFont, anchor, false);
        }
    }

    /**
     * Full-screen frame with a striped background, a boxed body from y 8 down to 208 minus
     * bottomHeight, and a title box centred at the top. With flatBottom set, the body ends 27 px
     * above the bottom and a separate strip is boxed below it.
     */
    public static void drawPanel(Graphics g, String title, boolean flatBottom) {
        int bottomHeight = flatBottom ? 27 : 5;
        GameCanvas.drawFillScreen(g, 743021, false);
        g.setColor(15954);
        for (int i = 0; i < 208; i += 2) {
            g.drawLine(0, i, 176, i);
        }
        g.setColor(31, 32, 54);
        g.fillRect(5, 8, 166, 208 - bottomHeight - 8);
        g.setColor(88, 89, 115);
        g.drawRect(5, 8, 166, 208 - bottomHeight - 8);
        for (int i = 9; i < 208 - bottomHeight - 1; i += 2) {
            g.drawLine(6, i, 170, i);
        }
        g.setColor(0);
        g.drawRect(6, 9, 164, 208 - bottomHeight - 10);
        if (flatBottom) {
            g.setColor(31, 32, 54);
            g.fillRect(5, 208 - bottomHeight + 5, 166, bottomHeight - 10);
            g.setColor(88, 89, 115);
            g.drawRect(5, 208 - bottomHeight + 5, 166, bottomHeight - 10);
            for (int i = 208 - bottomHeight + 6; i <= 203; i += 2) {
                g.drawLine(6, i, 170, i);
            }
            g.setColor(0);
            g.drawRect(6, 208 - bottomHeight + 6, 164, bottomHeight - 12);
        }
        int w = 78;
        g.setColor(31, 32, 54);
        g.fillRect(88 - w / 2, 3, w, 13);
        g.setColor(88, 89, 115);
        for (int i = 4; i < 15; i += 2) {
            g.drawLine(88 - w / 2, i, 88 + w / 2, i);
        }
        g.drawRect(88 - w / 2 - 1, 2, w + 2, 14);
        g.setColor(0);
        g.drawRect(88 - w / 2, 3, w, 12);
        GameCanvas.drawText(g, title, 88 + 2, 3 + 1, 0xFFFFFF, smallFont, 17, false);
    }

    /**
     * playAreaOnly limits the fill to the 184-pixel play area above the bottom bar.
     */
    static void drawFillScreen(Graphics g, int color, boolean playAreaOnly) {
        g.setColor(color);
        if (playAreaOnly) {
            g.setClip(0, 0, 176, 184);
            g.fillRect(0, 0, 176, 184);
        } else {
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Confirmation box 104x28 centred on the screen with question text 54 and the footer labels 55
     * and 56. The keys are handled in tick: the right soft key closes it, and fire or the left
     * soft key stops the game loop.
     */
    void drawDialog(Graphics g) {
        int w = 52;
        int h = 28;
        g.setClip(88 - w, 104 - h / 2, w * 2, h);
        g.setColor(0x67819A);
        g.fillRect(88 - w, 104 - h / 2, w * 2, h);
        g.setColor(0);
        g.fillRect(88 - w + 1, 104 - (h / 2) + 1, w * 2 - 2, h - 2);
        GameCanvas.drawText(g, menuText[54], 88, 104 - 7, 0xFFFFFF, mediumFont, 17, false);
        this.drawFooter(menuText[55], "  " + menuText[56]);
    }

    /**
     * The fill is fill px wide and the outline w px wide; the fill is always 4 px tall.
     */
    static void drawMeter(Graphics g, int x, int y, int w, int fill) {
        g.setClip(0, 0, 176, 184);
        g.setColor(0xFF00);
        g.fillRect(x, y, fill, 4);
        g.setColor(0x888888);
        g.drawRect(x, y, w, 4);
    }

    /**
     * Vertical gauge cut from iconImage. The frame picture depends on whether f is above 0, and
     * the fill is f/total of 17 px, grown from the bottom by clipping: f 50 and total 100 give 8
     * px. total must be above 0. With withIcon set, an icon is drawn 16 px to the left first.
     */
    static void drawGauge(Graphics g, int x, int y, int f, int total, boolean withIcon) {
        int h = 17;
        int offs = 1;
        if (withIcon) {
            g.setClip(x - 16, y - 1, 16, 21);
            g.drawImage(GameCanvas.iconImage, x - 16 - 63, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        // The frame is cut from one of two iconImage columns, 52 or 45 px in, chosen by whether f
        // is above 0.
        g.setClip(x, y, 6, 19);
        if (f <= 0) {
            g.drawImage(GameCanvas.iconImage, x - 52, y - offs, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameCanvas.iconImage, x - 45, y - offs, Graphics.TOP | Graphics.LEFT);
        }
        int fill = f * h / total;
        int barX = x + offs;
        // The clip starts fill px above the gauge bottom at y + 18, so only the lower part of the
        // bar picture shows.
        g.setClip(barX, y + h + offs - fill, 4, fill);
        g.drawImage(GameCanvas.iconImage, barX - 59, y - offs, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds one second of play per wall-clock second while World.pauseTicks is not positive. When
     * timeLeft reaches 0 it switches layer 17 (the countdown) off and downs the first entity and
     * those after it, once.
     */
    void updateTimer() {
        ++tickCount;
        if (System.currentTimeMillis() - GameCanvas.lastSecondMillis > 1000L) {
            lastSecondMillis = System.currentTimeMillis();
            if (World.pauseTicks <= 0) {
                World.counters[1]++;
                if (World.timeLeft > 0 && --World.timeLeft == 0) {
                    World.setLayer(0, 17);
                    World.damage(PlayerEntity.firstEntity, -1);
                }
            }
        }
    }

    /**
     * The shadow is drawn 1 px down and right in near-black before the text itself; the clip is
     * reset to the full screen first.
     */
    static void drawText(Graphics g, String text, int x, int y, int color, Font font, int anchor, boolean shadow) {
        g.setClip(0, 0, 176, 208);
        g.setFont(font);
        if (shadow) {
            g.setColor(0x101000);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Black screen with the logo centred at (88, 92).
     */
    static void drawLogoScreen(Graphics g) {
        GameCanvas.drawFillScreen(g, 0, false);
        g.drawImage(GameCanvas.logoImage, 88, 92, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Type 0 draws menuLabels[value] at a world position, unless it would fall at screen y 179 or
     * lower, where the bottom bar is. Any other type draws a red circle of diameter value at
     * screen coordinates, without the camera offset.
     */
    public static void drawLabel(Graphics g, int x, int y, int value, int type) {
        if (type == 0) {
            if (y - GameCanvas.cameraY < 179) {
                GameCanvas.drawText(g, GameCanvas.menuLabels[value], x - GameCanvas.cameraX, y - GameCanvas.cameraY, 0xFF00, GameCanvas.smallFont, 17, false);
            }
        } else {
            g.setClip(0, 0, 176, 184);
            g.setColor(0xFF0000);
            g.drawArc(x, y, value, value, 0, 360);
        }
    }

    /**
     * Draws the play overlays in a fixed order, so later ones cover earlier ones: effects,
     * weather, enemy circles, moving marks, vision mask, gadget meter, name line, team gauges,
     * reload meter, timer, cursor, red fill, centre message, sliding messages, bottom bar, white
     * fill, radar, centre prompt and message bars. Each is gated by a viewState entry above 0. An
     * exception skips the rest of the frame.
     */
    public void drawOverlays(Graphics g) {
        try {
            // Every pending effect position is drawn with the one shared emitter entity, moved to
            // each spot in turn.
            if (GameCanvas.viewState[14] > 0) {
                for (int i = 0; i < World.pendingFx; ++i) {
                    World.emitter.x = World.fxX[i];
                    World.emitter.y = World.fxY[i];
                    GameCanvas.drawObject(g, World.emitter);
                }
                // Once the emitter's animation is done, the pending effects are cleared and the
                // layer is switched off.
                if (World.emitter.done) {
                    World.pendingFx = 0;
                    World.emitter.reset((byte)0);
                    World.setLayer(0, 14);
                }
                World.emitter.update();
            }
            int weatherMode = GameCanvas.viewState[13];
            // Weather is drawn only while World.checkZone with zone 55 returns 1 at the first
            // entity's position; layer 13 picks rain (1) or snow (2).
            if (weatherMode > 0 && World.checkZone(PlayerEntity.firstEntity.x, PlayerEntity.firstEntity.y, true, 55) == 1) {
                g.setClip(0, 0, 176, 184);
                if (weatherMode == 1) {
                    this.drawRain(g);
                } else if (weatherMode == 2) {
                    this.drawSnow(g);
                }
            }
            g.setClip(0, 0, 176, 184);
            for (int i = 0; i < EnemyEntity.count; ++i) {
                if (EnemyEntity.radius[i] <= 0) continue;
                short r = EnemyEntity.radius[i];
                int left = EnemyEntity.posX[i] - GameCanvas.cameraX - r;
                int top = EnemyEntity.posY[i] - GameCanvas.cameraY - r;
                // Radii above 12 get a green circle with a cross through it; smaller ones get a
                // red circle and a fixed 48-pixel cross centred on the enemy.
                if (EnemyEntity.radius[i] > 12) {
                    g.setColor(0xFF00);
                    g.drawArc(left, top, r + r, r + r, 0, 360);
                    g.drawLine(left, top + r, left + r + r, top + r);
                    g.drawLine(left + r, top, left + r, top + r + r);
                    continue;
                }
                g.setColor(0xFF0000);
                g.drawArc(left, top, r + r, r + r, 0, 360);
                int s = 24;
                int crossX = EnemyEntity.posX[i] - GameCanvas.cameraX - s;
                int crossY = EnemyEntity.posY[i] - GameCanvas.cameraY - s;
                g.drawLine(crossX, crossY + s, crossX + s + s, crossY + s);
                g.drawLine(crossX + s, crossY, crossX + s, crossY + s + s);
            }

            g.setClip(0, 0, 176, 184);
            g.setColor(0xAACCCC);
            if (animFlip == 2) {
                animFlip = 5;
            } else {
                animFlip = 2;
            }
            for (PlayerEntity e = PlayerEntity.firstEntity; e != null; e = e.nextEntity) {
                // Entities of type 16 each draw on one tick in four, when the low two bits of
                // tickCount equal their phase, and only while PlayerEntity.focus exists.
                if (e.type != 16 || (tickCount & 3) != e.phase || PlayerEntity.focus == null) continue;
                int dx = PlayerEntity.focus.x - e.x;
                int dy = PlayerEntity.focus.y - e.y;
                int absX = Math.abs(dx);
                int absY = Math.abs(dy);
                int min = Math.min(absX, absY);
                // approximated distance
                int d = absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
                // Example: dx 30, dy 40 gives 70 - 15 - 7 + 1 = 49 against a true distance of 50.
                // A d of 0 means both sit at the same spot, and the step is skipped so no division
                // by zero happens.
                if (d == 0) continue;
                int stepX = dx * 18;
                int stepY = dy * 18;
                int mX = e.x + stepX * animFlip / d - cameraX;
                int endX = mX + stepX / d;
                int mY = e.y + stepY * animFlip / d - cameraY - 24;
                g.drawLine(mX, mY, endX, mY + stepY / d);
            }
            // Vision mask: overlayImage is centred on the player and the rest of the play area is
            // filled black with four rectangles. Example: player at (88, 92) with a 100x80 image
            // leaves a hole from x 38 to 138 and y 52 to 132.
            if (GameCanvas.viewState[6] > 0 && World.pauseTicks <= 0) {
                g.setClip(0, 0, 176, 184);
                g.setColor(0);
                int w = GameCanvas.overlayImage.getWidth() / 2;
                int h = GameCanvas.overlayImage.getHeight() / 2;
                int x = PlayerEntity.player.x - GameCanvas.cameraX;
                int y = PlayerEntity.player.y - GameCanvas.cameraY;
                g.drawImage(GameCanvas.overlayImage, x - w, y - h, Graphics.TOP | Graphics.LEFT);
                g.fillRect(0, 0, 176, y - h);
                g.fillRect(0, y - h, x - w, h << 1);
                g.fillRect(x + w, y - h, 176 - x - w, h << 1);
                g.fillRect(0, y + h, 176, 184 - y - h);
            }
            if (GameCanvas.viewState[8] > 0) {
                // A cooldown of 0 or more shows the gadget pose and a meter of 25 * (60 -
                // cooldown) / 60 px, so a cooldown of 30 gives 12 px. The cooldown is then set
                // back to cooldownReset on every frame.
                if (EnemyEntity.cooldown >= 0) {
                    EnemyEntity.pose(World.gadget, 0, (byte)EnemyEntity.cooldown, GameCanvas.cameraX + 9, GameCanvas.cameraY + 16);
                    World.gadget.draw(g);
                    GameCanvas.drawMeter(g, 19, 8, 25, 25 * (60 - EnemyEntity.cooldown) / 60);
                } else if (EnemyEntity.cooldown == EnemyEntity.cooldownPrompt && (frameCounter & 4) == 0) {
                    g.setClip(0, 0, 176, 184);
                    GameCanvas.drawText(g, menuText[102], 8, 6, 0xFF0000, smallFont, 20, false);
                }
                EnemyEntity.cooldown = EnemyEntity.cooldownReset;
            }
            if (GameCanvas.viewState[18] > 0) {
                GameCanvas.drawText(g, Entity.name + menuText[101], 8, 6, 0xFFFFFF, smallFont, 20, false);
            }
            int n;
            // Team gauges run leftward from x 167 in 25-pixel steps; each shows member prop 8 out
            // of 100.
            if (GameCanvas.viewState[9] > 0 && (n = Entity.team.size()) > 0) {
                int x = 151;
                for (int i = 0; i < n; ++i) {
                    GameCanvas.drawGauge(g, x + 16, 4, ((Entity)Entity.team.elementAt(i)).props[8], 100, true);
                    x -= 25;
                }
            }

            // Without a lead entity, layer 10 switches itself off; otherwise a 40-pixel meter of
            // reloadTicks / reloadMax is drawn above the lead.
            if (GameCanvas.viewState[10] > 0) {
                if (PlayerEntity.lead == null) {
                    World.setLayer(0, 10);
                } else if (PlayerEntity.reloadTicks != 0) {
                    GameCanvas.drawMeter(g, PlayerEntity.lead.x - GameCanvas.cameraX - 20, PlayerEntity.lead.y - GameCanvas.cameraY - 35, 40, 40 * PlayerEntity.reloadTicks / PlayerEntity.reloadMax);
                }
            }
            if (GameCanvas.viewState[17] > 0) {
                GameCanvas.drawText(g, GameCanvas.formatTime(World.timeLeft), 88, 10, 0xFFFFFF, smallFont, 17, false);
            }
            if (GameCanvas.viewState[12] > 0) {
                // The cursor entity is kept at the view centre, screen (88, 92), by placing it at
                // the world scroll position plus that offset.
                World.cursorEntity.x = (short)(World.worldX + 88);
                World.cursorEntity.y = (short)(World.worldY + 92);
                GameCanvas.drawObject(g, World.cursorEntity);
            }
            if (GameCanvas.viewState[3] > 0) {
                GameCanvas.drawFillScreen(g, 0xFF0000, true);
            }
            String str;
            if (GameCanvas.viewState[4] > 0 && screenState != 20) {
                // For ids 82 and 81 the text is a count followed by a word chosen by whether the
                // count is above 1 (82/106 for ammo, 81/105 for grenades). For id 79 with
                // World.canContinue set, each '2' in the text becomes '4'.
                if (GameCanvas.hudIds[4] == 82) {
                    int i = Entity.ammo > 1 ? 82 : 106;
                    str = Entity.ammo + " " + GameCanvas.menuText[i];
                } else if (GameCanvas.hudIds[4] == 81) {
                    int i = Entity.grenades > 1 ? 81 : 105;
                    str = Entity.grenades + " " + GameCanvas.menuText[i];
                } else {
                    str = GameCanvas.menuText[GameCanvas.hudIds[4]];
                    if (GameCanvas.hudIds[4] == 79 && World.canContinue) {
                        str = str.replace('2', '4');
                    }
                }
                // '^' splits the message into lines; the panel is 12n + 6 px high and centred in
                // the 184-pixel play area, so 2 lines give a 30-pixel panel at y 77.
                String[] lines = GameCanvas.split(str, "^");
                int height = lines.length * 12 + 6;
                int y = (184 - height) / 2;
                GameCanvas.drawFillPanel(g, 0, y, 176, height);
                for (int j = 0; j < lines.length; ++j) {
                    GameCanvas.drawText(g, lines[j], 88, y + j * 14 + 2, 0xFFFFFF, smallFont, 17, false);
                }
            }

            // Slots 0-3 stack upward from y 169 in 15-pixel steps. hudDirty stays true while any
            // of them has time left, and slot 4 is skipped because it belongs to the centre panel.
            if (GameCanvas.hudDirty && screenState != 20) {
                int y = 169;
                GameCanvas.hudDirty = false;
                for (int j = 0; j < 5; ++j) {
                    if (GameCanvas.hudTimers[j] <= 0 || j == 4) continue;
                    GameCanvas.hudDirty = true;
                    // The timer starts at 60 + delay, so the first delay frames show nothing.
                    // Example: text 100 px wide gives x 76 and a step of 1 + 76 / 59 = 2, so the
                    // text starts flush right and moves 2 px left per frame, reaching -42 when the
                    // timer hits 0.
                    if (--GameCanvas.hudTimers[j] < 60) {
                        int x = 176 - smallFont.stringWidth(GameCanvas.menuText[GameCanvas.hudIds[j]]);
                        // slides the message in from the right edge
                        int slideX = x - (1 + ((x < 0 ? 0 : x) - (x < 0 ? x : 0)) / 59) * (59 - GameCanvas.hudTimers[j]);
                        g.setClip(0, 0, 176, 208);
                        GameCanvas.drawText(g, GameCanvas.menuText[GameCanvas.hudIds[j]], slideX, y, 0xFF0000, GameCanvas.smallFont, 20, false);
                    }
                    y -= 15;
                }
            }

            // The bottom bar image built by drawStatusIcon is copied into the bottom 24 rows.
            if (GameCanvas.viewState[7] > 0) {
                g.setClip(0, 184, 176, 24);
                g.drawImage(GameCanvas.bottomBarImage, 0, 184, Graphics.TOP | Graphics.LEFT);
            }
            if (GameCanvas.viewState[2] > 0) {
                GameCanvas.drawFillScreen(g, 0xFFFFFF, true);
            }
            // Radar: a black 34-pixel disc in the bottom-left corner, centred at (17, 191). Blips
            // are scaled by 17/176 from the view centre, so a blip 176 px to the right of centre
            // lands on the rim, and anything 17 px or more from the centre (17 squared is 289) is
            // skipped.
            if (GameCanvas.viewState[11] > 0) {
                GameCanvas.drawFillPanel(g, 0, 184, 34, 24);
                g.setColor(0);
                g.setClip(0, 174, 34, 34);
                g.fillArc(0, 174, 34, 34, 0, 360);
                int[] arr = new int[20];
                byte size = 0;
                for (int i = 0; i < World.radarCount; ++i) {
                    int x = (World.radarBlips[i][0] - GameCanvas.cameraX - 88) * 17 / 176 + 17;
                    int y = (World.radarBlips[i][1] - GameCanvas.cameraY - 92) * 17 / 176 + 208 - 17;
                    if ((x - 17) * (x - 17) + (208 - y - 17) * (208 - y - 17) >= 289) continue;
                    // The low byte of a blip's third value picks its look: 0 a green dot, 1 a
                    // yellow dot, 2 a red heading line, 3 a heading line plus a pulsing ring; any
                    // other value is skipped.
                    switch (World.radarBlips[i][2] & 0xFF) {
                        case 0: {
                            g.setColor(0xFF00);
                            g.fillRect(x - 1, y - 1, 3, 3);
                            continue;
                        }
                        case 1: {
                            g.setColor(0xFFFF00);
                            g.fillRect(x - 1, y - 1, 3, 3);
                            continue;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            arr[size << 1] = x;
                            arr[(size << 1) + 1] = y;
                            ++size;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    g.setColor(0xFF0000);
                    // The high byte indexes Entity.dirX and dirY; the doubled step gives the
                    // heading line, and a short bar is drawn across it through the blip.
                    int dir = World.radarBlips[i][2] >> 8;
                    int hL = Entity.dirX[dir] << 1;
                    int vL = Entity.dirY[dir] << 1;
                    g.drawLine(x, y, x + hL, y + vL);
                    int perpX = vL >> 1;
                    int perpY = -(hL >> 1);
                    g.drawLine(x + perpX, y + perpY, x - perpX, y - perpY);
                }
                g.setColor(52, 52, 73);
                g.drawArc(0, 174, 34, 34, 0, 360);
                g.drawArc(0, 175, 32, 32, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(1, 175, 31, 31, 0, 360);
                if (size > 0) {
                    g.setColor(0xFF0000);
                    // While rings are shown, layer 7 is kept on so the bottom bar is copied again
                    // on the next frame.
                    World.setLayer(1, 7);
                    for (int i = 0; i < size; ++i) {
                        // (tickCount / 2 & 3) + 1 << 1 gives ring diameters 2, 4, 6, 8, changing
                        // every 2 play ticks. arr has room for 10 type-3 blips.
                        int cur = (tickCount / 2 & 3) + 1 << 1;
                        int k = i << 1;
                        int r = cur >> 1;
                        g.drawArc(arr[k] - r - 2, arr[k + 1] - r, cur, cur, 0, 360);
                    }
                }
            }
            // Centre prompt: value 1 shows text 59 in a 20-pixel panel with the bars and label
            // 130; other values show texts 58 and 60 in a 30-pixel panel with labels 55 and 56 on
            // a black bottom bar. It is hidden while the pause menu is open.
            if (GameCanvas.viewState[15] > 0 && screenState != 20) {
                int h;
                if (GameCanvas.viewState[15] == 1) {
                    str = GameCanvas.menuText[59];
                    h = 20;
                } else {
                    str = GameCanvas.menuText[58];
                    h = 30;
                }
                int y = (184 - h) / 2;
                if (World.fadeTimer <= 0) {
                    GameCanvas.drawFillPanel(g, 0, y, 176, h);
                    GameCanvas.drawText(GameCanvas.frameGraphics, str, 88, y + 3, 0xFFFFFF, smallFont, 17, false);
                    if (GameCanvas.viewState[15] != 1) {
                        g.setColor(0);
                        g.fillRect(0, 184, 176, 24);
                        GameCanvas.drawText(GameCanvas.frameGraphics, GameCanvas.menuText[60], 88, y + 10 + 7, 0xFFFFFF, smallFont, 17, false);
                        GameCanvas.drawText(GameCanvas.frameGraphics, GameCanvas.menuText[55], 5, 192, 0xFF00, smallFont, 20, false);
                        GameCanvas.drawText(GameCanvas.frameGraphics, GameCanvas.menuText[56], 150, 192, 0xFF00, smallFont, 20, false);
                    } else {
                        this.drawBars(g);
                        GameCanvas.drawText(GameCanvas.frameGraphics, GameCanvas.menuText[130], 3, 192, 0xFF00, smallFont, 20, false);
                    }
                } else if (World.fadeTimer < 20) {
                    g.setClip(0, 0, 176, 208);
                    int w = (20 - World.fadeTimer) * 8;
                    for (int i = 0; i < h; i += 2) {
                        g.setColor(55, 52, 73);
                        g.drawLine(0, y + i, w, y + i);
                        g.setColor(31, 31, 54);
                        g.drawLine(176 - w, y + i + 1, 176, y + i + 1);
                    }
                    int textY = y + (h - 5) / 2 - World.fadeTimer * y / 19;
                    GameCanvas.drawText(GameCanvas.frameGraphics, str, 88, textY, 0xFFFFFF, smallFont, 17, false);
                }
            } else {
                // With no centre prompt, a small green down arrow marks the bottom-left corner.
                GameCanvas.drawArrow(g, 2, 204, 2, 0xFF00);
            }
            if (GameCanvas.viewState[5] > 0 || GameCanvas.viewState[16] > 0) {
                // The bars are rebuilt in hudImage only when World.messageLines differs from the
                // last lines drawn, with text 107 on top and the lines centred in the bottom bar
                // from y (24 - 8n) / 2 + 180.
                if (!GameCanvas.sameStrings(World.messageLines, GameCanvas.lastMsgLines)) {
                    GameCanvas.lastMsgLines = World.messageLines;
                    this.drawBars(GameCanvas.hudGraphics);
                    GameCanvas.hudGraphics.setColor(0xFFFFFF);
                    GameCanvas.hudGraphics.setFont(GameCanvas.smallFont);
                    GameCanvas.hudGraphics.drawString(GameCanvas.menuText[107], 88, 7, 17);
                    int y = (24 - World.messageLines.length * 8 >> 1) + 208 - 28;
                    for (int j = 0; j < World.messageLines.length; ++j) {
                        GameCanvas.hudGraphics.drawString(World.messageLines[j], 88, y, 17);
                        y += 12;
                    }
                    GameCanvas.drawArrow(GameCanvas.hudGraphics, 2, 204, 2, 0xFF00);
                }
                // Every frame copies only the top and bottom 27 rows of hudImage, leaving the play
                // area between them untouched.
                g.setClip(0, 0, 176, 27);
                g.drawImage(GameCanvas.hudImage, 0, 0, 0);
                g.setClip(0, 181, 176, 27);
                g.drawImage(GameCanvas.hudImage, 0, 0, 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two nulls are equal, one null is not, and otherwise the arrays must match element by element
     * with equals, so entries of s1 must not be null.
     */
    static boolean sameStrings(String[] s1, String[] s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 != null && s2 != null) {
            if (s1.length != s2.length) {
                return false;
            }
            for (int i = 0; i < s1.length; ++i) {
                if (s1[i].equals(s2[i])) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps through the key sequence in comboState: a matching key advances the position and the
     * last key unlocks menu entry 1, plays sound 6 and starts over; any other non-zero key resets
     * to the first key without counting itself. Frames with no key leave the position alone.
     */
    public void handleCombo(int keyFlags) {
        if (keyFlags == 0) {
            return;
        }
        int i = comboState[0];
        if ((keyFlags & comboState[i]) != 0) {
            ++i;
            if (i == comboState.length) {
                firstItemUnlocked = true;
                i = 1;
                GameCanvas.playSound(6, 1);
            }
        } else {
            i = 1;
        }
        comboState[0] = i;
    }

    /**
     * Shows message id in slot index for 60 + delay frames. Slot 4 (the centre panel) is refused
     * while it is already on screen with time left, and otherwise switches layer 4 on, starts
     * World timer 2 at 200 and plays sound 6 unless the id is 78. Slots 0-3 are refused while that
     * slot is still running. The timer is a byte, so delay must stay at 67 or less to remain
     * positive.
     */
    public static void showHudMessage(short id, byte index, int delay) {
        if (index == 4) {
            GameCanvas.viewState = World.computeView();
            if (GameCanvas.viewState[4] > 0 && GameCanvas.hudTimers[index] > 0) {
                return;
            }
            World.setLayer(1, 4);
            World.setTimer((byte)2, 200);
            if (id != 78) {
                GameCanvas.playSound(6, 1);
            }
        } else {
            if (GameCanvas.hudDirty && GameCanvas.hudTimers[index] > 0) {
                return;
            }
            GameCanvas.hudDirty = true;
        }
        GameCanvas.hudTimers[index] = (byte)(60 + delay);
        GameCanvas.hudIds[index] = id;
    }

    /**
     * Fills n ranks from two records: scores as 4-byte little-endian ints and names as 3 bytes
     * each. If either record is missing or too short for n entries, every rank becomes 1000 and
     * "AAA".
     */
    static void loadScores(int n) {
        byte[] sc = GameCanvas.readRecord("RainBowSix3_SCORE");
        byte[] nm = GameCanvas.readRecord("RainBowSix3_NAME");
        GameCanvas.highScores = new int[n];
        GameCanvas.highNames = new String[n];
        int offsetSc = 0;
        int offsetNm = 0;
        boolean reset = false;
        byte[] bname = new byte[3];
        if (sc == null || nm == null || sc.length < n * 4 || nm.length < n * 3) {
            reset = true;
        }
        for (int i = 0; i < GameCanvas.highScores.length; ++i) {
            if (reset) {
                GameCanvas.highScores[i] = 1000;
                GameCanvas.highNames[i] = "AAA";
                continue;
            }
            GameCanvas.highScores[i] = GameCanvas.readInt32(sc, offsetSc);
            offsetSc += 4;
            System.arraycopy(nm, offsetNm, bname, 0, 3);
            GameCanvas.highNames[i] = new String(bname);
            offsetNm += 3;
        }
    }

    /**
     * Stores 1 or 0 as the single byte of the sound record, which the constructor reads on the
     * next start.
     */
    void saveSound(boolean value) {
        byte[] b = new byte[1];
        if (value) {
            b[0] = 1;
        } else {
            b[0] = 0;
        }
        GameCanvas.writeRecord("RainBowSix3_SOUND", b, 0, 1);
    }

    /**
     * Writes scores as 4 little-endian bytes each, the layout loadScores reads, and names as the
     * low byte of each of their 3 chars, so only names of 8-bit chars survive a reload.
     */
    static void saveScores() {
        if (GameCanvas.highScores == null || GameCanvas.highNames == null || GameCanvas.highScores.length != GameCanvas.highNames.length) {
            return;
        }
        byte[] sc = new byte[GameCanvas.highScores.length * 4];
        byte[] nm = new byte[GameCanvas.highNames.length * 3];
        for (int i = 0; i < GameCanvas.highScores.length; ++i) {
            int offs = i << 2;
            sc[offs] = (byte)(GameCanvas.highScores[i] & 0xFF);
            sc[offs + 1] = (byte)((GameCanvas.highScores[i] & 0xFF00) >> 8);
            sc[offs + 2] = (byte)((GameCanvas.highScores[i] & 0xFF0000) >> 16);
            sc[offs + 3] = (byte)((GameCanvas.highScores[i] & 0xFF000000) >> 24);
            offs = i * 3;
            nm[offs] = (byte)GameCanvas.highNames[i].charAt(0);
            nm[offs + 1] = (byte)GameCanvas.highNames[i].charAt(1);
            nm[offs + 2] = (byte)GameCanvas.highNames[i].charAt(2);
        }
        GameCanvas.writeRecord("RainBowSix3_SCORE", sc, 0, sc.length);
        GameCanvas.writeRecord("RainBowSix3_NAME", nm, 0, nm.length);
    }

    /**
     * Inserts score into the mission's block of 10 and returns its rank, or -1 if it does not
     * place. From rank 9 upward, each entry less than or equal to the score moves down one, so a
     * tie ranks above the older entry. Example: all ten at 1000 and a score of 1500 returns 0; a
     * score of 500 returns -1 and changes nothing. The name at the returned rank still holds the
     * moved entry's name until setScoreName replaces it.
     */
    static byte insertScore(int score, int row, int col) {
        // The running slot number adds the slot counts of all earlier rows: with rows of 3 and 4
        // slots, row 1 col 2 is slot 5, whose block starts at index 50.
        for (byte i = 0; i < row; ++i) {
            col += GameCanvas.levelSlots[i].length;
        }
        int index = col * 10;
        byte pos = 9;
        while (pos > -1 && GameCanvas.highScores[index + pos] <= score) {
            if (pos > 0) {
                GameCanvas.highScores[index + pos] = GameCanvas.highScores[index + pos - 1];
                GameCanvas.highNames[index + pos] = GameCanvas.highNames[index + pos - 1];
            }
            --pos;
        }
        if (pos == 9) {
            pos = -1;
        } else {
            ++pos;
            GameCanvas.highScores[index + pos] = score;
        }
        return pos;
    }

    /**
     * Writes the name at rank index of the mission's block, using the same index as insertScore.
     */
    static void setScoreName(int row, int col, int index, String name) {
        for (int i = 0; i < row; ++i) {
            col += GameCanvas.levelSlots[i].length;
        }
        int offs = col * 10 + index;
        GameCanvas.highNames[offs] = name;
    }

    /**
     * Reads the unlock flag, highestRow and highestCol from the first three bytes of the flags
     * record; with no record, all three start at zero.
     */
    static void loadFlags() {
        byte[] b = GameCanvas.readRecord("RainBowSix3_FLAG");
        boolean reset = b == null;
        int offs = 0;
        GameCanvas.firstItemUnlocked = !reset && b[offs++] != 0;
        GameCanvas.highestRow = reset ? 0 : b[offs++];
        GameCanvas.highestCol = reset ? 0 : b[offs++];
    }

    /**
     * Only the first 3 bytes of the 10-byte buffer are written, in the order loadFlags reads them.
     */
    static void saveFlags() {
        byte[] b = new byte[10];
        int offs = 0;
        b[offs++] = GameCanvas.firstItemUnlocked ? (byte)1 : (byte)0;
        b[offs++] = GameCanvas.highestRow;
        b[offs++] = GameCanvas.highestCol;
        GameCanvas.writeRecord("RainBowSix3_FLAG", b, 0, offs);
    }

    /**
     * Stores data as record 1 of the named store, creating the store if needed. An empty store
     * gets the record added first. Errors are printed and the write is lost.
     */
    static void writeRecord(String name, byte[] data, int offs, int len) {
        if (name == null) {
            return;
        }
        try {
            RecordStore r = RecordStore.openRecordStore(name, true);
            if (r.getNumRecords() > 0) {
                r.setRecord(1, data, offs, len);
            } else {
                r.addRecord(data, offs, len);
                r.setRecord(1, data, offs, len);
            }
            r.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy of record 1, or null when the store was empty. In that case a 40-byte zero
     * record is created, so a later read returns those 40 bytes if nothing was written in between.
     */
    static byte[] readRecord(String name) {
        if (name == null) {
            return null;
        }
        byte[] retVal = null;
        try {
            RecordStore r = RecordStore.openRecordStore(name, true);
            if (r.getNumRecords() > 0) {
                retVal = r.getRecord(1);
            } else {
                byte[] b = new byte[40];
                r.addRecord(b, 0, 40);
                r.setRecord(1, b, 0, 40);
            }
            r.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Draws an entity's current frame part by part. Entity.frames[slot][variant] holds 4 bytes per
     * part (rect index, flip bits, signed x and y offsets), and Entity.palettes[slot] holds 4
     * bytes per rect (x, y, width, height in the sheet). Entity flag bit 0 mirrors horizontally
     * and bit 1 vertically, by negating offsets and toggling the part's flip bits. Parts outside
     * the 176x184 play area are skipped.
     */
    public static void drawObject(Graphics g, Entity e) {
        int offsX = e.x - cameraX;
        int offsY = e.y - cameraY;
        byte[] f = Entity.frames[e.slot][e.variant];
        byte[] pal = Entity.palettes[e.slot];
        Image[] imgs = spriteImages[Entity.imageIndex[e.slot]];
        int srcWidth = imgs[0].getWidth();
        int srcHeight = imgs[0].getHeight();
        for (int i = 0; i < f.length; i += 4) {
            int rect = (f[i] & 0xFF) << 2;
            int flip = f[i + 1] & 0xFF;
            int xSrc = pal[rect] & 0xFF;
            int ySrc = pal[rect + 1] & 0xFF;
            int width = pal[rect + 2] & 0xFF;
            int height = pal[rect + 3] & 0xFF;
            int x = offsX;
            int y = offsY;
            if ((e.flags & 1) != 0) {
                x -= f[i + 2];
                flip ^= 1;
            } else {
                x += f[i + 2];
            }
            if ((e.flags & 2) != 0) {
                y -= f[i + 3];
                flip ^= 2;
            } else {
                y += f[i + 3];
            }
            int drawWidth;
            int drawHeight;
            // Flip bit 4 swaps the drawn width and height; the position is then adjusted by height
            // for horizontal placement and by width for vertical placement.
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    x -= height;
                }
                if ((flip & 2) != 0) {
                    y -= width;
                }
                drawWidth = height;
                drawHeight = width;
            } else {
                if ((flip & 1) != 0) {
                    x -= width;
                }
                if ((flip & 2) != 0) {
                    y -= height;
                }
                drawWidth = width;
                drawHeight = height;
            }
            int ptr = 0;
            switch (flip) {
                case 1: {
                    // mirrored parts come from the flipped copy of the sheet
                    xSrc = srcWidth - width - xSrc;
                    ptr = 1;
                    break;
                }
            }
            // Source rectangles running past the sheet edge are cut to fit it.
            if (xSrc + width > srcWidth) {
                width = srcWidth - xSrc;
            }
            if (ySrc + height > srcHeight) {
                height = srcHeight - ySrc;
            }
            if (width <= 0 || height <= 0 || y + drawHeight < 0 || y >= 184 || x + drawWidth < 0 || x >= 176) continue;
            // Parts crossing the bottom of the play area are cut at row 184 so they do not cover
            // the bottom bar.
            if (y + drawHeight > 184) {
                drawHeight = 184 - y;
            }
            g.setClip(x, y, drawWidth, drawHeight);
            g.drawImage(imgs[ptr], x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keeps mapBuffer as a wrapping cache of the tiles around the camera and copies the visible
     * part of it to the screen. After a full redraw, only the columns or rows newly exposed by
     * scrolling are drawn, and the cached range is updated.
     */
    void drawMap(Graphics g) {
        int firstCol = GameCanvas.cameraX / GameCanvas.tileSize;
        // The tile range is inclusive and runs one past the view, so partly shown tiles are
        // covered; a tile size of 16 gives columns firstCol..firstCol+12.
        int lastCol = firstCol + 176 / GameCanvas.tileSize + 1;
        int firstRow = GameCanvas.cameraY / GameCanvas.tileSize;
        int lastRow = firstRow + 184 / GameCanvas.tileSize + 1;
        if (GameCanvas.mapDirty) {
            GameCanvas.mapDirty = false;
            this.drawTiles(GameCanvas.mapGraphics, firstCol, firstRow, lastCol, lastRow);
            this.tileLeft = firstCol;
            this.tileTop = firstRow;
            this.tileRight = lastCol;
            this.tileBottom = lastRow;
        }
        // Moving right fills columns from tileRight + 1 through the new lastCol, and moving left
        // fills from the new firstCol up to tileLeft - 1. Their buffer positions wrap onto the
        // columns that left the view.
        if (this.tileLeft != firstCol) {
            int fromX;
            int toX;
            if (this.tileLeft < firstCol) {
                fromX = this.tileRight + 1;
                toX = lastCol;
            } else {
                fromX = firstCol;
                toX = this.tileLeft - 1;
            }
            this.drawTiles(GameCanvas.mapGraphics, fromX, firstRow, toX, lastRow);
            this.tileLeft = firstCol;
            this.tileRight = lastCol;
        }
        if (this.tileTop != firstRow) {
            int fromY;
            int toY;
            if (this.tileTop < firstRow) {
                fromY = this.tileBottom + 1;
                toY = lastRow;
            } else {
                fromY = firstRow;
                toY = this.tileTop - 1;
            }
            this.drawTiles(GameCanvas.mapGraphics, firstCol, fromY, lastCol, toY);
            this.tileTop = firstRow;
            this.tileBottom = lastRow;
        }
        // the map buffer wraps around, so the view may need up to four pieces
        int srcX = GameCanvas.cameraX % GameCanvas.bufferWidth;
        int srcY = GameCanvas.cameraY % GameCanvas.bufferHeight;
        int srcX2 = (GameCanvas.cameraX + 176) % GameCanvas.bufferWidth;
        int srcY2 = (GameCanvas.cameraY + 184) % GameCanvas.bufferHeight;
        if (srcX2 > srcX) {
            if (srcY2 > srcY) {
                this.drawMapPart(g, srcX, srcY, 176, 184, 0, 0);
            } else {
                this.drawMapPart(g, srcX, srcY, 176, 184 - srcY2, 0, 0);
                this.drawMapPart(g, srcX, 0, 176, srcY2, 0, 184 - srcY2);
            }
        } else if (srcY2 > srcY) {
            this.drawMapPart(g, srcX, srcY, 176 - srcX2, 184, 0, 0);
            this.drawMapPart(g, 0, srcY, srcX2, 184, 176 - srcX2, 0);
        } else {
            this.drawMapPart(g, srcX, srcY, 176 - srcX2, 184 - srcY2, 0, 0);
            this.drawMapPart(g, srcX, 0, 176 - srcX2, srcY2, 0, 184 - srcY2);
            this.drawMapPart(g, 0, srcY, srcX2, 184 - srcY2, 176 - srcX2, 0);
            this.drawMapPart(g, 0, 0, srcX2, srcY2, 176 - srcX2, 184 - srcY2);
        }
    }

    /**
     * Draws the inclusive tile range into the buffer, wrapping positions at the buffer edges.
     * Cells outside the map or holding -1 are filled black. Flag bit 0x80, set at load time, takes
     * the tile from the mirrored sheet at the mirrored x.
     */
    void drawTiles(Graphics g, int fromX, int fromY, int toX, int toY) {
        int startX = fromX * GameCanvas.tileSize % GameCanvas.bufferWidth;
        int yPos = fromY * GameCanvas.tileSize % GameCanvas.bufferHeight;
        byte[] flags = World.tileFlags;
        for (int y = fromY; y <= toY; ++y) {
            int xPos = startX;
            for (int x = fromX; x <= toX; ++x) {
                int pos;
                if (x >= 0 && x < GameCanvas.mapWidth && y >= 0 && y < GameCanvas.mapHeight) {
                    pos = y * GameCanvas.mapWidth + x;
                } else {
                    pos = -1;
                }
                g.setClip(xPos, yPos, GameCanvas.tileSize, GameCanvas.tileSize);
                byte tile;
                if (pos >= 0 && (tile = GameCanvas.tileIndices[pos]) != -1) {
                    byte flag = flags[pos];
                    int indx = tile & 0xFF;
                    // Example: tilesPerRow 8, tile size 16 and index 19 give sheet row 2, column
                    // 3, so the source is at (48, 32).
                    int srcY = indx / GameCanvas.tilesPerRow * GameCanvas.tileSize;
                    int srcX = indx % GameCanvas.tilesPerRow * GameCanvas.tileSize;
                    int imgIndex = 0;
                    if ((flag & 0x80) != 0) {
                        srcX = GameCanvas.tileImages[0].getWidth() - srcX - GameCanvas.tileSize;
                        imgIndex = 1;
                    }
                    g.setClip(xPos, yPos, GameCanvas.tileSize, GameCanvas.tileSize);
                    g.drawImage(GameCanvas.tileImages[imgIndex], xPos - srcX, yPos - srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.fillRect(xPos, yPos, GameCanvas.tileSize, GameCanvas.tileSize);
                }
                xPos += GameCanvas.tileSize;
                if (xPos < GameCanvas.bufferWidth) continue;
                xPos -= GameCanvas.bufferWidth;
            }
            yPos += GameCanvas.tileSize;
            if (yPos < GameCanvas.bufferHeight) continue;
            yPos -= GameCanvas.bufferHeight;
        }
    }

    /**
     * screenX and screenY are the screen position of the piece; x and y are its position in
     * mapBuffer.
     */
    void drawMapPart(Graphics g, int x, int y, int width, int height, int screenX, int screenY) {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(mapBuffer, screenX - x, screenY - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Losing the display pauses the loop, stops sound and opens the pause menu if a mission is
     * being played.
     */
    @Override
    protected void hideNotify() {
        GameCanvas.paused = true;
        GameCanvas.stopSounds();
        if (screenState == 17) {
            GameCanvas.openPauseMenu();
        }
    }

    /**
     * Only lets the loop run again; a mission stays in the pause menu until the player resumes it.
     */
    @Override
    protected void showNotify() {
        GameCanvas.paused = false;
    }

    /**
     * Game loop. Frames are kept at least 80 ms apart by sleeping for the rest of the interval;
     * while paused the thread only yields. When running is cleared by confirming the exit dialog,
     * the loop ends and the MIDlet is destroyed from this thread.
     */
    public void run() {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        while (GameCanvas.running) {
            try {
                if (GameCanvas.paused) {
                    Thread.yield();
                    continue;
                }
                long elapsed = System.currentTimeMillis() - GameCanvas.lastFrameTime;
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }
                // If paint is still copying the last frame, the update is skipped and tried again
                // on the next pass.
                if (GameCanvas.painting) continue;
                this.tick();
                this.render();
                this.repaint();
                // Waits until paint has copied this frame, so the next render cannot overlap it.
                this.serviceRepaints();
                GameCanvas.lastFrameTime = System.currentTimeMillis();
            }
            catch (Exception e) {}
        }
        CMIDlet.midlet.destroyApp(true);
    }

    /**
     * Runs on the event thread and only ORs flags in; pollKeys consumes them on the game thread,
     * under the same lock, so no press falls between its read and its reset.
     */
    @Override
    protected synchronized void keyPressed(int key) {
        GameCanvas.keysDown |= this.keyToFlag(key);
    }

    @Override
    protected synchronized void keyRepeated(int key) {
        // Repeats OR the flag in again, so a held key registers another press after the earlier
        // one was consumed.
        GameCanvas.keysDown |= this.keyToFlag(key);
    }

    @Override
    protected synchronized void keyReleased(int key) {
        GameCanvas.keysReleased |= this.keyToFlag(key);
    }

    /**
     * Folds the event flags into pressedKeys. A key both pressed and released since the last poll
     * stays pressed for this tick, and its release is kept for the next poll. Example: key F
     * tapped between polls: pressed gains F, loses it to the release, and gains it again from
     * newPressed. The next poll finds no new press and the kept release, so F is cleared.
     */
    synchronized void pollKeys() {
        int newPressed = GameCanvas.keysDown & GameCanvas.keysReleased;
        GameCanvas.pressedKeys |= GameCanvas.keysDown | GameCanvas.heldKeys;
        GameCanvas.pressedKeys &= ~GameCanvas.keysReleased;
        GameCanvas.pressedKeys |= newPressed;
        GameCanvas.keysDown = 0;
        GameCanvas.keysReleased = newPressed;
    }

    /**
     * key may hold several bits; the result is true if any of them is pressed, and clearing
     * removes all of them so a press is handled only once.
     */
    public static boolean isPressed(int key, boolean clearFlag) {
        boolean retVal = (GameCanvas.pressedKeys & key) != 0;
        if (retVal && clearFlag) {
            GameCanvas.pressedKeys &= ~key;
        }
        return retVal;
    }

    /**
     * Any key counts; all flags are cleared, so the keypress is not seen again by the next screen.
     */
    public static boolean consumePressed() {
        if (GameCanvas.pressedKeys != 0) {
            GameCanvas.pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Each key gets one bit, so any set of keys fits in one int. The negative device codes share
     * bits with the Canvas constants they are paired with, and unknown keys give 0 and are
     * ignored.
     */
    int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.UP: {
                return 1;
            }
            case -2:
            case Canvas.DOWN: {
                return 2;
            }
            case -3:
            case Canvas.LEFT: {
                return 4;
            }
            case -4:
            case Canvas.RIGHT: {
                return 8;
            }
            case Canvas.KEY_NUM0: {
                return 16;
            }
            case Canvas.KEY_NUM1: {
                return 32;
            }
            case Canvas.KEY_NUM2: {
                return 64;
            }
            case Canvas.KEY_NUM3: {
                return 128;
            }
            case Canvas.KEY_NUM4: {
                return 256;
            }
            case Canvas.KEY_NUM5: {
                return 512;
            }
            case Canvas.KEY_NUM6: {
                return 1024;
            }
            case Canvas.KEY_NUM7: {
                return 2048;
            }
            case Canvas.KEY_NUM8: {
                return 4096;
            }
            case Canvas.KEY_NUM9: {
                return 8192;
            }
            case Canvas.KEY_STAR: {
                return 16384;
            }
            case Canvas.KEY_POUND: {
                return 32768;
            }
            case -6: {
                return 65536;
            }
            case -7: {
                return 131072;
            }
            case -5:
            case Canvas.FIRE: {
                return 262144;
            }
        }
        return 0;
    }

    /**
     * Reads /sound.bin: a 4-byte little-endian value equal to the sound count plus 1, 4 ignored
     * bytes, then one 4-byte little-endian end offset per sound, followed by the sound data. Sound
     * i spans from the previous end offset to its own; offsets 100 and 250 give sounds of 100 and
     * 150 bytes. A failure leaves the sounds that were loaded so far.
     */
    void loadSounds() {
        try {
            DataInputStream inp = GameCanvas.openResource("/sound.bin", 6000);
            GameCanvas.soundCount = GameCanvas.readInt32(GameCanvas.readBytes(inp, 4), 0) - 1;
            GameCanvas.sounds = new Sound[GameCanvas.soundCount];
            inp.readInt();
            byte[] b = GameCanvas.readBytes(inp, 4 * GameCanvas.soundCount);
            int offset = 0;
            for (int i = 0; i < GameCanvas.soundCount; ++i) {
                int nextOffset = GameCanvas.readInt32(b, 4 * i);
                int size = nextOffset - offset;
                offset = nextOffset;
                GameCanvas.sounds[i] = new Sound(GameCanvas.readBytes(inp, size), 1);
            }
            inp.close();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays one sound after stopping the others. Ids 4 and 5 are never played, and nothing happens
     * when sound is off, the id is out of range or the sound is missing. State 0 is
     * Sound.SOUND_PLAYING, so a sound already playing is not restarted. A loop count of -1 is
     * passed on as 0.
     */
    public static void playSound(int id, int loops) {
        if (id == 4 || id == 5) return;
        if (id >= GameCanvas.soundCount || !GameCanvas.soundOn) {
            return;
        }
        if (id < 0 || GameCanvas.sounds == null || GameCanvas.sounds[id] == null) {
            return;
        }
        if (GameCanvas.sounds[id].getState() == 0) {
            return;
        }
        GameCanvas.stopSounds();
        try {
            GameCanvas.currentSound = id;
            if (loops == -1) {
                loops = 0;
            }
            GameCanvas.sounds[id].play(loops);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every sound whose state is Sound.SOUND_PLAYING (0); the others are left alone.
     */
    static void stopSounds() {
        try {
            for (int i = 0; i < GameCanvas.soundCount; ++i) {
                if (GameCanvas.sounds[i].getState() != 0) continue;
                GameCanvas.sounds[i].stop();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void soundStateChanged(Sound sound, int event) {
    }

    /**
     * readFully blocks until size bytes arrive and throws at the end of the stream, so callers
     * always get exactly size bytes or an exception.
     */
    public static byte[] readBytes(DataInputStream inp, int size) throws Exception {
        byte[] b = new byte[size];
        inp.readFully(b);
        return b;
    }

    /**
     * The strings in these files carry an extra 2-byte field before the length prefix that readUTF
     * itself reads.
     */
    public static String readString(DataInputStream inp) throws Exception {
        inp.readShort();
        return inp.readUTF();
    }

    /**
     * Splits on every occurrence of delim. Empty parts between delimiters and at the start are
     * kept, but a trailing delimiter adds no empty part: "a##b" gives {"a", "", "b"}, "#a" gives
     * {"", "a"} and "a#" gives {"a"}. An empty source gives an empty array and a null argument
     * gives null. The first loop counts the parts so the array can be sized exactly.
     */
    static String[] split(String source, String delim) {
        if (source == null || delim == null) {
            return null;
        }
        int partCount = 0;
        int length = source.length();
        int delimLength = delim.length();
        int found;
        for (int offset = 0; offset < length; offset = found + delimLength) {
            found = source.indexOf(delim, offset);
            partCount++;
            if (found == -1) break;
        }
        String[] retVal = new String[partCount];
        int arrayPosition = 0;
        int offset = 0;
        while (offset < length) {
            int end = source.indexOf(delim, offset);
            if (end == -1) {
                end = length;
            }
            retVal[arrayPosition++] = source.substring(offset, end);
            offset = end + delimLength;
        }
        return retVal;
    }

    /**
     * Reads /config: a skipped short, the row count, and for each row its id, title index,
     * briefing index, slot count and, per slot, a value, a param and a resource path. Then come
     * two length-prefixed UTF-8 text blocks. Every mission file is decompressed now and kept in
     * memory for later loads. The score table, sized at 10 per slot, and the flags are then
     * loaded.
     */
    public static void loadConfig() {
        try {
            DataInputStream inp = new DataInputStream("/config".getClass().getResourceAsStream("/config"));
            inp.readShort();
            short n = inp.readShort();
            levelIds = new short[n];
            menuIndexes = new short[n];
            menuMapping = new short[n];
            levelSlots = new short[n][];
            levelParams = new short[n][];
            levelNames = new String[n][];
            levelStreams = new DataInputStream[n][];
            levelCount = 0;
            for (int i = 0; i < n; ++i) {
                GameCanvas.levelIds[i] = inp.readShort();
                GameCanvas.menuIndexes[i] = inp.readShort();
                GameCanvas.menuMapping[i] = inp.readShort();
                short slotCount = inp.readShort();
                levelCount += slotCount;
                GameCanvas.levelSlots[i] = new short[slotCount];
                GameCanvas.levelParams[i] = new short[slotCount];
                GameCanvas.levelNames[i] = new String[slotCount];
                GameCanvas.levelStreams[i] = new DataInputStream[slotCount];
                for (int j = 0; j < slotCount; ++j) {
                    GameCanvas.levelSlots[i][j] = inp.readShort();
                    GameCanvas.levelParams[i][j] = inp.readShort();
                    GameCanvas.levelNames[i][j] = "/" + GameCanvas.readString(inp);
                    // Each call decompresses the whole file and gets a fresh decodeOut, so every
                    // mission keeps its own byte array behind its stream.
                    GameCanvas.levelStreams[i][j] = GameCanvas.openResource(GameCanvas.levelNames[i][j], 6000);
                }
            }
            inp.readShort();
            byte[] textBytes = GameCanvas.readBytes(inp, inp.readShort());
            inp.readShort();
            byte[] labelBytes = GameCanvas.readBytes(inp, inp.readShort());
            // The two blocks are joined and then decoded separately from the joined array, so the
            // result is the same as decoding each block on its own.
            byte[] allBytes = new byte[textBytes.length + labelBytes.length];
            for (int i = 0; i < allBytes.length; ++i) {
                if (i < textBytes.length) {
                    allBytes[i] = textBytes[i];
                    continue;
                }
                allBytes[i] = labelBytes[i - textBytes.length];
            }
            GameCanvas.menuText = GameCanvas.split(new String(allBytes, 0, textBytes.length, "UTF-8"), "~");
            GameCanvas.menuLabels = GameCanvas.split(new String(allBytes, textBytes.length, allBytes.length - textBytes.length, "UTF-8"), "~");
            inp.close();
            GameCanvas.loadScores(levelCount * 10);
            GameCanvas.loadFlags();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /proto: a byte count of types, then per type a byte count n and n shorts. IO errors
     * are ignored and leave protoTable partly filled.
     */
    public static void loadProto() {
        try {
            DataInputStream inp = new DataInputStream("/proto".getClass().getResourceAsStream("/proto"));
            byte typeCount = inp.readByte();
            GameCanvas.protoTable = new short[typeCount][];
            for (int i = 0; i < typeCount; ++i) {
                byte n = inp.readByte();
                GameCanvas.protoTable[i] = new short[n];
                for (int j = 0; j < n; ++j) {
                    GameCanvas.protoTable[i][j] = inp.readShort();
                }
            }
            inp.close();
            System.gc();
        }
        catch (IOException e) {
        }
    }

    /**
     * Loads /common in steps, one per tick, driven by state 1: open and decompress, read the
     * shared entities, read the sprite definitions, decode the sprite sheets, then close.
     * loadProgress marks each step and becomes 1000 after a 200 ms pause.
     */
    static void updateLoader() {
        try {
            switch (loadStage) {
                case 0: {
                    ++loadStage;
                    loadProgress = 10;
                    break;
                }
                case 1: {
                    resourceStream = GameCanvas.openResource("/common", 20000);
                    ++loadStage;
                    loadProgress = 40;
                    break;
                }
                case 2: {
                    World.gates = new Entity[4];
                    short count = resourceStream.readShort();
                    for (int i = 0; i < count; ++i) {
                        byte type = resourceStream.readByte();
                        // Shared entities get index -1, so they stay out of World.entities. The
                        // special kinds are kept in World fields, and kind 15 becomes gate
                        // props[1] when it is below 4.
                        Entity e = GameCanvas.readEntity(-1, resourceStream, type);
                        short kind = e.kind;
                        if (kind == 14) {
                            World.emitter = e;
                        } else if (kind == 16) {
                            PlayerEntity.player = e;
                        } else if (kind == 17) {
                            World.hitEntity = e;
                        } else if (kind == 19) {
                            World.cursorEntity = e;
                        } else if (kind == 18) {
                            World.gadget = e;
                        } else if (kind == 20) {
                            World.markerEntity = e;
                        } else if (kind == 21) {
                            World.bodySlot = e.slot;
                        } else if (kind == 15) {
                            short gate = e.props[1];
                            if (gate < 4) {
                                World.gates[gate] = e;
                            }
                        }
                    }
                    ++loadStage;
                    loadProgress = 50;
                    break;
                }
                // Per sprite definition: a skipped short, the image index, n rects of 4 bytes, n
                // frames each made of a part count and 4 bytes per part, then n boxes each with a
                // byte length. Counts are signed bytes, so each must stay below 128.
                case 3: {
                    short count = resourceStream.readShort();
                    Entity.imageIndex = new int[count];
                    Entity.palettes = new byte[count][];
                    Entity.frames = new byte[count][][];
                    Entity.boxes = new byte[count][][];
                    for (int i = 0; i < count; ++i) {
                        resourceStream.readShort();
                        Entity.imageIndex[i] = resourceStream.readShort();
                        byte n = resourceStream.readByte();
                        Entity.palettes[i] = GameCanvas.readBytes(resourceStream, n * 4);
                        n = resourceStream.readByte();
                        Entity.frames[i] = new byte[n][];
                        for (int j = 0; j < n; ++j) {
                            byte parts = resourceStream.readByte();
                            Entity.frames[i][j] = GameCanvas.readBytes(resourceStream, parts * 4);
                        }
                        n = resourceStream.readByte();
                        Entity.boxes[i] = new byte[n][];
                        for (int j = 0; j < n; ++j) {
                            Entity.boxes[i][j] = GameCanvas.readBytes(resourceStream, resourceStream.readByte());
                        }
                    }
                    ++loadStage;
                    loadProgress = 70;
                    break;
                }
                case 4: {
                    short count = resourceStream.readShort();
                    spriteImages = new Image[count][2];
                    for (int i = 0; i < count; ++i) {
                        // The stored size includes the 8 bytes skipped next, so only the rest is
                        // image data.
                        int size = resourceStream.readInt() - 8;
                        GameCanvas.readBytes(resourceStream, 8);
                        byte[] b = GameCanvas.readBytes(resourceStream, size);
                        GameCanvas.spriteImages[i][0] = GameCanvas.decodeImage(b);
                        // Every sheet is decoded twice, once as stored and once mirrored, for the
                        // flip cases in drawObject.
                        GameCanvas.spriteImages[i][1] = GameCanvas.decodeImageMirrored(b);
                        System.gc();
                    }
                    ++loadStage;
                    loadProgress = 90;
                    break;
                }
                case 5: {
                    resourceStream.close();
                    resourceStream = null;
                    System.gc();
                    ++loadStage;
                    loadProgress = 100;
                    break;
                }
                case 6: {
                    loadProgress = 1000;
                    Thread.sleep(200L);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads mission (row, slot) in steps, one per tick, driven by state 16: rewind the stored
     * level file, load its tile sheet if it changed, read the map size and tiles, read the groups,
     * links and entities, then start the level with the retry flag. loadProgress marks each step
     * and becomes 1000 at the end.
     */
    public static void loadLevelStep(int row, int slot, boolean retry) {
        try {
            switch (loadStage) {
                case 0: {
                    ++loadStage;
                    loadProgress = 10;
                    break;
                }
                case 1: {
                    resourceStream = GameCanvas.levelStreams[row][slot];
                    // ByteArrayInputStream.reset returns to its mark, which is the start when none
                    // was set, so every attempt reads the level from byte 0.
                    resourceStream.reset();
                    ++loadStage;
                    loadProgress = 50;
                    break;
                }
                case 2: {
                    resourceStream.readByte();
                    String path = "/" + GameCanvas.readString(resourceStream);
                    if (!path.equals(currentResource)) {
                        GameCanvas.currentResource = path;
                        // Only decodeOut is needed, so the returned stream is closed at once. The
                        // tile file's first 12 bytes are skipped and the rest is the packed sheet
                        // image.
                        GameCanvas.openResource(path, 4000).close();
                        byte[] b = new byte[GameCanvas.decodeOut.length - 12];
                        System.arraycopy(GameCanvas.decodeOut, 12, b, 0, b.length);
                        GameCanvas.tileImages = new Image[2];
                        GameCanvas.tileImages[0] = GameCanvas.decodeImage(b);
                        GameCanvas.tileImages[1] = GameCanvas.decodeImageMirrored(b);
                    }
                    ++loadStage;
                    loadProgress = 60;
                    break;
                }
                case 3: {
                    mapWidth = resourceStream.readShort();
                    mapHeight = resourceStream.readShort();
                    short size = resourceStream.readShort();
                    resourceStream.readShort();
                    GameCanvas.tileSize = size;
                    GameCanvas.tileShift = 0;
                    // tileSize must be a power of two or this loop never ends; 16 stops after
                    // shifts 1, 2, 4 and 8, giving tileShift 4.
                    for (int shift = 1; shift != GameCanvas.tileSize; shift <<= 1) {
                        GameCanvas.tileShift++;
                    }
                    if (mapBuffer == null) {
                        // The buffer is the view plus two tiles, rounded down to whole tiles: with
                        // 16-pixel tiles, (176 + 32) & ~15 = 208 and (184 + 32) & ~15 = 208, which
                        // is 13 tiles each way, as many as drawMap's inclusive range covers.
                        GameCanvas.bufferWidth = 176 + GameCanvas.tileSize * 2 & ~(GameCanvas.tileSize - 1);
                        GameCanvas.bufferHeight = 184 + GameCanvas.tileSize * 2 & ~(GameCanvas.tileSize - 1);
                        GameCanvas.mapBuffer = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
                        GameCanvas.mapGraphics = GameCanvas.mapBuffer.getGraphics();
                        System.gc();
                    }
                    // Example: a 128-pixel-wide sheet with tileShift 4 holds 8 tiles per row.
                    GameCanvas.tilesPerRow = GameCanvas.tileImages[0].getWidth() >> GameCanvas.tileShift;
                    // Scroll limits are the map size in pixels minus the view: a 40x30 map of
                    // 16-pixel tiles allows 464 by 296.
                    World.maxScrollX = (short)((mapWidth << GameCanvas.tileShift) - 176);
                    World.maxScrollY = (short)((mapHeight << GameCanvas.tileShift) - 184);
                    World.mapCols = mapWidth;
                    World.mapRows = mapHeight;
                    World.tileSize = GameCanvas.tileSize;
                    World.tileShift = GameCanvas.tileShift;
                    ++loadStage;
                    loadProgress = 65;
                    break;
                }
                case 4: {
                    int mapSize = mapWidth * mapHeight;
                    GameCanvas.tileIndices = GameCanvas.readBytes(resourceStream, mapSize);
                    resourceStream.readByte();
                    World.tileFlags = new byte[mapSize];
                    short size = resourceStream.readShort();
                    byte[] b = GameCanvas.readBytes(resourceStream, size);
                    // Each tile byte holds the sheet index in its low 7 bits and a mirror flag in
                    // bit 7. Index 127 marks an empty cell: it becomes -1 with flags 7. Other
                    // cells take their flags from the per-tile table b and keep the mirror bit, so
                    // 0x85 becomes index 5 with flags b[5] | 0x80.
                    for (int j = 0; j < GameCanvas.tileIndices.length; ++j) {
                        int mirrored = GameCanvas.tileIndices[j] & 0x80;
                        GameCanvas.tileIndices[j] &= 0x7F;
                        if (GameCanvas.tileIndices[j] == 127) {
                            GameCanvas.tileIndices[j] = -1;
                            World.tileFlags[j] = 7;
                            continue;
                        }
                        World.tileFlags[j] = (byte)(b[GameCanvas.tileIndices[j]] | mirrored);
                    }
                    ++loadStage;
                    loadProgress = 70;
                    break;
                }
                case 5: {
                    // Records of kind -128 open a group with its bounding box. Other negative
                    // kinds are links between two groups, and -127 also marks the link locked.
                    // Kinds 0 and up are entities. Non-entity records leave a null in
                    // World.entities. groupIndex and linkIndex are bytes, so there can be at most
                    // 127 groups and 127 links.
                    short totalEntityCount = resourceStream.readShort();
                    // One slot per record of any kind, so record e keeps index e in
                    // World.entities.
                    World.entities = new Entity[totalEntityCount];
                    short groupCount = resourceStream.readShort();
                    short linkCount = resourceStream.readShort();
                    // This short is read and not used.
                    resourceStream.readShort();
                    short extra = resourceStream.readShort();
                    World.bboxes = new short[groupCount][4];
                    World.groupLinkCount = new byte[groupCount];
                    World.groups = new byte[groupCount][];
                    World.linkLocked = new boolean[linkCount];
                    World.tileX = new short[linkCount];
                    World.tileY = new short[linkCount];
                    World.tileGroupA = new byte[linkCount];
                    World.tileGroupB = new byte[linkCount];
                    World.recordLink = new byte[extra + 1];
                    byte groupIndex = 0;
                    byte linkIndex = 0;
                    for (int e = 0; e < totalEntityCount; ++e) {
                        byte dataKind = resourceStream.readByte();
                        if (dataKind < 0) {
                            if (dataKind == -128) {
                                byte groupSize = resourceStream.readByte();
                                World.groups[groupIndex] = new byte[groupSize];
                                World.bboxes[groupIndex][0] = resourceStream.readShort();
                                World.bboxes[groupIndex][1] = resourceStream.readShort();
                                World.bboxes[groupIndex][2] = resourceStream.readShort();
                                World.bboxes[groupIndex][3] = resourceStream.readShort();
                                ++groupIndex;
                            } else {
                                World.tileX[linkIndex] = resourceStream.readShort();
                                World.tileY[linkIndex] = resourceStream.readShort();
                                World.tileGroupA[linkIndex] = resourceStream.readByte();
                                World.tileGroupB[linkIndex] = resourceStream.readByte();
                                if (dataKind == -127) {
                                    World.linkLocked[linkIndex] = true;
                                }
                                // recordLink is indexed by record index and has extra + 1
                                // entries, so link records may only sit at indices up to extra.
                                World.recordLink[e] = linkIndex;
                                ++linkIndex;
                            }
                            World.entities[e] = null;
                        } else {
                            World.entities[e] = GameCanvas.readEntity(e, resourceStream, dataKind);
                        }
                    }
                    // register every link in both groups it connects
                    for (byte t = 0; t < linkCount; ++t) {
                        // The file must size each group's array for every link touching it;
                        // groupLinkCount counts how many have been filled so far.
                        byte ga = World.tileGroupA[t];
                        // Example: link 3 joining groups 0 and 2 is stored in the next free entry
                        // of both groups[0] and groups[2].
                        World.groups[ga][World.groupLinkCount[ga]] = t;
                        World.groupLinkCount[ga]++;
                        byte gb = World.tileGroupB[t];
                        World.groups[gb][World.groupLinkCount[gb]] = t;
                        World.groupLinkCount[gb]++;
                    }
                    ++loadStage;
                    loadProgress = 90;
                    break;
                }
                case 6: {
                    World.startLevel(retry);
                    // Closing a stream over a byte array has no effect, so the stored level stream
                    // can still be reset for the next attempt.
                    resourceStream.close();
                    resourceStream = null;
                    System.gc();
                    ++loadStage;
                    loadProgress = 100;
                    break;
                }
                case 7: {
                    loadProgress = 1000;
                    Thread.sleep(200L);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one entity record from resourceStream, which must sit just after the record's kind
     * byte. size is the record's byte count; each field read is subtracted, so what remains is
     * property overrides of 2 bytes each. A 12-byte record with no optional fields leaves 12 - 2 -
     * 4 = 6, which is three overrides.
     */
    public static Entity readEntity(int index, DataInputStream inp, int size) throws Exception {
        byte protoId = resourceStream.readByte();
        byte fieldMask = resourceStream.readByte();
        size -= 2;
        short flags;
        // The mask is a signed byte, so testing it against 0xFFFFFF80 is true exactly when its bit
        // 7 is set, meaning flags are stored in the record.
        if ((fieldMask & 0xFFFFFF80) != 0) {
            flags = resourceStream.readShort();
            size -= 2;
        } else {
            flags = GameCanvas.protoTable[protoId][0];
        }
        // Flag 0x1000 makes a PlayerEntity and flag 0x100 an EnemyEntity; 0x1000 is checked first.
        Entity e = (flags & 0x1000) != 0 ? new PlayerEntity() : ((flags & 0x100) != 0 ? new EnemyEntity() : new Entity());
        e.index = (short)index;
        e.flags = flags;
        e.slot = (byte)protoTable[protoId][1];
        if ((fieldMask & 0x40) != 0) {
            e.state = resourceStream.readByte();
            --size;
        } else {
            e.state = (byte)protoTable[protoId][2];
        }
        e.bounds = new short[4];
        if ((fieldMask & 0x20) != 0) {
            e.bounds[0] = resourceStream.readShort();
            e.bounds[1] = resourceStream.readShort();
            e.bounds[2] = resourceStream.readShort();
            e.bounds[3] = resourceStream.readShort();
            size -= 8;
        } else {
            e.bounds[0] = protoTable[protoId][3];
            e.bounds[1] = protoTable[protoId][4];
            e.bounds[2] = protoTable[protoId][5];
            e.bounds[3] = protoTable[protoId][6];
        }
        e.x = resourceStream.readShort();
        e.y = resourceStream.readShort();
        size -= 4;
        // The props start as a copy of the prototype's defaults, and the overrides read below
        // replace single entries.
        int n = GameCanvas.protoTable[protoId].length - 7;
        e.props = new short[n];
        System.arraycopy(GameCanvas.protoTable[protoId], 7, e.props, 0, n);
        // each override holds a property index in bits 11-14, the value in bits 0-10 and the sign in bit 15
        n = size >> 1;
        // Example: 0x180A sets prop 3 to 10, and 0x980A sets prop 3 to -10. The index can reach
        // 15, so it must be within the prototype's prop count.
        for (int i = 0; i < n; ++i) {
            short value = resourceStream.readShort();
            int prop = (value & 0x7800) >> 11;
            e.props[prop] = (short)(value & 0x7FF);
            if ((value & 0xFFFF8000) != 0) {
                e.props[prop] = (short)(-e.props[prop]);
            }
        }
        // kind is prop 0, so an override of prop 0 changes what the loaders treat the entity as.
        e.kind = e.props[0];
        return e;
    }

    /**
     * /util holds four images, each stored as 8 skipped bytes, a 4-byte size and the packed data,
     * in the order panel, logo, overlay, icon. A failure leaves the remaining images null.
     */
    static void loadUtilImages() {
        try {
            resourceStream = GameCanvas.openResource("/util", 7000);
            GameCanvas.readBytes(resourceStream, 8);
            GameCanvas.panelImage = GameCanvas.decodeImage(GameCanvas.readBytes(resourceStream, resourceStream.readInt()));
            GameCanvas.readBytes(resourceStream, 8);
            GameCanvas.logoImage = GameCanvas.decodeImage(GameCanvas.readBytes(resourceStream, resourceStream.readInt()));
            GameCanvas.readBytes(resourceStream, 8);
            GameCanvas.overlayImage = GameCanvas.decodeImage(GameCanvas.readBytes(resourceStream, resourceStream.readInt()));
            GameCanvas.readBytes(resourceStream, 8);
            GameCanvas.iconImage = GameCanvas.decodeImage(GameCanvas.readBytes(resourceStream, resourceStream.readInt()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rain particles live in world coordinates but wrap inside a 176x184 window anchored at
     * World.worldX and worldY, so they always fill the screen while the camera moves. The first
     * call only seeds the particles and draws nothing.
     */
    private void drawRain(Graphics g) {
        if (!this.rainInit) {
            for (int i = 0; i < particleCount; ++i) {
                // nextInt() % 100 ranges from -99 to 99, so seeds start up to a view width on
                // either side; the wrap below brings them into the window.
                this.particleX[i] = random.nextInt() % 100 * 176 / 100 + World.worldX;
                this.particleY[i] = random.nextInt() % 100 * 184 / 100 + World.worldY;
                this.particleDx[i] = random.nextInt() % 2;
                this.particleKind[i] = (byte)(random.nextInt() % 2);
            }
            this.rainInit = true;
            return;
        }
        g.setColor(255, 255, 255);
        if (effectsOn) {
            // Every windPeriod plus or minus 7 frames a new gust direction of -1 or 1 is picked;
            // the loop redraws until the value is not 0.
            if (this.windTimer <= 1) {
                this.windTimer = this.windPeriod + random.nextInt() % 8;
                this.windDir = random.nextInt() % 2;
                while (this.windDir == 0) {
                    this.windDir = random.nextInt() % 2;
                }
            } else {
                --this.windTimer;
            }
        }
        for (int i = 0; i < particleCount; ++i) {
            if (effectsOn) {
                this.particleX[i] += this.particleDx[i];
                ++this.particleY[i];
                // Adding 176 before the modulo keeps the result from going negative for particles
                // that have moved up to one view width to the left.
                this.particleX[i] = (this.particleX[i] - World.worldX + 176) % 176 + World.worldX;
                this.particleY[i] = (this.particleY[i] - World.worldY + 184) % 184 + World.worldY;
                if (this.windTimer <= 1) {
                    // Only values -9 to -7 pass, 3 of the 19 possible, so most particles take the
                    // gust direction and a few take a random one.
                    if (random.nextInt() % 10 < -6) {
                        this.particleDx[i] = random.nextInt() % 2;
                        while (this.particleDx[i] == 0) {
                            this.particleDx[i] = random.nextInt() % 2;
                        }
                    } else {
                        this.particleDx[i] = this.windDir;
                    }
                }
            }
            // Kinds -1 and 1 draw a single point, and kind 0 draws a 2x2 square.
            if (this.particleKind[i] != 0) {
                g.drawLine(this.particleX[i] - World.worldX, this.particleY[i] - World.worldY, this.particleX[i] - World.worldX, this.particleY[i] - World.worldY);
                continue;
            }
            g.drawRect(this.particleX[i] - World.worldX, this.particleY[i] - World.worldY, 1, 1);
        }
    }

    /**
     * Snow uses the first snowCount particles, seeded 8 px apart across the top part of the view.
     * As with rain, the first call only seeds, and positions wrap inside a window anchored at the
     * world scroll position.
     */
    private void drawSnow(Graphics g) {
        if (!this.snowInit) {
            for (int i = 0; i < snowCount; ++i) {
                this.particleX[i] = i * 8;
                this.particleY[i] = random.nextInt() % 100 * 184 / 100 + World.worldY;
                this.particleSpeed[i] = this.particleMinSpeed + random.nextInt() % 6;
                this.particleDx[i] = Math.abs(this.particleSpeedBase + random.nextInt() % 5);
                this.particleKind[i] = (byte)(random.nextInt() % 6);
            }
            this.snowInit = true;
            return;
        }
        g.setColor(167, 167, 167);
        if (effectsOn && this.windTimer <= 1) {
            this.windTimer = this.windPeriod + random.nextInt() % 80;
            this.windDir = Math.abs(random.nextInt() % 5);
        }
        for (int i = 0; i < snowCount; ++i) {
            if (effectsOn) {
                // Movement is fixed per kind: kind 0 falls 5 px and drifts 3 px left per frame,
                // all other kinds 7 px down and 5 px left.
                if (this.particleKind[i] == 0) {
                    this.particleY[i] += 5;
                    this.particleX[i] -= 3;
                } else {
                    this.particleY[i] += 7;
                    this.particleX[i] -= 5;
                }
                this.particleY[i] = (this.particleY[i] - World.worldY + 184) % 184 + World.worldY;
                this.particleX[i] = (this.particleX[i] - World.worldX + 176) % 176 + World.worldX;
                int currIncr = random.nextInt() % 10;
                if (currIncr > 8) {
                    ++this.particleDx[i];
                }
                if (currIncr < 2) {
                    --this.particleDx[i];
                }
                if (this.particleDx[i] < 0) {
                    this.particleDx[i] = 0;
                }
                if (this.particleDx[i] > 5) {
                    this.particleDx[i] = 4;
                }
            }
            // Non-zero kinds draw a streak 7 px left and 13 px down; kind 0 draws a 2-pixel dot.
            if (this.particleKind[i] != 0) {
                g.drawLine(this.particleX[i] - World.worldX, this.particleY[i] - World.worldY, this.particleX[i] - World.worldX - 7, this.particleY[i] - World.worldY + 13);
                continue;
            }
            g.drawLine(this.particleX[i] - World.worldX, this.particleY[i] - World.worldY, this.particleX[i] - World.worldX - 1, this.particleY[i] - World.worldY + 1);
        }
    }

    /**
     * Little-endian: bytes 01 00 00 00 give 1. It is used for sounds and scores.
     */
    private static int readInt32(byte[] buf, int offset) {
        return (buf[offset + 3] & 0xFF) << 24 | (buf[offset + 2] & 0xFF) << 16 | (buf[offset + 1] & 0xFF) << 8 | buf[offset] & 0xFF;
    }

    /**
     * Turns a packed image into a PNG in memory and lets Image.createImage decode it. The packed
     * format is read by readPackedHeader.
     */
    public static Image decodeImage(byte[] arr) {
        System.gc();
        GameCanvas.encodeImage(arr, 1);
        Image img = Image.createImage(GameCanvas.outBuffer, 0, GameCanvas.outBuffer.length);
        GameCanvas.outBuffer = null;
        System.gc();
        return img;
    }

    /**
     * Same as decodeImage but builds the PNG through encodeImageMirrored, so the picture is
     * flipped left to right. drawObject and drawTiles read it with x counted from the right edge.
     */
    public static Image decodeImageMirrored(byte[] arr) {
        GameCanvas.outBuffer = null;
        System.gc();
        GameCanvas.encodeImageMirrored(arr, 1);
        Image img = Image.createImage(GameCanvas.outBuffer, 0, GameCanvas.outBuffer.length);
        GameCanvas.outBuffer = null;
        System.gc();
        return img;
    }

    /**
     * Writes the low nBytes bytes of value big-endian at writePos and advances it; higher bytes
     * are dropped.
     */
    private static void writeBytes(int value, int nBytes) {
        switch (nBytes) {
            case 1: {
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)value;
                break;
            }
            case 2: {
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 8);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)value;
                break;
            }
            case 3: {
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 16);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 8);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)value;
                break;
            }
            case 4: {
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 24);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 16);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)(value >> 8);
                GameCanvas.outBuffer[GameCanvas.writePos++] = (byte)value;
                break;
            }
        }
    }

    /**
     * Big-endian, as PNG and the packed image header use: bytes 00 00 01 00 give 256.
     */
    private static int readInt32BE(byte[] buf, int offset) {
        return (buf[offset++] & 0xFF) << 24 | (buf[offset++] & 0xFF) << 16 | (buf[offset++] & 0xFF) << 8 | buf[offset++] & 0xFF;
    }

    /**
     * Builds the standard reflected CRC-32 table used by PNG. Shifting right and then clearing the
     * sign bit when the result is negative has the effect of an unsigned shift.
     */
    private static void buildCrcTable() {
        GameCanvas.crcReady = true;
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ Integer.MIN_VALUE) : (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ Integer.MIN_VALUE);
            }
            GameCanvas.crcTable[n] = c;
        }
    }

    /**
     * crc is the running value; callers pass -1 to start, and the result is already inverted,
     * ready to write. shifted is crc moved right by 8 with zero fill, worked out by hand for
     * negative values.
     */
    private static int crc32(int crc, byte[] buf, int offset, int len) {
        if (!GameCanvas.crcReady) {
            GameCanvas.buildCrcTable();
        }
        for (int n = 0; n < len; ++n) {
            int shifted = crc >= 0 ? crc >> 8 : (crc ^ Integer.MIN_VALUE) >> 8 | 0x800000;
            int c = (crc ^ buf[offset + n]) & 0xFF;
            crc = GameCanvas.crcTable[c] ^ shifted;
        }
        return crc ^ 0xFFFFFFFF;
    }

    /**
     * Adler-32 as zlib uses it: s1 starts at 1 and sums the bytes, s2 sums the s1 values, both
     * modulo 65521. An empty range gives 1.
     */
    private static int adler32(byte[] buf, int offset, int len) {
        int s1 = 1;
        int s2 = 0;
        for (int n = 0; n < len; ++n) {
            int value = buf[n + offset];
            if (value < 0) {
                value += 256;
            }
            s1 = (s1 + value) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    // writes a tRNS chunk making palette entry n-1 transparent
    private static void writeTrnsChunk(int n) {
        // With n = 1 the chunk is 4 length bytes, 4 type bytes, 1 data byte and 4 CRC bytes, the
        // 13 that computeLayout reserves. The CRC covers the type and data, n + 4 bytes from
        // start.
        GameCanvas.writeBytes(n, 4);
        int start = GameCanvas.writePos;
        GameCanvas.writeBytes(1951551059, 4);
        for (int i = 0; i < n - 1; ++i) {
            GameCanvas.writeBytes(255, 1);
        }
        GameCanvas.writeBytes(0, 1);
        GameCanvas.writeBytes(GameCanvas.crc32(-1, GameCanvas.outBuffer, start, n + 4), 4);
    }

    /**
     * The first four bytes, big-endian, pack the header. Bit 31 adds a transparency chunk, bit 30
     * picks 8 bits per pixel over 4, bits 19-29 are the width (imageWidth), bits 8-18 the height
     * (imageHeight), and the low byte is the palette size minus one. paletteLen is the palette in
     * bytes, 3 per entry: a low byte of 15 gives 16 entries and 48 bytes.
     */
    private static void readPackedHeader(byte[] buf, int off) {
        int a = GameCanvas.readInt32BE(buf, off);
        GameCanvas.hasAlpha = a >> 31 & 1;
        GameCanvas.bitDepth = (a >> 30 & 1) == 0 ? 4 : 8;
        GameCanvas.paletteLen = ((a & 0xFF) + 1) * 3;
        GameCanvas.imageHeight = a >> 8 & 0x7FF;
        GameCanvas.imageWidth = a >> 19 & 0x7FF;
    }

    /**
     * Works out the PNG layout for the packed image and returns the bytes per row without the
     * filter byte. Each row carries one extra filter byte. Example: 4-bit width 15 needs 8 bytes
     * per row plus 1, so 10 rows give dataLength 90; with a 48-byte palette and no transparency,
     * bufferSize is 33 + 60 + 0 + 113 + 12 = 218.
     */
    private static int computeLayout(int width, int height, int depth, int paletteLen, int hasAlpha) {
        int rowBytes = width;
        if (width % 2 == 0) {
            GameCanvas.oddWidth = false;
        } else {
            GameCanvas.oddWidth = true;
        }
        if (depth == 4) {
            if (GameCanvas.oddWidth) {
                // Odd widths round up, so width 15 at 4 bits per pixel needs 8 bytes.
                rowBytes = (width >> 1) + 1;
            } else {
                rowBytes = width >> 1;
            }
        }
        GameCanvas.trnsLength = hasAlpha == 0 ? 0 : 13;
        GameCanvas.dataLength = (rowBytes + 1) * height;
        // 33 covers the 8-byte signature and the 25-byte IHDR chunk. The palette chunk is
        // paletteLen plus 12. IDAT adds 11 bytes (zlib header, stored-block lengths and Adler-32)
        // and 12 of chunk overhead to its data. The last 12 bytes are IEND.
        GameCanvas.bufferSize = 33 + (paletteLen + 12) + GameCanvas.trnsLength + (GameCanvas.dataLength + 11 + 12) + 12;
        // idatStart is the offset of the IDAT type field, just after its 4 length bytes; the IDAT
        // CRC in finishChunk starts there.
        GameCanvas.idatStart = 33 + paletteLen + 12 + GameCanvas.trnsLength + 4;
        return rowBytes;
    }

    // writes the PNG signature, IHDR, PLTE, optional tRNS and the IDAT/zlib stored-block headers
    private static void writeChunks(byte[] inputFile, int width, int height, int depth, int paletteLen, int paletteOffset, int hasAlpha, int dataLen) {
        GameCanvas.outBuffer = new byte[GameCanvas.bufferSize];
        GameCanvas.writePos = 0;
        GameCanvas.writeBytes(-1991225785, 4);
        GameCanvas.writeBytes(218765834, 4);
        GameCanvas.writeBytes(13, 4);
        GameCanvas.writeBytes(1229472850, 4);
        GameCanvas.writeBytes(width, 4);
        GameCanvas.writeBytes(height, 4);
        switch (depth) {
            case 4: {
                GameCanvas.writeBytes(4, 1);
                break;
            }
            case 8: {
                GameCanvas.writeBytes(8, 1);
                break;
            }
        }
        // The four bytes 03 00 00 00 end the IHDR data: indexed colour, standard compression and
        // filter, no interlace.
        GameCanvas.writeBytes(50331648, 4);
        // The CRC runs over 17 bytes from offset 12, which are the chunk type and 13 data bytes,
        // after the 8-byte signature and the 4 length bytes.
        GameCanvas.writeBytes(GameCanvas.crc32(-1, GameCanvas.outBuffer, 12, 17), 4);
        GameCanvas.writeBytes(paletteLen, 4);
        GameCanvas.writeBytes(1347179589, 4);
        // The palette is copied as stored, 3 bytes per entry, straight after the 4-byte packed
        // header.
        System.arraycopy(inputFile, paletteOffset, GameCanvas.outBuffer, GameCanvas.writePos, paletteLen);
        GameCanvas.writePos += paletteLen;
        // Offset 37 is where the palette chunk's type starts (33 + 4 length bytes), so the CRC
        // covers the type and paletteLen bytes of palette.
        GameCanvas.writeBytes(GameCanvas.crc32(-1, GameCanvas.outBuffer, 37, paletteLen + 4), 4);
        if (hasAlpha != 0) {
            GameCanvas.writeTrnsChunk(1);
        }
        // IDAT data is 11 bytes longer than the rows: 2 zlib header bytes, 1 block header byte, 4
        // length bytes and 4 Adler-32 bytes.
        GameCanvas.writeBytes(11 + dataLen, 4);
        GameCanvas.writeBytes(1229209940, 4);
        // Bytes 78 9C 01: the zlib header, then a deflate header byte marking a final stored
        // block, so the rows go in uncompressed. A stored block holds at most 65535 bytes, which
        // bounds dataLen.
        GameCanvas.writeBytes(7904257, 3);
        // Stored-block lengths are little-endian while writeBytes writes big-endian, so the two
        // bytes are swapped here. dataLen 300 (0x012C) becomes 0x2C01 and is written as 2C 01.
        int lenLE = (dataLen << 8 | dataLen >> 8 & 0xFF) & 0xFFFF;
        GameCanvas.writeBytes(lenLE, 2);
        // NLEN is the complement of LEN; writeBytes keeps only the low 16 bits.
        GameCanvas.writeBytes(~lenLE, 2);
    }

    /**
     * Ends the PNG after the row data was copied in at writePos. The Adler-32 is taken over the
     * rows only, the CRC over everything from idatStart through the Adler value, and then a fixed
     * empty end chunk with its CRC follows.
     */
    private static void finishChunk(int start, int len) {
        int adler = GameCanvas.adler32(GameCanvas.outBuffer, GameCanvas.writePos, len);
        GameCanvas.writePos += len;
        GameCanvas.writeBytes(adler, 4);
        int chunkLen = GameCanvas.writePos - start;
        GameCanvas.writeBytes(GameCanvas.crc32(-1, GameCanvas.outBuffer, start, chunkLen), 4);
        GameCanvas.writeBytes(0, 4);
        GameCanvas.writeBytes(1229278788, 4);
        GameCanvas.writeBytes(-1371381630, 4);
    }

    /**
     * Copies the header, palette and rows of the packed image into a PNG in outBuffer. The rows,
     * with their filter bytes, follow the palette unchanged.
     */
    private static void encodeImage(byte[] buf, int v1) {
        int offset = 0;
        GameCanvas.readPackedHeader(buf, offset);
        int width = GameCanvas.imageWidth;
        int height = GameCanvas.imageHeight;
        GameCanvas.computeLayout(width, height, GameCanvas.bitDepth, GameCanvas.paletteLen, GameCanvas.hasAlpha);
        offset += 4;
        GameCanvas.writeChunks(buf, width, height, GameCanvas.bitDepth, GameCanvas.paletteLen, offset, GameCanvas.hasAlpha, GameCanvas.dataLength);
        System.arraycopy(buf, offset + GameCanvas.paletteLen, GameCanvas.outBuffer, GameCanvas.writePos, GameCanvas.dataLength);
        GameCanvas.finishChunk(GameCanvas.idatStart, GameCanvas.dataLength);
    }

    // same as encodeImage but mirrors every row horizontally
    private static void encodeImageMirrored(byte[] buf, int v1) {
        int offset = 0;
        GameCanvas.readPackedHeader(buf, offset);
        int width = GameCanvas.imageWidth;
        int height = GameCanvas.imageHeight;
        int rowBytes = GameCanvas.computeLayout(width, height, GameCanvas.bitDepth, GameCanvas.paletteLen, GameCanvas.hasAlpha);
        offset += 4;
        GameCanvas.writeChunks(buf, width, height, GameCanvas.bitDepth, GameCanvas.paletteLen, offset, GameCanvas.hasAlpha, GameCanvas.dataLength);
        int src = offset + GameCanvas.paletteLen;
        int n = 0;
        int half = GameCanvas.imageWidth >> 1;
        switch (GameCanvas.bitDepth) {
            case 4: {
                for (int row = 0; row < GameCanvas.imageHeight; ++row) {
                    // Each row's filter byte is copied unchanged before the mirrored pixels.
                    GameCanvas.outBuffer[GameCanvas.writePos + n] = buf[src + n];
                    ++n;
                    for (int j = 0; j < half; ++j) {
                        int dst = GameCanvas.writePos + n + j;
                        int s = src + n + half - j - 1;
                        int value;
                        // Even width: the bytes are taken in reverse order and their nibbles
                        // swapped. Example: a row AB CD (pixels A B C D) becomes DC BA.
                        if (!GameCanvas.oddWidth) {
                            value = buf[s] << 4 & 0xF0 | buf[s] >> 4 & 0xF;
                        } else {
                            // Odd width: each output byte takes the high nibble of the next source
                            // byte and the low nibble of this one, and the first pixel goes last.
                            // Example: width 3 stored as AB C0 becomes CB A0.
                            value = buf[s + 1] & 0xF0 | buf[s] & 0xF;
                        }
                        GameCanvas.outBuffer[dst] = (byte)value;
                    }
                    if (GameCanvas.oddWidth) {
                        int last = buf[src + n] & 0xF0;
                        GameCanvas.outBuffer[GameCanvas.writePos + n + half] = (byte)last;
                    }
                    n += rowBytes;
                }
                break;
            }
            case 8: {
                for (int row = 0; row < GameCanvas.imageHeight; ++row) {
                    GameCanvas.outBuffer[GameCanvas.writePos + n] = buf[src + n];
                    ++n;
                    // 8-bit rows swap pixel j with pixel width - 1 - j; an odd width keeps the
                    // middle pixel in place.
                    for (int j = 0; j < half; ++j) {
                        int mirror = GameCanvas.imageWidth - j - 1;
                        GameCanvas.outBuffer[GameCanvas.writePos + n + j] = buf[src + n + mirror];
                        GameCanvas.outBuffer[GameCanvas.writePos + n + mirror] = buf[src + n + j];
                    }
                    if (GameCanvas.oddWidth) {
                        GameCanvas.outBuffer[GameCanvas.writePos + n + half] = buf[src + n + half];
                    }
                    n += rowBytes;
                }
                break;
            }
        }
        GameCanvas.finishChunk(GameCanvas.idatStart, GameCanvas.dataLength);
    }

    /**
     * Draws the right label at x 133 and the left one at x 9, both on row 190 in green; null or
     * empty labels are skipped.
     */
    public void drawFooter(String left, String right) {
        if (right != null && !right.equals("")) {
            GameCanvas.drawText(GameCanvas.frameGraphics, right, 133, 190, 0xFF00, GameCanvas.smallFont, 20, false);
        }
        if (left != null && !left.equals("")) {
            GameCanvas.drawText(GameCanvas.frameGraphics, left, 9, 190, 0xFF00, GameCanvas.smallFont, 20, false);
        }
    }

    /**
     * Draws the soft-key labels that suit the state tick left behind. Help and credits show a
     * next-page label only while more pages follow, and under the pause menu the right label is a
     * fixed string instead of a menuText entry.
     */
    public void drawFooterFor(int screen) {
        switch (screen) {
            case 20: 
            case 3: {
                if (GameCanvas.showingDialog) {
                    this.drawFooter(menuText[55], "  " + menuText[56]);
                    break;
                }
                this.drawFooter(menuText[52], "  " + menuText[51]);
                break;
            }
            case 4: 
            case 11: {
                this.drawFooter(menuText[52], "  " + menuText[51]);
                break;
            }
            case 6: 
            case 9: {
                if (currentMenu == "GS_MAIN_MENU") {
                    if (GameCanvas.scrollOffset + GameCanvas.visibleLines < GameCanvas.wrappedLines.length) {
                        this.drawFooter(menuText[130], menuText[129]);
                        break;
                    }
                    this.drawFooter(menuText[123], menuText[129]);
                    break;
                }
                if (currentMenu != "GS_PAUSE_MENU") break;
                if (GameCanvas.scrollOffset + GameCanvas.visibleLines < GameCanvas.wrappedLines.length) {
                    GameCanvas.drawText(frameGraphics, menuText[130], 10, 190, 0xFF00, smallFont, 20, false);
                    GameCanvas.drawText(frameGraphics, "\u8fd4\u56de\u6e38\u620f", 120, 190, 0xFF00, smallFont, 20, false);
                    break;
                }
                GameCanvas.drawText(frameGraphics, "\u8fd4\u56de\u6e38\u620f", 120, 190, 0xFF00, smallFont, 20, false);
                break;
            }
            case 19: {
                this.drawFooter(menuText[52], menuText[123]);
                break;
            }
        }
    }

    /**
     * Reads the whole resource in chunks of size bytes, decompresses it into a new decodeOut and
     * returns a stream over that array. On an IO error it prints the error and returns null.
     */
    static DataInputStream openResource(String path, int size) {
        try {
            InputStream inpCompr = path.getClass().getResourceAsStream(path);
            byte[] tempComprData = new byte[size];
            // Reads to the end of the resource, size bytes at a time, so a short read or a
            // resource bigger than size still gives all of it.
            ByteArrayOutputStream comprOut = new ByteArrayOutputStream(size);
            int n;
            while ((n = inpCompr.read(tempComprData)) != -1) {
                comprOut.write(tempComprData, 0, n);
            }
            byte[] comprData = comprOut.toByteArray();
            inpCompr.close();
            System.gc();
            GameCanvas.decompress(comprData);
            tempBytes = null;
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(decodeOut));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Past the end of the input it returns 255 and sets pastEnd, so decoding runs on with filler
     * bytes instead of failing.
     */
    private static int readRangeByte() {
        if (inPos == inLength) {
            pastEnd = 1;
            return 255;
        }
        return inBuffer[inPos++] & 0xFF;
    }

    /**
     * Loads the first 5 input bytes into the code and sets the range to the full 32 bits.
     */
    private static void initRangeDecoder(byte[] buf, int len) {
        GameCanvas.inBuffer = buf;
        GameCanvas.inLength = len;
        inPos = 0;
        pastEnd = 0;
        rangeCode = 0L;
        rangeRange = 4294967295L;
        for (int i = 0; i < 5; ++i) {
            rangeCode = rangeCode << 8 | readRangeByte();
        }
    }

    private static int decodeBit(int idx) {
        // Probabilities are out of 2048 and start at 1024. A 0 bit raises p by (2048 - p) / 32 and
        // a 1 bit lowers it by p / 32; p 1024 becomes 1056 after a 0. When the range drops below
        // 2^24, another input byte is shifted in.
        long newBound = (rangeRange >> 11) * probs[idx];
        if (rangeCode < newBound) {
            rangeRange = newBound;
            probs[idx] = (short)(probs[idx] + (2048 - probs[idx] >> 5));
            if (rangeRange < 16777216L) {
                rangeCode = rangeCode << 8 | readRangeByte();
                rangeRange <<= 8;
            }
            return 0;
        }
        rangeRange -= newBound;
        rangeCode -= newBound;
        probs[idx] = (short)(probs[idx] - (probs[idx] >> 5));
        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | readRangeByte();
            rangeRange <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a literal guided by prev, the byte rep0 back in the output. While the decoded bits
     * match prev's bits it uses the probabilities at low + 256 or low + 512; after the first
     * mismatch it falls back to the plain tree. The result is 256 plus the byte.
     */
    private static int decodeLiteral(int low, byte prev) {
        int symbol = 1;
        do {
            int matchFlag = prev >> 7 & 1;
            prev = (byte)(prev << 1);
            int bit = GameCanvas.decodeBit(low + ((1 + matchFlag << 8) + symbol));
            symbol = symbol << 1 | bit;
            if (matchFlag == bit) continue;
            while (symbol < 256) {
                symbol = symbol << 1 | GameCanvas.decodeBit(low + symbol);
            }
            break;
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes 8 bits MSB first through a binary tree of probabilities; the result is 256 plus the
     * byte, which callers mask.
     */
    private static int decodeTree(int low) {
        int symbol = 1;
        do {
            symbol = symbol << 1 | GameCanvas.decodeBit(low + symbol);
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes bits bits MSB first through a tree starting at probsIndex; the result is 0 to 2^bits
     * - 1.
     */
    private static int decodeBits(int probsIndex, int bits) {
        int sym = 1;
        int i = bits;
        while (i > 0) {
            sym = (sym << 1) + GameCanvas.decodeBit(probsIndex + sym);
            --i;
        }
        return sym - (1 << bits);
    }

    /**
     * Two choice bits pick the range: 0-7 and 8-15 from 3-bit trees of 8 entries per posState, or
     * 16-271 from an 8-bit tree. The caller adds 2, so lengths run from 2 to 273.
     */
    private static int decodeLength(int low, int posState) {
        if (GameCanvas.decodeBit(low + 0) == 0) {
            return GameCanvas.decodeBits(low + 2 + (posState << 3), 3);
        }
        if (GameCanvas.decodeBit(low + 1) == 0) {
            return 8 + GameCanvas.decodeBits(low + 130 + (posState << 3), 3);
        }
        return 16 + GameCanvas.decodeBits(low + 258, 8);
    }

    /**
     * Decodes bits bits LSB first: the first bit decoded becomes bit 0 of the result.
     */
    private static int decodeReverse(int low, int bits) {
        int sym = 1;
        int val = 0;
        for (int i = 0; i < bits; ++i) {
            int bit = GameCanvas.decodeBit(low + sym);
            sym = (sym << 1) + bit;
            val |= bit << i;
        }
        return val;
    }

    /**
     * Decodes bits with a fixed one-half probability, used for the middle bits of large distances.
     */
    private static int decodeDirect(int bits) {
        long tempRange = rangeRange;
        long tempCode = rangeCode;
        int val = 0;
        int i = bits;
        while (i > 0) {
            tempRange >>= 1;
            val <<= 1;
            if (tempCode >= tempRange) {
                tempCode -= tempRange;
                val |= 1;
            }
            if (tempRange < 16777216L) {
                tempRange <<= 8;
                tempCode = tempCode << 8 | GameCanvas.readRangeByte();
            }
            --i;
        }
        rangeRange = tempRange;
        rangeCode = tempCode;
        return val;
    }

    // LZMA decoder writing into decodeOut
    private static int decodeLzma(int probsSize, int lc, int lp, int pb, byte[] inDataBuf, int inDataLen, int outSize) {
        // Size of the probability table: with lc 3 and lp 0 it is 1846 + 6144 = 7990 entries.
        // Literal tables start at 1846; offsets below that hold the match, repeat, length and
        // distance probabilities.
        int numProbs = 1846 + (768 << lc + lp);
        short[] curProbs = GameCanvas.probs;
        int state = 0;
        int isLastMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        // A table smaller than required returns 2 without decoding; probsSize counts bytes, 2 per
        // entry.
        if (probsSize < numProbs * 2) {
            return 2;
        }
        for (int i = 0; i < numProbs; ++i) {
            curProbs[i] = 1024;
        }
        GameCanvas.initRangeDecoder(inDataBuf, inDataLen);
        outLen = 0;
        // Decodes until outSize bytes are written. A match may be cut short at that limit.
        while (outPos < outSize) {
            int posState = outPos & pbMask;
            // Bit 0 at (state << 4) + posState chooses a literal (0) or a match (1).
            if (GameCanvas.decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal table is chosen by the low lp bits of the position and the top lc
                // bits of the previous byte, 768 entries per table.
                int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal, states 0-3 become 0, 4-9 drop by 3 and 10-11 drop by 6, so the
                // state stays in 0..11 and a value below 7 means the last step was a literal.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Only the first literal after a match uses the byte at distance rep0 as a guide;
                // isLastMatch is cleared once it has been used.
                if (isLastMatch != 0) {
                    prevByte = GameCanvas.decodeLiteral(probBase, decodeOut[outPos - rep0]) & 0xFF;
                    isLastMatch = 0;
                } else {
                    prevByte = GameCanvas.decodeTree(probBase) & 0xFF;
                }
                decodeOut[outPos++] = (byte)prevByte;
                continue;
            }
            isLastMatch = 1;
            int len;
            // Bit 192 + state chooses a repeated distance (1) over a new one (0).
            if (GameCanvas.decodeBit(192 + state) == 1) {
                if (GameCanvas.decodeBit(204 + state) == 0) {
                    // Bit 240 + (state << 4) + posState at 0 copies a single byte from distance
                    // rep0 and continues.
                    if (GameCanvas.decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = decodeOut[outPos - rep0] & 0xFF;
                        decodeOut[outPos++] = (byte)prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    // The repeat bits pick rep1, rep2 or rep3; the chosen distance moves to the
                    // front and those before it move back one place.
                    if (GameCanvas.decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (GameCanvas.decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                // Lengths of repeated matches use the tables at 1332; new matches use those at
                // 818.
                len = GameCanvas.decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match pushes the old distances back one place before rep0 is decoded.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = GameCanvas.decodeLength(818, posState);
                // The distance slot is a 6-bit tree chosen by length: lengths 0-2 (match lengths
                // 2-4) each have their own tree and all longer ones share the fourth.
                int posSlot = GameCanvas.decodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
                // Slots 0-3 are the distance itself. Higher slots give a base of (2 or 3) << (slot
                // / 2 - 1) plus extra bits; slot 6 gives base 8 plus 2 reverse-coded bits, so 8 to
                // 11.
                if (posSlot >= 4) {
                    int numDirectBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = base + GameCanvas.decodeReverse(688 + base - posSlot - 1, numDirectBits);
                    } else {
                        // From slot 14 on, the middle bits are direct and the low 4 bits come from
                        // the shared table at 802.
                        rep0 = base + (GameCanvas.decodeDirect(numDirectBits - 4) << 4) + GameCanvas.decodeReverse(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                // Distances are stored one less than the byte count back, so rep0 becomes the real
                // distance here.
                ++rep0;
            }
            len += 2;
            do {
                // Copying byte by byte lets a match overlap its own output, which repeats short
                // patterns.
                prevByte = decodeOut[outPos - rep0] & 0xFF;
                decodeOut[outPos++] = (byte)prevByte;
            } while (--len > 0 && outPos < outSize);
        }
        // outLen records how many bytes were produced.
        outLen = outPos;
        return 0;
    }

    /**
     * The first 13 bytes are the header: 5 property bytes followed by an 8-byte output size; the
     * rest is the compressed data. The probability table is released when decoding ends.
     */
    public static void decompress(byte[] comprData) {
        byte[] props = new byte[13];
        byte[] data = new byte[comprData.length - 13];
        System.arraycopy(comprData, 0, props, 0, 13);
        System.arraycopy(comprData, 13, data, 0, data.length);
        GameCanvas.initDecoder(props, data);
        GameCanvas.probs = null;
        System.gc();
    }

    /**
     * Decodes the header and runs the decoder into a new decodeOut. Property byte d equals (pb * 5
     * + lp) * 9 + lc, so 93 gives pb 2, lp 0 and lc 3. The output size is read little-endian from
     * bytes 5-8, and bytes 9-12 are ignored. Exceptions are swallowed and leave decodeOut as far
     * as it got.
     */
    private static void initDecoder(byte[] properties, byte[] in) {
        try {
            int[] header = new int[5];
            for (int i = 0; i < 5; ++i) {
                header[i] = properties[i] & 0xFF;
            }
            int outSize = 0;
            for (int i = 0; i < 4; ++i) {
                outSize += (properties[i + 5] & 0xFF) << i * 8;
            }
            int d = header[0];
            int pb = 0;
            for (; d >= 45; d -= 45) {
                pb++;
            }
            int lp = 0;
            for (; d >= 9; d -= 9) {
                lp++;
            }
            int lc = d;
            int probsSize = (1846 + (768 << lc + lp)) * 2;
            GameCanvas.decodeOut = new byte[outSize];
            GameCanvas.probs = new short[probsSize / 2];
            GameCanvas.decodeLzma(probsSize, lc, lp, pb, in, in.length, outSize);
            System.gc();
        }
        catch (Exception e) {
        }
    }
}
