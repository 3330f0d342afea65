/**
 * An operative. The live ones form a list from firstEntity, the lead, through nextEntity.
 */
public class PlayerEntity extends Entity {
    /**
     * Head of the live list, which World treats as the lead; World.down moves it to the next
     * operative when the head falls.
     */
    static PlayerEntity firstEntity;
    /** The lead's sprite, from /common, drawn on top at the lead's place. */
    static Entity player;
    /** A lead exists. */
    static boolean visible;
    /** Nearest live hostile the lead sees within 96 px, or null. */
    static Entity focus;
    /** World.markerEntity on the focus, or null. */
    static Entity aim;
    /** The lead, whose reload bar is drawn; null when there is none. */
    static Entity lead;
    /**
     * Counts down from reloadMax in World.act; while it is above 0 the lead cannot fire.
     */
    static int reloadTicks;
    static int reloadMax = 20;
    /**
     * Null at the tail; World.down unlinks a fallen operative and nulls his link.
     */
    PlayerEntity nextEntity;
    /**
     * Copied from kind in World.startLevel.
     */
    int type;
    /** 0..3: the tick in four on which this operative shoots. */
    int phase;
}
