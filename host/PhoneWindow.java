/*
 * Starts MicroEmulator's phone window at a phone's pace: the host paints at most 20 frames a
 * second, as the game's frame-counted timers (credits, help, supply drain) expect of a device.
 * Run as a source file: java -cp 'target/lib/*' host/PhoneWindow.java [MicroEmulator arguments]
 */
import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

public class PhoneWindow {

    public static void main(String[] args) {
        EventDispatcher.maxFps = 20;
        Main.main(args);
    }
}
