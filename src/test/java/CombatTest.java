/*
 * Plays missions (0,0) and (0,1) in the host and checks combat: shots and reloads, grenade blasts,
 * a hostile's closing ring, sight and alerts, the hand-over when the lead goes down, device
 * disarming and the win. Every test begins with start, which goes through Play so the shared
 * static game state is rebuilt first. It then drives keys and ticks and reads the World,
 * PlayerEntity, Entity and GameCanvas statics. The coordinates asserted here fit the places in the
 * mission records that Play.find walks.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Fire, reload, grenades, hostile rings, downs and devices.
 */
@RunWith(HostRunner.class)
public class CombatTest {
    /**
     * Set again by every start call, because each load builds a new team.
     */
    static PlayerEntity lead;

    static void start(int row, int col) throws Exception {
        Play.load(row, col);
        // The first -5 after loading closes the opening message, as view[5] falling to 0 shows in
        // MissionTest.
        Play.press(-5);
        World.setLayer(0, 4);
        lead = PlayerEntity.firstEntity;
    }

    @Test
    public void shotsAtTheFocusDownAHostile() throws Exception {
        start(0, 0);
        Entity foe = Play.find(2, 0);
        Play.at(lead, 120, 200);
        assertSame(foe, PlayerEntity.focus);
        assertSame(World.markerEntity, PlayerEntity.aim);
        assertEquals(foe.y, PlayerEntity.aim.y);
        // Both this press and the press of 53 (MIDP KEY_NUM5) fire, so counters[9] ends at 2; the
        // reload test shows that counters[9] counts only shots that fire.
        Play.press(-5);
        Play.press(53);
        assertEquals(World.bodySlot, foe.slot);
        assertEquals(1, World.counters[8]);
        assertEquals(2, World.counters[9]);
        assertEquals(2, World.counters[10]);
        assertEquals(6, Entity.ammo);
        assertEquals(62, GameCanvas.hudIds[0]);
        // Focus and aim are cleared one tick after the focused hostile is downed.
        Play.ticks(1);
        assertNull(PlayerEntity.focus);
        assertNull(PlayerEntity.aim);
    }

    @Test
    public void anEmptyMagazineReloadsOverReloadMax() throws Exception {
        start(0, 0);
        Entity.ammo = 1;
        Play.press(-5);
        // The shot that empties the magazine starts the reload on the same tick, and it uses up a
        // magazine.
        assertEquals(0, Entity.ammo);
        assertEquals(PlayerEntity.reloadMax, PlayerEntity.reloadTicks);
        assertEquals(2, World.magazines);
        // A press while reloading fires nothing, so counters[9] stays at 1.
        Play.press(-5);
        assertEquals(1, World.counters[9]);
        // The second press's own tick already took reloadTicks one step down from reloadMax, so
        // reloadMax - 1 more ticks bring it to 0 and refill the magazine.
        Play.ticks(PlayerEntity.reloadMax - 1);
        assertEquals(World.MAGAZINE, Entity.ammo);
        assertEquals(82, GameCanvas.hudIds[4]);
        assertEquals(1, World.view[4]);
    }

    @Test
    public void grenadesHitWithin32PixelsOfTheFocusOrAhead() throws Exception {
        start(0, 0);
        Entity near = Play.find(2, 0);
        Entity far = Play.find(2, 1);
        Play.at(lead, 120, 200);
        // Pressed and ticked without a release, so the throw happens on that tick. MIDP key 48 is
        // KEY_NUM0.
        Play.canvas().keyPressed(48);
        Play.canvas().tick();
        assertEquals(120, World.fxX[0]);
        assertEquals(120, World.fxY[0]);
        assertEquals(1, World.view[14]);
        assertEquals(0, World.view[2]);
        assertEquals(World.bodySlot, near.slot);
        // The lead stays at 100, so the first blast leaves the thrower unhurt.
        assertEquals(100, lead.props[8]);
        assertEquals(81, GameCanvas.hudIds[4]);
        assertEquals(1, Entity.grenades);
        Play.canvas().keyReleased(48);
        lead.variant = 2;
        // With variant 2, the facing that holding -4 gives in MissionTest, and no focus, the blast
        // lands 40 px ahead: 40 + 40 = 80, with y unchanged at 260.
        Play.at(lead, 40, 260);
        World.setLayer(0, 4);
        Play.press(48);
        assertEquals(80, World.fxX[1]);
        assertEquals(260, World.fxY[1]);
        World.setLayer(0, 4);
        // The last grenade is gone, so this press throws nothing and two effects are still
        // pending.
        Play.press(48);
        assertEquals(78, GameCanvas.hudIds[4]);
        assertEquals(2, World.pendingFx);
        Entity.grenades = 1;
        Play.at(lead, 200, 180);
        assertSame(far, PlayerEntity.focus);
        Play.canvas().keyPressed(48);
        Play.canvas().tick();
        assertEquals(1, World.view[2]);
        assertEquals(World.bodySlot, far.slot);
        // The lead is downed with the focus, so the blast also reaches whoever threw it.
        assertEquals(World.bodySlot, lead.slot);
    }

    @Test
    public void aHostileRingClosesFiresAndCanEndTheTeam() throws Exception {
        start(0, 0);
        // The follower is removed first, so that downing the lead ends the team.
        World.damage(lead.nextEntity, -1);
        Play.at(lead, 120, 200);
        assertEquals(36, EnemyEntity.radius[0]);
        // The ring shrinks one step a tick: 36 - 35 = 1.
        Play.ticks(35);
        assertEquals(1, EnemyEntity.radius[0]);
        Play.canvas().tick();
        // The next tick fires, 100 - 80 = 20 damage, and the hit entity is put last in drawList at
        // the lead's x.
        assertEquals(80, lead.props[8]);
        assertEquals(1, World.view[3]);
        assertEquals(1, World.counters[4]);
        assertSame(World.hitEntity, World.drawList[World.drawList.length - 1]);
        assertEquals(lead.x, World.hitEntity.x);
        Play.canvas().render();
        // A render clears the hit layer that the tick set.
        assertEquals(0, World.view[3]);
        lead.props[8] = 20;
        // Cutting the lead to a single 20-point hit, and allowing 38 more ticks, ends the team
        // with panel 2, the same value the timed loss shows.
        Play.ticks(38);
        assertNull(PlayerEntity.firstEntity);
        assertEquals(2, World.view[15]);
    }

    @Test
    public void aHostileSeesWithin96PixelsThroughCratesButNotWalls() throws Exception {
        start(0, 0);
        Entity foe = Play.find(2, 0);
        Entity other = Play.find(2, 1);
        lead.x = 70;
        lead.y = 92;
        foe.x = 140;
        foe.y = 92;
        // 70 px apart sees and 100 px does not, which brackets a 96 px limit.
        assertTrue(World.sees(lead, foe));
        foe.x = 170;
        assertFalse(World.sees(lead, foe));
        lead.x = 170;
        lead.y = 200;
        assertFalse(World.sees(lead, other));
        foe.x = 120;
        foe.y = 160;
        other.x = 120;
        other.y = 120;
        lead.x = 120;
        // foe is 40 px from the lead and other is 80 px, both in column 120; the focus goes to
        // foe.
        Play.ticks(1);
        assertSame(foe, PlayerEntity.focus);
    }

    @Test
    public void anAlertSpreadsThroughOpenDoorsOnly() throws Exception {
        start(0, 0);
        Entity foe = Play.find(2, 0);
        Entity inside = Play.find(2, 1);
        Play.at(lead, 120, 200);
        assertEquals(1, foe.state);
        assertEquals(0, inside.state);
        // Only the low byte of a radar entry is compared; the alerted and unalerted hostiles
        // differ there.
        assertEquals(3, blip(foe) & 0xFF);
        assertEquals(2, blip(inside) & 0xFF);
        World.openDoor(0);
        // foe is set back and its ring emptied before the tick, and inside still becomes alerted
        // once the door is open.
        foe.state = 0;
        EnemyEntity.radius[0] = 0;
        Play.ticks(1);
        assertEquals(1, inside.state);
    }

    /**
     * Finds e's radar entry by an exact x and y match and returns its third value, or -1 when e
     * has none. Two entities on one spot give the first entry.
     */
    static int blip(Entity e) {
        for (int i = 0; i < World.radarCount; ++i) {
            if (World.radarBlips[i][0] == e.x && World.radarBlips[i][1] == e.y) {
                return World.radarBlips[i][2];
            }
        }
        return -1;
    }

    @Test
    public void aDownedOperativeHandsTheLeadOn() throws Exception {
        start(0, 0);
        PlayerEntity second = lead.nextEntity;
        // 40 of the lead's 100 points leaves it standing; the next 60 downs it, and counters[4]
        // goes back to 0.
        World.damage(lead, 40);
        assertEquals(1, World.counters[4]);
        World.damage(lead, 60);
        assertEquals(1, World.counters[3]);
        assertEquals(0, World.counters[4]);
        assertEquals(GameCanvas.menuLabels[lead.props[9]], Entity.name);
        assertEquals(1, World.view[18]);
        assertSame(second, PlayerEntity.firstEntity);
        assertSame(second, PlayerEntity.lead);
        assertEquals(1, Entity.team.size());
        // The view follows the new lead from the next tick, and view[18] is gone 40 ticks later.
        Play.ticks(1);
        assertEquals(second.x, PlayerEntity.player.x);
        Play.ticks(40);
        assertEquals(0, World.view[18]);
    }

    @Test
    public void holdingFireAtADeviceDisarmsItAndUnlocksItsDoor() throws Exception {
        start(0, 1);
        Entity device = Play.find(5, 0);
        assertEquals(1, World.view[8]);
        lead.x = 200;
        lead.y = 220;
        Play.canvas().tick();
        // Standing at the device raises the prompt cooldown before any key is pressed.
        assertEquals(EnemyEntity.cooldownPrompt, EnemyEntity.cooldown);
        Play.canvas().keyPressed(-5);
        Play.canvas().tick();
        // Holding -5 here counts the cooldown down from 59 instead of shooting, so counters[9]
        // stays at 0.
        assertEquals(59, EnemyEntity.cooldown);
        assertEquals(0, World.counters[9]);
        Play.ticks(59);
        Play.canvas().keyReleased(-5);
        assertEquals(1, device.state);
        assertFalse(World.linkLocked[1]);
        // Tile 15 of mission (0,1) reads 0 in MissionTest while locked; disarming the device makes
        // it read 1.
        assertEquals(1, World.checkZone(15, 9, false, 1));
        for (int i = 0; i < World.radarCount; ++i) {
            assertNotEquals(1, World.radarBlips[i][2]);
        }
    }

    @Test
    public void downingAllHostilesWithDevicesDisarmedWinsTheMission() throws Exception {
        start(0, 1);
        for (int i = 0; i < 3; ++i) {
            World.damage(Play.find(2, i), 100);
        }
        // All hostiles are down, but one tick with the device still armed does not win.
        Play.ticks(1);
        assertEquals(0, World.view[15]);
        Play.find(5, 0).state = 1;
        Play.ticks(1);
        assertEquals(1, World.view[15]);
        Play.press(-5);
        assertEquals(17, GameCanvas.screenState);
        // As on the loss path, 20 ticks pass before the panel's next key.
        Play.ticks(20);
        Play.press(-5);
        assertEquals(18, GameCanvas.screenState);
        // counters[8] rose by one for each downed hostile in the shots test, and here it reads 3.
        assertEquals(3, World.counters[8]);
    }
}
