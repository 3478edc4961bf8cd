/*
 * Test helper, loaded with the game: sends keys to the display's accessor, as MicroEmulator's
 * window does, and waits for the game's frames. The accessor is reached by reflection, since this
 * loader holds its own copy of org.microemu.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

public class Phone {

    public static final int UP = -1, DOWN = -2, SELECT = -5, BACK = -7;

    public static void key(int code) throws Exception {
        send(code);
        frames(3);
    }

    /** Presses and releases the key without waiting for the game. */
    public static void send(int code) throws Exception {
        Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object accessor = field.get(Midlet.canvas.midlet.display);
        Method pressed = accessor.getClass().getMethod("keyPressed", new Class[] { int.class });
        Method released = accessor.getClass().getMethod("keyReleased", new Class[] { int.class });
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(accessor, new Object[] { new Integer(code) });
        released.invoke(accessor, new Object[] { new Integer(code) });
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /** Waits until the game's clock has moved on n times, that is n frames of the game. */
    public static void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (long seen = GameScreen.gameTime; n > 0; Thread.sleep(2)) {
            if (GameScreen.gameTime != seen) {
                seen = GameScreen.gameTime;
                n--;
            } else if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the game's frames have stopped");
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** The game plays a loaded map. */
    public static final Condition PLAYING = new Condition() {
        public boolean holds() {
            return GameScreen.screenState == 4 && GameScreen.playerUnits != null;
        }
    };

    public static final Condition BRIEFING = new Condition() {
        public boolean holds() {
            return GameScreen.briefingIndex != -1;
        }
    };

    /** The menu state shows the screen. */
    public static Condition menu(final int screen) {
        return new Condition() {
            public boolean holds() {
                return GameScreen.screenState == 2 && GameScreen.screen == screen;
            }
        };
    }

    /**
     * Lets frames run until the condition holds or the time is up, then lets the frame that met it
     * end (a new frame begins with a new gameTime); answers the condition.
     */
    public static boolean until(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end)
            frames(1);
        frames(1);
        return condition.holds();
    }

    /** Brings the game back to the title menu the way a player would. */
    public static void title() throws Exception {
        for (int i = 0; i < 30 && !(GameScreen.screenState == 2 && GameScreen.screen == 0); i++) {
            if (GameScreen.screen == 7)
                keys(new int[] { DOWN, DOWN, SELECT });
            else if (GameMap.minimapReady)
                key('*');
            else
                key(BACK);
        }
    }

    /** From the title menu opens the stage list: new game, starting over first when progress is saved. */
    public static void stageList() throws Exception {
        title();
        key(SELECT);
        if (GameScreen.mode != 0)
            key(SELECT);
        key(SELECT);
    }

    /** Opens stage 0 from the title menu and waits until its map is playing. */
    public static void play() throws Exception {
        stageList();
        key(SELECT);
        assertTrue(until(10000, PLAYING));
    }

    /** Plays stage 0 and closes the two briefings it opens with. */
    public static void playWithoutBriefings() throws Exception {
        play();
        for (int i = 0; i < 2; i++) {
            assertTrue(until(5000, BRIEFING));
            key(BACK);
        }
    }

    /** The map object of the kind on the tile. */
    public static ActorData unit(int kind, int x, int y) {
        for (int i = 0; i < GameScreen.allUnits.length; i++) {
            ActorData unit = GameScreen.allUnits[i];
            if (unit != null && unit.kind == kind && unit.posX / 26 == x && unit.posY / 26 == y)
                return unit;
        }
        throw new AssertionError("no object of kind " + kind + " at " + x + ", " + y);
    }

    /** Moves the active squad by keys: 5, the destination's number, then the side, and waits. */
    public static void moveTo(ActorData destination, int side) throws Exception {
        afterArrivalPause();
        key('5');
        key('0' + numberOf(destination));
        key('0' + side);
        assertTrue("the squad set off", squadMoving());
        arrive();
    }

    public static int numberOf(ActorData choice) {
        for (int i = 0; i < GameScreen.selectable.length; i++)
            if (GameScreen.selectable[i] == choice)
                return GameScreen.selectable[i].frame;
        throw new AssertionError("not among the numbered choices");
    }

    public static boolean squadMoving() {
        int base = GameScreen.firstSquadActive ? 0 : 4;
        for (int i = base; i < base + 4; i++)
            if (GameScreen.squadSlots[i] != null && GameScreen.squadSlots[i].visible)
                return true;
        return false;
    }

    /** Waits out the pause after an arrival, during which key 5 starts no move. */
    public static void afterArrivalPause() throws Exception {
        assertTrue(until(3000, new Condition() {
            public boolean holds() {
                return GameScreen.pauseUntil[GameScreen.firstSquadActive ? 0 : 1] < GameScreen.gameTime;
            }
        }));
    }

    public static void arrive() throws Exception {
        assertTrue("the squad arrived", until(20000, new Condition() {
            public boolean holds() {
                return !squadMoving();
            }
        }));
    }
}
