/*
 * Checks start-up, the main menu and its pages, saved settings, scores and progress, resource
 * decoding and key polling on the jar as the host runs it. Tests that change lasting state, such
 * as records, the unlock flag, sound or running, set it back afterwards, since the shared host
 * keeps statics and record stores across tests and test classes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Start-up and the main menu, on the jar as the host runs it.
 */
@RunWith(HostRunner.class)
public class StartTest {
    @Test
    public void startShowsSplashIntroLoaderTitleAndMenu() throws Exception {
        Play.canvas();
        GameCanvas.screenState = 0;
        // With a timeout of 60, the splash holds for 59 ticks and moves to screen 30 on the 60th.
        GameCanvas.timeout = 60;
        Play.ticks(59);
        assertEquals(0, GameCanvas.screenState);
        Play.ticks(1);
        assertEquals(30, GameCanvas.screenState);
        // The intro's lines are menuText[124] split at each '#'.
        assertArrayEquals(GameCanvas.split(GameCanvas.menuText[124], "#"), GameCanvas.wrappedLines);
        Play.ticks(10);
        assertEquals(1, GameCanvas.screenState);
        // Two ticks into the loader, progress reads 40; the loop then runs it to the end.
        Play.ticks(2);
        assertEquals(40, GameCanvas.loadProgress);
        while (GameCanvas.screenState == 1) {
            Play.ticks(1);
        }
        assertNotNull(PlayerEntity.player);
        assertNotNull(World.gates[2]);
        // Loading fills the player's slot with 8 frames and gate 2, then shows the title.
        assertEquals(8, Entity.frames[PlayerEntity.player.slot].length);
        assertEquals(2, GameCanvas.screenState);
        Play.press(-5);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void menuWrapsSkipsEntryOneUntilTheCodeAndThenOpensIt() throws Exception {
        Play.menu();
        GameCanvas.firstItemUnlocked = false;
        // While locked, entry 1 is skipped: -2 goes from 0 to 2, and MIDP key 50 (KEY_NUM2) goes
        // back to 0.
        Play.press(-2);
        assertEquals(2, GameCanvas.cursorIndex);
        Play.press(50);
        assertEquals(0, GameCanvas.cursorIndex);
        Play.press(-1);
        // -1 from 0 wraps to 6, and key 56 (KEY_NUM8) from 6 wraps to 0, so the menu has entries 0
        // to 6.
        assertEquals(6, GameCanvas.cursorIndex);
        Play.press(56);
        assertEquals(0, GameCanvas.cursorIndex);
        int[] code = {-1, -1, -2, -2, -3, -4};
        for (int i = 0; i < code.length; ++i) {
            Play.press(code[i]);
        }
        assertTrue(GameCanvas.firstItemUnlocked);
        GameCanvas.cursorIndex = 0;
        Play.press(-2);
        assertEquals(1, GameCanvas.cursorIndex);
        Play.press(-5);
        assertEquals(11, GameCanvas.screenState);
        // A save and a load with the flag cleared in between show that the unlock is read back
        // from its record.
        GameCanvas.saveFlags();
        GameCanvas.firstItemUnlocked = false;
        GameCanvas.loadFlags();
        assertTrue(GameCanvas.firstItemUnlocked);
        Play.press(-7);
        assertEquals(3, GameCanvas.screenState);
        // Locked again, so later tests find the menu as they expect.
        GameCanvas.firstItemUnlocked = false;
    }

    @Test
    public void helpAndAboutPageForwardStopAtTheEndAndGoBack() throws Exception {
        Play.menu();
        Play.choose(2);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(GameCanvas.menuText[40], GameCanvas.wrappedLines[0]);
        Play.press(-5);
        // The first confirm pages to offset 11; the second stays there at the last page.
        assertEquals(11, GameCanvas.scrollOffset);
        Play.press(-5);
        assertEquals(11, GameCanvas.scrollOffset);
        Play.press(-7);
        assertEquals(3, GameCanvas.screenState);
        Play.choose(5);
        assertEquals(9, GameCanvas.screenState);
        // The about page has a line of menuText[119] followed by the version.
        assertTrue(java.util.Arrays.asList(GameCanvas.wrappedLines).contains(GameCanvas.menuText[119] + " 1.0.0"));
        Play.press(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void soundEntryTogglesAndIsReadAtTheNextStart() throws Exception {
        Play.menu();
        boolean was = GameCanvas.soundOn;
        Play.choose(3);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(!was, GameCanvas.soundOn);
        // A new canvas reads the saved sound setting at construction.
        new GameCanvas();
        assertEquals(!was, GameCanvas.soundOn);
        Play.menu();
        // Toggled again to restore the setting from before the test.
        Play.choose(3);
        assertEquals(was, GameCanvas.soundOn);
    }

    @Test
    public void highScoresWalkEveryMissionWithWrap() throws Exception {
        Play.menu();
        Play.choose(4);
        assertEquals(8, GameCanvas.screenState);
        assertEquals(-2, GameCanvas.selectedSlot);
        assertEquals(40, GameCanvas.highScores.length);
        // Missions are walked as (0,0), (0,1), (1,0), (1,1), wrapping at both ends: -3 from (0,0)
        // goes to (1,1).
        Play.press(-3);
        assertEquals(1, GameCanvas.selectedRow);
        assertEquals(1, GameCanvas.selectedCol);
        Play.press(-4);
        assertEquals(0, GameCanvas.selectedRow);
        assertEquals(0, GameCanvas.selectedCol);
        Play.press(-4);
        Play.press(-4);
        assertEquals(1, GameCanvas.selectedRow);
        assertEquals(0, GameCanvas.selectedCol);
        Play.press(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void exitAsksFirstAndConfirmEndsTheRun() throws Exception {
        Play.menu();
        Play.choose(6);
        assertTrue(GameCanvas.showingDialog);
        Play.press(-7);
        assertFalse(GameCanvas.showingDialog);
        Play.press(-5);
        // The first confirm opens the dialog again and the second accepts it and ends the run.
        Play.press(-5);
        assertFalse(GameCanvas.running);
        // Set back so that Play keeps driving the canvas in later tests.
        GameCanvas.running = true;
    }

    @Test
    public void goingToTheBackgroundStopsSoundAndKeepsTheMenu() throws Exception {
        Play.menu();
        GameCanvas.soundOn = true;
        Play.press(-2);
        GameCanvas.playSound(6, 1);
        assertEquals(0, GameCanvas.sounds[6].getState());
        Play.canvas().hideNotify();
        // hideNotify changes the playing sound's state from 0 to 1, and the menu and cursor come
        // back unchanged.
        assertEquals(1, GameCanvas.sounds[6].getState());
        Play.canvas().showNotify();
        Play.ticks(1);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(2, GameCanvas.cursorIndex);
    }

    @Test
    public void lzmaAndPackedImagesDecodeTheRealResources() throws Exception {
        DataInputStream in = GameCanvas.openResource("/m11", 6000);
        in.readByte();
        assertEquals("tiles_rain", GameCanvas.readString(in));
        assertEquals(20, in.readShort());
        in = GameCanvas.openResource("/sound.bin", 6000);
        // The first int of sound.bin is little-endian, so its bytes are reversed to read 9.
        assertEquals(9, Integer.reverseBytes(in.readInt()));
        GameCanvas.openResource("/common", 20000).close();
        byte[] whole = GameCanvas.decodeOut;
        GameCanvas.openResource("/common", 100).close();
        // A size of 100 in place of 20000 decodes to the same bytes.
        assertArrayEquals(whole, GameCanvas.decodeOut);
        GameCanvas.openResource("/tiles_rain", 4000).close();
        // The first 12 decoded bytes of the tile set are skipped before the packed image.
        byte[] b = new byte[GameCanvas.decodeOut.length - 12];
        System.arraycopy(GameCanvas.decodeOut, 12, b, 0, b.length);
        Image plain = GameCanvas.decodeImage(b);
        Image mirrored = GameCanvas.decodeImageMirrored(b);
        assertEquals(80, plain.getWidth());
        assertEquals(16, plain.getHeight());
        int[] left = new int[1];
        int[] right = new int[1];
        plain.getRGB(left, 0, 1, 0, 0, 1, 1);
        mirrored.getRGB(right, 0, 1, 79, 0, 1, 1);
        assertEquals(left[0], right[0]);
        plain.getRGB(right, 0, 1, 79, 0, 1, 1);
        // The mirrored image's last pixel in row 0 equals the plain image's first, while the plain
        // image's own first and last differ, so the check cannot pass on a symmetric row.
        assertNotEquals(left[0], right[0]);
    }

    @Test
    public void scoresNamesAndProgressComeBackFromTheirRecords() throws Exception {
        Play.menu();
        GameCanvas.highScores[0] = 0x01020304;
        GameCanvas.highNames[0] = "XYZ";
        GameCanvas.saveScores();
        GameCanvas.loadScores(40);
        assertEquals(0x01020304, GameCanvas.highScores[0]);
        assertEquals("XYZ", GameCanvas.highNames[0]);
        // Loading 41 entries gives defaults, 1000 and "AAA", up to index 40.
        GameCanvas.loadScores(41);
        assertEquals(1000, GameCanvas.highScores[0]);
        assertEquals("AAA", GameCanvas.highNames[40]);
        GameCanvas.loadScores(40);
        // The defaults are saved again, so later tests read the records as they were.
        GameCanvas.highScores[0] = 1000;
        GameCanvas.highNames[0] = "AAA";
        GameCanvas.saveScores();
        GameCanvas.highestRow = 1;
        GameCanvas.highestCol = 0;
        GameCanvas.saveFlags();
        GameCanvas.highestRow = 0;
        GameCanvas.loadFlags();
        assertEquals(1, GameCanvas.highestRow);
        // Progress is reset and saved, so later tests start with only mission (0,0) open.
        GameCanvas.highestRow = 0;
        GameCanvas.saveFlags();
    }

    @Test
    public void keysCountOnceWhenTappedAndStayWhileHeld() throws Exception {
        GameCanvas c = Play.canvas();
        assertEquals(65536, c.keyToFlag(-6));
        // MIDP key 53 (KEY_NUM5) gives 512 within the mask 328192, which the test uses for -5 as
        // well.
        assertEquals(512, c.keyToFlag(53) & 328192);
        assertEquals(0, c.keyToFlag(99));
        GameCanvas.pressedKeys = 0;
        c.keyPressed(-5);
        c.keyReleased(-5);
        c.pollKeys();
        // A tapped key counts once: the consuming check clears it, and a later poll does not bring
        // it back.
        assertTrue(GameCanvas.isPressed(328192, true));
        assertFalse(GameCanvas.isPressed(328192, true));
        c.pollKeys();
        assertFalse(GameCanvas.isPressed(328192, false));
        c.keyPressed(-1);
        c.pollKeys();
        c.pollKeys();
        // A held key stays set across polls for the non-consuming check, and is cleared on the
        // poll after its release.
        assertTrue(GameCanvas.isPressed(65, false));
        c.keyReleased(-1);
        c.pollKeys();
        assertFalse(GameCanvas.isPressed(65, false));
    }
}
