/**
 * A hostile. The statics hold, per hostile, the ring that GameCanvas draws, and the device
 * progress shown in layer 8.
 */
public class EnemyEntity extends Entity {
    /**
     * World.startLevel sets count and sizes posX, posY and radius to it, and their index is the
     * hostile's order among the EnemyEntity records in World.entities, not its record index.
     */
    static int count;
    static short[] posX;
    static short[] posY;
    static short[] radius;
    /** 60 down to 0 while a device is worked; cooldownPrompt shows the prompt. */
    static int cooldown = -2;
    /**
     * World.act copies this into cooldown whenever fire is released near a live device.
     */
    static int cooldownPrompt = -1;
    /** Nothing shown. */
    static int cooldownReset = -2;

    /**
     * Poses e: state, variant (frame within its slot's frames), x and y.
     */
    static void pose(Entity e, int state, byte frame, int x, int y) {
        e.state = (byte)state;
        // The frame wraps by the slot's frame count, so with 5 frames a frame of 7 gives variant
        // 2.
        e.variant = (byte)(frame % frames[e.slot].length);
        e.x = (short)x;
        e.y = (short)y;
    }
}
