/*
 * Test helper, loaded with the game: sends keys to the display's accessor, as MicroEmulator's
 * window does, and waits for the game's frames. The accessor is reached by reflection, since this
 * loader holds its own copy of org.microemu.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    public static void key(int code) throws Exception {
        Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object accessor = field.get(Midlet.canvas.midlet.display);
        Method pressed = accessor.getClass().getMethod("keyPressed", new Class[] { int.class });
        Method released = accessor.getClass().getMethod("keyReleased", new Class[] { int.class });
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(accessor, new Object[] { new Integer(code) });
        released.invoke(accessor, new Object[] { new Integer(code) });
        frames(3);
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

    /** Lets frames run until the condition holds or the time is up; answers the condition. */
    public static boolean until(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end)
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

    /** From the title menu opens the stage list as a player with no saved progress does. */
    public static void stageList() throws Exception {
        title();
        key(SELECT);
        if (GameScreen.mode != 0)
            key(SELECT);
        key(SELECT);
    }
}
