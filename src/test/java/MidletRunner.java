/*
 * Runs a test class inside the game as MicroEmulator hosts it: the MIDlet is started once per JVM
 * by org.microemu.app.Headless, and each test method runs on an instance of the test class loaded
 * through the MIDlet's own class loader, so it shares the game's static state and resource look-ups.
 */
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

public class MidletRunner extends BlockJUnit4ClassRunner {

    static ClassLoader loader;

    final Class<?> inGame;

    Object test;

    public MidletRunner(Class<?> testClass) throws Exception {
        super(testClass);
        inGame = start().loadClass(testClass.getName());
    }

    /** One instance serves every test: a constructor called by reflection again and again gets an
     * accessor class that this loader cannot define. */
    protected Object createTest() throws Exception {
        if (test == null)
            test = inGame.newInstance();
        return test;
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    inGame.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        };
    }

    static synchronized ClassLoader start() throws Exception {
        if (loader == null) {
            System.setProperty("game.startedAt", "" + System.currentTimeMillis());
            // a phone's pace, as host/PhoneWindow.java sets it for the window
            EventDispatcher.maxFps = 20;
            // returns once startApp has shown the splashes and started the frame loop
            Headless.main(new String[] { "--rms", "memory", "--quiet", "Midlet" });
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }
}
