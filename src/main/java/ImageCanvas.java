import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that owns its own update thread; tick() drives spawning and movement, while paint()
 * both draws and advances the bullet and invaders, so game speed depends on how often paint runs.
 */
public class ImageCanvas extends Canvas implements Runnable {
   private int SCREEN_BOTTOM = 70;

   // current game state: 0 title, 1 starting, 2 in play, 99 game over
   protected int GAME_STATE = 0;

   // cleared when the MIDlet is destroyed, which ends the game thread
   protected volatile boolean RUNNING = true;

   private int MAX_BADDIES = 9;
   private int NO_BADDIES = 0;

   // x positions for new invaders, filled by makeRandoms()
   private int[] RANDOM_X = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int xSeed;

   // control frequency of invaders making the game more diffcult
   private long[] FREQUENCY = { 2000, 2000, 2000, 2000, 2000, 1900, 1900, 1800, 1800,
         1700, 1700, 1600, 1600, 1500, 1500, 1500, 1500, 1500, 1400, 1400,
         1300, 1300, 1300, 1300, 1200, 1200, 1200, 1200, 1100, 1100, 1000,
         1000, 1000, 1000, 1000, 900, 900, 900, 900, 900, 800, 800, 800,
         800, 800, 700, 700, 700, 700, 700, 600, 600, 600, 600, 600, 500,
         500, 500, 500, 500, 400, 400, 400, 400, 400, 300, 300, 300, 300,
         300, 200, 200, 200, 200, 200, 100, 100, 100, 100 };
   private int freqIndex = 0;
   private long lastInvaderTime = 0;

   // direction the player is currently moving
   private String DIRECTION = "None";

   // game status
   private int SCORE = 0;
   private int LIVES = 3;

   // the images
   Image playerimg;
   Image bulletimg;
   Image invaderimg;
   Image invaderimg2;
   Image explodeimg;
   Image gameoverimg;
   Image titleimg;

   // random generator for invader positions
   Random generator;

   // player position and size
   private int x;
   private int y;
   private int oldx;
   private int oldy;
   private int w;
   private int h;

   // bullet variables
   private int bulletX;
   private int bulletY;
   private int oldbulletX;
   private int oldbulletY;
   private int bulletw;
   private int bulleth;
   private int active_bullet = 0;

   // invader variables
   private int[] invaderX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[] invaderY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[] oldinvaderX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[] oldinvaderY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[] invaderSPEED = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
   private int[] invaderACTIVE = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[] invaderSTATE = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

   private int invaderw;
   private int invaderh;


    /* Sets up initial game settings*/
    public ImageCanvas() {
        super();
         try {
             // Load the images
             playerimg   = Image.createImage("/player.png");
             bulletimg   = Image.createImage("/bullet.png");
             invaderimg  = Image.createImage("/invader.png");
             invaderimg2 = Image.createImage("/invader2.png");
             explodeimg  = Image.createImage("/explode.png");
             gameoverimg = Image.createImage("/gameover.png");
             titleimg    = Image.createImage("/title.png");
         } catch (IOException e) {}

        x = 35;
        y = SCREEN_BOTTOM;
        bulletY = SCREEN_BOTTOM-2;
        oldbulletY = 0;
     
        oldx = 0;
        oldy = 0;

        // set player width and height, bullet and invader sizes
        w = 10;
        h = 9;
        bulleth = 3;
        bulletw = 1;
        invaderw = 10;
        invaderh = 9;

         makeRandoms();
         new Thread(this).start();
    }

    /**
     * Reseeds from the clock on every pass; the 2 ms sleep is there so successive seeds differ.
     * Each value lies in 10..84, since abs(nextInt())%75 gives 0..74.
     */
    public void makeRandoms()

    /* Fills RANDOM_X with random x positions for new invaders */

    {
       for (int i=0; i < RANDOM_X.length; i++) {
          generator = new Random(System.currentTimeMillis());
          RANDOM_X[i] = 10+Math.abs(generator.nextInt())%75;
          try {
             Thread.sleep(2); /* delay the loop, to ensure different numbers */
          } catch (Exception e) {}
    }
}

public void run() {
    while (RUNNING) {
       // Aims for one tick about every 66 ms (roughly 15 per second); if a tick takes longer, the
       // next starts at once.
       int delay = 66;
       long start = System.currentTimeMillis();

       tick();

       int elapsed = (int)(System.currentTimeMillis() - start);
       if ( elapsed < delay ) {
          try {
             Thread.sleep(delay - elapsed);
          } catch (Exception e) {}
       }
    }
 }



    public void tick()

    /* main loop of the game */

    {
       // if game is in play...
       if (GAME_STATE == 2) {

          //  if the max no. of baddies is not displayed, then create a new invader
          if (NO_BADDIES < MAX_BADDIES) {
             for (int i=0;i< MAX_BADDIES;i++) {
                if (invaderACTIVE[i] == 0) {
                   // Only one invader can spawn per FREQUENCY interval, because lastInvaderTime is
                   // reset as soon as one is created.
                   if (System.currentTimeMillis() > (lastInvaderTime + FREQUENCY[freqIndex])) {
                      lastInvaderTime = System.currentTimeMillis();
                      createInvader(i);
                   }
                }
             }
          }
                 // if the left key is being pressed
          if (DIRECTION == "Left") {
             // move the player to left by 5 pixels
             x -= 5;
             // check the player doesnt run off the screen
             if (x < 0) {
                x = 0;
             }
             // repaint the screen with the new x co-ord (.paint() will be called)
             repaint();
                 } else if (DIRECTION == "Right") {
               x += 5;
               // 96 is taken as the playfield width, so the player's left edge stops at 86 for a
               // 10-pixel-wide sprite.
               if (x > (96-w)) {
                  x = (96-w);
               }
               repaint();
            }
            // Repaints every tick during play, even when the player is still, because invaders and
            // the bullet are only moved inside paint().
            repaint();
            serviceRepaints();
       // if game is starting or over, just repaint the screen
       } else if (GAME_STATE == 1 || GAME_STATE == 99) {
          repaint();
          serviceRepaints();
       }
    }


    public void keyPressed(int keyCode)

    /* handles when key presses happen */

    {
       // get the game action for the key just pressed
       int game_key = getGameAction(keyCode);

       switch (game_key) {
          // if it's the move left action
          case Canvas.LEFT:
             // store the new direction in global DIRECTION var
             DIRECTION =  "Left";
             break;
          case Canvas.RIGHT:
             DIRECTION = "Right";
             break;
          case Canvas.FIRE:
             active_bullet = 1;
             // Fires from the player's horizontal centre, x plus 5. Pressing fire again while a
             // bullet is in flight moves that bullet's x, but its height is kept.
             bulletX = x + (w/2);
             repaint();
             break;
       }
    }

    /**
     * Releasing any key stops movement, not just the direction key that was pressed.
     */
    protected void keyReleased(int keyCode)

    /* Used for resetting movement register */

    {
        // stop moving the player
       DIRECTION = "None";
    }

    public void paint(Graphics g)
    {
       // if game not started show the splash screen
       if (GAME_STATE == 0) {
          g.setColor(0xffffff);
          g.fillRect(0,0,101,80);
          g.drawImage(titleimg,getWidth()/2,getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
       // if the game is starting, change GAME_STATE to "In Game"
       }else if (GAME_STATE == 1) {
          g.setColor(0xffffff);
          g.fillRect(0,0,101,80);
          // The first paint after Start clears the screen and switches the game into play, so tick
          // begins spawning on the next cycle. After a game over it first sets up a new game.
          if (LIVES <= 0) {
             LIVES = 3;
             SCORE = 0;
             freqIndex = 0;
             NO_BADDIES = 0;
             for (int i=0; i<MAX_BADDIES; i++) {
                invaderACTIVE[i] = 0;
             }
          }
          GAME_STATE = 2;
       // if game is on
       } else if (GAME_STATE == 2) {
          // clear old background of player
          g.setColor(0xffffff);
          // Draws by erasing the previous frame's rectangle to white rather than clearing the
          // whole screen, so oldx/oldy must be updated after each draw.
          g.fillRect(oldx, oldy, w, h);
          // draw player
          g.drawImage(playerimg,x,y,Graphics.TOP|Graphics.LEFT);

          if (active_bullet == 1) {

             updateBullet();
             g.setColor(0xffffff);
             g.fillRect(oldbulletX, oldbulletY, bulletw, bulleth);
             g.drawImage(bulletimg, bulletX, bulletY, Graphics.TOP|Graphics.LEFT);

             oldbulletX = bulletX;
             oldbulletY = bulletY;
          }

          // draw all the invaders if they're active
          for (int i=0; i<MAX_BADDIES; i++) {

             //always clear old invaders
             if (invaderACTIVE[i] == 1) {
                updateInvader(i);
                g.setColor(0xffffff);
                g.fillRect(oldinvaderX[i], oldinvaderY[i], invaderw, invaderh);

                // take the correct image
                if (invaderSTATE[i] == 0) {
                   g.drawImage(invaderimg,invaderX[i],invaderY[i],Graphics.TOP|Graphics.LEFT);
                   invaderSTATE[i] = 1;
                } else if (invaderSTATE[i] == 1) {
                   g.drawImage(invaderimg2,invaderX[i],invaderY[i],Graphics.TOP|Graphics.LEFT);
                   invaderSTATE[i] = 0;
                }

                else if (invaderSTATE[i] == 2) {
                   g.drawImage(explodeimg,invaderX[i],invaderY[i],Graphics.TOP|Graphics.LEFT);
                   invaderSTATE[i] = 3;
                   SCORE += 100;

                   freqIndex++;
                   if (freqIndex >= FREQUENCY.length) {
                      freqIndex--;
                   }
                }
                else if (invaderSTATE[i] == 3) {
                   g.setColor(0xffffff);
                   // The 15x15 erase is wider than invaderw/invaderh so the explosion image is
                   // fully cleared.
                   g.fillRect(oldinvaderX[i], oldinvaderY[i], 15, 15);
                   deleteInvader(i);
                }

                oldinvaderX[i] = invaderX[i];
                oldinvaderY[i] = invaderY[i];
             }
          }

          // save old position
          oldx = x;
          oldy = y;

          // display game status
          // clear header
          g.setColor(0xffffff);
          g.fillRect(0,0,101,10);
          g.setColor(0xff0000);
          g.drawString("SCORE: " +SCORE,0,0,Graphics.TOP|Graphics.LEFT);

         // draw current life count
          g.setColor(0xffffff);
          // Loops from 1 to LIVES inclusive, so LIVES icons are drawn right to left, 10 pixels
          // apart from x=88.
          for (int i=1; i <= LIVES; i++) {
             g.drawImage(playerimg,101-((i*w)+3),0,Graphics.TOP|Graphics.LEFT);
          }
       } else if (GAME_STATE == 99) {
          g.setColor(0xffffff);
          g.fillRect(0,0,101,80);
          g.drawImage(gameoverimg,getWidth()/2,getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
       }
    }

    public void updateBullet()
    /* this is called by paint, it updates the player bullet */
    {
       // Moves 5 pixels up per paint; once above the top it is reset to SCREEN_BOTTOM and made
       // inactive.
       bulletY -= 5;
       if (bulletY < 0) {
          bulletY = SCREEN_BOTTOM;
          active_bullet = 0;
       }
    }

    public void updateInvader(int i)
    /* this is called by paint for each invader, it updates the invader's location*/
    {
       // The hit test runs after moving, so the collision uses the invader's new position.
       invaderY[i] += invaderSPEED[i];
       if (active_bullet == 1) {
          checkHit(i);
       }
       // An invader is lost once its top passes SCREEN_BOTTOM+invaderh, which is 79; each one that
       // escapes costs a life, and zero lives ends the game.
       if (invaderY[i] > (SCREEN_BOTTOM+invaderh)) {
          deleteInvader(i);
          LIVES--;
          if (LIVES <= 0) {
             gameOver();
          }
       }
    }

    public synchronized void createInvader(int i)
    /* this is called by tick to create a new invader */
    {
       // xSeed cycles through the 20 precomputed positions, so the spawn pattern repeats after 20
       // invaders.
       invaderX[i] = RANDOM_X[xSeed];
       invaderY[i] = 10;
       // Speed is set to 1 pixel per paint, which replaces the initial value of 5.
       invaderSPEED[i] = 1;
       invaderACTIVE[i] = 1;
       invaderSTATE[i] = 0;
       NO_BADDIES++;

       xSeed++;
       if (xSeed >= RANDOM_X.length) {
          xSeed = 0;
       }
    }

    public void checkHit(int i)
    /* this is called by updateinvader for each invader that currently exists,
checks if any have been hit by the bullet */
    {
       // bullet and invader xs must be in same place
       if (bulletX >= invaderX[i] && bulletX <= (invaderX[i]+invaderw)) {
          // bullet must be within the vertical extent of the invader
          if (bulletY <= (invaderY[i]+invaderh) && bulletY > (invaderY[i])) {
             invaderSTATE[i] = 2;
             bulletY = SCREEN_BOTTOM;
             active_bullet = 0;
          }
       }
    }

    public synchronized void deleteInvader(int i)
    /* removes an invader from play */
    {
       invaderACTIVE[i] = 0;
       NO_BADDIES--;
    }

    /**
     * Moves to state 99 so that tick and paint show only the game-over image.
     */
    public void gameOver()
    {
       for (int i=0;i<MAX_BADDIES;i++) {
          invaderSTATE[i] = 0;
          LIVES = 0;
          GAME_STATE = 99;
       }
    }
}
