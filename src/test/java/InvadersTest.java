/*
 * Checks an Invaders MIDlet two ways. Live tests drive the running emulator through its commands
 * and keys, then read emulator pixels and private ImageCanvas fields by reflection. Rule tests
 * call tick() and paint() themselves on a canvas from stepped(). launch() must fill midlet,
 * display and canvas before any test or helper uses them, and idle() parks the shared canvas
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Invaders in MicroEmulator, headless, for each test. The canvas's own thread keeps the game
 * running beside the test, so the jobs wait for a state rather than counting frames; the rules are
 * stepped by hand on a canvas whose loop does not run.
 */
public class InvadersTest {
   // colours of the placeholder art in src/main/resources
   static final int PLAYER = 0x00a000, EXPLODE = 0xff8000, TITLE = 0x0000c0, GAMEOVER = 0x404040;

   Invaders midlet;
   DisplayAccess display;
   ImageCanvas canvas;

   @Before
   public void launch() throws Exception {
      // The casts to Invaders and ImageCanvas below only succeed if the emulator loads the MIDlet
      // with the same class loader as this test.
      Headless.main(new String[] {"--usesystemclassloader", "Invaders"});
      midlet = (Invaders) MIDletBridge.getCurrentMIDlet();
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // The MIDlet may set its canvas only after main returns, so the test polls rather than
      // reading the display once.
      waitFor("the canvas shown", () -> display.getCurrent() instanceof ImageCanvas);
      canvas = (ImageCanvas) display.getCurrent();
   }

   // the canvas's thread outlives its MIDlet: at the title it stops painting on the next test's screen
   @After
   public void idle() {
      canvas.GAME_STATE = 0;
   }

   @Test
   public void launchShowsTitleWithStartAndExit() throws Exception {
      // command() throws if a label is absent, so these two calls assert that both commands are
      // offered.
      command("Start");
      command("Exit");
      waitFor("the title image", () -> screen(88, 88) == TITLE);
   }

   @Test
   public void startPutsGameInPlayWithScoreAndLives() throws Exception {
      play();
      // A reference header is drawn in the same font, red on white, so the emulator's pixels can
      // be compared one for one.
      Image expected = Image.createImage(101, 10);
      Graphics g = expected.getGraphics();
      g.setColor(0xffffff);
      g.fillRect(0, 0, 101, 10);
      g.setColor(0xff0000);
      g.drawString("SCORE: 0", 0, 0, Graphics.TOP | Graphics.LEFT);
      // Only the columns the text covers are compared; the rest of the header is checked by
      // shows().
      int width = g.getFont().stringWidth("SCORE: 0");
      waitFor("SCORE: 0 and three ships in the header", () -> {
         for (int x = 0; x < width; x++) {
            for (int y = 0; y < 10; y++) {
               if (screen(x, y) != pixel(expected, x, y)) {
                  return false;
               }
            }
         }
         return shows(3);
      });
   }

   @Test
   public void exitReturnsToLauncher() throws Exception {
      // The test fetches the Exit command and dispatches it through the display as if the user had
      // chosen it.
      display.commandAction(command("Exit"), canvas);
      waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void keysMovePlayerFiveAtATickWithinPlayfield() throws Exception {
      play();
      // The player first runs to the right edge at 86, so the single step left afterwards must
      // land below 86.
      hold(Canvas.RIGHT, 86);
      int left = canvas.getKeyCode(Canvas.LEFT);
      display.keyPressed(left);
      waitFor("a step left", () -> get(canvas, "x") < 86);
      display.keyReleased(left);
      // The 200 ms lets any step already under way finish. The later 300 ms then proves nothing
      // moves once the key is up.
      Thread.sleep(200);
      int stopped = get(canvas, "x");
      Thread.sleep(300);
      assertEquals("x after release", stopped, get(canvas, "x"));
      hold(Canvas.LEFT, 0);
   }

   @Test
   public void fireLaunchesBulletFromPlayersCentre() throws Exception {
      play();
      display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
      waitFor("a bullet from x + 5", () -> get(canvas, "bulletX") == get(canvas, "x") + 5);
      // it climbs from the player's row, unless it hits an invader first
      waitFor("the bullet to climb", () -> get(canvas, "bulletY") < 68 || get(canvas, "SCORE") == 100);
   }

   @Test
   public void invadersCostLivesUntilGameOver() throws Exception {
      play();
      // With no input the invaders reach the player, and lives fall until GAME_STATE becomes 99.
      waitFor("a life lost", () -> get(canvas, "LIVES") == 2);
      waitFor("two ships in the header", () -> shows(2));
      waitFor("game over", () -> canvas.GAME_STATE == 99);
      waitFor("the game-over image", () -> screen(88, 88) == GAMEOVER);
      // Start again begins a new game, without the last one's invaders
      play();
      waitFor("three ships again", () -> shows(3));
      // At most one invader is allowed because the live loop may spawn one before this check runs.
      assertTrue("invaders left over", get(canvas, "NO_BADDIES") <= 1);
   }

   @Test
   public void spawnsOneInvaderAnIntervalAndNineAtMost() throws Exception {
      ImageCanvas c = stepped();
      c.tick();
      c.tick();
      assertEquals(1, get(c, "NO_BADDIES"));
      // Zeroing lastInvaderTime makes the spawn interval look elapsed on every tick. Twelve such
      // ticks would add twelve invaders, but the count must stop at 9.
      for (int k = 0; k < 12; k++) {
         field("lastInvaderTime").setLong(c, 0);
         c.tick();
      }
      assertEquals(9, get(c, "NO_BADDIES"));
      for (int i = 0; i < 9; i++) {
         int x = get(c, "invaderX", i);
         assertTrue("x " + x, x >= 10 && x <= 84);
         assertEquals(10, get(c, "invaderY", i));
      }
   }

   @Test
   public void bulletClimbsToInvaderExplodesItThenRemovesIt() throws Exception {
      ImageCanvas c = stepped();
      c.tick();
      int target = get(c, "invaderX", 0);
      // Each pass presses toward the invader and ticks once, until x is within 3 of its x.
      // keyReleased(0) then stops the movement.
      while (Math.abs(get(c, "x") - target) > 3) {
         c.keyPressed(c.getKeyCode(get(c, "x") < target ? Canvas.RIGHT : Canvas.LEFT));
         c.tick();
      }
      c.keyReleased(0);
      c.keyPressed(c.getKeyCode(Canvas.FIRE));
      assertEquals(get(c, "x") + 5, get(c, "bulletX"));
      Image frame = Image.createImage(101, 80);
      int bulletY = get(c, "bulletY"), invaderY = 10;
      // Each paint advances one frame. The invader must fall 1 pixel and an active bullet must
      // climb 5, until the hit scores 100.
      while (get(c, "SCORE") == 0) {
         c.paint(frame.getGraphics());
         assertEquals(invaderY += 1, get(c, "invaderY", 0));
         if (get(c, "active_bullet") == 1) {
            assertEquals(bulletY -= 5, get(c, "bulletY"));
         }
      }
      assertEquals(100, get(c, "SCORE"));
      assertEquals(1, get(c, "freqIndex"));
      // the explosion is larger than the invader
      assertEquals(EXPLODE, pixel(frame, target + 12, invaderY + 12));
      // One more frame clears the exploded invader, leaving no invaders and slot 0 inactive.
      c.paint(frame.getGraphics());
      assertEquals(0, get(c, "NO_BADDIES"));
      assertEquals(0, get(c, "invaderACTIVE", 0));
   }

   // a canvas in play whose loop does not run, so that the test alone calls tick() and paint()
   ImageCanvas stepped() {
      // With run() empty the canvas's thread does nothing, so no frame happens unless the test
      // calls for it.
      ImageCanvas c = new ImageCanvas() {
         public void run() { }
      };
      c.GAME_STATE = 2;
      return c;
   }

   void play() throws Exception {
      display.commandAction(command("Start"), canvas);
      waitFor("play", () -> canvas.GAME_STATE == 2);
   }

   // holds the key until the player stops at the edge, seeing only x values 5 apart
   void hold(int action, int edge) throws Exception {
      // Recording the start x lets each x seen on the way be checked as a whole number of 5-pixel
      // steps from it.
      int from = get(canvas, "x");
      display.keyPressed(canvas.getKeyCode(action));
      waitFor("x " + edge, () -> {
         int x = get(canvas, "x");
         assertTrue("x " + x, x == edge || (x - from) % 5 == 0);
         return x == edge;
      });
      // Waiting 300 ms with the key still held shows the player stays at the edge instead of
      // passing it.
      Thread.sleep(300);
      assertEquals(edge, get(canvas, "x"));
      display.keyReleased(canvas.getKeyCode(action));
   }

   Command command(String label) {
      for (Object ui : display.getCurrentUI().getCommandsUI()) {
         Command c = ((CommandUI) ui).getCommand();
         if (c.getLabel().equals(label)) {
            return c;
         }
      }
      throw new AssertionError("no command " + label);
   }

   // whether the 101-pixel header holds just this many ships, each 10 pixels wide
   boolean shows(int ships) {
      int green = 0;
      for (int x = 0; x < 101; x++) {
         // Row 4 crosses every ship, and each ship adds 10 green pixels, so three ships give 30.
         green += screen(x, 4) == PLAYER ? 1 : 0;
      }
      return green == ships * 10;
   }

   // what the emulator shows at canvas point x, y
   static int screen(int x, int y) {
      J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      // The display image covers more than the canvas, so the paintable area's origin is added to
      // move canvas points into image coordinates.
      return pixel(d.getDisplayImage(), d.getDisplayPaintable().x + x, d.getDisplayPaintable().y + y);
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Masking off the alpha byte lets results be compared with the plain RGB colour constants.
      return rgb[0] & 0xffffff;
   }

   static Field field(String name) throws Exception {
      Field f = ImageCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static int get(Object o, String name, int... index) throws Exception {
      // With an index it reads one element of an int[] field, as in get(c, "invaderY", 0); without
      // one it reads an int field.
      return index.length == 0 ? field(name).getInt(o) : ((int[]) field(name).get(o))[index[0]];
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      // Polling every 5 ms until a 20-second deadline lets live tests ignore the game thread's
      // timing and fail with the awaited state's name.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.call()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(5);
      }
   }
}
