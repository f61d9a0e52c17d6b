/*
 * Drives the whole game inside MicroEmulator without a window, loading the MIDlet through the
 * system class loader so tests can read and set the static fields of M and FW directly. Each test
 * calls start to boot FW and get past the instructions. Helpers then press fire, force drops and
 * send commands, and they wait by polling that shared state. The @After hook exits any MIDlet a
 * test left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game as MicroEmulator runs it without a window: keys go into M.canvas, commands into FW.

public class GameTest {
    /**
     * The condition is checked before each 10 ms sleep, so one that is already true returns at
     * once. The assert fails the test once ten seconds pass.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for(long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * True while MIDletBridge still has a context for FW.fw, which stops after exit.
     */
    static boolean running() {
        return MIDletBridge.getMIDletContext(FW.fw) != null;
    }

    // starts the phone on FW and presses a key once on the instructions screen
    static void start() throws Exception {
        // Clearing the canvas makes the wait below see only the canvas of this new start, not one
        // left by the previous test.
        M.canvas = null;
        FW.LC = null;  // a command left over from the MIDlet that ran before in this JVM
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FW"});
        waitFor("the instructions screen", () -> M.canvas != null && "Press any key.".equals(M.text));
        Thread.sleep(1000);  // long enough for the JIT to compile the waiting loop
        M.canvas.keyPressed(Canvas.KEY_NUM1);
        // A positive M.chameleonsy is taken as the dot having started to fall.
        waitFor("play", () -> M.chameleonsy > 0);
        assertEquals("Pause", M.holdgame.getLabel());
        assertEquals("Exit", M.stopgame.getLabel());
    }

    /**
     * Presses fire until M.fire differs from its value on entry, and accepts the new value only
     * while it does not exceed M.chameleons.
     */
    static void fire() throws Exception {
        int count = M.fire;
        // a press that lands while gamerinput clears the key is lost, so it is pressed again
        waitFor("fire", () -> {
            if(M.fire == count) {
                M.canvas.keyPressed(M.canvas.getKeyCode(Canvas.FIRE));
            }
            Thread.sleep(50);
            return M.fire != count && M.fire <= M.chameleons;
        });
    }

    // sets the bar to the dot's colour, or to another one, and lets the dot reach it
    static void drop(boolean match) throws Exception {
        // The count and level are kept so the wait can tell when this drop has been scored.
        int count = M.count, level = M.level;
        // Cycles the bar until whether M.fire equals M.randomcolour is the same as match.
        while((M.fire == M.randomcolour) != match) {
            fire();
        }
        // Putting the dot at the bottom makes it land on its next step instead of falling the
        // whole screen.
        M.chameleonsy = M.screenheight;
        // done once the drop is counted and the next dot has taken a step, or the game is over
        waitFor("the drop", () -> M.gameover == -1
            || (M.count != count || M.level != level) && M.chameleonsy > 1 && M.chameleonsy < M.screenheight);
    }

    static void exit() throws Exception {
        // Sends Exit just as FW receives it from the phone.
        FW.fw.commandAction(M.stopgame, M.canvas);
        waitFor("the MIDlet to end", () -> !running());
    }

    static void gameOver() throws Exception {
        waitFor("game over", () -> M.text.startsWith("High Score: "));
    }

    /**
     * Also checks that record 1 is the only record, so a stored score must replace the kept one
     * rather than add another.
     */
    static String kept() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HighestScore", false);
        String text = new String(store.getRecord(1));
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        return text;
    }

    @After
    public void end() throws Exception {
        if(running()) {
            exit();
        }
    }

    @Test
    public void startShowsInstructionsThenPlaysUntilExit() throws Exception {
        start();
        exit();
    }

    @Test
    public void fireCyclesTheBarAndDropsScoreOrCostALife() throws Exception {
        start();
        fire();
        assertEquals(1, M.fire);
        fire();
        assertEquals(2, M.fire);
        fire();
        // The third press can leave M.fire briefly above the new range, so this waits for it to
        // come back to 0.
        waitFor("the bar to wrap", () -> M.fire == 0);
        drop(true);
        // A matched drop scores 100 and keeps all 5 lives; a mismatch scores nothing and costs one
        // life.
        assertEquals(100, M.score);
        assertEquals(5, M.lives);
        drop(false);
        assertEquals(100, M.score);
        assertEquals(4, M.lives);
    }

    @Test
    public void tenDropsRaiseTheLevel() throws Exception {
        start();
        for(int i = 0; i < 10; i++) {
            drop(i < 6);
        }
        // Six matches and four misses: lives fall from 5 to 1, then reaching level 2 adds one,
        // giving 2. Each level takes 5 off speed: 235, then 230.
        assertEquals(2, M.level);
        assertEquals(235, M.speed);
        assertEquals(2, M.lives);
        assertEquals(2, M.chameleons);
        for(int i = 0; i < 10; i++) {
            drop(true);
        }
        assertEquals(3, M.level);
        assertEquals(230, M.speed);
        assertEquals(3, M.lives);
        assertEquals(3, M.chameleons);
    }

    @Test
    public void pauseHoldsTheDotUntilPauseAgainAndExitStillWorks() throws Exception {
        start();
        FW.fw.commandAction(M.holdgame, M.canvas);
        // M clears FW.LC once it has taken the command.
        waitFor("the pause", () -> FW.LC == null);
        int y = M.chameleonsy;
        // The dot must not move during three times M.speed milliseconds.
        Thread.sleep(3 * M.speed);
        assertEquals(y, M.chameleonsy);
        FW.fw.commandAction(M.holdgame, M.canvas);
        waitFor("the dot to move again", () -> M.chameleonsy != y);
        FW.fw.commandAction(M.holdgame, M.canvas);
        waitFor("the pause", () -> FW.LC == null);
        exit();
    }

    @Test
    public void gameOverShowsTheHighScoreAndExitEnds() throws Exception {
        start();
        drop(true);
        // After the one match, five misses use up all five lives.
        for(int i = 0; i < 5; i++) {
            drop(false);
        }
        gameOver();
        assertEquals("High Score: 100", M.text);
        assertEquals("100", kept());
        exit();
    }

    @Test
    public void onlyAHigherScoreReplacesTheKeptOne() throws Exception {
        start();
        // With one life left, a single miss ends the game at 0 points.
        M.lives = 1;
        drop(false);
        gameOver();
        assertEquals("High Score: 0", M.text);
        assertEquals("0", kept());
        // The higher score, 300, is stored; a lower score, 200, leaves both highscorestr and the
        // record at 300.
        M.score = 300;
        M.l_highscore();
        assertEquals("300", kept());
        M.score = 200;
        M.l_highscore();
        assertEquals("300", M.highscorestr);
        assertEquals("300", kept());
    }

    @Test
    public void passingLevelNineEndsTheGame() throws Exception {
        start();
        // Nine drops already counted on level 9, so one more passes it: level 10, lives 5 plus 1
        // for the level, and the game ends.
        M.level = 9;
        M.count = 9;
        drop(true);
        gameOver();
        assertEquals(10, M.level);
        assertEquals(6, M.lives);
    }
}
