import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Quitting ends the MIDlet, so this runs after every other test (Surefire runs the classes by name). */
@RunWith(MidletRunner.class)
public class QuitTest {

    @Test
    public void j06QuitEndsTheMidlet() throws Exception {
        Phone.title();
        Phone.keys(new int[] { Phone.UP, Phone.SELECT });
        assertEquals(12, GameScreen.screen);
        Phone.send(Phone.SELECT);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(Midlet.canvas.midlet); i++)
            Thread.sleep(50);
        assertTrue(destroyed.getBoolean(Midlet.canvas.midlet));
    }
}
