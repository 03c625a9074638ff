/*
 * Starts the app once in @BeforeClass and waits until the canvas shows App.level, then drives that
 * one shared canvas and App's static helpers from the test thread. Scene switches requested on the
 * canvas are polled for rather than assumed, so most checks wait with a timeout. Tests share the
 * canvas, GameState.returnState and the record store, so scenes and keys left behind by one test
 * are still there in the next. The two exit tests tear the app down, and the second starts it
 * again before quitting.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.CharMeter;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.Scene;

// Runs the MIDlet app.App in MicroEmulator's headless runtime, once for the JVM; the exit tests sort last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest
{
    // A scene that keeps what the canvas tells it
    static class Probe extends Scene
    {
        /**
         * Volatile so the test thread sees counts written from whichever thread the canvas calls
         * the scene on.
         */
        volatile int updates, renders, exits, key;
        /**
         * Stays null until the first visibility call, so "never told" differs from "told hidden".
         */
        volatile Boolean shown;

        public void update() { updates++; }

        public void render(Graphics graphics) { renders++; }

        public boolean isDone() { return false; }

        public void onExit() { exits++; }

        public void onVisibilityChanged(boolean visible) { shown = visible; }

        public void onKeyPressed(int keyCode) { key = keyCode; }
    }

    static GameCanvas canvas;

    @BeforeClass
    public static void startApp() throws Exception
    {
        // The flags select the system class loader and an in-memory record store and name the
        // MIDlet class, so the static fields the tests read are the ones the MIDlet sets.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.App"});
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.currentScene == App.level);
        canvas = GameCanvas.instance;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 300 times at 10 ms, about 3 seconds, then checks once more so a timeout
        // fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void show(Scene scene) throws InterruptedException
    {
        canvas.requestScene(scene);
        waitFor(() -> canvas.currentScene == scene);
        // The extra pause gives the newly shown scene time to run frames before the caller checks
        // it.
        Thread.sleep(100);
    }

    @Test
    public void startShowsTheLevelAndRunsFrames() throws Exception
    {
        assertSame(App.level, GameState.returnState);
        assertEquals(62L, canvas.frameDelayMs);
        Probe probe = new Probe();
        show(probe);
        waitFor(() -> probe.updates > 1 && probe.renders > 1);
    }

    @Test
    public void keysSetAndClearTheirBitsAndReachTheScene() throws Exception
    {
        show(App.level);
        canvas.keyPressed('5');
        // Pressing '5' sets bit 8 alone; pressing '1' then adds 5, which is bits 0 and 2.
        assertEquals(1 << 8, canvas.keyState);
        assertEquals('5', App.level.lastKey);
        canvas.keyPressed('1');
        assertEquals((1 << 8) | 5, canvas.keyState);
        canvas.keyReleased('5');
        canvas.keyReleased('1');
        assertEquals(0, canvas.keyState);
        // The left command is a private static field, read by reflection; firing it sets bit 13 as
        // a key would.
        Field left = GameCanvas.class.getDeclaredField("leftCommand");
        left.setAccessible(true);
        canvas.commandAction((Command) left.get(null), canvas);
        assertEquals(1 << 13, canvas.keyState);
        canvas.keyReleased(-6);
    }

    @Test
    public void advanceStateAndReturnToMenuSwitchScenes() throws Exception
    {
        GameState state = new GameState(1);
        show(state);
        // Phase 1 advances to 2 and records 'd' as the key; a second call on the finished phase-2
        // state sends the canvas back to the return state.
        App.advanceState(state);
        assertEquals(2, state.phase);
        assertEquals('d', state.lastKey);
        App.advanceState(state);
        waitFor(() -> canvas.currentScene == GameState.returnState);

        // A phase-3 state also goes back to the return state when advanced.
        GameState leaving = new GameState(3);
        leaving.lastKey = 'k';
        show(leaving);
        App.advanceState(leaving);
        waitFor(() -> canvas.currentScene == GameState.returnState);

        Probe probe = new Probe();
        show(probe);
        assertTrue(probe.initialized);
        // Advancing a phase-0 state changes nothing: its phase stays 0 and the shown probe stays
        // current.
        GameState idle = new GameState(0);
        App.advanceState(idle);
        assertEquals(0, idle.phase);
        Thread.sleep(200);
        assertSame(probe, canvas.currentScene);
        // Leaving through returnToMenu calls the probe's onExit once and clears its initialized
        // flag.
        App.returnToMenu();
        waitFor(() -> canvas.currentScene == GameState.returnState);
        assertEquals(1, probe.exits);
        assertFalse(probe.initialized);

        // A scene already flagged initialized before it is shown keeps the flag after
        // returnToMenu, unlike the probe above.
        Probe initialized = new Probe();
        initialized.initialized = true;
        show(initialized);
        App.returnToMenu();
        waitFor(() -> canvas.currentScene == GameState.returnState);
        assertTrue(initialized.initialized);
    }

    @Test
    public void hiddenCanvasStopsUpdatesAndTellsTheScene() throws Exception
    {
        Probe probe = new Probe();
        show(probe);
        // After hiding, a 100 ms wait lets any frame in progress finish; the update count must
        // then stay fixed for 200 ms.
        canvas.hideNotify();
        assertEquals(Boolean.FALSE, probe.shown);
        Thread.sleep(100);
        int updates = probe.updates;
        Thread.sleep(200);
        assertEquals(updates, probe.updates);
        canvas.showNotify();
        assertEquals(Boolean.TRUE, probe.shown);
        // The test clears paused itself rather than relying on showNotify to resume the loop.
        canvas.paused = false;
        waitFor(() -> probe.updates > updates);
    }

    @Test
    public void soundPlaysLoopedStopsAndIsReleased()
    {
        // The player stays unrealized until played, is started by playLooped, drops back to
        // realized on stop and is closed on release.
        Player player = (Player) canvas.loadPlayer("/test.mid", "audio/midi");
        assertEquals(Player.UNREALIZED, player.getState());
        canvas.playLooped(player, -1, 50);
        assertEquals(Player.STARTED, player.getState());
        canvas.stopAudio(player);
        assertEquals(Player.REALIZED, player.getState());
        canvas.releasePlayer(player);
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void missingSoundIsNullAndTakenQuietly()
    {
        // A missing resource gives null, and every audio call takes that null without throwing.
        Object none = canvas.loadPlayer("/none.mid", "audio/midi");
        assertNull(none);
        canvas.playLooped(none, 1, 50);
        GameCanvas.setVolume(none, 50);
        canvas.stopAudio(none);
        canvas.releasePlayer(none);
    }

    @Test
    public void recordsLoadBackInOrderAndOverwriteInPlace()
    {
        GameCanvas.saveRecords("scores", new byte[][] {{1}, {2, 3}});
        // The second save writes one record over the first and leaves the second record as it was.
        GameCanvas.saveRecords("scores", new byte[][] {{4}});
        assertArrayEquals(new byte[][] {{4}, {2, 3}}, GameCanvas.loadRecords("scores"));
        assertNull(GameCanvas.loadRecords("never saved"));
    }

    @Test
    public void imagesLoadWithOrWithoutLeadingSlash()
    {
        // The name resolves the same with or without a leading slash; the test image is 2 by 3
        // pixels.
        Image image = GameCanvas.loadImage("test");
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(2, GameCanvas.loadImage("/test").getWidth());
        assertNull(GameCanvas.loadImage("none"));
    }

    @Test
    public void textSplitsAtLineEndsAndWrapsAtSpaces() throws Exception
    {
        CharMeter oneEach = c -> 1;
        // At width 0 the line "ab cd", five one-pixel characters, is not wrapped.
        assertArrayEquals(new String[] {"ab cd", "ef"}, App.loadWrappedText("/test.txt", oneEach, 0));
        String[] wrapped = {"ab", "cd", "ef"};
        // At width 4, "ab cd" would be 5 wide, so the text breaks at each space.
        assertArrayEquals(wrapped, App.readWrappedText(new ByteArrayInputStream("ab cd ef".getBytes()), oneEach, 4));
        byte[] utf16 = "\uFEFFab cd ef".getBytes("UTF-16BE");
        // A leading UTF-16BE byte order mark is detected and the text decodes to the same lines.
        assertArrayEquals(wrapped, App.readWrappedText(new ByteArrayInputStream(utf16), oneEach, 4));
        // With no space to break at, "abcdef" is cut after four characters.
        assertArrayEquals(new String[] {"abcd", "ef"}, App.readWrappedText(new ByteArrayInputStream("abcdef".getBytes()), oneEach, 4));
        assertNull(App.loadWrappedText("/none.txt", oneEach, 4));
    }

    @Test
    public void helpersStayInBounds() throws Exception
    {
        // The value moves by at most the step and never passes the target: 9 toward 10 by 3 gives
        // 10, and 3 toward 0 by 4 gives 0.
        assertEquals(3, App.stepToward(0, 10, 3));
        assertEquals(10, App.stepToward(9, 10, 3));
        assertEquals(0, App.stepToward(3, 0, 4));
        for (int i = 0; i < 100; i++)
        {
            // randomInRange includes both ends, and nextRandom(3) returns 0, 1 or 2.
            int r = App.randomInRange(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            int n = App.nextRandom(3);
            assertTrue(n >= 0 && n < 3);
        }
        Object[] array = {"a", "b"};
        App.clearArray(array);
        assertArrayEquals(new Object[2], array);
        byte[] buffer = new byte[5];
        // The stream hands back one byte per read, so readFully must keep reading until all four
        // bytes land at offset 1, leaving buffer[0] untouched.
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3, 4})
        {
            public int read(byte[] b, int off, int len)
            {
                return super.read(b, off, 1);
            }
        };
        GameCanvas.readFully(trickle, buffer, 1, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, buffer);
    }

    @Test
    public void zExitByDestroyAppEndsTheLoopAndJoinsTheThread() throws Exception
    {
        // The thread is taken first because destroyApp clears the instance; it is already dead
        // when destroyApp returns.
        Thread loop = canvas.thread;
        ((App) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        assertFalse(loop.isAlive());
        assertNull(GameCanvas.instance);
    }

    @Test
    public void zExitByQuitEndsTheLoopAndTellsThePhone() throws Exception
    {
        ((App) MIDletBridge.getCurrentMIDlet()).startApp();
        Thread loop = GameCanvas.instance.thread;
        GameCanvas.instance.quit(true);
        // The join waits up to 2 seconds, since quit returns before the loop thread has ended.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
    }
}
