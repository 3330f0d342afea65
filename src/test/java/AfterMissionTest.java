/*
 * Runs whole missions through the Play helpers under HostRunner and checks screen states, scores,
 * name entry, saved progress and the pause menu. GameCanvas and World keep their data in statics
 * that outlive a test, so tests that change scores, names or progress set them back and save them
 * before they end.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Results, scores, progress, the closing text, the pause menu and all-missions mode.
 */
@RunWith(HostRunner.class)
public class AfterMissionTest {
    static void play(int row, int col) throws Exception {
        // Fills every table entry with 1000 and "AAA" so that any score above 1000 ranks, clears
        // progress, loads the mission, then presses -5 once before play.
        Arrays.fill(GameCanvas.highScores, 1000);
        Arrays.fill(GameCanvas.highNames, "AAA");
        GameCanvas.highestRow = 0;
        GameCanvas.highestCol = 0;
        GameCanvas.nameBuffer = new StringBuffer("AAA");
        Play.load(row, col);
        Play.press(-5);
    }

    /** Downs every hostile, disarms every device and takes panel 1 on. */
    static void win() throws Exception {
        for (int i = 0; i < World.entities.length; ++i) {
            Entity e = World.entities[i];
            if (e instanceof EnemyEntity) {
                // Deals 100 to each hostile and marks each device worked, so refresh finds nothing
                // left to do.
                World.damage(e, 100);
            } else if (e != null && e.kind == 5) {
                e.state = 1;
            }
        }
        // The first of the 21 ticks finds the mission won, opens panel 1 and sets fadeTimer to 20;
        // the other twenty bring it to 0, so the press reaches endPanelKeys.
        Play.ticks(21);
        Play.press(-5);
    }

    @Test
    public void aWinPlacesANameThatStaysAndLeadsToTheNextMission() throws Exception {
        play(0, 0);
        win();
        assertEquals(18, GameCanvas.screenState);
        int score = World.counters[0];
        // Above 1000, the score beats every entry play filled in, so the name entry follows.
        assertTrue(score > 1000);
        Play.press(-5);
        assertEquals(19, GameCanvas.screenState);
        assertEquals(0, GameCanvas.selectedSlot);
        // From "AAA", -1 turns the selected letter back to Z, as the assertion shows.
        Play.press(-1);
        assertEquals("ZAA", GameCanvas.nameBuffer.toString());
        Play.press(-2);
        Play.press(-4);
        Play.press(-2);
        Play.press(-4);
        Play.press(-4);
        Play.press(-1);
        assertEquals("ABZ", GameCanvas.nameBuffer.toString());
        Play.press(-5);
        assertEquals(8, GameCanvas.screenState);
        Play.press(-5);
        assertEquals(15, GameCanvas.screenState);
        assertEquals(1, GameCanvas.selectedCol);
        // A new GameCanvas reads the stored table and progress, which shows they were saved.
        new GameCanvas();
        assertEquals("ABZ", GameCanvas.highNames[0]);
        assertEquals(score, GameCanvas.highScores[0]);
        assertEquals(1, GameCanvas.highestCol);
        // Puts the stored tables back, so later tests start from all 1000 and no progress.
        Arrays.fill(GameCanvas.highScores, 1000);
        Arrays.fill(GameCanvas.highNames, "AAA");
        GameCanvas.saveScores();
        GameCanvas.highestCol = 0;
        GameCanvas.saveFlags();
    }

    @Test
    public void aWinOnTheLastMissionShowsTheClosingTextThenTheResults() throws Exception {
        play(1, 1);
        win();
        // The last mission shows the closing text from menuText[98] before the results.
        assertEquals(21, GameCanvas.screenState);
        assertArrayEquals(GameCanvas.split(GameCanvas.menuText[98], "#"), GameCanvas.wrappedLines);
        Play.press(-5);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void thePauseMenuEntriesDoWhatTheySay() throws Exception {
        play(0, 0);
        Play.press(-6);
        assertEquals(20, GameCanvas.screenState);
        // -6 opens the pause state with the mission text picked by levelInfo props[10].
        assertArrayEquals(GameCanvas.split(GameCanvas.menuLabels[World.levelInfo.props[10]], "#"), GameCanvas.wrappedLines);
        Play.press(-5);
        assertEquals(17, GameCanvas.screenState);
        // The lead moves for 5 ticks, then the menu restart reloads the mission. The lead is back
        // at x 40, and since startLevel gets retry, view[5] stays 0 and no radio message opens.
        Play.hold(-4, 5);
        Play.press(-6);
        Play.press(-2);
        Play.press(-5);
        Play.loading();
        assertEquals(40, PlayerEntity.firstEntity.x);
        assertEquals(0, World.view[5]);
        Play.press(-6);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(6, GameCanvas.screenState);
        Play.press(-7);
        assertEquals(17, GameCanvas.screenState);
        boolean sound = GameCanvas.soundOn;
        Play.press(-6);
        Play.press(-1);
        Play.press(-1);
        Play.press(-1);
        Play.press(-5);
        // Each press of -5 on the sound entry toggles soundOn.
        assertEquals(!sound, GameCanvas.soundOn);
        Play.press(-5);
        assertEquals(sound, GameCanvas.soundOn);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertTrue(GameCanvas.showingDialog);
        Play.press(-7);
        Play.press(-1);
        Play.press(-5);
        assertEquals(3, GameCanvas.screenState);
        assertNull(World.entities);
        play(0, 0);
        // Hiding and showing the canvas during play leaves it in the pause state, 20.
        Play.canvas().hideNotify();
        Play.canvas().showNotify();
        assertEquals(20, GameCanvas.screenState);
    }

    @Test
    public void allMissionsModeOpensEveryMissionWithFourGrenadesAndAsksNoName() throws Exception {
        play(0, 0);
        Play.menu();
        // firstItemUnlocked makes the all-missions entry choosable.
        GameCanvas.firstItemUnlocked = true;
        Play.choose(1);
        assertEquals(11, GameCanvas.screenState);
        Play.press(-5);
        assertTrue(World.canContinue);
        Play.press(-1);
        assertEquals(1, GameCanvas.selectedRow);
        Play.press(-5);
        Play.press(-4);
        assertEquals(1, GameCanvas.selectedCol);
        Play.press(-3);
        Play.press(-5);
        Play.loading();
        // canContinue gives 4 grenades. 79 is the start message startLevel posts in HUD slot 4
        // when no radio message opens.
        assertEquals(4, Entity.grenades);
        assertEquals(79, GameCanvas.hudIds[4]);
        win();
        // In this mode a win goes straight to state 15 with the next column selected, and no name
        // is asked for.
        assertEquals(15, GameCanvas.screenState);
        assertEquals(1, GameCanvas.selectedCol);
        GameCanvas.firstItemUnlocked = false;
        World.canContinue = false;
    }

    @Test
    public void theScoreRewardsACleanQuickMissionOnly() {
        int[] c = World.counters;
        Arrays.fill(c, 0);
        c[1] = 60;
        c[2] = 2;
        c[8] = 2;
        c[9] = 4;
        c[10] = 4;
        // 100×2 + 150×2 + 0 + 200×4/4 + 2×540 = 1780.
        World.completeLevel();
        assertTrue(c[0] > 1000);
        c[1] = 500;
        c[2] = 4;
        c[3] = 2;
        c[4] = 2;
        c[8] = 3;
        c[9] = 40;
        c[10] = 5;
        // 300 + 150×0 + 100 + 1000/40 = 25 + 2×100 = 625.
        World.completeLevel();
        assertTrue(c[0] < 1000);
    }

    @Test
    public void insertScoreKeepsTheTableHighestFirstWithTiesAbove() throws Exception {
        play(0, 0);
        // 999 is below every entry of 1000, so it gets -1; the arguments 1, 0 use table entries 20
        // to 29.
        assertEquals(-1, GameCanvas.insertScore(999, 1, 0));
        assertEquals(0, GameCanvas.insertScore(1500, 1, 0));
        assertEquals(1500, GameCanvas.highScores[20]);
        assertEquals(1, GameCanvas.insertScore(1200, 1, 0));
        // A second 1200 goes in at rank 1, above the first, which is pushed to entry 22; entry 19
        // lies outside this table and stays as it was.
        assertEquals(1, GameCanvas.insertScore(1200, 1, 0));
        assertEquals(1000, GameCanvas.highScores[29]);
        assertEquals(1200, GameCanvas.highScores[22]);
        assertEquals(1000, GameCanvas.highScores[19]);
    }

    @Test
    public void progressRisesAndWrapsPastTheLastRowToTheMenu() throws Exception {
        play(0, 0);
        GameCanvas.selectedRow = 0;
        GameCanvas.selectedCol = 1;
        // From row 0, column 1, advanceLevel moves to the next row and raises highestRow; from row
        // 1, column 1, it wraps to row 0 and state 3.
        GameCanvas.advanceLevel();
        assertEquals(1, GameCanvas.highestRow);
        assertEquals(0, GameCanvas.highestCol);
        assertEquals(15, GameCanvas.screenState);
        GameCanvas.selectedCol = 1;
        GameCanvas.advanceLevel();
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, GameCanvas.selectedRow);
        GameCanvas.highestRow = 0;
        GameCanvas.saveFlags();
    }
}
