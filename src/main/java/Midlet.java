import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
	public Display display;
	public static GameScreen game;
	public static GameCanvas canvas;
	
	public void startApp() {
		// A resume after pauseApp keeps the running game.
		if (display != null) return;
	
		game = new GameScreen(this);
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		
		// 게임정보확인
		GameScreen.versionText = getAppProperty("MIDlet-Version");
		if (GameScreen.versionText == null)  GameScreen.versionText = "v 1.0.0";
		else GameScreen.versionText = "v " + GameScreen.versionText;
		
		// 스플래쉬
		try {
			GameScreen.screenImage = null;
			for (int i = 0; i < 4; i++) {
				System.out.println("splash " + (i));

				GameScreen.screenImage = Image.createImage("/art/s" + i + ".png");
				
				canvas.repaint();
				// Forces the paint now, because the wait below holds this thread.
				canvas.serviceRepaints();

				// 1.5 초간 이미지 표시
				GameScreen.lastToggleTime = System.currentTimeMillis() + 1500;
				// Busy-waits until 1.5 s after the splash was painted. During the first splash
				// only, a nonzero heldKey sets i to 4, which ends the loop and skips the
				// remaining splashes.
				while (System.currentTimeMillis() - GameScreen.lastToggleTime < 0) {
					if (i == 0 && GameScreen.heldKey != 0) {
						i = 4;
						break;
					}
				}

				GameScreen.screenImage = null;
				
				System.gc();
			}
			
			GameScreen.changeState(1, "", "");
		} catch (Exception e) {
			System.out.println("FSWGame.start() -> " + e.getMessage());
		}
		// Runs even when a splash image fails to load, because it comes after the catch.
		game.startThread();
	}

	public void pauseApp() {	
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}
}
