/*
 * Runs a falling-chameleon colour-matching game on a canvas, with one game thread driving all the
 * logic through static state. gameMain resets that state, shows the instructions, adds Pause and
 * Exit commands, then repeats gamerinput, logic and refreshscreen until gameover is -1, and ends
 * with the high-score screen. Key presses arrive on the UI thread and reach the game thread
 * through the volatile keyCode. The player presses fire to cycle the bar colour and scores when it
 * matches the falling chameleon as it reaches the bar.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main program

public class M extends Canvas implements Runnable {
    // off-screen graphic canvas
    public static Image image;
    /**
     * Draws nothing itself; repaint followed by serviceRepaints in the game thread makes this copy
     * the finished frame to the screen.
     */
    public void paint(Graphics g) {
        // flip image buffer to screen
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
 
    public static M canvas;    // on-screen canvas
    public static Graphics gfx;     // paint canvas
    /**
     * Volatile because keyPressed writes it on the UI thread while the game thread reads it in a
     * loop; readers set it back to 0, so each press is acted on only once.
     */
    public static volatile int keyCode = 0;   // current key scaned, set by the key thread
    public static int keyHeld = 0;   // currently pressed key

    // keyboard event handlers    
    public void keyPressed(int key) {
        // Only keyCode is read by the game logic; it keeps the latest press until the game thread
        // takes it.
        keyHeld = keyCode = key;
    }
    public void keyReleased(int key) {
        keyHeld = 0;
    }
 
    // main thread of execution
    public void run() {
        try {
            // Any exception from the game ends the thread without any message.
            M.gameMain();
        } catch(Exception e) {}
    } 	

    public static Random RNG;
    /**
     * Seven colour rows; only columns 1 to 3 are used, holding red, green and blue.
     */
    public static int[] ints;

    // game global variables
    public static int chameleons;
    public static int chameleonsx;
    public static int chameleonsy; 
    public static int textx;
    public static int elapsedtimer; 
    public static int keypad;
    public static int fire;
    public static int screenwidth;
    public static int screenheight;
    public static int textheight;
    public static int textwidth;
    public static int fieldheight;
    public static int colours;
    public static int randomcolour;
    public static int score; 
    public static int level;
    public static int lives;
    public static int count;
    public static int speed;
    public static int highscoreint;
    public static int next;
    public static int index;
    public static String text;
    public static String highscorestr;
    public static int gameover;
    public static Command holdgame;
    public static Command stopgame;
    public static Command userbuttons;
    public static int[][] rgb;
    public static RecordStore recordstoreentry;    

    public static int texty;

    // sub-routines
    public static void s_logic()
    throws Exception
    {
        // Milliseconds between each 8-pixel drop of the chameleon, so smaller screens get a faster
        // drop: 70 ms at a width of 128 or less, otherwise 240.
        if(screenwidth <= 128)
        {
            speed = 70;
        } else {
            speed = 240;
        }
    }

    // ------------------------------------------------------------------------
    // Here collecting together all setup-type code to initialise run-time stuff

    public static void setups()
    throws Exception
    {
        // Truncated to int; the later difference in logic still gives the right elapsed time,
        // because int subtraction wraps around.
        elapsedtimer = (int)System.currentTimeMillis();
        screenwidth = image.getWidth();
        screenheight = image.getHeight();
        s_logic();
        fire = 0;
        // Masking off the sign bit keeps the value non-negative before the modulo: for a width of
        // 128 the x is 0..119, so the 8-pixel circle stays on screen.
        chameleonsx = (RNG.nextInt() & (-1>>>1)) % (screenwidth - 8);
        score = 0;
        level = 1;
        lives = 5;
        count = 0;
        chameleons = 2;
        // Picks a colour index in 0..chameleons, which with two chameleons is 0, 1 or 2, the same
        // range fire cycles through.
        randomcolour = (RNG.nextInt() & (-1>>>1)) % (chameleons + 1);
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // One font line is the height of the top and bottom fields that hold the score, lives and
        // level text.
        fieldheight = gfx.getFont().getHeight();
        // Seven rows cover every colour index: chameleons starts at 2 and gains one on levels 3,
        // 5, 7 and 9, so the highest index is 6.
        rgb[0][1] = 255; rgb[0][2] =   0; rgb[0][3] =   0;
        rgb[1][1] =   0; rgb[1][2] =   0; rgb[1][3] = 255;
        rgb[2][1] =   0; rgb[2][2] = 255; rgb[2][3] =   0;
        rgb[3][1] = 160; rgb[3][2] =  32; rgb[3][3] = 240;
        rgb[4][1] =   0; rgb[4][2] = 255; rgb[4][3] = 255;
        rgb[5][1] = 255; rgb[5][2] = 255; rgb[5][3] =   0;
        rgb[6][1] = 255; rgb[6][2] =  20; rgb[6][3] = 147;
    }

    public static void hello()
    throws Exception
    {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, screenwidth, screenheight);
        gfx.setColor(255, 255, 255);
        text = "Chameleon (c) 2011 Acme";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        // Centres a block eleven font lines tall vertically; each later line moves down by one
        // font height.
        texty = (screenheight - (gfx.getFont().getHeight() * 11)) / 2;
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "Use fire button";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "to change color bar";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "at bottom of screen";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "to match chameleon.";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "After each level speed";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "increases, and a new ";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "Chameleon is added";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "every other level.";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        text = "Press any key.";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);        

        canvas.repaint();
        canvas.serviceRepaints();
        // Busy-waits for the UI thread to store any key, then clears it so the same press does not
        // also count as fire in the first frame.
        do {
            keypad = keyCode;
        } while(keypad == 0);
        keyCode = 0;
    }

    public static void r_background()
    throws Exception
    {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, screenwidth, screenheight);
    }

    public static void r_bar()
    throws Exception
    {
        gfx.setColor(rgb[fire][1], rgb[fire][2], rgb[fire][3]);
        // The 8-pixel bar sits just above the bottom field, in the colour the player has selected
        // with fire.
        gfx.fillRect(0, screenheight - (8 + fieldheight), screenwidth, 8);
    }

    public static void r_topbar()
    throws Exception
    {
        // Uses whatever colour is still set, which in refreshscreen is the bar colour drawn just
        // before.
        gfx.drawLine(screenwidth, fieldheight, 0, fieldheight);
    }

    public static void r_bottombar()
    throws Exception
    {
        gfx.setColor(255, 255, 255);
        gfx.drawLine(screenwidth, screenheight - fieldheight, 0, screenheight - fieldheight);
    }

    public static void r_chameleons(int x)
    throws Exception
    {
        gfx.setColor(rgb[randomcolour][1], rgb[randomcolour][2], rgb[randomcolour][3]);
        // The chameleon's y is measured from the bottom edge of the top field, so chameleonsy 0
        // touches the top line.
        gfx.fillArc(x, chameleonsy + fieldheight, 8, 8, 0, 360);
    }

    public static void r_scorelevellives()
    throws Exception
    {
        gfx.setColor(255, 255, 255);
        text = "Lives " + lives;
        gfx.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        text = "Score " + score;
        textwidth = gfx.getFont().stringWidth(text);
        gfx.drawString(text, screenwidth - textwidth, 0, Graphics.TOP | Graphics.LEFT);
        text = "Level " + level;
        textwidth = gfx.getFont().stringWidth(text);
        gfx.drawString(text, (screenwidth - textwidth) / 2, screenheight - fieldheight, Graphics.TOP | Graphics.LEFT);        
    }

    public static void g_exit()
    throws Exception
    {
        if(userbuttons == stopgame) {
            // Runs only when the Exit command was read in gamerinput or while paused.
            FW.fw.destroyApp(true);
            Thread.currentThread().join();
            Thread.sleep(1000);
        }
    }

    public static void g_pause()
    throws Exception
    {
        // Pausing spins, checking every millisecond, until Pause is chosen again, and Exit is
        // still honoured during the pause.
        if(userbuttons == holdgame) {
            do {
                Thread.sleep(1);
                userbuttons = FW.LC;
                // Cleared after reading, so one command is acted on only once.
                FW.LC = null;
                g_exit();
            } while(userbuttons != holdgame);
        }
    }

    public static void g_buttons()
    throws Exception
    {
        holdgame = new Command("Pause", Command.OK, 1);
        FW.CD.addCommand(holdgame);
        stopgame = new Command("Exit", Command.EXIT, 1);
        FW.CD.addCommand(stopgame);
    }

    public static void gamerinput()
    throws Exception
    {
        keypad = keyCode; keyCode = 0;
        // Key codes are mapped to game actions so any device key bound to fire works; 0 means no
        // key was pressed this frame.
        keypad = (keypad == 0) ? 0 : canvas.getGameAction(keypad);
        if(keypad == Canvas.FIRE) {
            // May pass chameleons here; logic wraps it back to 0 before the colours are compared.
            ++fire;
        }
        userbuttons = FW.LC;
        FW.LC = null;
        g_exit();
        g_pause();
    }

    public static void refreshscreen()
    throws Exception
    {
        r_background();
        r_chameleons(chameleonsx);
        r_bar();
        r_topbar();
        r_bottombar();
        r_scorelevellives();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void l_intersect()
    throws Exception
    {
        // Fires once the chameleon overlaps the bar. For example, with a height of 160 and a
        // 12-pixel field, the limit is 132, so the drop at chameleonsy 136 (top at y 148) counts.
        if(chameleonsy > screenheight - (8 * 2) - fieldheight) {
            // Every chameleon reaching the bar counts towards the level, hit or missed.
            ++count;
            if(fire != randomcolour) {
                FW.A.getType().playSound(Display.getDisplay(FW.fw));
                // A miss sends the same chameleon back to the top at the same x and in the same
                // colour.
                chameleonsy = 1;
                --lives;
            } else {
                chameleonsy = 1;
                chameleonsx = (RNG.nextInt() & (-1>>>1)) % (screenwidth - 8);
                randomcolour = (RNG.nextInt() & (-1>>>1)) % (chameleons + 1);
                score += 100;
            }
        }
    }

    public static void l_highscore()
    throws Exception
    {
        recordstoreentry = RS.j("HighestScore");
        next = RS.Lja(recordstoreentry);
        // When RS.Lja returns 1, RS.L is first called with "0", so record 1 holds a number before
        // it is parsed below.
        if(next == 1) {
            index = RS.L(recordstoreentry, "0");
        }
        highscorestr = new String(RS.j(recordstoreentry, 1));
        highscoreint = S.parseInt(highscorestr);
        if(score > highscoreint) {
            highscorestr = "" + score;
            // The new best score is passed to RS.L for record 1 only when it beats the stored
            // value.
            RS.L(recordstoreentry, highscorestr, 1);
        }
        RS.L(recordstoreentry);
    }

    public static void logic()
    throws Exception
    {
        // Wraps the selected colour so fire stays in 0..chameleons, the range rgb rows and
        // randomcolour use.
        if(fire > chameleons) {
            fire = 0;
        }
        // The drop rate is time-based rather than frame-based: the chameleon moves 8 pixels
        // whenever more than speed milliseconds have passed since the last move.
        if((int)System.currentTimeMillis() - elapsedtimer > speed) {
            chameleonsy += 8;
            elapsedtimer = (int)System.currentTimeMillis();
        }
        l_intersect();
        if(lives == 0) {
            gameover = -1;
        }
        // Every ten arrivals add a level, shorten the drop interval by 5 ms and give a life;
        // starting from 240, level 9 drops every 200 ms.
        if(count == 10) {
            ++level;
            count = 0;
            speed -= 5;
            ++lives;
            // one more chameleon colour on every odd level
            if((level & 1) != 0) {
                ++chameleons;
            }
        }
        // Finishing level 9 ends the game, which also keeps chameleons at 6 or less.
        if(level > 9) {
            gameover = -1;
        }
    }

    public static void goodbye()
    throws Exception
    {
        l_highscore();
        gfx.setColor(255, 255, 255);
        text = "Game over!";
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty = (screenheight - gfx.getFont().getHeight()) / 2;
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);

        text = "High Score: " + highscorestr;
        textx = (screenwidth - gfx.getFont().stringWidth(text)) / 2;
        texty = (screenheight - gfx.getFont().getHeight()) / 2;
        texty += gfx.getFont().getHeight();
        gfx.drawString(text, textx, texty, Graphics.TOP | Graphics.LEFT);

        canvas.repaint();
        canvas.serviceRepaints();

        // wait until the Exit command is chosen
        Command command;
        // Spins until Exit is chosen; Pause and keys are ignored here.
        do {
            command = FW.LC;
        } while(command != stopgame);
        FW.LC = null;
    }

    // ------------------------------------------------------------------------
    // initial game setup, then the main game loop (one pass per frame)

    public static void gameMain()
    throws Exception
    {
        RNG = new Random();
        // All statics are reset here because static fields can keep values from an earlier run in
        // the same VM.
        ints = new int[25];
        keyCode = 0;
        keyHeld = 0;
        chameleonsx = 0;
        chameleonsy = 0;
        textx = 0;
        texty = 0;
        elapsedtimer = 0;
        keypad = 0;
        fire = 0;
        screenwidth = 0;
        screenheight = 0;
        textheight = 0;
        textwidth = 0;
        fieldheight = 0;
        colours = 0;
        randomcolour = 0;
        score = 0;
        level = 0;
        lives = 0;
        count = 0;
        speed = 0;
        highscoreint = 0;
        next = 0;
        index = 0;
        text = "";
        highscorestr = "";
        gameover = 0;
        holdgame = new Command("", Command.SCREEN, 1);
        stopgame = new Command("", Command.SCREEN, 1);
        userbuttons = new Command("", Command.SCREEN, 1);
        rgb = new int[7][7];
// initial setup
        chameleons = 0;
        setups();
        hello();
        g_buttons();
// end of initial setup

        do {
            // Order matters: input first so a fire press affects this frame's colour check, then
            // logic moves and scores, then the frame is drawn.
            gamerinput();
            logic();
            refreshscreen();
        } while(gameover != -1);
        goodbye();
        FW.fw.destroyApp(true);
    }
} // end of class
