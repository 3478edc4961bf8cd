/*
 * Plays stage 0 of the running MIDlet by keys and checks map loading, briefings, moves, the squad
 * swap, attacks, grenades, line of sight, triggers, casevac, saving and resuming, the pause menu
 * and music. The helpers find map objects by kind and tile through Phone.unit, where a tile is 26
 * pixels, so they depend on the layout of stage 0 as it ships. Methods run in name order on one
 * shared game. Most of them start with Phone.play or playWithoutBriefings, which return to the
 * title and load stage 0 again. Those that raise maxStage set it back at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Play, on stage 0 as it ships, by keys on the running MIDlet. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

    /**
     * Side key sent after the destination's number; Phone.moveTo presses '0' + side.
     */
    static final int LEFT_SIDE = 4;

    /**
     * Kind 2 objects are the move destinations; Phone.unit compares posX / 26 and posY / 26, so
     * any pixel inside tile (6, 3) matches, and it throws AssertionError if the object has moved.
     */
    static ActorData lineDestination() {
        return Phone.unit(2, 6, 3);
    }

    static ActorData destinationNearEnemy() {
        return Phone.unit(2, 11, 3);
    }

    /**
     * Kind 1 objects are enemies; the one on tile (15, 3) is in view from the destination on tile
     * (11, 3).
     */
    static ActorData enemyInTheOpen() {
        return Phone.unit(1, 15, 3);
    }

    /**
     * Scans every slot of allUnits, skipping null slots, for an object labelled "sitrep"; the
     * resume tests use it to show that the sitrep was spent.
     */
    static boolean sitrepOnMap() {
        for (int i = 0; i < GameScreen.allUnits.length; i++)
            if (GameScreen.allUnits[i] != null && "sitrep".equals(GameScreen.allUnits[i].label))
                return true;
        return false;
    }

    /** Plays stage 0 and walks alpha by keys to the destination from which the enemy is in view. */
    static void alphaBesideTheEnemyInTheOpen() throws Exception {
        Phone.playWithoutBriefings();
        // Each moveTo first waits out the arrival pause and then waits for the squad to arrive, so
        // the second move starts from the first destination.
        Phone.moveTo(lineDestination(), LEFT_SIDE);
        Phone.moveTo(destinationNearEnemy(), LEFT_SIDE);
    }

    static Phone.Condition enemyDown(final ActorData enemy) {
        return new Phone.Condition() {
            public boolean holds() {
                // State -10 counts as down here; j20 and j21 set it by hand to remove enemies.
                return enemy.state == -10;
            }
        };
    }

    @Test
    public void j10MapLoadPlacesSquadsObjectsAndCollisions() throws Exception {
        Phone.play();
        assertEquals(18, GameMap.mapWidth);
        assertEquals(14, GameMap.mapHeight);
        // Positions are in pixels: soldier 0 of alpha starts at x = 2 * 26 + 44 = 96, and soldier
        // 5 of bravo at y = 9 * 26 + 6 = 240.
        assertEquals(2 * 26 + 44, GameScreen.playerUnits[0].posX);
        assertEquals(2 * 26 + 11, GameScreen.playerUnits[3].posX);
        assertEquals(9 * 26 + 6, GameScreen.playerUnits[5].posY);
        // Every kind from 0 to 6 must occur at least once; a kind of 7 or more would throw on the
        // array, and a null slot right after loading would throw too.
        boolean[] kinds = new boolean[7];
        for (int i = 0; i < GameScreen.allUnits.length; i++)
            kinds[GameScreen.allUnits[i].kind] = true;
        for (int kind = 0; kind < kinds.length; kind++)
            assertTrue("kind " + kind, kinds[kind]);
        // collisionFlags is indexed x + y * 18 on this map; for example tile (10, 10) is entry
        // 190.
        assertEquals(127, GameMap.collisionFlags[0]);
        assertEquals(127, GameMap.collisionFlags[13 + 9 * 18]);
        assertEquals(0x04, GameMap.collisionFlags[10 + 10 * 18]);
        assertEquals(0x40, GameMap.collisionFlags[9 + 10 * 18]);
        assertEquals(0, GameMap.collisionFlags[4 + 5 * 18]);
        assertSame(GameScreen.missionMusic, GameScreen.currentMusic);
        assertEquals(500, GameScreen.supplies[0]);

        // a map with bravo's start marker alone starts the camera on bravo
        Phone.title();
        // Loads a map directly, without the menus, to show that a map with only bravo's marker
        // starts the camera on bravo: 78 pixels up and left of soldier 4.
        GameScreen.map.loadMap("/maps/bravo.fsw");
        assertEquals(GameScreen.playerUnits[4].posX - 78, GameScreen.cameraX);
        assertEquals(GameScreen.playerUnits[4].posY - 78, GameScreen.cameraY);
    }

    @Test
    public void j10EveryStageMapLoadsWithSquadsEnemiesAndObjective() throws Exception {
        // maxStage 6 opens six rows; pressing DOWN stage times from row 0 picks the stage, for
        // stages 1 to 5.
        for (int stage = 1; stage < 6; stage++) {
            Phone.title();
            GameScreen.mode = 0;
            GameScreen.maxStage = 6;
            Phone.keys(new int[] { Phone.SELECT, Phone.SELECT });
            for (int i = 0; i < stage; i++)
                Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
            assertTrue(Phone.until(10000, Phone.PLAYING));
            assertEquals(stage, GameScreen.stageIndex);
            assertEquals("stage", GameScreen.trigger.text);
            // Bravo starts below alpha on every stage, and each stage must have at least two kind
            // 1 objects.
            assertTrue(GameScreen.playerUnits[4].posY > GameScreen.playerUnits[0].posY);
            int enemies = 0;
            for (int i = 0; i < GameScreen.allUnits.length; i++)
                if (GameScreen.allUnits[i].kind == 1)
                    enemies++;
            assertTrue(enemies >= 2);
        }
        Phone.title();
        GameScreen.maxStage = 1;
    }

    @Test
    public void j11BriefingsShowTheirLinesAndFireTheirEvent() throws Exception {
        Phone.play();
        // The first briefing shows the objective and the face image as its portrait.
        assertTrue(Phone.until(5000, Phone.BRIEFING));
        assertEquals("清除本区全部敌人<然后占领目标点", GameScreen.objectiveText);
        assertEquals("指挥官", GameScreen.subtitleText);
        assertSame(GameScreen.faceImage, GameScreen.portrait);
        int first = GameScreen.briefingIndex;
        Phone.key(Phone.BACK);
        // Closing a briefing clears its object's slot in allUnits, after which the second
        // briefing, brief2, follows with no portrait and an empty subtitle.
        assertNull(GameScreen.allUnits[first]);
        assertTrue(Phone.until(5000, Phone.BRIEFING));
        assertEquals("brief2", GameScreen.allUnits[GameScreen.briefingIndex].label);
        assertNull(GameScreen.portrait);
        assertEquals("", GameScreen.subtitleText);
        Phone.key(Phone.BACK);
        // With both closed, no briefing is active and the objective text is empty.
        assertEquals(-1, GameScreen.briefingIndex);
        assertEquals("", GameScreen.objectiveText);
    }

    @Test
    public void j12MoveFormsTheSquadAtTheChosenSide() throws Exception {
        Phone.playWithoutBriefings();
        // Key 5 opens the destination choice in command mode 0; each choice's frame is the number
        // to press, and the first choice is numbered 2.
        Phone.key('5');
        assertEquals(0, GameScreen.commandMode);
        assertEquals(2, GameScreen.selectable[0].frame);
        // The number moves to mode 1, where the side is chosen; the side key ends command mode at
        // -1.
        Phone.key('0' + Phone.numberOf(lineDestination()));
        assertEquals(1, GameScreen.commandMode);
        Phone.key('0' + LEFT_SIDE);
        assertEquals(-1, GameScreen.commandMode);
        assertEquals("移动", GameScreen.statusText);
        // Slot positions are taken as the move starts; each soldier must end within 7 pixels of
        // its slot.
        short[][] slots = new short[4][];
        for (int i = 0; i < 4; i++)
            slots[i] = new short[] { GameScreen.squadSlots[i].posX, GameScreen.squadSlots[i].posY };
        Phone.arrive();
        for (int i = 0; i < 4; i++) {
            assertTrue(Math.abs(GameScreen.playerUnits[i].posX - slots[i][0]) <= 7);
            assertTrue(Math.abs(GameScreen.playerUnits[i].posY - slots[i][1]) <= 7);
        }
        Phone.afterArrivalPause();
        // After the pause, pressing 5 twice leaves command mode at -1 with no choices listed.
        Phone.keys(new int[] { '5', '5' });
        assertEquals(-1, GameScreen.commandMode);
        assertNull(GameScreen.selectable[0]);
    }

    @Test
    public void j13SwapSwitchesTheActiveSquadAndCamera() throws Exception {
        Phone.playWithoutBriefings();
        // Key 1 hands control to bravo, and the camera then scrolls over frames until cameraY
        // passes 100; a second 1 hands control back.
        Phone.key('1');
        assertFalse(GameScreen.firstSquadActive);
        assertTrue(Phone.until(3000, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.cameraY > 100;
            }
        }));
        Phone.key('1');
        assertTrue(GameScreen.firstSquadActive);
    }

    @Test
    public void j14AttackDownsAnEnemyInTheOpenAndDrainsSupplies() throws Exception {
        alphaBesideTheEnemyInTheOpen();
        ActorData enemy = enemyInTheOpen();
        // Key 0 opens the target choice in mode 2 with the enemy in the open selected; key 1
        // assigns it to alpha's target.
        Phone.key('0');
        assertEquals(2, GameScreen.commandMode);
        assertSame(enemy, GameScreen.selectable[GameScreen.selectedIndex]);
        Phone.key('1');
        assertSame(enemy, GameScreen.targets[0]);
        // Once the enemy is down it shows frame 4, alpha's target is cleared and its supplies have
        // dropped below 500.
        assertTrue(Phone.until(10000, enemyDown(enemy)));
        assertEquals(4, enemy.frame);
        assertNull(GameScreen.targets[0]);
        assertTrue(GameScreen.supplies[0] < 500);
    }

    /**
     * Builds a shooter that is not on the map at the centre of a tile (for example tile 9 gives x
     * = 9 * 26 + 13 = 247) and aims at the centre of the target tile.
     */
    static boolean clear(int fromX, int fromY, int toX, int toY, boolean breakWalls) {
        ActorData shooter = new ActorData();
        shooter.posX = (short) (fromX * 26 + 13);
        shooter.posY = (short) (fromY * 26 + 13);
        return GameScreen.isPathClear(shooter, toX * 26 + 13, toY * 26 + 13, 0, breakWalls);
    }

    @Test
    public void j14LineOfSightStopsAtWallsAndFarLowCover() throws Exception {
        Phone.play();
        // Open row 3 is clear, a wall on row 9 blocks plain fire but not a grenade, low cover
        // blocks only when it is far from the shooter, and shooter and target on the same tile
        // count as not clear.
        assertTrue(clear(9, 3, 15, 3, false));
        assertFalse("wall", clear(12, 9, 15, 9, false));
        assertTrue("a grenade flies over walls", clear(12, 9, 15, 9, true));
        assertTrue("low cover next to the shooter", clear(15, 5, 15, 1, false));
        assertFalse("low cover further off", clear(15, 8, 15, 1, false));
        assertFalse("same cell", clear(15, 3, 15, 3, true));
    }

    @Test
    public void j15GrenadeDestroysTheEnemyAndLeavesACrater() throws Exception {
        alphaBesideTheEnemyInTheOpen();
        ActorData enemy = enemyInTheOpen();
        // Key 5 in the target choice throws a grenade; alpha's count reads -1 while it is thrown
        // and 0 once the enemy is down.
        Phone.keys(new int[] { '0', '5' });
        assertEquals(-1, GameScreen.grenades[0]);
        assertTrue(Phone.until(10000, enemyDown(enemy)));
        assertEquals(0, GameScreen.grenades[0]);
        // baseTiles holds a second layer after the first 18 * 14 = 252 entries; the enemy's tile
        // in that layer becomes tile 39, the crater.
        assertEquals(39, GameMap.baseTiles[enemy.posX / 26 + enemy.posY / 26 * 18 + 18 * 14]);
    }

    @Test
    public void j16EnemyFireDownsTheLastSoldierAndASecondLossFails() throws Exception {
        alphaBesideTheEnemyInTheOpen();
        // With no commands given, the enemy downs soldier 3, which sets flashUntil and puts focusX
        // 88 pixels left of the enemy; screen 10 follows within 20 s.
        assertTrue(Phone.until(10000, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.playerUnits[3].state == -1;
            }
        }));
        assertTrue(GameScreen.flashUntil > 0);
        assertEquals(enemyInTheOpen().posX - 88, GameScreen.focusX);
        assertTrue(Phone.until(20000, Phone.menu(10)));
    }

    @Test
    public void j17RecallReformsWithoutTheArrivalPause() throws Exception {
        Phone.playWithoutBriefings();
        Phone.moveTo(lineDestination(), LEFT_SIDE);
        long pause = GameScreen.pauseUntil[0];
        short x = GameScreen.playerUnits[0].posX;
        // Pushes soldier 0 two tiles (52 pixels) left; the recall key '#' brings it back within 7
        // pixels of its place.
        GameScreen.playerUnits[0].posX -= 52;
        Phone.key('#');
        Phone.arrive();
        assertTrue(Math.abs(GameScreen.playerUnits[0].posX - x) <= 7);
        assertEquals(0, GameScreen.recallRequested[0]);
        // The recall flag is cleared and pauseUntil keeps its value, so a recall starts no new
        // arrival pause.
        assertEquals(pause, GameScreen.pauseUntil[0]);
    }

    @Test
    public void j18MinimapShowsAndHides() throws Exception {
        Phone.playWithoutBriefings();
        // The star key toggles only once the game clock is more than 2500 past lastToggleTime.
        assertTrue(Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameTime > GameScreen.lastToggleTime + 2500;
            }
        }));
        Phone.key(Canvas.KEY_STAR);
        assertTrue(GameMap.minimapReady);
        // The minimap draws 3 pixels per tile, 18 * 3 = 54 wide; soldierSprites is dropped while
        // it shows and set back to the soldiers image after.
        assertEquals(18 * 3, GameMap.minimapImage.getWidth());
        assertNull(GameScreen.soldierSprites);
        Phone.key(Canvas.KEY_STAR);
        assertFalse(GameMap.minimapReady);
        assertSame(GameScreen.soldiersImage, GameScreen.soldierSprites);
    }

    @Test
    public void j19AreaTriggerShowsTheGrenades() throws Exception {
        Phone.playWithoutBriefings();
        // The kind 0 object on tile (6, 4) stays hidden until the squad reaches the line
        // destination; the kind 6 object on tile (6, 3) is hidden by then and both grenade counts
        // read 1.
        ActorData grenades = Phone.unit(0, 6, 4);
        assertFalse(grenades.visible);
        Phone.moveTo(lineDestination(), LEFT_SIDE);
        assertTrue(grenades.visible);
        assertFalse(Phone.unit(6, 6, 3).visible);
        assertArrayEquals(new byte[] { 1, 1 }, GameScreen.grenades);
    }

    @Test
    public void j20ObjectiveFiresOnceNoEnemyIsLeft() throws Exception {
        Phone.playWithoutBriefings();
        // The stage's trigger is the kind 3 object on tile (16, 6); no result is pending while
        // enemies remain.
        assertSame(Phone.unit(3, 16, 6), GameScreen.trigger);
        assertTrue(GameScreen.trigger.visible);
        Phone.frames(5);
        assertEquals(0, GameScreen.pendingResult);
        // Downing one of the two enemies leaves play running; downing the second opens screen 9
        // within 3 s.
        enemyInTheOpen().state = -10;
        Phone.frames(5);
        assertEquals(4, GameScreen.screenState);
        Phone.unit(1, 15, 10).state = -10;
        assertTrue(Phone.until(3000, Phone.menu(9)));
    }

    @Test
    public void j21StageClearedUnlocksTheNextStage() throws Exception {
        Phone.playWithoutBriefings();
        enemyInTheOpen().state = -10;
        Phone.unit(1, 15, 10).state = -10;
        assertTrue(Phone.until(3000, Phone.menu(9)));
        assertSame(GameScreen.successMusic, GameScreen.currentMusic);
        // Clearing stage 0 plays the success music and unlocks stage 1, and BACK then shows a
        // two-row stage list.
        assertEquals(2, GameScreen.maxStage);
        Phone.key(Phone.BACK);
        assertEquals(5, GameScreen.screen);
        assertEquals(2, GameScreen.menuLines.length);
        // Reading the options back gives mode 1 and maxStage 2, so the unlock was saved.
        GameScreen.persistOptions(false);
        assertEquals(1, GameScreen.mode);
        assertEquals(2, GameScreen.maxStage);
    }

    @Test
    public void j22CasevacRefillsSuppliesAndSoldiers() throws Exception {
        Phone.playWithoutBriefings();
        // Downs soldier 3 by hand; reaching the kind 0 object on tile (3, 6) sets supplies to
        // 10000 and squadStatus to 2, and brings all four soldiers back in state 2, visible.
        GameScreen.playerUnits[3].state = -1;
        GameScreen.playerUnits[3].visible = false;
        Phone.moveTo(Phone.unit(0, 3, 6), LEFT_SIDE);
        assertEquals(10000, GameScreen.supplies[0]);
        assertEquals(2, GameScreen.squadStatus[0]);
        for (int i = 0; i < 4; i++) {
            assertEquals(2, GameScreen.playerUnits[i].state);
            assertTrue(GameScreen.playerUnits[i].visible);
        }
    }

    @Test
    public void j23SitrepSavesTheMission() throws Exception {
        Phone.playWithoutBriefings();
        // Reaching the kind 0 object on tile (9, 6) saves the mission to rec.dat as one record and
        // sets mode 2; BACK leaves missionState at 0 and screen at -1.
        Phone.moveTo(Phone.unit(0, 9, 6), LEFT_SIDE);
        assertEquals(2, GameScreen.missionState);
        assertEquals(2, GameScreen.mode);
        RecordStore store = RecordStore.openRecordStore("rec.dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Phone.key(Phone.BACK);
        assertEquals(0, GameScreen.missionState);
        assertEquals(-1, GameScreen.screen);
    }

    @Test
    public void j24ResumeRestoresTheSavedMission() throws Exception {
        Phone.playWithoutBriefings();
        Phone.moveTo(lineDestination(), LEFT_SIDE);
        // Swaps to bravo and back, so the sitrep is taken by alpha again after both squads have
        // been active.
        Phone.key('1');
        Phone.key('1');
        Phone.moveTo(Phone.unit(0, 9, 6), LEFT_SIDE);
        short[] saved = new short[16];
        for (int i = 0; i < 8; i++) {
            saved[2 * i] = GameScreen.playerUnits[i].posX;
            saved[2 * i + 1] = GameScreen.playerUnits[i].posY;
        }
        int supplies = GameScreen.supplies[0];
        Phone.title();
        // With the mission saved, row 1 of the mode menu resumes it; the wait ends once play runs
        // with missionState 0.
        Phone.keys(new int[] { Phone.SELECT, Phone.DOWN, Phone.SELECT });
        assertTrue(Phone.until(10000, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.screenState == 4 && GameScreen.missionState == 0;
            }
        }));
        // The resumed mission must restore every soldier's position, the supplies, the grenades
        // and the hidden object, and the spent sitrep stays gone.
        for (int i = 0; i < 8; i++) {
            assertEquals(saved[2 * i], GameScreen.playerUnits[i].posX);
            assertEquals(saved[2 * i + 1], GameScreen.playerUnits[i].posY);
        }
        assertEquals(supplies, GameScreen.supplies[0]);
        assertArrayEquals(new byte[] { 1, 1 }, GameScreen.grenades);
        assertFalse(Phone.unit(6, 6, 3).visible);
        assertFalse(sitrepOnMap());
    }

    @Test
    public void j24FailureAfterASitrepReloadsTheSavedMission() throws Exception {
        Phone.playWithoutBriefings();
        Phone.moveTo(Phone.unit(0, 9, 6), LEFT_SIDE);
        final short x = GameScreen.playerUnits[0].posX;
        Phone.key(Phone.BACK);
        // Moves soldier 0 one tile and forces result 2; the reload must put it back at the x saved
        // by the sitrep.
        GameScreen.playerUnits[0].posX += 26;
        GameScreen.pendingResult = 2;
        assertTrue(Phone.until(10000, new Phone.Condition() {
            public boolean holds() {
                ActorData[] soldiers = GameScreen.playerUnits;
                return GameScreen.screenState == 4 && GameScreen.missionState == 0 && soldiers != null && soldiers[0].posX == x;
            }
        }));
        assertFalse(sitrepOnMap());
    }

    @Test
    public void j25PauseMenuResumesOffersOptionsAndOpensOnHide() throws Exception {
        Phone.playWithoutBriefings();
        // BACK during play opens the pause menu on screen 7; row 1 opens the options and BACK
        // returns to screen 7.
        Phone.key(Phone.BACK);
        assertEquals(7, GameScreen.screen);
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT });
        assertEquals(2, GameScreen.screen);
        Phone.key(Phone.BACK);
        assertEquals(7, GameScreen.screen);
        // Row 0 resumes play with screen -1 and the soldiers image restored.
        Phone.key(Phone.SELECT);
        assertEquals(-1, GameScreen.screen);
        assertSame(GameScreen.soldiersImage, GameScreen.soldierSprites);
        // Hiding the canvas reopens the pause menu within two frames; its row 2 leaves to the
        // title menu.
        Midlet.canvas.hideNotify();
        Phone.frames(2);
        assertEquals(7, GameScreen.screen);
        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.SELECT });
        assertEquals(2, GameScreen.screenState);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void j26MusicPlaysEachTrackUnlessSoundIsOff() throws Exception {
        Phone.title();
        // Opens the options from the title and flips sound, so sound is off before the first play
        // and on before the second.
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.BACK });
        assertFalse(GameScreen.soundOn);
        Phone.play();
        // With sound off the mission music is not made current; with sound on the title plays the
        // main music and play the mission music.
        assertNotSame(GameScreen.missionMusic, GameScreen.currentMusic);
        Phone.title();
        Phone.keys(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.BACK });
        assertTrue(GameScreen.soundOn);
        assertSame(GameScreen.mainMusic, GameScreen.currentMusic);
        Phone.play();
        assertSame(GameScreen.missionMusic, GameScreen.currentMusic);
        assertNotNull(GameScreen.medicMusic);
        assertNotNull(GameScreen.troopDownMusic);
        assertNotNull(GameScreen.enemyDownMusic);
    }
}
