/*
 * Runs a two-squad tactics game from static state: run is a self-scheduling frame loop that reads
 * the last key code and dispatches on screenState (menu, loading, gameplay), then on the menu
 * screen or the in-mission command mode, and finally repaints the canvas. Soldiers live in
 * playerUnits, squad s at indices 4s..4s+3, with per-squad arrays for destination slots, paths,
 * targets, supplies and timers; allUnits holds the map's enemies, destinations and scripted
 * objects. Moves are planned as greedy cell paths by buildPath and followed by stepAlongPath, and
 * isPathClear decides line of sight. Options and an in-progress mission are kept in two record
 * stores, menu text is read line by line by loadText, and drawWorld and drawHud render from the
 * same shared fields.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Instances only carry the frame thread; every other field is static, so all methods read and
 * write one shared game state.
 */
public class GameScreen implements Runnable {

  /**
   * Set by the constructor; its canvas and display are used for every repaint and for queueing the
   * next frame.
   */
  public static Midlet midlet;

  /**
   * Resource folder for text; the plain "/text/" value means no language chosen yet, which
   * setScreen and changeState test for, and choosing a language appends "lang1/".
   */
  public static String textPath = "/text/";

  /**
   * Saved in options.dat; when false playMusic returns at once, while stopMusic still stops
   * whatever is current.
   */
  public static boolean soundOn = true;

  public static GameMap map;

  /**
   * cameraX and cameraY are the view's top-left in map pixels; cursorX and cursorY are pan steps
   * that updateGame keeps within -1..1.
   */
  public static int cameraX, cameraY, cursorX = 0, cursorY = 0;

  /**
   * Camera target used while a hit is being shown; stays -1 until an enemy first fires.
   */
  public static int focusX = -1, focusY = -1;

  /**
   * End time of the hit camera focus; enemy fire also waits until 7 s past this time.
   */
  public static long cooldownEnd = 0;

  public static Image screenImage, iconSheet, soldierSprites, enemySprites, portrait, itemSprites,
      tileSprites;

  /**
   * Four-direction unit vectors indexed 0 right, 1 up, 2 left, 3 down, the same order directionOf
   * returns; up is -1 because screen y grows downward.
   */
  public static final byte[] dirDx = { 1, 0, -1, 0 };

  public static final byte[] dirDy = { 0, -1, 0, 1 };

  /**
   * Eight directions in order right, up-right, up, up-left, left, down-left, down, down-right;
   * only buildPath walks them.
   */
  public static final byte[] dirs8Dx = { 1, 1, 0, -1, -1, -1, 0, 1 };

  public static final byte[] dirs8Dy = { 0, -1, -1, -1, 0, 1, 1, 1 };

  /**
   * 0 during normal play; 1 shows textTable[4] in drawHud until the next AI tick clears it; 2 is
   * set on reaching a sitrep destination and shows textTable[5] until back is pressed.
   */
  public static int missionState = 0;

  /**
   * Saved progress mode: 0 nothing saved, 1 after a stage result, 2 once a sitrep has saved the
   * mission; the mode menu uses it to offer start-over or resume.
   */
  public static byte mode = 0;

  /**
   * Tick counter for the credits and help screens, reset to 0 whenever either closes.
   */
  public static int stateTimer = 0;

  /**
   * End time of the blinking red screen that drawHud shows after a soldier is hit.
   */
  public static long flashUntil = 0;

  /**
   * All map objects; removed ones are set to null rather than compacted, so indices stay stable
   * for persistGame and briefingIndex.
   */
  public static ActorData[] allUnits;
  /**
   * Eight soldiers, squad s at indices 4s..4s+3; the first soldier of each squad is what the
   * camera normally follows.
   */
  public static ActorData[] playerUnits;
  /**
   * Slots parallel to playerUnits; a non-null visible slot means that soldier is still walking,
   * and slot 4s also holds the chosen destination while picking.
   */
  public static ActorData[] squadSlots;
  /**
   * Last kind-3 object toggled by triggerEvent; while visible drawHud shows its marker and
   * distance.
   */
  public static ActorData trigger;

  /**
   * Per-squad path of cell indices stored as Character values; a soldier's hits field is its
   * position in this list.
   */
  public static Vector[] paths = new Vector[2];

  /**
   * Enemy each squad is engaging, or null; aggressive marks the heavier attack that uses all four
   * soldiers and drains supplies faster.
   */
  public static ActorData[] targets;
  public static boolean[] aggressive = { false, false };

  /**
   * Per squad, the pixel corner of the last cell that blocked its line of sight; drawWorld draws
   * muzzle flashes there, -1 meaning unset.
   */
  public static int[][] blockedAt = { { -1, -1 }, { -1, -1 } };

  /**
   * Highlighted entry of selectable in target mode; -1 when nothing is highlighted.
   */
  public static int selectedIndex = -1;

  /**
   * Per squad, the end of the pause after arrival; while it runs the camera looks further ahead
   * and key 5 cannot start a new move.
   */
  public static long[] pauseUntil = { 0, 0 };

  /**
   * Set to 1 by the pound key; on arrival it skips the one-second pause and is then cleared.
   */
  public static byte[] recallRequested = { 0, 0 };

  /**
   * Per squad, the direction formSquad lines its attack slots along.
   */
  public static byte[] lastDirection = { 0, 0 };

  /**
   * End time of the static noise shown before a briefing portrait appears.
   */
  public static long staticUntil = 0;
  /**
   * Timestamp when the next enemy AI decision should occur.
   */
  public static long nextAiTick = 0;

  /**
   * Per squad in hundredths of a percent, as drawHud divides by 100 (10000 shows 100%); drained
   * while engaging, refilled by a casevac.
   */
  public static int[] supplies = { 10000, 10000 };

  /**
   * Per squad: 1 when a grenade is held, 0 when none, -1 while a thrown one waits for updateEnemy,
   * which looks for the -1 to find the thrower.
   */
  public static byte[] grenades = { 0, 0 };

  public static boolean routeBlocked = false;

  public static boolean skipIntro = false;

  /**
   * Soldier sprite base index per animation frame value 0..5; soldierFrameCounts gives the frames per
   * direction, so pickFrame adds count × direction.
   */
  public static final byte[] soldierFrames = { 0, 4, 36, 28, 3, 20 };

  public static final byte[] soldierFrameCounts = { 2, 4, 1, 2, 1, 2 };

  /**
   * The same tables for enemies, chosen by pickFrame when soldier is false.
   */
  public static final byte[] enemyFrames = { 0, 4, 20, 12, 3, 0 };

  public static final byte[] enemyFrameCounts = { 2, 2, 1, 2, 1, 0 };

  /**
   * Index in allUnits of the briefing on screen, or -1; while set, gameplay input only waits for
   * back to close it.
   */
  public static int briefingIndex = -1;

  /**
   * Briefing body loaded from pack0.txt; it stays empty while no briefing is loaded, which
   * updateUnits and updateGame test.
   */
  public static String objectiveText = "";

  public static String subtitleText = "";

  /**
   * Middle step of the briefing sequence: set on the frame a briefing is first found, cleared once
   * its text is loaded.
   */
  public static boolean briefingShown = false;

  public static String statusText = "";

  /**
   * Top-level state: 1 mission ended, 2 main menu, 3 loading, 4 playing; changeState assigns it
   * after preparing assets.
   */
  public static int screenState = 0;

  /**
   * Pending mission result: 1 stage cleared, 2 failed, 0 none; it selects result screen 9 or 10
   * when the menu returns.
   */
  public static byte pendingResult = 0;
  public static byte shakeLevel = 0;

  /**
   * While true run shifts the timers and updateCurrentScreen only waits for select to resume.
   */
  public static boolean paused = false;
  public static Random random = new Random();

  /**
   * HUD status icon per squad: -1 none, 0 or 1 picks an icon, 2 draws the medical cross; a new
   * move sets -1 and arrival sets 0.
   */
  public static int[] squadStatus = { -1, -1 };

  /**
   * Chooses the squad that keys and the camera act on: squad 0 when true, squad 1 otherwise.
   */
  public static boolean firstSquadActive = true;

  /**
   * -1 free roam, 0 choosing a destination by number, 1 choosing the side to approach from, 2
   * choosing an enemy target.
   */
  public static int commandMode = -1;

  /**
   * Up to four numbered on-screen choices for the current command mode; each chosen object's frame
   * field is overwritten with its key number.
   */
  public static ActorData[] selectable;

  /**
   * Per squad, the object the squad last formed around; placeFormation sets it and its state picks
   * the formation shape.
   */
  public static ActorData[] squadLeaders;

  public static int stageIndex = 0;

  /**
   * Number of unlocked stages, at least 1 and capped at 6; the stage menu lists exactly this many
   * rows.
   */
  public static int maxStage = 1;

  public static String titleText = "";
  public static String hintText = "";

  public static String[] menuLines;

  /**
   * Reset to 0 by setScreen; up and down change it by one, and select acts only when it equals one
   * of the values a screen tests.
   */
  public static int menuCursor;

  /**
   * Current menu screen, -1 during play; it also indexes screenLineCounts and the label pairs in
   * screenLabelIndexes.
   */
  public static int screen;

  /**
   * Lines of menus.txt each menu screen uses; setScreen adds up the counts of earlier screens,
   * skipping screen 6, to find where a screen's lines begin.
   */
  public static final int[] screenLineCounts = { 5, 1, 2, 1, 2, 0, 3, 3, 1, 1, 1, 1, 1 };

  /**
   * Two entries per screen, the textTable index of its title and of its hint, -1 meaning none.
   */
  public static final int[] screenLabelIndexes = {
      0, -1, 
      -1, 1, 
      6, 1, 
      17, 1, 
      0, 1, 
      0, 1, 
      0, -1, 
      0, -1, 
      15, 16,
      -1, 3, 
      -1, 3, 
      -1, 1, 
      15, 16 };

  public static String versionText = "";
  /**
   * Shared labels taken from the first 24 lines of menus.txt by localize; before that only entry 0
   * holds text.
   */
  public static String[] textTable = {
      "Ok", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "" };

  /**
   * gameTime is the game clock in milliseconds advanced by run, and frameDelta the length of the
   * last frame.
   */
  public static long lastToggleTime, gameTime, frameDelta;

  /**
   * Per squad, the time before which its slots do not move, set 800 ms ahead by placeFormation as
   * a start delay.
   */
  public static long[] squadTimers = { 0, 0 };

  public static int heldKey;
  /**
   * Last key code delivered; handleScreenInput clears it after each frame, so every press is
   * handled once.
   */
  public static int keyCode;
  public static boolean selectPressed, backPressed;

  public static Player currentMusic, mainMusic, medicMusic, missionMusic, successMusic, troopDownMusic, enemyDownMusic;

  public static boolean mainMusicPlaying = false;

  public static InputStream musicStream;

  public static Image splashImage0, splashImage1, splashImage2, menuBackground, tilesetImage,
      hudImage, soldiersImage, enemiesImage, extraImage, faceImage, grenadeImage;

  public Thread thread = null;

  /**
   * Options are read first so soundOn and mode are known before any menu; all players and images
   * are then created up front, and a failure skips only the rest of its own block.
   */
  public GameScreen(Midlet pmidlet) {
    midlet = pmidlet;
    persistOptions(false);
    paths[0] = new Vector();
    paths[1] = new Vector();
    try {
      // Each stream goes to its own Player; musicStream only keeps a reference to the last one
      // opened.
      musicStream = getClass().getResourceAsStream("/music/main.mid");
      mainMusic = Manager.createPlayer(musicStream, "audio/midi");
      musicStream = getClass().getResourceAsStream("/music/medic.mid");
      medicMusic = Manager.createPlayer(musicStream, "audio/midi");
      musicStream = getClass().getResourceAsStream("/music/mission.mid");
      missionMusic = Manager.createPlayer(musicStream, "audio/midi");
      musicStream = getClass().getResourceAsStream("/music/success.mid");
      successMusic = Manager.createPlayer(musicStream, "audio/midi");
      musicStream = getClass().getResourceAsStream("/music/troopD.mid");
      troopDownMusic = Manager.createPlayer(musicStream, "audio/midi");
      musicStream = getClass().getResourceAsStream("/music/enemyD.mid");
      enemyDownMusic = Manager.createPlayer(musicStream, "audio/midi");
    } catch (Exception e) {
      System.out.println("Cannot create player");
    }
    try {
      splashImage0 = Image.createImage("/art/s0.png");
      splashImage1 = Image.createImage("/art/s1.png");
      splashImage2 = Image.createImage("/art/s2.png");
      menuBackground = Image.createImage("/art/menu.png");

      tilesetImage = Image.createImage("/art/fsw_tileset.png");
      hudImage = Image.createImage("/art/hud.png");
      soldiersImage = Image.createImage("/art/soldiers.png");
      enemiesImage = Image.createImage("/art/enemies.png");
      grenadeImage = Image.createImage("/art/grenade.png");

      faceImage = Image.createImage("/art/face.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * gameTime is seeded before the first frame so its frameDelta is small; run then requeues itself
   * with callSerially instead of looping on this thread.
   */
  public void startThread() {
    gameTime = System.currentTimeMillis();
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Replaces textTable with the first textTable.length lines of menus.txt from the current
   * language folder.
   */
  public static void localize() {
    System.out.println("Localizing text..");
    textTable = loadText(textPath + "menus.txt", 0, textTable.length);
  }

  /**
   * Runs one frame: advances the clock, handles input, repaints and schedules the next frame.
   */
  public void run() {
    // Time since the previous frame, e.g. 40 if gameTime was 1000 and the clock now reads 1040.
    frameDelta = (System.currentTimeMillis() - gameTime);

    gameTime += frameDelta;

    // While paused or in a menu all running timers are shifted forward
    if (paused || screen != -1) {
      cooldownEnd += frameDelta;
      squadTimers[0] += frameDelta;
      squadTimers[1] += frameDelta;
      lastToggleTime += frameDelta;
    }
    // Sets light 0 to full level every frame through the device control API.
    DeviceControl.setLights(0, 100);
    handleScreenInput();

    // While a portrait briefing is open and its static has ended, only the portrait box is
    // requested for repaint.
    if (briefingIndex != -1 && gameTime > staticUntil && portrait != null) {
      midlet.canvas.repaint(5, 5, portrait.getWidth() + 3, portrait.getHeight() + 3);
    } else
      midlet.canvas.repaint();
    midlet.canvas.serviceRepaints();

    try {
      Thread.sleep(1);
    } catch (Exception e) {
    }

    // Queues this same object to run again on the event thread after the pending repaint, which
    // makes run a self-repeating frame loop.
    midlet.display.callSerially(this);
  }

  public static void handleScreenInput() {
    // -6 counts as select and -7 or -11 as back for this frame; both flags and keyCode are cleared
    // at the end so a press acts once.
    selectPressed = keyCode == -6;
    backPressed = keyCode == -7 || keyCode == -11;
    switch (screenState) {
      default:
        break;
      // Switches to the main menu and, when a result is pending, opens its result screen; keyCode
      // is then set to select and the method recurses once so the menu state handles that press in
      // this same frame.
      case 1: // Mission ended, return to the menu
        changeState(2, textTable[0], textTable[2]);

        if (pendingResult != 0) {
          if (pendingResult == 1)
            setScreen(9);
          else
            setScreen(10);

          pendingResult = 0;
        }
        keyCode = -6;
        handleScreenInput();
        break;
      case 2: // Main menu
        updateCurrentScreen();
        break;
      // Repaints first so the loading screen shows before the slow map build in changeState(4).
      case 3: // Loading a mission
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
        changeState(4, "", textTable[14]);
        // The saved mission is read only after the map is built, because persistGame fills units
        // only when playerUnits and allUnits exist.
        if (missionState == 1) {
          persistGame(false);
          System.out.println("inGame saveGame present, loading saved stage..");
        }

        System.out.println("bPaused is " + paused);
        if (paused) {
          stopMusic();
        } else
          playMusic(missionMusic, 1);
        break;
      case 4: // Actual gameplay
        // Menus opened during play, such as pause and options, take the input instead of the game.
        if (screen == -1)
          updateGame();
        else
          updateCurrentScreen();

        break;
    }
    keyCode = 0;
    backPressed = false;
    selectPressed = false;
  }

  /**
   * Read mode opens the store without creating it, so on a first launch the open fails, the
   * exception is printed and the field defaults stay. The fields are boolean, byte, int, byte, and
   * the read and write orders must match.
   */
  public static synchronized void persistOptions(boolean write) {
    try {
      RecordStore rs = RecordStore.openRecordStore("options.dat", write);
      int idx = rs.getNumRecords();
      if (!write) {
        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(idx));
        DataInputStream dis = new DataInputStream(bais);

        soundOn = dis.readBoolean();
        mode = dis.readByte();
        maxStage = dis.readInt();
        // A stored stage count of 0 or less becomes 1, so the stage menu always lists the first
        // stage.
        if (maxStage <= 0)
          maxStage = 1;
        stageIndex = dis.readByte();

        dis.close();
      } else {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeBoolean(soundOn);
        dos.writeByte(mode);
        dos.writeInt(maxStage);
        dos.writeByte(stageIndex);

        dos.close();

        byte[] bytes = baos.toByteArray();
        // The store keeps one record: it is added on the first write and record 1 is overwritten
        // after that.
        if (idx == 0)
          rs.addRecord(bytes, 0, bytes.length);
        else
          rs.setRecord(1, bytes, 0, bytes.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Serializes or loads the in-progress mission state to/from the persistent store.
   * @param save true to save the current mission, false to load it
   */
  public static synchronized void persistGame(boolean save) {
    int idx = 0;
    try {
      RecordStore rs;
      // Record layout, which reader and writer must keep in the same order: stage byte; per
      // soldier x and y shorts then direction, state, frame and kind bytes; per map object x and y
      // shorts, visible, then state, frame, flags and facing bytes; finally the active squad flag,
      // two supply ints and two grenade bytes.
      rs = RecordStore.openRecordStore("rec.dat", save);

      idx = rs.getNumRecords();
      if (!save) {
        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(idx));
        DataInputStream dis = new DataInputStream(bais);

        try {
          stageIndex = dis.readByte();
          // Without loaded units only the stage byte is read, and the writer likewise writes only
          // the stage byte.
          if (playerUnits != null && allUnits != null) {
            for (int i = 0; i < playerUnits.length; i++) {
              playerUnits[i].posX = dis.readShort();
              playerUnits[i].posY = dis.readShort();
              playerUnits[i].direction = dis.readByte();
              playerUnits[i].state = dis.readByte();
              playerUnits[i].frame = dis.readByte();
              playerUnits[i].kind = dis.readByte();
            }

            for (int i = 0; i < allUnits.length; i++) {
              // A removed object still has a nine-byte entry (two shorts, a boolean, four bytes),
              // so the reader skips the same bytes to stay aligned with later entries.
              if (allUnits[i] == null) {
                dis.readShort();
                dis.readShort();
                dis.readBoolean();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                continue;
              }

              allUnits[i].posX = dis.readShort();
              allUnits[i].posY = dis.readShort();
              allUnits[i].visible = dis.readBoolean();
              allUnits[i].state = dis.readByte();
              allUnits[i].frame = dis.readByte();
              allUnits[i].flags = dis.readByte();
              allUnits[i].facing = dis.readByte();

              // A removed unit was saved with -1 markers
              if (allUnits[i].posX != -1 || allUnits[i].posY != -1 || allUnits[i].frame != -1)
                continue;
              // An object saved as removed is cleared here too, so things taken before the save
              // stay gone after loading.
              allUnits[i] = null;
            }
            firstSquadActive = dis.readBoolean();
            supplies[0] = dis.readInt();
            supplies[1] = dis.readInt();
            grenades[0] = dis.readByte();
            grenades[1] = dis.readByte();
          }

          dis.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        rs.closeRecordStore();
      } else {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
          dos.writeByte(stageIndex);

          if (playerUnits != null && allUnits != null) {
            for (int i = 0; i < playerUnits.length; i++) {
              dos.writeShort(playerUnits[i].posX);
              dos.writeShort(playerUnits[i].posY);
              dos.writeByte(playerUnits[i].direction);
              dos.writeByte(playerUnits[i].state);
              dos.writeByte(playerUnits[i].frame);
              dos.writeByte(playerUnits[i].kind);
            }

            for (int i = 0; i < allUnits.length; i++) {
              // A removed object is written as -1 coordinates and -1 bytes, which the reader
              // recognises by x, y and frame all being -1.
              if (allUnits[i] == null) {
                dos.writeShort(-1);
                dos.writeShort(-1);
                dos.writeBoolean(false);
                dos.writeByte(-1);
                dos.writeByte(-1);
                dos.writeByte(-1);
                dos.writeByte(-1);
                continue;
              }
              dos.writeShort(allUnits[i].posX);
              dos.writeShort(allUnits[i].posY);
              dos.writeBoolean(allUnits[i].visible);
              dos.writeByte(allUnits[i].state);
              dos.writeByte(allUnits[i].frame);
              dos.writeByte(allUnits[i].flags);
              dos.writeByte(allUnits[i].facing);
            }

            dos.writeBoolean(firstSquadActive);
            dos.writeInt(supplies[0]);
            dos.writeInt(supplies[1]);
            dos.writeByte(grenades[0]);
            dos.writeByte(grenades[1]);
          }

          dos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        byte[] bytes = baos.toByteArray();

        if (idx == 0)
          rs.addRecord(bytes, 0, bytes.length);
        else
          rs.setRecord(1, bytes, 0, bytes.length);

        rs.closeRecordStore();
      }
    } catch (RecordStoreException rse) {
    }

    System.gc();
  }

  /**
   * Switches the current UI state, disposing large assets when leaving gameplay and loading them again when needed.
   * @param newState target screen state
   * @param title    localized screen title to show
   * @param hint     localized hint text
   */
  public static void changeState(int newState, String title, String hint) {
    try {
      // The switch prepares assets for the new state; title, hint and screenState are assigned
      // after it even if preparation throws.
      switch (newState) {
        default:
          break;
        case 1: // Leaving a mission or about to load one: free all in-game data
        case 3:
          // Destroy the in-game map and free its tiles
          if (map != null) {
            // The static GameMap buffers are dropped as well as map, since they would otherwise
            // keep the tiles reachable after map is nulled.
            GameMap.shortBuffer = null;
            GameMap.overlayTiles = null;
            GameMap.baseTiles = null;
            GameMap.minimapImage = null;
            map = null;
            System.gc();
          }
          soldierSprites = null;
          enemySprites = null;
          iconSheet = null;
          portrait = null;
          itemSprites = null;
          allUnits = null;
          playerUnits = null;
          selectable = null;
          squadLeaders = null;
          squadSlots = null;
          targets = null;
          selectedIndex = -1;
          briefingIndex = -1;
          objectiveText = "";
          subtitleText = "";
          screenImage = null;
          System.gc();
          // splashImage2 becomes the backdrop for the loading and result states.
          screenImage = splashImage2;
          break;
        case 2: // Return to main menu
          screenImage = null;
          System.gc();
          screenImage = menuBackground;
          // With no language chosen the language list opens first; otherwise a pending result
          // shows its screen instead of the title menu.
          if (textPath.equals("/text/"))
            setScreen(6);
          else if (pendingResult == 0)
            setScreen(0);
          else if (pendingResult == 1)
            setScreen(9);
          else if (pendingResult == 2)
            setScreen(10);
          break;
        case 4: // Begin a mission
          screenImage = null;
          menuLines = null;
          if (GameMap.shortBuffer == null)
            tileSprites = tilesetImage;
          System.gc();
          // Initialize core in-game images
          iconSheet = hudImage;
          soldierSprites = soldiersImage;
          enemySprites = enemiesImage;
          itemSprites = extraImage;

          // Build the game map
          map = null;
          System.gc();
          map = new GameMap(midlet.game);
          // Stage n loads /maps/map<n>.fsw, e.g. stage 2 reads map2.fsw; exceptions from loadMap
          // are swallowed.
          String mapPath = "/maps/map" + stageIndex + ".fsw";
          try {
            map.loadMap(mapPath);
          } catch (Exception e) {
          }
          // The first stage starts with low supplies
          if (stageIndex == 0)
            supplies[0] = supplies[1] = 500;

          // Fixed sizes: four numbered choices, eight slots for two squads of four, and one leader
          // and one target per squad.
          selectable = new ActorData[4];
          squadSlots = new ActorData[8];
          squadLeaders = new ActorData[2];
          targets = new ActorData[2];

          // -1 marks gameplay; updateGame does nothing for any other screen value.
          screen = -1;
          break;
      }
    } catch (Exception e) {
    }

    titleText = title;
    hintText = hint;
    screenState = newState;
  }

  /**
   * Processes navigation and input handling for menu/dialog screens.
   */
  public static void updateCurrentScreen() {
    // The cursor moves before the screen is handled, so the same press also moves it on screens
    // that ignore the cursor.
    if (keyCode == -2) // down
      menuCursor++;
    else if (keyCode == -1) // up
      menuCursor--;
    // While paused every menu except the language list only waits for select, which resumes and
    // restarts the title music when sound is on.
    if (paused && screen != 6) {
      if (selectPressed) {
        paused = false;
        if (screen != 6)
          if (soundOn)
            playMusic(mainMusic, 1);
      }
      return;
    }
    // Restarts the title music when the previous track has stopped and the main menu is showing.
    if (currentMusic != null && currentMusic.getState() != Player.STARTED)
      if (screenState == 2)
        if (soundOn)
          playMusic(mainMusic, 1);

    // Kept so setScreen runs once after the switch, and only if the screen actually changed.
    int oldScreen = screen;

    switch (screen) {
      default:
        break;
      case 0: // Title/main menu
        if (selectPressed)
          switch (menuCursor) {
            default:
              break;
            case 0: // Single-player modes
              screen = 4;
              break;
            case 1: // Options
              screen = 2;
              break;
            case 2: // Credits
              screen = 1;
              break;
            case 3: // Help
              screen = 3;
              break;
            case 4: // Quit
              screen = 12;
              break;
          }
        break;
      case 1: // Credit roll
        // Credits advance 2 per frame and close after passing 610, i.e. on the 306th frame; help
        // below uses 1 per frame and 160.
        stateTimer += 2;
        if (stateTimer > 610) {
          screen = 0;
          stateTimer = 0;
        }
        if (backPressed) {
          screen = 0;
          stateTimer = 0;
        }
        break;
      case 2: // Options menu
        if (selectPressed) {
          // Turning sound on starts the title music only in the main menu; in a mission the toggle
          // only stops the current track.
          soundOn = !soundOn;
          if (soundOn && screenState == 2)
            playMusic(mainMusic, 1);
          else
            stopMusic();
        } else if (backPressed) {
          // Options are saved on leaving; back goes to the title menu in the main-menu state,
          // otherwise to the pause menu (screen 7).
          persistOptions(true);
          if (screenState == 2)
            screen = 0;
          else
            screen = 7;
        }
        break;
      case 3: // Mission help/instructions
        stateTimer++;
        if (stateTimer > 160) {
          screen = 0;
          stateTimer = 0;
        }
        if (backPressed) {
          screen = 0;
          stateTimer = 0;
        }
        break;
      case 4: // Mode selection
        if (selectPressed) {
          // Row 0 starts a new game; with progress saved (mode not 0) the start-over confirmation
          // comes first.
          if (menuCursor == 0) {
            if (mode != 0)
              screen = 8;
            else
              screen = 5;
          } else if (menuCursor == 1) {
            if (mode == 1)
              screen = 5;
            else if (mode == 2) {
              // Resume the saved mission
              missionState = 1;
              // Options are read again, then changeState(3) begins loading; on the next frame the
              // map is built and, since missionState is 1, the saved mission is read into it.
              persistOptions(false);
              changeState(3, "", "");
            }
          }
        } else if (backPressed) {
          screen = 0;
        }
        break;
      case 5: // Stage selection menu
        if (selectPressed) {
          // The cursor row is the stage number, row 0 being the first stage.
          stageIndex = menuCursor;
          changeState(3, "", ""); // Start selected stage
        } else if (backPressed)
          screen = 4;
        break;
      case 6: // Language selection
        if (selectPressed) {
          // Switch to translated menu text and relocalize
          textPath += "lang1/";
          // textTable is reloaded from the new folder before setScreen builds the title menu,
          // because setScreen reads its labels from textTable.
          localize();
          screen = 0;
        }
        break;
      case 7: // Pause menu
        if (selectPressed)
          switch (menuCursor) {
            default:
              break;
            case 0: // Resume
              screen = -1;
              menuLines = null;
              paused = false;
              System.gc();
              try {
                // Resuming restores the soldier sprites that setScreen(7) dropped when the pause
                // menu opened.
                soldierSprites = soldiersImage;
              } catch (Exception e) {
              }
              break;
            case 1: // Options
              screen = 2;
              break;
            case 2: // Quit to title screen
              // Quitting sets the language screen and main-menu state, then fakes select and
              // re-enters handleScreenInput, so the language screen handles the press at once: it
              // appends "lang1/", relocalizes and opens the title menu.
              screen = 6;
              screenState = 2;
              screenImage = menuBackground;
              textPath = "/text/";
              keyCode = -6;
              handleScreenInput();
              break;
          }
        break;
      case 8: // Confirm starting over, which resets the progress
        if (selectPressed) {
          // Starting over resets mode and unlocked stages and saves them before the stage menu
          // opens, so only the first stage is listed.
          mode = 0;
          maxStage = 1;
          persistOptions(true);
          screen = 5;
        } else if (backPressed) {
          screen = 4;
        }
        break;
      case 9: // Stage cleared
      case 10: // Mission failed
        // Back from a result saves mode 1 and opens the stage menu; select on the failure screen
        // with a saved mission reloads that save instead.
        if (backPressed) {
          screen = 5;
          mode = 1;
          persistOptions(true);
          playMusic(mainMusic, 1);
        } else if (mode == 2 && selectPressed && screen == 10) {
          // Reload the saved mission
          missionState = 1;
          persistOptions(false);
          changeState(3, "", "");
          cursorY = 0;
          cursorX = 0;
        }
        break;
      case 12: // Exit game
        if (selectPressed) {
          try {
            stopMusic();
            midlet.destroyApp(true);
          } catch (Exception e) {
          }
        } else if (backPressed) {
          screen = 0;
        }
        break;
    }

    if (oldScreen != screen) {
      setScreen(screen);
    }
  }

  /**
   * Core gameplay update loop used when {@code screen == -1}.
   */
  public static void updateGame() {
    if (paused || screen != -1)
      return;
    // A result is pending: state 1 is entered and shows it on the next frame.
    if (pendingResult != 0) {
      changeState(1, "", "");
      return;
    }
    // While the minimap is shown only the star key, which can hide it, gets past this point.
    if (GameMap.minimapReady && keyCode != Canvas.KEY_STAR)
      return;

    // squadBase is the first index of the active squad in playerUnits and squadSlots, 0 or 4.
    int squadIdx = firstSquadActive ? 0 : 1;
    int squadBase = squadIdx * 4;

    switch (commandMode) {
      default:
        break;
      case -1: // Free roam mode
        // A briefing is open: back fires its event text, removes the object, closes the dialog and
        // restores the soldier sprites dropped while it showed; any other key is ignored.
        if (briefingIndex != -1) {
          if (keyCode == -7 || keyCode == -11) {
            triggerEvent(allUnits[briefingIndex].text);
            allUnits[briefingIndex] = null;
            briefingIndex = -1;
            hintText = textTable[14];
            objectiveText = subtitleText = "";
            portrait = null;
            soldierSprites = soldiersImage;
          }
          return;
        }
        // Key 5 starts a destination choice once the arrival pause is over: the path is dropped,
        // the squad's slots cleared, each soldier's path index, flags and facing reset, and
        // reachable destinations on screen are numbered.
        if (keyCode == Canvas.KEY_NUM5 && missionState == 0) {
          if (pauseUntil[squadIdx] < gameTime) {
            commandMode = 0;
            if (paths[squadIdx].size() > 0) {
              squadStatus[squadIdx] = -1;
              statusText = "";
            }
            paths[squadIdx].removeAllElements();

            for (int i = squadBase; i < squadBase + 4; i++) {
              squadSlots[i] = null;
              playerUnits[i].hits = 0;
              playerUnits[i].flags = -1;
              playerUnits[i].facing = -1;
            }
            collectSelectable();
            targets[squadIdx] = null;
          }
        } else if (keyCode == Canvas.KEY_NUM0) {
          if (squadSlots[squadBase] == null) {
            releaseSquad(squadIdx);
            commandMode = 2;
            collectSelectable();
            if (selectable[0] == null) {
              commandMode = -1;
              clearSelectable();
            }
          }
        } else if (squadSlots[squadBase] != null && keyCode - Canvas.KEY_NUM0 == squadSlots[squadBase].frame && squadTimers[squadIdx] > gameTime
            && squadSlots[squadBase + 2] != null && squadSlots[squadBase + 3] != null) {
          statusText = textTable[10];
          squadSlots[squadBase + 2].flags = 1;
          squadSlots[squadBase + 3].flags = 1;
        }
        break;
      case 0: // Picking a destination by its number
        if (keyCode == Canvas.KEY_NUM5 && missionState == 0) {
          commandMode = -1;
          clearSelectable();
          return;
        }
        for (int i = 0; i < selectable.length; i++) {
          // keyCode - KEY_NUM0 turns a numeric key into its digit, e.g. KEY_NUM6 gives 6, which is
          // compared with the number stored in frame.
          if (selectable[i] == null || keyCode - Canvas.KEY_NUM0 != selectable[i].frame)
            continue;
          // The destination is held in the squad's first slot, hidden so it does not count as a
          // walking slot, and its free neighbouring cells replace the choices.
          squadSlots[squadBase] = selectable[i];
          squadSlots[squadBase].visible = false;
          commandMode = 1;
          findFreeSides(selectable);
          cursorY = cursorX = 0;
          break;
        }
        break;
      case 1: // Picking the side to approach the destination from
        if (keyCode == Canvas.KEY_NUM5 && missionState == 0) {
          commandMode = -1;
          clearSelectable();
          return;
        }
        for (int i = 0; i < selectable.length; i++) {
          if (selectable[i] == null || keyCode - Canvas.KEY_NUM0 != selectable[i].frame)
            continue;
          // The chosen side becomes the formation pivot; placeFormation lays out the slots and
          // plans the path, and the squad starts after the short delay.
          placeFormation(selectable[i], squadBase, false);
          statusText = textTable[9];
          commandMode = -1;
          cursorY = cursorX = 0;
          break;
        }
        break;
      case 2: // Picking an enemy target
        if (keyCode == Canvas.KEY_NUM0) {
          commandMode = -1;
          clearSelectable();
          break;
        } else if (keyCode != -2 && keyCode != -4)
          if (keyCode == -1 || keyCode == -3) {
            selectedIndex--;
            if (selectedIndex < 0) {
              selectedIndex = selectable.length - 1;
              while (selectable[selectedIndex] == null && selectedIndex > 0)
                selectedIndex--;
            }
            break;
          } else if (keyCode == Canvas.KEY_NUM1) {
            if (supplies[squadIdx] <= 0)
              statusText = textTable[13];
            else {
              targets[squadIdx] = selectable[selectedIndex];
              aggressive[squadIdx] = false;
              formSquad(squadLeaders[squadIdx], targets[squadIdx], squadBase);
              commandMode = -1;
              clearSelectable();
              for (int i = 0; i < 4; i++)
                playerUnits[squadBase + i].speed = (byte) (random.nextInt() & 1);
            }
            // keyCode is cleared so this key 1 press does not also reach the squad switch further
            // down.
            keyCode = 0;
            cursorY = cursorX = 0;
            break;
          } else if (keyCode == Canvas.KEY_NUM3) {
            if (supplies[squadIdx] <= 0)
              statusText = textTable[13];
            else {
              targets[squadIdx] = selectable[selectedIndex];
              aggressive[squadIdx] = true;
              formSquad(squadLeaders[squadIdx], targets[squadIdx], squadBase);
              commandMode = -1;
              clearSelectable();
              for (int i = 0; i < 4; i++)
                playerUnits[squadBase + i].speed = (byte) (random.nextInt() & 1);
            }
            keyCode = 0;
            cursorY = cursorX = 0;
            break;
          } else {
            // Throw a grenade at the selected enemy
            if (keyCode == Canvas.KEY_NUM5 && missionState == 0) {
              if (grenades[squadIdx] != 0
                  && isPathClear(playerUnits[squadBase], selectable[selectedIndex].posX, selectable[selectedIndex].posY, squadIdx,
                      true)) {
                formSquad(squadLeaders[squadIdx], targets[squadIdx], squadBase);
                selectable[selectedIndex].flags |= 0x20;
                grenades[squadIdx] = -1;
                nextAiTick = gameTime + 100L;
                stopMusic();
                playMusic(enemyDownMusic, 1);
              }
              keyCode = 0;
              cursorY = cursorX = 0;
              commandMode = -1;
              clearSelectable();
            }
            break;
          }
        // Down or right steps forward, wrapping to 0 at the end or at the first empty entry.
        selectedIndex++;
        if (selectedIndex >= selectable.length || selectable[selectedIndex] == null)
          selectedIndex = 0;

        break;
    }

    // Toggle minimap display
    if (keyCode == Canvas.KEY_STAR && gameTime > lastToggleTime + 2500L) {
      GameMap.minimapReady = !GameMap.minimapReady;
      if (GameMap.minimapReady) {
        // Unit sprites are released while the minimap image exists and restored when it is hidden,
        // so only one of them is held at a time.
        soldierSprites = null;
        enemySprites = null;
        System.gc();
        GameMap.buildMinimap();
      } else {
        GameMap.minimapImage = null;
        System.gc();
        soldierSprites = soldiersImage;
        enemySprites = enemiesImage;
      }
    }
    // Swap active squad
    else if (keyCode == Canvas.KEY_NUM1) {
      firstSquadActive = !firstSquadActive;
      clearSelectable();
      commandMode = -1;
      cursorY = cursorX = 0;
      statusText = "";
    }
    // Initiate return to base
    else if (keyCode == Canvas.KEY_POUND) {
      // Pound ends any attack and re-forms the squad around its leader; the recall flag then skips
      // the arrival pause.
      releaseSquad(squadIdx);
      recallRequested[squadIdx] = 1;
    }

    // Back clears the sitrep message if shown; otherwise it opens the pause menu, but only while
    // no briefing is pending or loaded.
    if (keyCode == -7 || keyCode == -11) {
      if (!GameMap.minimapReady && missionState == 2) {
        missionState = 0;
        hintText = textTable[14];
        keyCode = 0;
      } else if (!GameMap.minimapReady && missionState != 2 && !briefingShown
          && objectiveText.equals(""))
        setScreen(7);
    }
    // Camera motion based on input
    int viewportWidth = GameCanvas.canvasWidth >> 1;
    int viewportHeight = GameCanvas.canvasHeight >> 1;
    boolean moved = false;

    // Panning keys work only after the hit focus ends; while it runs the cursor is recentred.
    if (cooldownEnd < gameTime) {
      if (keyCode == -3 && cursorX > -1) {
        cursorX--;
        moved = true;
      } else if (keyCode == -4 && cursorX < 1) {
        cursorX++;
        moved = true;
      } else if (keyCode == -1 && cursorY > -1) {
        cursorY--;
        moved = true;
      } else if (keyCode == -2 && cursorY < 1) {
        cursorY++;
        moved = true;
      }
    } else
      cursorY = cursorX = 0;

    // Units move before the camera is aimed, so the camera uses this frame's positions.
    updateUnits();

    // The camera normally follows the active squad's first soldier
    short followX = playerUnits[squadBase].posX;
    short followY = playerUnits[squadBase].posY;

    // When the third slot's flags are -1 the camera follows the third soldier instead.
    if (squadSlots[squadBase + 2] != null && squadSlots[squadBase + 2].flags == -1) {
      followX = playerUnits[squadBase + 2].posX;
      followY = playerUnits[squadBase + 2].posY;
    }

    int defaultOffsetX = (GameCanvas.canvasWidth >> 1) - 20;
    int defaultOffsetY = (GameCanvas.canvasHeight >> 1) - 20;

    // Look further ahead while the squad is waiting after arrival
    if (pauseUntil != null && pauseUntil[squadIdx] > gameTime) {
      defaultOffsetX = defaultOffsetX + (GameCanvas.canvasWidth >> 1);
      defaultOffsetY = defaultOffsetY + (GameCanvas.canvasHeight >> 1);
    }

    // The target starts with the followed soldier centred and is then pushed toward the leader's
    // facing; e.g. on a 176-wide canvas facing right adds 68 px (88 - 20).
    int targetX = followX - (GameCanvas.canvasWidth >> 1);
    int targetY = followY - (GameCanvas.canvasHeight >> 1);

    // Look ahead in the direction the squad leader faces
    byte facing = 0;
    if (squadLeaders[squadIdx] != null)
      facing = squadLeaders[squadIdx].direction;

    if (facing == 0) {
      targetX = targetX + defaultOffsetX;
    } else if (facing == 1) {
      targetY = targetY - defaultOffsetY;
    } else if (facing == 2) {
      targetX = targetX - defaultOffsetX;
    } else if (facing == 3) {
      targetY = targetY + defaultOffsetY;
    }

    // The cursor pans the view by half a screen per step (cursorX/cursorY are -1,0,1).
    if (commandMode == -1 || commandMode == 0) {
      targetX += cursorX * viewportWidth;
      targetY += cursorY * viewportHeight;
    }

    // Collect the destinations visible from the panned view
    if (moved && commandMode == 0) {
      // The camera is moved to the panned target only for the search, so the numbers match the
      // panned view while the real camera still eases there below.
      int savedCameraX = cameraX;
      int savedCameraY = cameraY;
      cameraX = targetX;
      cameraY = targetY;
      clearSelectable();
      collectSelectable();
      cameraX = savedCameraX;
      cameraY = savedCameraY;
    }

    // Show the spot where a soldier was hit until the cooldown ends
    if (focusX != -1 && cooldownEnd > gameTime) {
      targetX = focusX;
      targetY = focusY;
      // The squad's arrival look-ahead is extended to 500 ms past the focus end.
      if (pauseUntil != null)
        pauseUntil[squadIdx] = cooldownEnd + 500L;
    }
    // The camera target depends on the command mode
    if (commandMode == 1) {
      if (squadSlots[squadBase] != null) {
        // The shift binds after the subtractions, so the camera closes half the remaining gap each
        // frame, e.g. from 0 toward 100 it goes 50, 75, 87.
        cameraX += squadSlots[squadBase].posX - GameCanvas.canvasWidth / 2 - cameraX >> 1;
        cameraY += squadSlots[squadBase].posY - GameCanvas.canvasHeight / 2 - cameraY >> 1;
      }
    } else if (commandMode == 2) {
      // Follow the selected target
      if (selectedIndex >= 0 && selectedIndex < selectable.length && selectable[selectedIndex] != null) {
        cameraX += selectable[selectedIndex].posX - GameCanvas.canvasWidth / 2 - cameraX >> 1;
        cameraY += selectable[selectedIndex].posY - GameCanvas.canvasHeight / 2 - cameraY >> 1;
      }
    } else {
      cameraX += targetX - cameraX >> 1;
      cameraY += targetY - cameraY >> 1;
    }
    // Clamped to the map, which spans mapWidth × 26 by mapHeight × 26 pixels.
    cameraX = cameraX < 0 ? 0 : cameraX;
    cameraX = cameraX + GameCanvas.canvasWidth > GameMap.mapWidth * 26 ? GameMap.mapWidth * 26 - GameCanvas.canvasWidth : cameraX;
    cameraY = cameraY < 0 ? 0 : cameraY;
    cameraY = cameraY + GameCanvas.canvasHeight > GameMap.mapHeight * 26 ? GameMap.mapHeight * 26 - GameCanvas.canvasHeight : cameraY;

    keyCode = 0;
  }

  /**
   * Advances squads, attacks, enemies and scripted map objects by one frame.
   */
  public static void updateUnits() {
    // Nothing moves while the minimap is open.
    if (GameMap.minimapReady)
      return;

    for (int i = 0; i < playerUnits.length; i++) {
      int squadIdx = i >> 2;
      if (targets[squadIdx] != null && i >= (squadIdx << 2) + 4)
        break;
      // Walking (1) and firing (3) fall back to standing 0, or to 2 for the first soldier of a
      // squad or when the leader object's state is non-zero; stepAlongPath and the attack code
      // below set them again while still active.
      if (playerUnits[i].frame == 1 || playerUnits[i].frame == 3) {
        playerUnits[i].frame = 0;
        if (i == 0 || i == 4 || squadLeaders[squadIdx] != null && squadLeaders[squadIdx].state != 0) {
          playerUnits[i].frame = 2;
        }
      }
      // A fallen last soldier is hidden and the one before him switches to animation 5
      if ((i == 3 || i == 7) && playerUnits[i].state < 0 && gameTime > cooldownEnd + 1000L) {
        playerUnits[i - 1].frame = 5;
        playerUnits[i - 1].speed = 0;
        playerUnits[i].visible = false;
      }
    }

    // Move squads towards their slots
    routeBlocked = false;
    boolean[] squadMoving = { false, false };
    int[] arrivedCount = { 0, 0 };

    for (int i = 0; i < squadSlots.length; i++) {
      int squadIdx = i >> 2;
      int base = squadIdx << 2;
      // Slots move only after the squad's start delay has passed.
      if (squadSlots[i] == null || !squadSlots[i].visible || squadTimers[squadIdx] > gameTime)
        continue;
      int deltaX = squadSlots[i].posX - playerUnits[i].posX;
      if (deltaX < 0)
        deltaX = -deltaX;
      int deltaY = squadSlots[i].posY - playerUnits[i].posY;
      if (deltaY < 0)
        deltaY = -deltaY;
      // A soldier counts as arrived within 7 px on both axes, or at once if its state is 0 or
      // below.
      if (deltaX <= 7 && deltaY <= 7 || playerUnits[i].state <= 0) {
        squadSlots[i].visible = false;
        playerUnits[i].direction = squadSlots[i].direction;
        playerUnits[i].frame = squadSlots[i].state != 0 ? (byte) 2 : (byte) 0;
        playerUnits[i].hits = 0;
        playerUnits[i].flags = -1;
        playerUnits[i].facing = -1;
        // arrivedCount counts this squad's slots that are empty or already reached, capped at 4.
        for (int j = base; j < base + 4; j++) {
          if ((squadSlots[j] == null || !squadSlots[j].visible) && arrivedCount[squadIdx] < 4)
            arrivedCount[squadIdx]++;
        }
        // Once two have arrived, the last two slots get flags -1, which lets them step again.
        if (arrivedCount[squadIdx] >= 2 && squadSlots[base + 2] != null) {
          squadSlots[base + 2].flags = -1;
          squadSlots[base + 3].flags = -1;
        }
        if (arrivedCount[squadIdx] >= 4) {
          squadStatus[squadIdx] = 0;

          // casevac refills the squad's supplies to 10000 (100%) and sets all four soldiers to
          // state 2, visible, with path index 0.
          if (squadSlots[i].label != null && squadSlots[i].label.equals("casevac")) {
            squadStatus[squadIdx] = 2;
            stopMusic();
            playMusic(medicMusic, 1);
            supplies[squadIdx] = 10000;
            for (int j = base; j < base + 4; j++) {
              playerUnits[j].state = 2;
              playerUnits[j].visible = true;
              playerUnits[j].hits = 0;
            }
          } else if (squadSlots[i].label != null && squadSlots[i].label.equals("sitrep")) {
            // sitrep shows its message, removes the first object with that label, saves mode 2 and
            // the mission, and returns before the slots are cleared.
            missionState = 2;
            briefingShown = false;
            hintText = textTable[3];
            for (int j = 0; j < allUnits.length; j++) {
              if (allUnits[j] == null || allUnits[j].label == null || !allUnits[j].label.equals(squadSlots[i].label))
                continue;
              allUnits[j] = null;
              break;
            }
            mode = 2;
            persistOptions(true);
            persistGame(true);
            clearSelectable();
            return;
          }
          // Normal arrival starts a one-second pause; a recall skips it.
          if (recallRequested[squadIdx] == 0)
            pauseUntil[squadIdx] = gameTime + 1000L;
          recallRequested[squadIdx] = 0;
          if (targets[squadIdx] == null)
            aggressive[squadIdx] = false;
          for (int j = base; j < base + 4; j++)
            if (squadSlots[j] != null) {
              // Soldiers snap onto their slots with 0 or 1 px jitter in x and -1 or 0 px in y, and
              // the slots are freed.
              playerUnits[j].posX = (short) (squadSlots[j].posX + (random.nextInt() & 1));
              playerUnits[j].posY = (short) (squadSlots[j].posY + (random.nextInt() & 1) - 1);
              playerUnits[j].direction = squadSlots[j].direction;
              playerUnits[i].frame = squadSlots[j].state != 0 ? (byte) 2 : (byte) 0;
              squadSlots[j] = null;
            }

          statusText = "";
          return;
        }
      }

      // A pending slot marks the squad as moving, which keeps it out of the attack code below.
      squadMoving[squadIdx] = true;
      if (squadSlots[i].flags <= 0) {
        int dx = playerUnits[i].posX - squadSlots[base].posX;
        int dy = playerUnits[i].posY - squadSlots[base].posY;
        if (dx < 0)
          dx = -dx;
        if (dy < 0)
          dy = -dy;

        if ((dx <= 7 && dy <= 7 || squadSlots[i].hits == 0) && i != 4)
          squadSlots[i].hits = 0;

        // Wait while the soldier ahead is still close and moving
        boolean proceed = true;
        // Soldiers 0 and 4 lead their squads and never wait for anyone ahead.
        if (i > 0 && i != 4) {
          int gapX = playerUnits[i - 1].posX - playerUnits[i].posX;
          int gapY = playerUnits[i - 1].posY - playerUnits[i].posY;
          if (gapX < 0)
            gapX = -gapX;
          if (gapY < 0)
            gapY = -gapY;
          if (gapX < 26 && gapY < 26 && playerUnits[i - 1].hits != 0)
            proceed = false;
        }
        // A soldier steps only while the squad's last soldier has a non-negative path index and a
        // slot, or while the squad has a target.
        if (proceed && (playerUnits[base + 3].hits >= 0 && squadSlots[base + 3] != null || targets[squadIdx] != null))
          stepAlongPath(playerUnits[i], i);
      }
    }

    // Squads standing still fight their target
    for (int squads = 0; squads < 2; squads++) {
      // A squad fights only with no slot pending; members face the target, and without aggressive
      // only the first two take part.
      if (!squadMoving[squads] && targets[squads] != null) {
        byte moveDirection = directionOf(targets[squads].posX - playerUnits[squads << 2].posX,
            targets[squads].posY - playerUnits[squads << 2].posY);

        for (int squadMembers = 0; squadMembers < 4; squadMembers++) {
          if (squadMembers >= 2 && !aggressive[squads])
            continue;
          playerUnits[(squads << 2) + squadMembers].direction = moveDirection;
          // The rear two fire only while the last soldier's state is not negative.
          if (squadMembers < 2 || playerUnits[(squads << 2) + 3].state >= 0)
            playerUnits[(squads << 2) + squadMembers].frame = 3;
        }

        boolean lineTested = false;
        // Once per AI interval the line to the target is tested: blocked sets it to 10 or 5 by
        // attack type, clear sets 1, which is below 5, so the check further down marks the enemy
        // down in the same frame.
        if (targets[squads] != null && gameTime > nextAiTick + 1000L) {
          if (!isPathClear(playerUnits[squads << 2], targets[squads].posX, targets[squads].posY, squads, false)) {
            if (targets[squads].state > 0 && targets[squads].state != 10)
              targets[squads].state = (byte) (aggressive[squads] ? 10 : 5);
          } else if (targets[squads].state > 0)
            targets[squads].state = 1;
          lineTested = true;
        }

        // Supplies drain by frameDelta / 10 each frame plus three quarters of that when
        // aggressive, e.g. a 40 ms frame costs 4, or 7 (4 + 3).
        int interval = (int) (frameDelta / 10L);
        supplies[squads] -= interval;

        if (!aggressive[squads])
          statusText = textTable[11];
        else {
          supplies[squads] -= (interval * 3 >> 2);
          statusText = textTable[12];
        }
        // Running out ends the attack; otherwise a target whose state fell below 5 on an AI update
        // is marked down (state -10, frame 4) and the squad re-forms.
        if (supplies[squads] <= 0) {
          supplies[squads] = 0;
          statusText = textTable[13];
          releaseSquad(squads);
        } else if (targets[squads].state < 5 && lineTested) {
          targets[squads].state = -10;
          targets[squads].frame = 4;
          releaseSquad(squads);
          stopMusic();
          playMusic(enemyDownMusic, 1);
        }
      }
    }

    // First soldier of the active squad; area triggers measure from it.
    int activeBase = (firstSquadActive ? 0 : 1) << 2;
    boolean aiTick = false;
    // The AI runs at most once per second of game time; releaseSquad pushes nextAiTick so the next
    // tick comes 2 s later.
    if (gameTime > nextAiTick + 1000L) {
      aiTick = true;
      nextAiTick = gameTime;

      if (missionState == 1)
        missionState = 0;
    }
    boolean noEnemiesLeft = true;
    // Handle briefings, area triggers and enemies
    for (int idx = 0; idx < allUnits.length; idx++) {
      ActorData unit = allUnits[idx];
      // Only visible objects of kinds 5, 6 and 1 are handled here.
      if (unit == null || !unit.visible || unit.kind == 2 || unit.kind == 0)
        continue;

      if (unit.kind == 5) {
        boolean squadsIdle = true;

        // A briefing waits until no slot of either squad is pending.
        for (int j = 0; j < squadSlots.length; j++)
          if (squadSlots[j] != null)
            squadsIdle = false;

        // Returning here ends the whole update for this frame, enemies included.
        if (screen == 7)
          return;
        // A briefing takes three frames: first briefingShown is set and the screen repainted, next
        // the soldier sprites are dropped and its two lines read from pack0.txt at the line
        // numbers in frame and state, and last the dialog opens via briefingIndex.
        if (objectiveText.equals("") && !briefingShown && squadsIdle) {
          briefingShown = true;
          midlet.canvas.repaint();
          midlet.canvas.serviceRepaints();
          return;
        }
        if (briefingShown && squadsIdle) {
          shakeLevel = 0;
          soldierSprites = null;
          String[] bodyLines = loadText(textPath + "pack0.txt", unit.frame, 1);
          String[] captionLines = { "" };
          if (unit.state >= 0)
            captionLines = loadText(textPath + "pack0.txt", unit.state, 1);
          objectiveText = bodyLines[0];
          subtitleText = captionLines[0];
          briefingShown = false;
          return;
        }
        if (squadsIdle && !briefingShown) {
          briefingIndex = idx;
          hintText = "";
          staticUntil = gameTime + 1200L;
          clearSelectable();
          commandMode = -1;
          allUnits[idx].visible = false;
          // A portrait is shown only when the object's state is 0 or more, the same test that
          // loaded the caption.
          if (allUnits[idx].state >= 0)
            portrait = faceImage;
        }
      } else if (unit.kind == 6) {
        // Fires when the active squad's first soldier is within flags cells of the object on both
        // axes, e.g. flags 2 reaches up to 77 px away since 77 / 26 = 2.
        int deltaX = playerUnits[activeBase].posX - unit.posX;
        int deltaY = playerUnits[activeBase].posY - unit.posY;
        if (deltaX < 0)
          deltaX = -deltaX;
        if (deltaY < 0)
          deltaY = -deltaY;
        deltaX /= 26;
        deltaY /= 26;
        if (deltaX <= unit.flags && deltaY <= unit.flags) {
          triggerEvent(unit.text);
          unit.visible = false;
        }
      } else if (unit.kind == 1 && unit.state > -10) {
        noEnemiesLeft = false;
        // Only enemies with bit 0 of flags act; drawWorld sets that bit when drawing them, so
        // enemies start acting after first appearing on screen.
        if (aiTick && (unit.flags & 1) != 0)
          updateEnemy(unit);
        // Bits 1-2 of flags name the watched squad: 2 means squad 0, any other value squad 1;
        // watchedBase becomes soldier 2 or 6, which the enemy faces, and it shoots at soldier 3 or
        // 7.
        if ((unit.flags & 6) != 0) {
          int watchedBase = unit.flags & 6;
          if (watchedBase != 2)
            watchedBase = 6;
          int deltaX = playerUnits[watchedBase].posX - unit.posX;
          int deltaY = playerUnits[watchedBase].posY - unit.posY;
          int dx = deltaX;
          int dy = deltaY;
          if (dx < 0)
            dx = -dx;
          if (dy < 0)
            dy = -dy;
          if (dx > dy)
            unit.direction = (byte) (deltaX > 0 ? 0 : 2);
          else
            unit.direction = (byte) (deltaY < 0 ? 1 : 3);

          // Firing needs an AI tick, more than 7 s since the last hit focus ended, an enemy not in
          // state 10 and a squad not attacking aggressively; a clear line then downs the watched
          // squad's last soldier.
          if (aiTick && gameTime - cooldownEnd > 7000L && unit.state != 10 && !aggressive[watchedBase >> 2]) {
            unit.frame = 3;
            if (isPathClear(unit, playerUnits[watchedBase + 1].posX, playerUnits[watchedBase + 1].posY, watchedBase >> 2, false)) {
              flashUntil = gameTime + 1000L;
              // If either squad's last soldier was already down, this hit fails the mission.
              if (playerUnits[3].state == -1 || playerUnits[7].state == -1)
                pendingResult = 2;

              playerUnits[watchedBase + 1].state = -1;

              stopMusic();
              playMusic(troopDownMusic, 1);
              System.out.println("Play troop midi");

              // The camera shows the shooter for 2 s, centred the same way as the normal camera
              // target.
              focusX = unit.posX - (GameCanvas.canvasWidth >> 1);
              focusY = unit.posY - (GameCanvas.canvasHeight >> 1);
              cooldownEnd = gameTime + 2000L;
            }
          } else if (unit.state == 10 || aggressive[watchedBase >> 2])
            unit.frame = 2;
        }
      }
    }

    // The trigger fires once no enemies are left
    if (trigger != null) {
      // The trigger's text event fires once no enemy is left, provided the trigger's frame is 0.
      if (trigger.frame == 0 && noEnemiesLeft)
        triggerEvent(trigger.text);
    }
  }

  /**
   * Invoked when a scripted trigger fires (switches, alarms, etc.).
   * @param eventName name of the event defined in the map script
   */
  public static void triggerEvent(String eventName) {
    // "stage" clears the stage: e.g. stageIndex 2 raises maxStage to at least 4 so the next stage
    // is listed, capped at 6; mode 1 is saved and the success result queued.
    if (eventName.equals("stage")) {
      stopMusic();
      playMusic(successMusic, 1);

      if (stageIndex + 2 > maxStage)
        maxStage = stageIndex + 2;

      if (maxStage > 6)
        maxStage = 6;
      mode = 1;
      persistOptions(true);
      pendingResult = 1;
    } else
      for (int i = 0; i < allUnits.length; i++) {
        // Every object labelled with the event name toggles visibility; empty or missing labels
        // never match.
        if (allUnits[i] == null || allUnits[i].label == null || !allUnits[i].label.equals(eventName) || allUnits[i].label.equals(""))
          continue;
        allUnits[i].visible = !allUnits[i].visible;
        // A kind-3 object becomes the tracked trigger and, when hidden, fires its own text event;
        // showing a kind-0 "grenades" object gives both squads a grenade.
        if (allUnits[i].kind == 3) {
          trigger = allUnits[i];
          if (!allUnits[i].visible)
            triggerEvent(allUnits[i].text);
        } else if (allUnits[i].kind == 0 && allUnits[i].label.equals("grenades") && allUnits[i].visible)
          grenades[0] = grenades[1] = 1;
      }
  }

  /**
   * Ends the attack of the specified squad and re-forms it around its leader.
   * @param squadIndex zero-based squad id (0 = first squad, 1 = second)
   */
  public static void releaseSquad(int squadIndex) {
    int otherSquad = 1 - squadIndex;

    // Reset the enemy engaged by this squad unless the other squad fights it too
    if (targets[squadIndex] != null) {
      // The enemy returns to state 1 only if it is not down and the other squad is not engaging
      // the same enemy.
      if (targets[squadIndex].state > -10 && (targets[otherSquad] == null || targets[otherSquad] != targets[squadIndex]))
        targets[squadIndex].state = 1;
      targets[squadIndex] = null;
    }
    // The squad re-forms around its leader at once, with no start delay, only when that leader's
    // state is 0.
    if (squadLeaders[squadIndex] != null && squadLeaders[squadIndex].state == 0)
      placeFormation(squadLeaders[squadIndex], squadIndex << 2, true);

    // The next AI tick is pushed to 2 s from now.
    nextAiTick = gameTime + 1000L;
    blockedAt[squadIndex][1] = blockedAt[squadIndex][0] = -1;
  }

  /**
   * Updates an enemy: handles a grenade hit, spots squads in range and turns towards them.
   * @param enemyData the enemy to update
   */
  public static void updateEnemy(ActorData enemyData) {
    // A grenade-marked enemy is destroyed: tile 39 goes into the second layer of baseTiles at its
    // cell, e.g. cell (3,2) on a 20×15 map is index 3 + 40 + 300 = 343, and the squad whose
    // grenades is -1 loses it and re-forms.
    if ((enemyData.flags & 0x20) != 0) {
      shakeLevel = 64;
      int cellX = enemyData.posX / 26;
      int cellY = enemyData.posY / 26;
      GameMap.baseTiles[cellX + cellY * GameMap.mapWidth + GameMap.mapWidth * GameMap.mapHeight] = 39; // crater
      enemyData.state = -10;
      int index = grenades[0] == -1 ? 0 : 1;
      grenades[index] = 0;
      releaseSquad(index);
      return;
    }
    // An enemy in state 10 only holds frame 2.
    if (enemyData.state > 1 && enemyData.state == 10) {
      enemyData.frame = 2;
      return;
    }

    if ((enemyData.flags & 1) != 0) {
      boolean spotted = false;
      boolean watchSet = false;
      // Each squad is measured from its second soldier (1 or 5); within 208 px, eight cells, on
      // both axes the enemy has spotted it.
      for (int i = 0; i < 2; i++) {
        int distX = playerUnits[(i << 2) + 1].posX - enemyData.posX;
        int distY = playerUnits[(i << 2) + 1].posY - enemyData.posY;
        if (distX < 0)
          distX = -distX;
        if (distY < 0)
          distY = -distY;
        if (distX < 208 && distY < 208) {
          spotted = true;
          boolean alerted = (enemyData.flags & 6) != 0;
          // An already alerted enemy stops here about half the time, leaving updateEnemy unchanged
          // for this tick.
          if (random.nextInt() > 0 && alerted)
            return;
          // 2 << i is 2 for squad 0 and 4 for squad 1, the latter mapped to 6, so sight is tested
          // to soldier 3 or 7.
          int watchedBase = 2 << i;
          if (watchedBase != 2)
            watchedBase = 6;
          // A clear line replaces the watch bits with (i+1) << 1, i.e. 2 or 4, but only for the
          // first squad found; a blocked line just adds the bits, so both squads can give 6.
          if (isPathClear(enemyData, playerUnits[watchedBase + 1].posX, playerUnits[watchedBase + 1].posY, watchedBase >> 2, false)) {
            if (!watchSet) {
              enemyData.flags &= 0xf9;
              enemyData.flags |= (byte) ((i + 1) << 1);
              watchSet = true;
            }
          } else if (!watchSet)
            enemyData.flags |= (byte) ((i + 1) << 1);
          // The enemy turns toward the squad's first soldier along the larger axis.
          enemyData.facing = -1;
          int deltaX = playerUnits[i].posX - enemyData.posX;
          int deltaY = playerUnits[i].posY - enemyData.posY;
          int absX = deltaX;
          int absY = deltaY;
          if (absX < 0)
            absX = -absX;
          if (absY < 0)
            absY = -absY;
          if (absX > absY)
            enemyData.direction = (byte) (deltaX > 0 ? 0 : 2);
          else
            enemyData.direction = (byte) (deltaY < 0 ? 1 : 3);
        }
      }
      // With no squad in range the watch bits are cleared, so the enemy stops aiming and firing.
      if (!spotted)
        enemyData.flags &= 0xf9;
    }
  }

  /**
   * Clears the cached list of selectable objects.
   */
  public static void clearSelectable() {
    // Empties the four choices and drops the highlight.
    for (int i = 0; i < selectable.length; i++)
      selectable[i] = null;
    selectedIndex = -1;
  }

  /**
   * Collects the on-screen objects that can be picked: enemies while targeting, otherwise
   * destinations the squad can reach with a short path.
   */
  public static void collectSelectable() {
    if (allUnits == null)
      return;
    clearSelectable();
    int squad = firstSquadActive ? 0 : 1;
    int base = squad << 2;
    // selectType 1 finds enemies with state above 0; 2 finds destinations, i.e. kind-2 objects and
    // kind-0 objects labelled sitrep or casevac.
    int selectType = commandMode == 2 ? 1 : 2;
    int found = 0;
    int minY = cameraY;
    int minX = cameraX;
    int maxY = cameraY + GameCanvas.canvasHeight;
    int maxX = cameraX + GameCanvas.canvasWidth;
    // Destinations get two passes, the second with a 15 px wider margin, so on-screen ones are
    // numbered before those just off the edge.
    int iterations = selectType == 2 ? 2 : 1;
    ActorData[] sides = new ActorData[4];
    for (int w = 0; w < iterations && found < selectable.length; w++) {
      // Second pass (and enemy search) looks slightly beyond the screen edges
      if (w == 1 || selectType == 1) {
        minY -= 15;
        minX -= 15;
        maxY += 15;
        maxX += 15;
      }
      for (int j = 0; j < allUnits.length; j++) {
        if (allUnits[j] == null)
          continue;
        boolean skip = false;
        // Objects picked in the first pass are not added again in the second.
        for (int i = 0; i < found; i++)
          if (selectable[i] != null && selectable[i].equals(allUnits[j])) {
            skip = true;
            break;
          }
        if (skip
            || (allUnits[j].kind != selectType && (selectType != 2 || allUnits[j].kind != 0 || (!allUnits[j].label.equals("sitrep") && !allUnits[j].label.equals("casevac")))))
          continue;
        if (selectType == 1 && allUnits[j].state <= 0)
          continue;
        if (allUnits[j].posX <= minX || allUnits[j].posY <= minY || allUnits[j].posX >= maxX || allUnits[j].posY >= maxY)
          continue;

        if (selectType == 2) {
          // Try a path to the destination and skip it if it is too long
          int pathLength = -1;
          ActorData savedLeader = squadLeaders[squad];
          // Trial run: the object is put in the squad's first slot, a formation is placed at its
          // first free neighbour and the planned path length read, then the path, leader and slots
          // are put back.
          squadSlots[base] = allUnits[j];
          findFreeSides(sides);
          int idx = 0;
          while (idx < sides.length && sides[idx] == null)
            idx++;
          if (idx == sides.length) {
            squadSlots[base] = null;
            continue;
          }
          placeFormation(sides[idx], base, false);
          if (paths != null) {
            pathLength = paths[squad].size();
            paths[squad].removeAllElements();
          }
          squadLeaders[squad] = savedLeader;
          for (int squadMembers = base; squadMembers < base + 4; squadMembers++) {
            if (squadSlots[squadMembers] != null)
              squadSlots[squadMembers] = null;
          }
          // Destinations whose planned path is longer than 13 cells are not offered.
          if (pathLength > 13 || pathLength == -1)
            continue;
        }
        selectable[found] = allUnits[j];
        // The choice number goes into frame, 2, 4, 6 or 8 for the first to fourth entry, and is
        // the key the player presses.
        selectable[found].frame = (byte) ((found + 1) << 1);
        selectable[found].state = allUnits[j].state;
        found++;
        if (found >= selectable.length)
          break;
      }
    }
    // In target mode the first enemy starts highlighted.
    if (commandMode == 2)
      selectedIndex = 0;
  }

  /**
   * Fills the given array with the free cells around the chosen destination, labelled with
   * the numpad keys 6, 2, 4 and 8.
   * @param sides output array that will receive the free sides
   */
  public static void findFreeSides(ActorData[] sides) {
    // The anchor is the active squad's first slot, where updateGame stored the chosen destination.
    ActorData anchor = squadSlots[firstSquadActive ? 0 : 4];

    if (anchor == null || sides == null)
      return;
    for (int i = 0; i < sides.length; i++)
      sides[i] = null;
    // Key numbers for the right, up, left and down neighbours, matching the phone keypad's 6, 2,
    // 4, 8 layout.
    byte[] sideKeys = new byte[] { 6, 2, 4, 8 };
    int gridX = anchor.posX / 26;
    int gridY = anchor.posY / 26;
    for (int i = 0; i < sides.length; i++) {
      // Neighbour index clamped into the collision array; a spot is offered only when it has no
      // collision flag and its second-layer tile is not 0x3f.
      int offset = gridX + dirDx[i] + (gridY + dirDy[i]) * GameMap.mapWidth;
      if (offset < 0)
        offset = 0;
      if (offset >= GameMap.collisionFlags.length)
        offset = GameMap.collisionFlags.length - 1;
      if (GameMap.collisionFlags[offset] == 0 && GameMap.baseTiles[offset + GameMap.mapWidth * GameMap.mapHeight] != 0x3f) {
        sides[i] = new ActorData();
        sides[i].frame = sideKeys[i];
        sides[i].posX = (short) (anchor.posX + 26 * dirDx[i]);
        sides[i].posY = (short) (anchor.posY + 26 * dirDy[i]);
        // Each spot faces back toward the destination, e.g. the right neighbour faces left (0 + 2
        // = 2) and the up neighbour down (1 + 2 = 3).
        sides[i].direction = (byte) ((i + 2) % 4);
        // State and label are copied from the destination; placeFormation reads the state to
        // choose the formation shape.
        sides[i].state = anchor.state;
        sides[i].label = anchor.label;
      } else {
        sides[i] = null;
      }
    }
  }

  /**
   * Lays out attack positions in a line from the squad's first soldier, unless the leader's
   * state is non-zero.
   * @param leader   leader of the squad
   * @param target   the attacked enemy
   * @param squadIdx index of the squad's first soldier
   */
  public static void formSquad(ActorData leader, ActorData target, int squadIdx) {
    int squadId = squadIdx >> 2;
    // Aggressive attacks place four slots, others two, and only two when the last soldier is
    // hidden.
    int slotCount = aggressive[squadId] ? 4 : 2;
    if (!playerUnits[squadIdx + 3].visible)
      slotCount = 2;
    boolean blockFormation = false;
    if (leader != null)
      blockFormation = leader.state != 0;
    // No slots are placed when the leader object's state is non-zero.
    if (!blockFormation) {
      byte facing = playerUnits[squadIdx].direction;
      // The line runs across the first soldier's facing, away from where the second soldier
      // stands; e.g. facing up with soldier 1 to the right, it runs left.
      if (facing != 0 && facing != 2) {
        if (playerUnits[squadIdx + 1].posX > playerUnits[squadIdx].posX)
          lastDirection[squadId] = 2;
        else
          lastDirection[squadId] = 0;
      } else if (playerUnits[squadIdx + 1].posY > playerUnits[squadIdx].posY)
        lastDirection[squadId] = 1;
      else
        lastDirection[squadId] = 3;

      for (int i = 0; i < slotCount; i++) {
        squadSlots[squadIdx + i] = new ActorData();
        // Slot i lies i × 15 px along the line plus 5 px in x, and even slots shift 3 px sideways;
        // e.g. a line to the right puts slot 0 at (+5, +3) and slot 1 at (+20, 0).
        squadSlots[squadIdx + i].posX = (short) (playerUnits[squadIdx].posX + i * dirDx[lastDirection[squadId]] * 15 + 5
            + (1 - (i & 1)) * dirDy[lastDirection[squadId]] * 3);
        squadSlots[squadIdx + i].posY = (short) (playerUnits[squadIdx].posY + i * dirDy[lastDirection[squadId]] * 15
            + (1 - (i & 1)) * dirDx[lastDirection[squadId]] * 3);
        squadSlots[squadIdx + i].hits = 0;
      }
    }
  }

  /**
   * Positions squad members in a formation relative to a leader unit and plans the path there.
   * @param leader    leader used as pivot point
   * @param squadBase first unit index of the squad lane
   * @param noDelay   true to let the squad start moving without the short delay
   */
  public static void placeFormation(ActorData leader, int squadBase, boolean noDelay) {
    if (leader == null)
      return;

    short leaderX = leader.posX;
    short leaderY = leader.posY;
    // A leader with non-zero state gets a 2×2 block, otherwise a line.
    boolean blockFormation = leader.state != 0;
    byte leaderDirection = leader.direction;
    if (blockFormation) {
      // Two by two around the leader
      for (int i = 0; i < 4; i++) {
        int squadIdx = squadBase + i;
        squadSlots[squadIdx] = new ActorData();
        squadSlots[squadIdx].posX = leaderX;
        squadSlots[squadIdx].posY = (short) (leaderY + 10);
        // Block offsets: slot 0 at (+12, +6), 1 at (+12, +18), 2 at (0, +6) facing the opposite
        // way, 3 at (0, +18).
        squadSlots[squadIdx].posX += 12 - (i >> 1) * 12;
        squadSlots[squadIdx].posY += (i & 1) * 12 - 4;
        squadSlots[squadIdx].direction = leaderDirection;
        squadSlots[squadIdx].hits = 0;
        squadSlots[squadIdx].label = leader.label;
        if (i == 2)
          squadSlots[squadIdx].direction += 2;
        squadSlots[squadIdx].direction &= 3;
        squadSlots[squadIdx].state = 1;
        squadSlots[squadIdx].frame = leader.frame;
      }
    } else {
      // In a line across the leader's facing, on the side that is blocked
      int nextDirection = leaderDirection + 1 & 3;
      int previousDirection = leaderDirection - 1 & 3;
      // The leader is moved one cell plus a pixel ahead to test the side cell there; the shift is
      // undone near the end of the method.
      leader.posX += dirDx[leaderDirection] * 26 + 1;
      leader.posY += dirDy[leaderDirection] * 26 + 1;
      int gridX = leader.posX / 26;
      int gridY = leader.posY / 26;
      int cell = gridX + dirDx[nextDirection] + (gridY + dirDy[nextDirection]) * GameMap.mapWidth;
      if (cell < 0)
        cell = 0;
      if (cell >= GameMap.collisionFlags.length)
        cell = GameMap.collisionFlags.length - 1;
      // E.g. facing right, the line runs upward when the cell above the spot ahead is blocked,
      // otherwise downward.
      int lineDirection = GameMap.collisionFlags[cell] != 0 ? nextDirection : previousDirection;
      for (int i = 0; i < 4; i++) {
        int squadIdx = squadBase + i;
        squadSlots[squadIdx] = new ActorData();
        // Slots sit 12 px apart from one step behind the leader to two steps ahead (i - 1 runs
        // -1..2), then shift by (9, 19).
        squadSlots[squadIdx].posX = (short) (leaderX + 12 * dirDx[lineDirection] * (i - 1));
        squadSlots[squadIdx].posY = (short) (leaderY + 12 * dirDy[lineDirection] * (i - 1));
        squadSlots[squadIdx].posX += 9;
        squadSlots[squadIdx].posY += 19;
        squadSlots[squadIdx].direction = leaderDirection;
        squadSlots[squadIdx].hits = 0;
        squadSlots[squadIdx].frame = leader.frame;
      }
    }

    // Keep the slots inside the map
    for (int i = 0; i < 4; i++) {
      int squadIdx = squadBase + i;
      if (squadSlots[squadIdx] != null) {
        // Slots nearer than 31 px to an edge are pulled 31..34 px inside it.
        if (squadSlots[squadIdx].posX < 31)
          squadSlots[squadIdx].posX = (short) (31 + (random.nextInt() & 3));
        else if (squadSlots[squadIdx].posX > GameMap.mapWidth * 26 - 31)
          squadSlots[squadIdx].posX = (short) (GameMap.mapWidth * 26 - (random.nextInt() & 3) - 31);
        if (squadSlots[squadIdx].posY < 31)
          squadSlots[squadIdx].posY = (short) (31 + (random.nextInt() & 3));
        else if (squadSlots[squadIdx].posY > GameMap.mapHeight * 26 - 31)
          squadSlots[squadIdx].posY = (short) (GameMap.mapHeight * 26 - (random.nextInt() & 3) - 31);
      }
    }
    int squadId = squadBase >> 2;
    // The leader is recorded for the squad and its earlier forward shift is undone.
    squadLeaders[squadId] = leader;
    squadLeaders[squadId].posX -= dirDx[leader.direction] * 26 + 1;
    squadLeaders[squadId].posY -= dirDy[leader.direction] * 26 + 1;
    // Unless noDelay is set, the squad waits 800 ms before its slots start moving.
    if (!noDelay)
      squadTimers[squadId] = gameTime + 800L;
    squadStatus[squadId] = -1;
    paths[squadId].removeAllElements();
    // The path runs from the first soldier to its own slot, and all four soldiers of the squad
    // follow this one path.
    buildPath(squadId, playerUnits[squadBase].posX, playerUnits[squadBase].posY, squadSlots[squadBase].posX, squadSlots[squadBase].posY);
  }

  /**
   * Traces a straight line between two grid cells to test for blockers.
   * @param data             unit performing the check
   * @param targetX          destination X position (pixels)
   * @param targetY          destination Y position (pixels)
   * @param lineOfSightIndex index of the squad whose blocked position is recorded
   * @param doBreakWalls     ignore all obstacles if true
   * @return true if the destination cell is reached, false if an obstruction blocks the line
   */
  public static boolean isPathClear(ActorData data, int targetX, int targetY, int lineOfSightIndex, boolean doBreakWalls) {
    // Determine destination grid cell
    int destX = targetX / 26 * 26;
    int destY = targetY / 26 * 26;

    int positionX = data.posX / 26 * 26;
    int positionY = data.posY / 26 * 26;
    // Steps are in pixels, one per cell of distance per iteration, e.g. from cell (2,2) to (6,4)
    // the step is (4,2), so the cells along the straight line are visited until the end cell.
    int dX = (destX - positionX) / 26; // step per iteration
    int dY = (destY - positionY) / 26;
    int tMoveX = positionX;
    int tMoveY = positionY;
    int cX = tMoveX / 26;
    int cY = tMoveY / 26;
    int endX = destX / 26;
    int endY = destY / 26;
    int startX = cX;
    int startY = cY;

    while (cX != endX || cY != endY) {
      tMoveX += dX;
      tMoveY += dY;
      cX = tMoveX / 26;
      cY = tMoveY / 26;
      // Reaching the end cell succeeds; the end cell itself is never tested.
      if (cX == endX && cY == endY)
        return true;
      int idx = cX + cY * GameMap.mapWidth;
      // Leaving the map counts as blocked.
      if (idx < 0 || idx >= GameMap.collisionFlags.length)
        return false;
      if (GameMap.collisionFlags[idx] != 0) {
        int distX = cX - startX;
        int distY = cY - startY;
        if (distX < 0)
          distX = -distX;
        if (distY < 0)
          distY = -distY;
        // Low obstacles next to the shooter do not block
        if (distX <= 2 && distY <= 2 || doBreakWalls) {
          byte tile = GameMap.baseTiles[idx + GameMap.mapWidth * GameMap.mapHeight];
          if ((tile > 29 && tile < 63) || tile == -1 || doBreakWalls)
            continue;
        }
        // The blocking cell's far corner is stored for the squad as the muzzle-flash point, e.g.
        // cell (5,3) gives (156, 104).
        blockedAt[lineOfSightIndex][0] = (cX + 1) * 26;
        blockedAt[lineOfSightIndex][1] = (cY + 1) * 26;
        return false;
      }
    }

    // The loop ends without returning only when start and end share a cell, so a target in the
    // same cell is reported as not clear.
    return false;
  }

  /**
   * Builds a greedy path of map cells from the start to the destination, at most 16 steps long.
   * The cells are appended to the path vector of the given slot.
   * @param pathIndex      target path slot / lane index
   * @param sourceX        starting X position (pixels)
   * @param sourceY        starting Y position (pixels)
   * @param destinationX   destination X position (pixels)
   * @param destinationY   destination Y position (pixels)
   */
  public static void buildPath(int pathIndex, int sourceX, int sourceY, int destinationX, int destinationY) {
    int sX = sourceX / 26;
    int sY = sourceY / 26;
    int eX = destinationX / 26;
    int eY = destinationY / 26;
    // Cells are stored as x + y × mapWidth, e.g. (3,2) on a 20-wide map is 43; stepAlongPath
    // decodes them with % and /.
    int s = sX + sY * GameMap.mapWidth;
    int e = eX + eY * GameMap.mapWidth;

    while (s != e) {
      int bestDistance = Integer.MAX_VALUE;
      int bestDir = -1;
      // Pick the free neighbour closest to the destination that is not on the path yet
      for (int i = 0; i < 8; i++) {
        int j = sX + dirs8Dx[i] + (sY + dirs8Dy[i]) * GameMap.mapWidth;
        if (j < 0)
          j = 0;
        else if (j >= GameMap.collisionFlags.length)
          j = GameMap.collisionFlags.length - 1;
        // Only neighbours without a collision flag count; indices outside the array are clamped to
        // its ends.
        if (GameMap.collisionFlags[j] != 0)
          continue;
        int lenX = eX - (sX + dirs8Dx[i]);
        int lenY = eY - (sY + dirs8Dy[i]);
        boolean notOnPath = true;
        for (int k = 0; k < paths[pathIndex].size(); k++) {
          if (((Character) paths[pathIndex].elementAt(k)).charValue() != j)
            continue;
          notOnPath = false;
          break;
        }
        // The neighbour nearest the destination by squared distance wins, and on a tie the earlier
        // entry in dirs8 order is kept.
        if (lenX * lenX + lenY * lenY < bestDistance && notOnPath) {
          bestDistance = lenX * lenX + lenY * lenY;
          bestDir = i;
        }
      }
      // With no candidate, direction 0 (right) is taken anyway.
      if (bestDir < 0)
        bestDir = 0;
      else if (bestDir > dirs8Dx.length)
        bestDir = dirs8Dx.length - 1;
      sX += dirs8Dx[bestDir];
      sY += dirs8Dy[bestDir];
      s = sX + sY * GameMap.mapWidth;
      // Cell indices are stored as chars, so they are limited to 65535; the path stops after 16
      // cells even if the destination is not reached.
      paths[pathIndex].addElement(new Character((char) s));
      if (paths[pathIndex].size() > 15)
        break;
    }
  }

  /**
   * Advances a unit along its stored path towards the next checkpoint.
   * @param data      unit data supplying position history
   * @param unitIdx   index of the unit; the path of its squad is used
   */
  public static void stepAlongPath(ActorData data, int unitIdx) {
    // Frame 1 is the walk animation; a soldier in frame 5 keeps it and gets a clock-based speed
    // instead.
    if (data.frame != 5)
      data.frame = 1;
    else
      data.speed = (byte) (System.currentTimeMillis() >> 7);

    int targetX, targetY, distX, distY, fromX, fromY;
    // The target is the current path cell's centre while hits indexes the path, then the soldier's
    // own slot, otherwise it stays put; a negative hits also stays put.
    if (data.hits < 0) {
      targetX = data.posX;
      targetY = data.posY;
    } else if (data.hits < paths[unitIdx >> 2].size()) {
      char cell = ((Character) paths[unitIdx >> 2].elementAt(data.hits)).charValue();
      // Cell index back to its centre pixel, e.g. 43 on a 20-wide map is cell (3,2), centre (91,
      // 65).
      targetX = cell % GameMap.mapWidth * 26 + 13;
      targetY = cell / GameMap.mapWidth * 26 + 13;
      distX = targetX - data.posX;
      distY = targetY - data.posY;
      fromX = targetX;
      fromY = targetY;
      // Close enough to the cell centre: go on to the next cell
      if (distX * distX + distY * distY < 30) {
        // Within about 5.5 px (squared distance under 30) the soldier moves on to the next cell
        // and turns toward it.
        data.hits++;
        if (data.hits >= paths[unitIdx >> 2].size())
          return;
        cell = ((Character) paths[unitIdx >> 2].elementAt(data.hits)).charValue();
        targetX = cell % GameMap.mapWidth * 26 + 13;
        targetY = cell / GameMap.mapWidth * 26 + 13;
        data.direction = directionOf(targetX - fromX, targetY - fromY);
      }
    } else if (squadSlots[unitIdx] != null) {
      targetX = squadSlots[unitIdx].posX;
      targetY = squadSlots[unitIdx].posY;
      data.direction = directionOf(targetX - data.posX, targetY - data.posY);
    } else {
      targetX = data.posX;
      targetY = data.posY;
    }

    int dx = targetX - data.posX;
    int dy = targetY - data.posY;
    int xStep = 0;
    int yStep = 0;

    if (dx != 0)
      xStep = dx > 0 ? 1 : -1;

    if (dy != 0)
      yStep = dy > 0 ? 1 : -1;

    // Each axis moves 5 px per frame toward the target whatever the distance, so x and y move
    // independently.
    int stepSize = 5;
    xStep *= stepSize;
    yStep *= stepSize;

    data.posX += xStep;
    data.posY += yStep;
  }

  /**
   * Converts a movement vector to one of the four cardinal directions.
   * @param dx relative x movement
   * @param dy relative y movement
   * @return direction ordinal (0=right,1=up,2=left,3=down)
   */
  public static byte directionOf(int dx, int dy) {
    int absX = dx >= 0 ? dx : -dx;
    int absY = dy >= 0 ? dy : -dy;
    // Ties go to the vertical direction, e.g. (5,-5) gives 1 (up) and (0,0) gives 3 (down).
    return (byte) (absX > absY ? (dx > 0 ? 0 : 2) : (dy < 0 ? 1 : 3));
  }

  /**
   * Sets the active menu screen and loads the associated list of strings.
   * @param screenIndex index within {@link #screenLineCounts}
   */
  public static void setScreen(int screenIndex) {
    // Out-of-range indices, -1 for gameplay included, only clear the labels and do not change
    // screen.
    if (screenIndex < 0 || screenIndex >= GameScreen.screenLineCounts.length) {
      titleText = "";
      hintText = "";
      if (screenIndex == -1 && screenState == 4)
        hintText = textTable[14];
      return;
    }
    screen = screenIndex;
    // The stage list is built from labels: row 0 uses textTable[20], later rows textTable[8] plus
    // the row number, e.g. maxStage 3 gives three rows.
    if (screen == 5) {
      menuLines = new String[maxStage];
      for (int i = 0; i < menuLines.length; i++) {
        if (i == 0)
          menuLines[i] = textTable[20];
        else
          menuLines[i] = textTable[8] + " " + i;
      }
      titleText = textTable[0];
      hintText = textTable[1];
      return;
    } else if (screen == 0 && screenState == 2) {
      if (!mainMusicPlaying)
        playMusic(mainMusic, -1);
    } else if (screen == 7) {
      // Opening the pause menu drops the soldier sprites; resuming from it restores them.
      soldierSprites = null;
      System.gc();
    } else if (screen == 3)
      stateTimer = 0;

    // Start line in menus.txt: after the textTable block plus the counts of all earlier screens
    // except 6, e.g. screen 2 starts at 24 + 5 + 1 = 30.
    int lineCount = GameScreen.screenLineCounts[screenIndex];
    int firstLine = GameScreen.textTable.length;
    for (int i = 0; i < screenIndex; i++)
      if (i != 6)
        firstLine += GameScreen.screenLineCounts[i];

    // With nothing saved the mode menu loads only its first line.
    if (screen == 4 && mode == 0)
      lineCount = 1;
    if (lineCount <= 0)
      return;
    String path;
    // Before a language is chosen only the language list is loaded
    if (textPath.equals("/text/")) {
      path = textPath + "lang.txt";
      firstLine = 0;
      lineCount = 5;
    } else
      path = textPath + "menus.txt";

    menuLines = null;
    System.gc();
    menuLines = loadText(path, firstLine, lineCount);
    titleText = "";
    hintText = "";
    // Screen n's title and hint indexes sit at 2n and 2n + 1 of screenLabelIndexes.
    final int labelBase = screen * 2;
    int titleIndex = screenLabelIndexes[labelBase];
    int hintIndex = screenLabelIndexes[labelBase + 1];
    if (titleIndex >= 0)
      titleText = textTable[titleIndex];
    if (hintIndex >= 0 && hintIndex != 14)
      hintText = textTable[hintIndex];
    // On the failure screen with a saved mission, textTable[21] is appended to the first line and
    // the title becomes textTable[22].
    if (screenIndex == 10 && mode == 2 && textTable != null) {
      menuLines[0] += textTable[21];
      titleText = textTable[22];
    }
    menuCursor = 0;
  }

  /**
   * Reads up to 3100 bytes of a text resource and returns the requested lines.
   * @param filename full resource path to the text file
   * @param offset   number of lines to skip before extracting entries
   * @param length   number of lines to extract
   * @return the extracted lines
   */
  public static String[] loadText(String filename, int offset, int length) {
    String[] entries = new String[length];
    try {
      InputStream s = "".getClass().getResourceAsStream(filename);

      byte[] utfBytes;
      if (s == null)
        throw new Exception("Input Stream is null in LoadString()");

      // Prefix the raw bytes with a length so they can be decoded with readUTF
      byte[] buf = new byte[3100];
      int read = buf.length;
      // The length prefix always states the full 3100 bytes (high byte 12, low byte 28), so
      // readUTF decodes the whole buffer whatever the file length.
      s.read(buf, 0, read);
      utfBytes = new byte[read + 2];
      utfBytes[0] = (byte) (read >>> 8);
      utfBytes[1] = (byte) read;
      System.arraycopy(buf, 0, utfBytes, 2, read);

      ByteArrayInputStream inputStream = new ByteArrayInputStream(utfBytes);
      DataInputStream din = new DataInputStream(inputStream);
      StringBuffer text = new StringBuffer(din.readUTF());

      // The first character is dropped before lines are counted.
      text.deleteCharAt(0);
      inputStream.close();
      din.close();
      s.close();
      System.gc();

      for (int i = 0; i < length; i++) {
        int start = -1;
        int line = 0;
        int end = 0;
        entries[i] += "\n";
        // start is the first index of the wanted line and end its next newline; deleting the line
        // afterwards keeps that newline, so later line numbers stay the same.
        for (int j = 0; j < text.length(); j++) {
          if (line == (offset + i) && start < 0)
            start = j;
          else if (text.charAt(j) == '\n') {
            line++;
            if (start >= 0) {
              end = j;
              break;
            }
          }
        }
        entries[i] = text.toString().substring(start, end);
        text.delete(start, end);
        // '%' in the text is shown as '<'.
        entries[i] = entries[i].replace('%', '<');
        // The files need CR LF line ends: the entry keeps everything up to and including the first
        // carriage return, and with none cut is 0 and the whole entry is deleted.
        int cut = entries[i].indexOf(13) + 1;
        if (cut >= 0) {
          StringBuffer entry = new StringBuffer(entries[i]);
          entry.delete(cut, entries[i].length());
          entries[i] = entry.toString();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      entries = new String[length];
    }
    System.gc();

    for (int i = 0; i < entries.length; i++) {
      entries[i] = entries[i].replace('\ufffd', '\u0084');
      entries[i] = entries[i].replace('\ufffd', '\u0085');
      entries[i] = entries[i].replace('\ufffd', '\u0086');
      entries[i] = entries[i].replace('\ufffd', '\u0087');
      entries[i] = entries[i].replace('\ufffd', '\u0088');
      entries[i] = entries[i].replace('\ufffd', '\u0089');
      entries[i] = entries[i].replace('\ufffd', '\u008a');
      entries[i] = entries[i].replace('\ufffd', '\u008b');
      // The last character, the carriage return kept above, is removed.
      entries[i] = entries[i].substring(0, entries[i].length() - 1);
    }
    return entries;
  }

  /**
   * Selects the sprite frame for the current animation state and frame of a unit.
   * @param unit     unit to draw
   * @param soldier true to use the soldier frame tables, false for the enemy tables
   * @return sprite sheet offset index
   */
  public static int pickFrame(ActorData unit, boolean soldier) {
    int index;
    byte frame = unit.frame;
    byte direction = unit.direction;

    // Firing (frame 3) shows the base pose about half the time, since nextInt is positive for
    // about half its values.
    if (random.nextInt() > 0 && frame == 3)
      frame = 0;
    if (soldier)
      index = soldierFrames[frame];
    else
      index = enemyFrames[frame];

    if (!soldier && unit.frame == 0)
      unit.frame = 2;
    // Animated frames start at base + count × direction, e.g. a soldier walking (1) facing left
    // (2) gives 4 + 4 × 2 = 12, plus the step held in speed.
    if (frame != 0) {
      if (soldier)
        index += soldierFrameCounts[frame] * direction;
      else
        index += enemyFrameCounts[frame] * direction;

      if (!paused && screen == -1) {
        // While playing, speed is rebuilt from the clock in 128 ms units and reduced modulo the
        // frame count, so the step cycles with time.
        if (unit.frame != 5)
          unit.speed = (byte) (System.currentTimeMillis() >> 7);
        if (unit.speed < 0)
          unit.speed = (byte) -unit.speed;
        if (soldier)
          unit.speed %= soldierFrameCounts[frame];
        else
          unit.speed %= enemyFrameCounts[frame];
      }
    } else {
      unit.speed = 0;
      byte baseline;
      if (soldier)
        baseline = soldierFrames[3];
      else
        baseline = enemyFrames[3];

      // Standing uses the frame-3 base plus 2 × direction, e.g. a soldier facing down gives 28 + 6
      // = 34.
      index = baseline + 2 * direction;
      if (direction == 0 && (System.currentTimeMillis() >> 8) != 0)
        unit.speed = 1;
    }
    if (soldier && unit.speed >= soldierFrameCounts[frame])
      unit.speed = 0;
    else if (!soldier && unit.speed >= enemyFrameCounts[frame])
      unit.speed = 0;

    // drawWorld turns this index into a 26 px cell, column index & 3 and row index >> 2, e.g. 13
    // is column 1, row 3.
    int spriteIndex = index + unit.speed;

    if (unit.state < 0)
      spriteIndex = 3;
    else if (spriteIndex == 3)
      spriteIndex = soldierFrames[2] + direction * 2;

    return spriteIndex;
  }

  /**
   * Renders enemies and map objects, then the soldiers sorted by Y.
   * @param g graphics object to draw on
   */
  public static void drawWorld(Graphics g) {
    if (playerUnits == null || soldierSprites == null || enemySprites == null)
      return;

    int worldX;
    int worldY;
    int icon;
    int squadId = firstSquadActive ? 0 : 1;

    // Draw all visible enemies and their status icons first
    for (int entityIndex = 0; entityIndex < allUnits.length; entityIndex++) {
      if (allUnits[entityIndex] == null)
        continue;
      worldX = allUnits[entityIndex].posX;
      worldY = allUnits[entityIndex].posY;
      // Objects more than 20 px past the left or top edge, or beyond the right or bottom edge, are
      // skipped.
      if (worldX > cameraX + GameCanvas.canvasWidth || worldY > cameraY + GameCanvas.canvasHeight
          || worldX < cameraX - 20 || worldY < cameraY - 20)
        continue;

      if (allUnits[entityIndex].kind == 1 && enemySprites != null) {
        icon = -1;

        if ((allUnits[entityIndex].flags & 1) == 0) {
          // Drawing an enemy sets bit 0 of its flags, which lets updateUnits start moving it.
          allUnits[entityIndex].flags |= 1;
        }
        int frame = pickFrame(allUnits[entityIndex], false);
        int offx = (frame & 3) * 26;
        int offy = (frame >> 2) * 26;
        // The clip exposes one 26×26 cell at (x - 10, y - 20) and the sheet is shifted so the
        // chosen cell lands there.
        g.setClip(allUnits[entityIndex].posX - 10, allUnits[entityIndex].posY - 20, 26, 26);
        g.drawImage(enemySprites, allUnits[entityIndex].posX - 10 - offx, allUnits[entityIndex].posY - 20 - offy, Graphics.TOP | Graphics.LEFT);

        // Icon rows mark the active squad's target or an alerted enemy (state above 1); a downed
        // enemy (state 0 or below) overrides both.
        if (allUnits[entityIndex].equals(targets[squadId]))
          icon = 96;
        else if (allUnits[entityIndex].state > 1)
          icon = 82;

        if (allUnits[entityIndex].state <= 0)
          icon = 110;
        if (icon != -1) {
          g.setClip(allUnits[entityIndex].posX - 8, allUnits[entityIndex].posY - 30, 15, 14);
          g.drawImage(iconSheet, allUnits[entityIndex].posX - 8, allUnits[entityIndex].posY - 30 - icon, Graphics.TOP | Graphics.LEFT);
        }
      } else if (allUnits[entityIndex].kind == 0) {
        worldX += 5;
        worldY -= 10;

        // icon alternates 0 and 1 every 512 ms, making the marker bob by a pixel.
        icon = (int) ((gameTime >> 9) & 1);

        if (allUnits[entityIndex].label.equals("sitrep")) {
          g.setClip(cameraX, cameraY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
          g.setColor(0xA0303030);
          g.fillArc(worldX - icon, worldY + 20, 15 + icon, 7 + icon, 0, 360);
          int iconY = worldY + icon;
          g.setClip(worldX, iconY, 15, 10);
          g.drawImage(iconSheet, worldX, iconY - 171, Graphics.TOP | Graphics.LEFT);
        } else if (allUnits[entityIndex].label.equals("casevac")) {
          g.setClip(cameraX, cameraY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
          g.setColor(0xA0303030);
          g.fillArc(worldX - icon, worldY + 25, 15 + icon, 7 + icon, 0, 360);
          int iconY = worldY + icon;
          g.setClip(cameraX, cameraY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
          g.setColor(0xFFFFFF);
          g.fillRoundRect(worldX, iconY, 14, 14, 4, 4);
          g.setColor(0x000000);
          g.drawRoundRect(worldX, iconY, 14, 14, 4, 4);
          g.setColor(0xFF0000);
          g.fillRect(worldX + 5, iconY + 2, 4, 10);
          g.fillRect(worldX + 2, iconY + 5, 10, 4);
        }
      }
    }

    byte[] order = new byte[playerUnits.length];

    for (int i = 0; i < order.length; i++)
      order[i] = (byte) i;

    // Sort the soldiers by Y so lower ones are drawn on top
    for (int i = 0; i < order.length; i++)
      for (int j = 0; j < order.length; j++) {
        if (playerUnits[order[j]].posY > playerUnits[order[(j + 1 < order.length ? j + 1 : j)]].posY) {
          byte temp = order[j];
          order[j] = order[j + 1];
          order[j + 1] = temp;
        }
      }
    for (int i = 0; i < order.length; i++) {
      if (!playerUnits[order[i]].visible)
        continue;
      worldX = playerUnits[order[i]].posX;
      worldY = playerUnits[order[i]].posY;

      // Shift the second squad when both leaders share a spot
      if (order[i] >= 4 && squadLeaders[0] != null && squadLeaders[1] != null && squadLeaders[0].posX == squadLeaders[1].posX
          && squadLeaders[0].posY == squadLeaders[1].posY) {
        worldX = worldX + 3;
        worldY = worldY + 2;
      }

      int frame = pickFrame(playerUnits[order[i]], true);

      int vx = (frame & 3) * 26;
      int vy = (frame >> 2) * 26;
      g.setClip(worldX - 10, worldY - 20, 26, 26);
      g.drawImage(soldierSprites, worldX - 10 - vx, worldY - 20 - vy, Graphics.TOP | Graphics.LEFT);

      // Muzzle flash at the point the shot hits
      if ((!paused && screen == -1) && (playerUnits[order[i]].frame == 3 && playerUnits[order[i]].speed == 1)
          && (targets[order[i] >> 2] != null)) {
        g.setClip(cameraX, cameraY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        int px = blockedAt[order[i] >> 2][0] + (random.nextInt() & 5) - 15;
        int py = blockedAt[order[i] >> 2][1] + (random.nextInt() & 5) - 15;

        byte col = (byte) (random.nextInt() & 1);
        if (col == 0)
          g.setColor(0xFFFFFFFF);
        else
          g.setColor(0xFFFFFF00);
        if (px != -1 && py != -1)
          g.drawLine(px, py, px + col, py + col);
      }
    }
    g.setClip(cameraX, cameraY, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
  }

  /**
   * Draws the entire HUD, dialogs, and command overlays onto the screen.
   * @param g main graphics context
   */
  public static void drawHud(Graphics g) {
    if (iconSheet == null)
      return;

    int squadNo = firstSquadActive ? 0 : 1;

    // A non-zero missionState replaces the whole HUD with a centred message box.
    if (missionState != 0) {
      GameCanvas.drawRoundBox(g, 50, (GameCanvas.canvasHeight >> 1) - 10, 84, 20, false);
      GameCanvas.drawDialogText(g, (missionState == 1 ? textTable[4] : textTable[5]), 41, (GameCanvas.canvasHeight >> 1) - 8, Graphics.TOP | Graphics.LEFT, false);
      return;
    }
    // Title and hint are reset every draw: pause and options get their titles, everything else the
    // hint textTable[14].
    if (screen == 7)
      titleText = textTable[0];
    else if (screen == 2)
      titleText = textTable[6];
    else {
      hintText = textTable[14];
      titleText = "";
    }
    // A menu over gameplay draws a box with its list, or soft keys for options, and nothing else.
    if (screen != -1) {
      g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      GameCanvas.drawRoundBox(g, 0, 90, (GameCanvas.canvasWidth - 1), 62, false);
      if (screen != 2)
        GameCanvas.drawScrollList(g, 74, 95, GameCanvas.canvasWidth, 65, menuLines, 0, Graphics.HCENTER | Graphics.TOP);
      else
        GameCanvas.drawSoftKeys(g, titleText, hintText);
      return;
    }

    // Briefing dialog
    if (briefingIndex != -1) {
      final int leftMargin = 5;
      final boolean hasPortrait = allUnits[briefingIndex].state != -1;
      // With a portrait the text box starts below it (5 + height + 4), otherwise at y 5.
      final int boxTop = hasPortrait ? 5 + portrait.getHeight() + 4 : 5;
      int width = GameCanvas.canvasWidth - (leftMargin << 1);
      int h = GameCanvas.canvasHeight - GameCanvas.lineHeight - 8 - boxTop;

      GameCanvas.drawRoundBox(g, leftMargin, boxTop, width, h, false);
      GameCanvas.drawWrappedText(g, objectiveText, leftMargin + 7, boxTop - 13, width - 15, h - 8, 0, false);
      if (hasPortrait) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight >> 3);
        g.fillRect(0, GameCanvas.canvasHeight - 17, GameCanvas.canvasWidth, 17);
        GameCanvas.drawRoundBox(g, 5, 5, portrait.getWidth() + 3, portrait.getHeight() + 3, false);
        // Static noise before the portrait appears
        if (gameTime < staticUntil) {
          for (int row = 0; row < portrait.getHeight() - 1; row++)
            for (int col = 0; col < portrait.getWidth() - 1; col++) {
              g.setColor(0);
              if (random.nextInt() >= 0)
                g.setColor(0xFFFFFF);
              g.drawLine(7 + col, 7 + row, 8 + col, 8 + row);
            }
        } else
          g.drawImage(portrait, 7, 7, Graphics.TOP | Graphics.LEFT);

        final int textXPos = 5 + portrait.getWidth() + 3;
        GameCanvas.drawRoundBox(g, textXPos, 5, width - textXPos + leftMargin, GameCanvas.getFontHeight(false) + 8, false);
        GameCanvas.drawDialogText(g, textTable[8], leftMargin + 8 + portrait.getWidth() + 14, 8, Graphics.TOP | Graphics.LEFT, false);
        GameCanvas.drawRoundBox(g, textXPos, GameCanvas.getFontHeight(false) + 13, width - textXPos + leftMargin,
            portrait.getHeight() - GameCanvas.getFontHeight(false) - 4, false);
        GameCanvas.drawWrappedText(g, subtitleText, leftMargin + 8 + portrait.getWidth(), GameCanvas.getFontHeight(false) + 16,
            width - textXPos + leftMargin, portrait.getHeight() - GameCanvas.getFontHeight(false) - 4, Graphics.TOP | Graphics.LEFT, false);
      }
      if (hasPortrait) {
        GameCanvas.drawDialogText(g, textTable[3], GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 11, Graphics.RIGHT | Graphics.BOTTOM, true);
      } else
        GameCanvas.drawSoftKeys(g, "", textTable[3]);

      return;
    }

    int y = GameCanvas.canvasHeight - 22;
    int supplyY = y - 10;

    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

    // Status box
    boolean hasStatus = !statusText.equals("");
    if (squadStatus[squadNo] != -1 || hasStatus)
      GameCanvas.drawRoundBox(g, 4, y, 50, 18, false);

    if (!hasStatus) {
      if (squadStatus[squadNo] == 0 || squadStatus[squadNo] == 1) {
        // Status 0 or 1 picks an icon 14 px apart in the sheet, starting 82 px down.
        int delta = squadStatus[squadNo] * 14;
        g.setClip(22, y + 2, 20, 14);
        g.drawImage(iconSheet, 22, y + 2 - 82 - delta, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      } else if (squadStatus[squadNo] == 2) {
        // Draw the medical cross after a casevac
        g.setColor(0x000000);
        g.fillRect(26, y + 3, 6, 12);
        g.fillRect(23, y + 6, 12, 6);
      }
    } else {
      GameCanvas.drawWrappedText(g, statusText, 13, y + 9 - 6, 50, 18, Graphics.HCENTER | Graphics.VCENTER, false);
    }

    // Supplies
    GameCanvas.drawRoundBox(g, 4, supplyY, 50, y - supplyY, false);
    g.setClip(8, supplyY + 2, 15, 7);
    g.drawImage(iconSheet, 8, supplyY + 2 - 64, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    // supplies / 100 gives the percentage, e.g. 7350 shows 73%.
    GameCanvas.drawFontText(g, "" + (supplies[squadNo] / 100) + "%", 25, supplyY + 2, Graphics.TOP | Graphics.LEFT, false);

    if (grenades[squadNo] > 0) {
      GameCanvas.drawRoundBox(g, 4, supplyY - GameCanvas.getFontHeight(false) - 4, GameCanvas.measureText("G", false) + 4,
          GameCanvas.getFontHeight(false) + 4, false);
      g.drawImage(grenadeImage, 7, supplyY - 2 - 12, Graphics.TOP | Graphics.LEFT);
    }

    // Name of the active squad
    GameCanvas.drawRoundBox(g, (GameCanvas.canvasWidth >> 1) - 12, 4, 54, GameCanvas.getFontHeight(false) + 7, false);
    GameCanvas.drawDialogText(g, firstSquadActive ? "\u963f\u5c14\u6cd5" : "\u4ea1\u547d\u5f92", (GameCanvas.canvasWidth >> 1) - 3, 6, Graphics.HCENTER | Graphics.TOP, false);

    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

    // Number labels of the selectable objects
    if ((commandMode == 0 || commandMode == 1) && selectable != null) {
      // Arrow heights in the sheet: direction d's arrow spans rows iconOffsets[d] up to
      // iconOffsets[d + 1].
      byte[] iconOffsets = { 0, 14, 32, 46, 64 };
      for (int i = 0; i < selectable.length; i++) {
        if (selectable[i] == null)
          continue;
        int x = selectable[i].posX - cameraX;
        int sy = selectable[i].posY - cameraY;
        // Destination numbers are pinned to the screen edges so off-screen choices still show a
        // label.
        if (commandMode == 0) {
          int cx = x < 0 ? 0 : x;
          x = cx > GameCanvas.canvasWidth - 15 ? GameCanvas.canvasWidth - 15 : cx;
          int cy = sy < 0 ? 0 : sy;
          sy = cy > GameCanvas.canvasHeight - 15 ? GameCanvas.canvasHeight - 15 : cy;
        }
        int textDx;
        int textDy;
        if (commandMode == 1) {
          g.setClip(x, sy, 15, iconOffsets[selectable[i].direction + 1] - iconOffsets[selectable[i].direction]);
          g.drawImage(iconSheet, x, sy - iconOffsets[selectable[i].direction], Graphics.TOP | Graphics.LEFT);
          textDx = -4;
          textDy = 2;
        } else {
          g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
          GameCanvas.drawRoundBox(g, x + 4, sy + 4, 18, 18, true);
          textDx = 2;
          textDy = 8;
        }
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.drawDialogText(g, "" + selectable[i].frame, x + textDx, sy + textDy, Graphics.HCENTER | Graphics.VCENTER, false);
      }
    }

    // Blinking circle around the selected target
    if (commandMode == 2 && selectable != null) {
      g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      g.setColor(248, 75, 22);
      // The circle blinks every 256 ms.
      if ((System.currentTimeMillis() >> 8 & 1L) == 0L && selectable[selectedIndex] != null)
        g.drawArc(selectable[selectedIndex].posX - cameraX - 15, selectable[selectedIndex].posY - cameraY - 15 - 7, 31, 31, 0, 360);
    }
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

    // Marker and distance to the active trigger
    if (trigger != null && trigger.visible) {
      int screenX = trigger.posX - cameraX;
      int screenY = trigger.posY - cameraY;
      int clampX = screenX < 0 ? 0 : screenX;
      int x = clampX > GameCanvas.canvasWidth - 6 ? GameCanvas.canvasWidth - 6 : clampX;
      int clampY = screenY < 0 ? 0 : screenY;
      int markY = clampY > GameCanvas.canvasHeight - 6 ? GameCanvas.canvasHeight - 6 : clampY;
      int dx = 0;
      // The arrow shifts 7 px left when the marker is pinned to an edge.
      if (screenX != x || screenY != markY)
        dx = -7;

      // Arrow
      int arrowX;
      int arrowY;
      if (markY - 7 < 0) {
        g.setClip(x, markY, 15, 13);
        g.drawImage(iconSheet, x + dx, markY - 158, Graphics.TOP | Graphics.LEFT);
        arrowX = x + dx;
        arrowY = markY;
      } else {
        g.setClip(x, markY - 7, 15, 13);
        g.drawImage(iconSheet, x + dx, markY - 167, Graphics.TOP | Graphics.LEFT);
        arrowX = x + dx;
        arrowY = markY - 7;
      }

      // Distance
      int distX = playerUnits[squadNo << 2].posX - trigger.posX;
      int distY = playerUnits[squadNo << 2].posY - trigger.posY;
      if (distX < 0)
        distX = -distX;
      if (distY < 0)
        distY = -distY;
      // Distance is in Manhattan pixels shown with one decimal, e.g. 1234 px becomes "123:4;",
      // where ':' and ';' stand for the point and the unit.
      int dist = distX + distY;
      String text = "" + dist / 10 + ':' + dist % 10;
      text += ';';
      if (x == 0) {
        x = GameCanvas.measureText(text, false) + 10;
      } else if (markY == 0) {
        x -= 10;
        markY += 10;
      }
      x -= 4;
      int textLength = text.length();
      g.setColor(0);
      for (int i = 0; i < textLength; i++) {
        // (c - 48) << 2 then / 4 gives c - '0', so digits map to 0..9, ':' to 10 and ';' to 11.
        int digit = text.charAt(i) - 48 << 2;
        String part;
        // ':' is drawn as the decimal point and ';' as the unit
        if (digit / 4 == 10)
          part = ".";
        else if (digit / 4 == 11)
          part = "\u7c73";
        else
          part = Integer.toString(digit / 4);
        // Characters are laid out 6 px apart ending at x, and the branches below place them beside
        // the arrow using fixed pixel thresholds by the edge it is near.
        int charX = x - (textLength - i) * 6;

        if (arrowX < charX - 3) {
          if (markY - 7 < 0 && arrowX < 2) {
            g.setClip(charX - 28, markY, 16, 16);
            g.drawString(part, charX - 28, markY, Graphics.TOP | Graphics.LEFT);
          } else if (markY - 7 < 0) {
            g.setClip(charX - 41, markY, 16, 16);
            g.drawString(part, charX - 41, markY, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setClip(charX - 29, markY - 10, 16, 16);
            g.drawString(part, charX - 29, markY - 10, Graphics.TOP | Graphics.LEFT);
          }
        } else if (arrowX < 160) {
          if (arrowY > 180) {
            g.setClip(charX - 3, markY - 10, 16, 16);
            g.drawString(part, charX - 3, markY - 10, Graphics.TOP | Graphics.LEFT);
          } else if (arrowX > 0 && arrowX < 15) {
            g.setClip(charX + 51, markY - 9, 16, 16);
            g.drawString(part, charX + 51, markY - 9, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setClip(charX + 2, markY - 9, 16, 16);
            g.drawString(part, charX + 2, markY - 9, Graphics.TOP | Graphics.LEFT);
          }
        } else if (arrowX > 160) {
          if (arrowY < 15) {
            g.setClip(charX + 7, markY - 9, 16, 16);
            g.drawString(part, charX + 7, markY - 9, Graphics.TOP | Graphics.LEFT);
          } else if (arrowY > 180) {
            g.setClip(charX - 4, markY - 10, 16, 16);
            g.drawString(part, charX - 4, markY - 10, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setClip(charX - 4, markY - 9, 16, 16);
            g.drawString(part, charX - 4, markY - 9, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }

    // Red flash after a soldier was hit
    if (flashUntil > gameTime && ((gameTime >> 7) & 1) != 0) {
      g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      g.setColor(0xFF, 0x00, 0x00);
      g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }
  }

  /**
   * Records whether the title track was requested even if playback is then refused; a
   * still-playing current player makes the call a no-op, so callers stop it first.
   */
  public static void playMusic(Player p, int loopCount) {
    if (!soundOn)
      return;

    if (p == mainMusic) {
      mainMusicPlaying = true;
    } else {
      mainMusicPlaying = false;
    }

    if (currentMusic != null) {
      System.out.println("current sound state: " + p.getState());

      if (currentMusic.getState() == Player.STARTED)
        return;
    }

    try {
      currentMusic = p;
      // -1 loops forever, as the title menu uses, and 1 plays once.
      currentMusic.setLoopCount(loopCount);
      currentMusic.start();
      System.out.println("Midi started");
    } catch (Exception me) {
      System.out.println("MediaException ");
      me.printStackTrace();
    }
  }

  /**
   * Stops and rewinds the current player so its next start plays from the beginning; the player
   * stays current, and playMusic can then start another track.
   */
  public static void stopMusic() {
    try {
      if (currentMusic != null) {
        currentMusic.stop();
        currentMusic.setMediaTime(0);
        System.out.println("Midi Stopped");
      }
    } catch (Exception e) {
      System.out.println("Exception");
      e.printStackTrace();
    }
  }
}
