/*
 * Drives the running MIDlet's title menu, options, credits, help, quit prompt, mode menu and stage
 * list by key presses through Phone, and checks the game's static fields after each step.
 * MidletRunner loads the class through the game's own class loader, so GameScreen here is the live
 * game. All methods share one running game and run in name order. Every method after the first
 * therefore starts with Phone.title(), and methods that change mode or maxStage set them back for
 * the ones that follow.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The start and the menus, by keys on the running MIDlet. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Rows in cursor order, 0 to 4; the opens array in j02 pairs each index with the screen it
     * leads to.
     */
    static final String[] TITLE_MENU = { "开始游戏", "游戏设置", "制作人员", "游戏帮助", "退出游戏" };

    @Test
    public void j01StartShowsSplashesThenTitleMenu() throws Exception {
        // until waits for the menu state on screen 0, then lets one more frame end before it
        // answers.
        assertTrue(Phone.until(20000, Phone.menu(0)));
        long started = Long.parseLong(System.getProperty("game.startedAt"));
        // MidletRunner.start records game.startedAt just before Headless.main, so the elapsed time
        // includes every splash: four of 1.5 s give at least 6000 ms.
        assertTrue("four splashes of 1.5 s", System.currentTimeMillis() - started >= 6000);
        assertEquals("/text/lang1/", GameScreen.textPath);
        assertArrayEquals(TITLE_MENU, GameScreen.menuLines);
        assertEquals("确定", GameScreen.textTable[0]);
        // assertSame checks identity, so the title menu must draw the menu background image object
        // itself, not a copy.
        assertSame(GameScreen.menuBackground, GameScreen.screenImage);
        assertTrue(GameScreen.mainMusicPlaying);

        // a resume after a pause, such as an incoming call, keeps the running game
        GameScreen game = Midlet.game;
        // Calls the lifecycle methods directly, in the order the platform uses around an
        // interruption; the same GameScreen object must survive and the menu must still hold.
        Midlet.canvas.midlet.pauseApp();
        Midlet.canvas.midlet.startApp();
        assertSame(game, Midlet.game);
        assertTrue(Phone.menu(0).holds());
    }

    @Test
    public void j02TitleMenuWrapsAndOpensEachEntry() throws Exception {
        Phone.title();
        // UP on row 0 wraps to the last of the five rows, index 4, and DOWN from there wraps back
        // to 0.
        Phone.key(Phone.UP);
        assertEquals(4, GameScreen.menuCursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, GameScreen.menuCursor);
        // Screen reached from each row: row 2 (two DOWNs) opens screen 1, which j04 waits out as
        // credits, and row 4 opens screen 12, the prompt j06 checks.
        int[] opens = { 4, 2, 1, 3, 12 };
        for (int row = 0; row < opens.length; row++) {
            // The DOWN count picks the row only if the cursor is back on row 0 after
            // Phone.title().
            Phone.title();
            for (int i = 0; i < row; i++)
                Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
            assertEquals("row " + row, opens[row], GameScreen.screen);
        }
        Phone.title();
    }

    @Test
    public void j03OptionsToggleSoundAndSaveIt() throws Exception {
        Phone.title();
        // Row 1 opens screen 2, where SELECT flips soundOn.
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT });
        assertEquals(2, GameScreen.screen);
        assertTrue(GameScreen.soundOn);
        Phone.key(Phone.SELECT);
        assertFalse(GameScreen.soundOn);
        Phone.key(Phone.BACK);
        assertEquals(0, GameScreen.screen);

        // the next start reads the options again
        GameScreen.soundOn = true;
        // The constructor reads the options again; soundOn was forced to true, so finding false
        // proves the stored value was read.
        new GameScreen(Midlet.canvas.midlet);
        assertFalse(GameScreen.soundOn);

        // Back on the title menu, this opens the options and flips sound on again, which restarts
        // the main music.
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT });
        assertTrue(GameScreen.soundOn);
        assertTrue(GameScreen.mainMusicPlaying);
        Phone.key(Phone.BACK);
        // With false, openRecordStore does not create the store, so a missing options.dat fails
        // here; saving twice must still leave one record.
        RecordStore store = RecordStore.openRecordStore("options.dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void j04CreditsScrollAndClose() throws Exception {
        Phone.title();
        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.SELECT });
        assertEquals(1, GameScreen.screen);
        // The credits return to screen 0 on their own within 30 s and leave stateTimer at 0.
        assertTrue(Phone.until(30000, Phone.menu(0)));
        assertEquals(0, GameScreen.stateTimer);
        // Opened a second time and closed early with BACK, the credits must reset stateTimer just
        // as well.
        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.SELECT });
        assertEquals(1, GameScreen.screen);
        Phone.key(Phone.BACK);
        assertEquals(0, GameScreen.screen);
        assertEquals(0, GameScreen.stateTimer);
    }

    @Test
    public void j05HelpScrollsAndCloses() throws Exception {
        Phone.title();
        // Two UPs wrap from row 0 to row 3, the help screen 3, whose first line starts with "==".
        Phone.keys(new int[] { Phone.UP, Phone.UP, Phone.SELECT });
        assertEquals(3, GameScreen.screen);
        assertTrue(GameScreen.menuLines[0].startsWith("=="));
        assertTrue(Phone.until(30000, Phone.menu(0)));
        Phone.keys(new int[] { Phone.UP, Phone.UP, Phone.SELECT, Phone.BACK });
        assertEquals(0, GameScreen.screen);
        assertEquals(0, GameScreen.stateTimer);
    }

    @Test
    public void j06QuitAsksFirstAndBackReturns() throws Exception {
        Phone.title();
        // One UP wraps to row 4, which opens the prompt on screen 12.
        Phone.keys(new int[] { Phone.UP, Phone.SELECT });
        assertEquals(12, GameScreen.screen);
        assertEquals("是", GameScreen.titleText);
        Phone.key(Phone.BACK);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void j07ModeMenuOffersContinueOnceProgressIsSaved() throws Exception {
        Phone.title();
        // With mode 0 the mode menu on screen 4 has one row, which leads straight to the stage
        // list on screen 5.
        GameScreen.mode = 0;
        Phone.key(Phone.SELECT);
        assertEquals(4, GameScreen.screen);
        assertEquals(1, GameScreen.menuLines.length);
        Phone.key(Phone.SELECT);
        assertEquals(5, GameScreen.screen);

        Phone.title();
        // With mode 1 a second row appears: row 1 opens the stage list, row 0 opens screen 8, and
        // BACK from either returns to screen 4.
        GameScreen.mode = 1;
        Phone.key(Phone.SELECT);
        assertEquals(2, GameScreen.menuLines.length);
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT });
        assertEquals(5, GameScreen.screen);
        Phone.key(Phone.BACK);
        assertEquals(4, GameScreen.screen);
        Phone.key(Phone.SELECT);
        assertEquals(8, GameScreen.screen);
        Phone.key(Phone.BACK);
        assertEquals(4, GameScreen.screen);
    }

    @Test
    public void j08StartOverResetsAndSavesProgress() throws Exception {
        Phone.title();
        GameScreen.mode = 1;
        GameScreen.maxStage = 3;
        // Two SELECTs reach screen 8 through row 0 of the two-row mode menu; SELECT there starts
        // over and shows a one-row stage list.
        Phone.keys(new int[] { Phone.SELECT, Phone.SELECT });
        assertEquals(8, GameScreen.screen);
        Phone.key(Phone.SELECT);
        assertEquals(5, GameScreen.screen);
        assertEquals(1, GameScreen.menuLines.length);
        GameScreen.maxStage = 3;
        GameScreen.mode = 1;
        // persistOptions(false) reads the stored values back over the 3 and 1 just set, so 1 and 0
        // prove that starting over saved them.
        GameScreen.persistOptions(false);
        assertEquals(1, GameScreen.maxStage);
        assertEquals(0, GameScreen.mode);
    }

    @Test
    public void j09StageListHasOneRowPerUnlockedStageAndLoadsIt() throws Exception {
        Phone.title();
        GameScreen.mode = 0;
        GameScreen.maxStage = 3;
        // With maxStage 3 the list has one row per stage from 0 to 2; UP wraps to row 2, which
        // loads stage 2 with eight player units.
        Phone.keys(new int[] { Phone.SELECT, Phone.SELECT });
        assertArrayEquals(new String[] { "新兵训练", "任务 1", "任务 2" }, GameScreen.menuLines);
        Phone.keys(new int[] { Phone.UP, Phone.SELECT });
        assertTrue(Phone.until(5000, Phone.PLAYING));
        assertEquals(2, GameScreen.stageIndex);
        assertEquals(8, GameScreen.playerUnits.length);
        Phone.title();
        // maxStage is set back to 1 so that later classes find one unlocked stage.
        GameScreen.maxStage = 1;
    }
}
