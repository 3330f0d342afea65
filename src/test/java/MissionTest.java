/*
 * Checks missions from choice to end panel: the briefing choice bounded by progress, the loaded
 * team and layers, walking, scan mode, walls and doors, covers, the camera, draw order, tile
 * flags, the countdown loss and the retry. Each test starts from Play.menu or Play.load, so no
 * state from an earlier test in the shared host is left over. It then steps keys and ticks and
 * reads the World, PlayerEntity, Entity and GameCanvas statics.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Choosing, loading and walking a mission, and its end panels.
 */
@RunWith(HostRunner.class)
public class MissionTest {
    @Test
    public void newGameChoosesWithinProgressAndLoadsTheMission() throws Exception {
        Play.menu();
        // With progress at mission (0,0), -2 in the briefing cannot pass row 0 and -4 cannot pass
        // column 0.
        GameCanvas.highestRow = 0;
        GameCanvas.highestCol = 0;
        Play.choose(0);
        assertEquals(4, GameCanvas.screenState);
        Play.press(-2);
        assertEquals(0, GameCanvas.selectedRow);
        Play.press(-5);
        assertEquals(15, GameCanvas.screenState);
        Play.press(-4);
        assertEquals(0, GameCanvas.selectedCol);
        Play.press(-5);
        Play.loading();
        assertEquals(17, GameCanvas.screenState);
        PlayerEntity lead = PlayerEntity.firstEntity;
        assertEquals(16, lead.type);
        assertEquals(1, lead.nextEntity.phase);
        assertEquals(2, Entity.team.size());
        // The team has 2 members, and counters[2] and the radio message's two lines match that.
        assertEquals(2, World.counters[2]);
        assertEquals(2, World.messageLines.length);
        assertTrue(World.pauseTicks > 0);
        int[] view = World.computeView();
        int[] on = {5, 7, 9, 10, 11, 13};
        for (int i = 0; i < on.length; ++i) {
            assertEquals("layer " + on[i], 1, view[on[i]]);
        }
        // Layers 6, 8 and 17 are off in mission (0,0); mission (1,0) turns on 17 for its
        // countdown, and (0,1) turns on 8 for its device.
        assertEquals(0, view[6] + view[8] + view[17]);
        assertEquals(2, Entity.grenades);
    }

    @Test
    public void theTeamWalksTheMapAndScanModeMovesTheView() throws Exception {
        Play.load(0, 0);
        PlayerEntity lead = PlayerEntity.firstEntity;
        Play.hold(-4, 10);
        assertEquals(40, lead.x);
        Play.press(-5);
        assertEquals(0, World.view[5]);
        // The same hold moves the lead 20 px further once the opening message is closed, and
        // leaves it facing variant 2.
        Play.hold(-4, 10);
        assertEquals(60, lead.x);
        assertEquals(2, lead.variant);
        assertEquals(2, PlayerEntity.player.variant);
        PlayerEntity follower = lead.nextEntity;
        // The follower stays within 20 px, by Manhattan distance, of the lead.
        assertTrue(Math.abs(lead.x - follower.x) + Math.abs(lead.y - follower.y) <= 20);
        assertEquals(PlayerEntity.player.x, lead.x);
        assertEquals(136, World.worldY);
        // MIDP key 35 (KEY_POUND) toggles scan mode: holding -4 then moves worldX by 20 while the
        // lead stays at 60, and toggling it off puts the view back at 0.
        Play.press(35);
        assertEquals(1, World.view[12]);
        assertEquals(1, World.view[16]);
        Play.hold(-4, 5);
        assertEquals(20, World.worldX);
        assertEquals(60, lead.x);
        Play.press(35);
        assertEquals(0, World.view[12]);
        assertEquals(0, World.worldX);
    }

    @Test
    public void wallsStopTheLeadAndDoorsOpenUnlessLocked() throws Exception {
        Play.load(0, 1);
        Play.press(-5);
        PlayerEntity lead = PlayerEntity.firstEntity;
        Play.hold(-3, 20);
        // Holding -3 for 20 ticks is stopped at x 20 by a wall.
        assertEquals(20, lead.x);
        Play.at(lead, 170, 156);
        Play.hold(-4, 6);
        assertEquals(1, World.checkZone(11, 9, false, 1));
        // An unlocked door opens and takes gate 2's sprite slot.
        assertEquals(World.gates[2].slot, doorAt(11).slot);
        Play.at(lead, 230, 156);
        Play.hold(-4, 6);
        // Door 15 sits at 15 * 16 = 240 and is locked; the lead stops at 234, its tile stays
        // closed, and the door shows gate 1.
        assertEquals(234, lead.x);
        assertEquals(0, World.checkZone(15, 9, false, 1));
        assertEquals(World.gates[1].slot, doorAt(15).slot);
    }

    /**
     * Finds the drawn entity of kind 15 whose x is tile * 16, or null.
     */
    static Entity doorAt(int tile) {
        for (int i = 0; i < World.drawList.length; ++i) {
            Entity d = World.drawList[i];
            if (d != null && d.kind == 15 && d.x == tile * 16) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void aCoverClearsForGoodOnceStoodIn() throws Exception {
        Play.load(0, 0);
        Play.press(-5);
        assertEquals(1, World.darkCoverCount);
        Play.at(PlayerEntity.firstEntity, 140, 240);
        assertEquals(0, World.darkCoverCount);
        Play.at(PlayerEntity.firstEntity, 40, 260);
        // A cleared cover stays at 0 once the lead has moved away.
        assertEquals(0, World.darkCoverCount);
    }

    @Test
    public void theCameraFollowsTheLeadWithinTheMap() throws Exception {
        Play.load(0, 0);
        Play.press(-5);
        Play.at(PlayerEntity.firstEntity, 300, 300);
        // At (300,300) the view is held at the map's limit, (144,136).
        assertEquals(144, World.computeView()[0]);
        assertEquals(136, World.computeView()[1]);
        Play.at(PlayerEntity.firstEntity, 150, 140);
        assertEquals(62, World.worldX);
        // At (150,140) the lead shows at 150 - 62 = 88 and 140 - 48 = 92 within the view.
        assertEquals(48, World.worldY);
        Play.at(PlayerEntity.firstEntity, 20, 20);
        // Near the origin both coordinates are held at 0.
        assertEquals(0, World.worldX + World.worldY);
    }

    @Test
    public void theDrawListRunsInYOrderWithoutTheLead() throws Exception {
        Play.load(0, 0);
        Play.press(-5);
        int n = 0;
        int y = Integer.MIN_VALUE;
        boolean follower = false;
        // drawList is walked as a chain that starts at drawFirst and follows drawNext until a
        // negative index.
        for (short i = World.drawFirst; i >= 0; i = World.drawNext[i]) {
            Entity e = World.drawList[i];
            assertTrue(e.y >= y);
            assertNotSame(PlayerEntity.firstEntity, e);
            follower |= e == PlayerEntity.firstEntity.nextEntity;
            y = e.y;
            ++n;
        }
        assertTrue(follower);
        // Six entries in all, in ascending y, including the follower but not the lead.
        assertEquals(1 + 2 + 1 + 2, n);
    }

    @Test
    public void checkZoneReadsTheTileFlags() throws Exception {
        Play.load(0, 0);
        assertEquals(0, World.checkZone(0, 0, false, 1));
        assertEquals(1, World.checkZone(2, 2, false, 1));
        // Columns -1 and 20 read as 0.
        assertEquals(0, World.checkZone(-1, 2, false, 1));
        assertEquals(0, World.checkZone(20, 2, false, 1));
        assertEquals(1, World.checkZone(40, 40, true, 55));
        // The fourth argument changes the result at a single tile: (13,5) gives 0 with 55 and 1
        // with 1.
        assertEquals(0, World.checkZone(13, 5, false, 55));
        assertEquals(1, World.checkZone(13, 5, false, 1));
        assertEquals(1, World.checkZone(5, 5, false, 2));
    }

    @Test
    public void theCountdownDownsTheTeamAndPanelTwoGoesBackToTheBriefing() throws Exception {
        Play.load(1, 0);
        assertEquals(180, World.timeLeft);
        assertEquals(1, World.view[17]);
        World.timeLeft = 1;
        // A lastSecondMillis of 0 makes the next tick count a second at once, so timeLeft 1 runs
        // out.
        GameCanvas.lastSecondMillis = 0;
        Play.ticks(1);
        assertNull(PlayerEntity.firstEntity);
        // Both members are counted as downed, and the loss panel follows on the next tick.
        assertEquals(2, World.counters[3]);
        Play.ticks(1);
        assertEquals(2, World.view[15]);
        Play.press(-6);
        assertEquals(17, GameCanvas.screenState);
        Play.ticks(20);
        Play.press(-7);
        assertEquals(15, GameCanvas.screenState);
        // Going back to the briefing after the panel releases the level entities.
        assertNull(World.entities);
    }

    @Test
    public void panelTwoRetriesWithoutTheRadioMessage() throws Exception {
        Play.load(0, 0);
        Play.press(-5);
        // Damage of -1 removes the follower from the lead's chain.
        World.damage(PlayerEntity.firstEntity.nextEntity, -1);
        assertNotNull(PlayerEntity.firstEntity);
        assertNull(PlayerEntity.firstEntity.nextEntity);
        World.damage(PlayerEntity.firstEntity, -1);
        Play.ticks(21);
        assertEquals(2, World.view[15]);
        Play.press(-5);
        assertEquals(16, GameCanvas.screenState);
        Play.loading();
        // A retry loads without the radio message, so the message layer is off and no pause is
        // pending.
        assertEquals(0, World.view[5]);
        assertEquals(0, World.pauseTicks);
        assertEquals(2, Entity.team.size());
    }
}
