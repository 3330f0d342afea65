/*
 * Holds the state every level object shares, plus the sprite tables and the team, ammo and grenade
 * totals that World keeps for all of them. draw hands labels and sprites to GameCanvas, update
 * steps the frame held in variant up to the last one, and getBounds turns the offsets in bounds
 * into world pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level or shared object as GameCanvas.readEntity builds it: props[0] is its kind, slot picks
 * its sprite in the tables below, and x, y are world pixels.
 */
public class Entity {
    /** Sprite tables by slot, filled by GameCanvas.updateLoader. */
    static byte[][][] frames;
    static byte[][] palettes;
    static int[] imageIndex;
    static byte[][][] boxes;
    /** The 8 facings, 0 up and clockwise. */
    static int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * World.face sets variant to the index whose pair matches the signs of a move, and World.act
     * throws a grenade 40 px along that pair.
     */
    static int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};
    /** The live operatives, whose health bars are drawn. */
    static Vector team = new Vector();
    /** Name of the operative last downed. */
    static String name = "";
    /** Rounds in the magazine. */
    static int ammo;
    static int grenades;
    short index;
    short flags;
    byte slot;
    byte state;
    /**
     * Offsets from x and y, in the order left, top, right, bottom, as getBounds adds them.
     */
    short[] bounds;
    short x;
    short y;
    /**
     * World reads props[8] as health everywhere, and props[9] picks an operative's name from
     * GameCanvas.menuLabels.
     */
    short[] props;
    short kind;
    byte variant;
    boolean done;

    /**
     * World bounds: left, top, right and bottom.
     */
    short[] getBounds() {
        // Example: x 100, y 100 and bounds {-4, -8, 4, 0} give {96, 92, 104, 100}.
        return new short[]{(short)(x + bounds[0]), (short)(y + bounds[1]), (short)(x + bounds[2]), (short)(y + bounds[3])};
    }

    /**
     * Labels (kind 4) go through drawLabel: props[1] is the value and props[2] the type, 0 for
     * text at world x, y, else a circle at screen x, y. The rest draw their sprite.
     */
    void draw(Graphics g) {
        if (kind == 4) {
            if (props[2] == 0) {
                GameCanvas.drawLabel(g, x, y, props[1], 0);
            } else {
                GameCanvas.drawLabel(g, x - GameCanvas.cameraX, y - GameCanvas.cameraY, props[1], props[2]);
            }
        } else {
            GameCanvas.drawObject(g, this);
        }
    }

    /**
     * Steps the animation; past the last frame it stays there and sets done.
     */
    void update() {
        // With 3 frames, variant goes 0, 1, 2 and then stays at 2 with done set.
        if (variant + 1 < frames[slot].length) {
            ++variant;
        } else {
            done = true;
        }
    }

    void reset(byte v) {
        // Rewinds to frame v and clears done, so update plays the animation again.
        variant = v;
        done = false;
    }
}
