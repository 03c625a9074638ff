/*
 * Drives the game as one full-screen canvas with its own thread: run calls update on the current
 * Scene, repaints, and sleeps for the rest of frameDelayMs each frame. requestScene only records
 * the next scene and clears ready; run applies the switch between frames, calling onExit on the
 * old scene and marking the new one. While ready is false, paint, update and key forwarding all
 * skip the scene. Key codes are turned into the keyState bit mask through keyMap, which is loaded
 * from a resource. Static helpers wrap media players, record stores, resource bytes and PNG
 * images.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Set by create before the thread starts, and set back to null when run ends after quit.
     */
    public static GameCanvas instance = null;
    public Thread thread;
    private boolean notifyOnExit;
    private MIDlet midlet;
    private boolean destroyed;
    public boolean paused;
    public boolean visible;
    public short[] keyMap;
    /**
     * One bit per key: keyMap entries 0..14 set bits 0..14, and entries 15..18 each set a pair of
     * low bits.
     */
    public short keyState;
    public long frameDelayMs;
    public Scene currentScene;
    /**
     * Written only through requestScene; run compares it to currentScene to decide when to switch.
     */
    private Scene nextScene;
    /**
     * Records whether the current scene was already initialized when it became current, so that
     * onExit can clear a flag the switch set.
     */
    private boolean sceneWasInitialized;
    /**
     * False from construction until run applies the first switch, and false again from each
     * requestScene until that switch is applied.
     */
    private boolean ready;
    /**
     * When the platform does not double-buffer, paint renders into its own back buffer to avoid
     * flicker.
     */
    private boolean doubleBuffered;
    private Image backBuffer;
    private Graphics backBufferGraphics;
    /**
     * Fifteen single-bit keys plus four keys that each set two bits.
     */
    private static final int KEY_COUNT = 19;
    private static Command leftCommand;
    private static Command rightCommand;

    public static GameCanvas create(MIDlet midlet)
    {
        // instance is assigned before the thread starts, so run and the static helpers can reach
        // it at once.
        instance = new GameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(instance);
        instance.thread = new Thread(instance);
        instance.thread.start();
        // The two soft commands have empty labels; commandAction turns them into presses of
        // keyMap[13] and keyMap[14].
        leftCommand = new Command("", Command.SCREEN, 1);
        instance.addCommand(leftCommand);
        rightCommand = new Command("", Command.SCREEN, 2);
        instance.addCommand(rightCommand);
        instance.setCommandListener(instance);
        return instance;
    }

    private GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        notifyOnExit = true;
        destroyed = false;
        paused = false;
        visible = true;
        keyState = 0;
        frameDelayMs = 66L;
        doubleBuffered = isDoubleBuffered();
        keyMap = new short[KEY_COUNT];
        // The key map holds either one byte or one big-endian short per key
        byte[] keymapData = readResource("/keymap.bin");
        // A file of 19 bytes gives one signed byte per key and one of 38 bytes gives two bytes per
        // key; any other length leaves every entry 0.
        switch (keymapData.length)
        {
            case KEY_COUNT:
                for (int i = 0; i < KEY_COUNT; ++i)
                {
                    keyMap[i] = keymapData[i];
                }
                break;
            case (KEY_COUNT * 2):
                int pos = 0;
                for (int i = 0; i < KEY_COUNT; ++i)
                {
                    keyMap[i] = (short) ((keymapData[pos] << 8) | keymapData[pos + 1]);
                    pos += 2;
                }
                break;
            default:
                break;
        }
        ready = false;
    }

    public final void paint(Graphics g)
    {
        if (!ready)
        {
            return;
        }

        if (visible && currentScene != null)
        {
            if (doubleBuffered)
            {
                currentScene.render(g);
            }
            else
            {
                // Created once at the size the canvas had on the first paint and reused after
                // that.
                if (backBuffer == null)
                {
                    backBuffer = Image.createImage(getWidth(), getHeight());
                    backBufferGraphics = backBuffer.getGraphics();
                }
                currentScene.render(backBufferGraphics);
                // Rendering off-screen and then drawing one image keeps partial frames off the
                // display.
                g.drawImage(backBuffer, 0, 0, 0);
            }
        }
    }

    public final void run()
    {
        while (!destroyed)
        {
            if (visible)
            {
                // Example: with frameDelayMs 62 and a frame that took 20 ms, the thread sleeps 42
                // ms; a frame longer than 62 ms starts the next one at once.
                long frameStart = System.currentTimeMillis();
                if (!paused && currentScene != null && ready)
                {
                    currentScene.update();
                }
                this.repaint();
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < frameDelayMs)
                {
                    try
                    {
                        Thread.sleep(frameDelayMs - elapsed);
                    }
                    catch (InterruptedException e) { }
                }
            }
            else
            {
                try
                {
                    // While hidden there is no update or repaint; the 1 ms sleep keeps the loop
                    // checking for scene switches and quit.
                    Thread.sleep(1L);
                }
                catch (InterruptedException e) { }
            }

            // Switch to the requested scene between frames
            if (currentScene != nextScene)
            {
                // Cleared first so that paint and key handlers on other threads ignore the scene
                // while it changes.
                ready = false;

                if (currentScene != null)
                {
                    currentScene.onExit();
                    // A scene that arrived uninitialized had its flag set by this switch, so the
                    // flag is cleared again on exit.
                    if (!sceneWasInitialized)
                    {
                        currentScene.clearInitialized();
                    }
                }

                currentScene = nextScene;
                if (currentScene != null)
                {
                    sceneWasInitialized = currentScene.initialized;
                    if (!sceneWasInitialized)
                    {
                        currentScene.markInitialized();
                    }
                    // A finished scene that becomes current while the canvas is hidden is told at
                    // once that it is not visible.
                    if (currentScene.isDone())
                    {
                        if (!visible)
                        {
                            currentScene.onVisibilityChanged(false);
                        }
                    }
                }

                ready = true;
            }
        }

        // Reached after quit; the switch block has already called onExit on the last scene,
        // because quit requests a null scene.
        if (destroyed)
        {
            paused = false;
            destroyed = false;
            if (notifyOnExit)
            {
                // Skipped when quit(false) came from destroyApp.
                midlet.notifyDestroyed();
            }
            instance = null;
        }
    }

    public final synchronized void quit(boolean notify)
    {
        // The null scene makes the next switch call onExit on the current scene and leave none
        // current; destroyed ends the loop after that iteration.
        requestScene(null);
        notifyOnExit = notify;
        destroyed = true;
    }

    public final synchronized void requestScene(Scene scene)
    {
        // Synchronized with quit, so the two never interleave their writes to ready and nextScene.
        ready = false;
        nextScene = scene;
    }

    public final void keyPressed(int keyCode)
    {
        boolean isCoreKey = false;

        // The scan runs from index 14 down to 0 and stops at the first match, so if two entries
        // hold the same code the higher index wins.
        for (int i = 14; i >= 0; --i)
        {
            if (keyCode == keyMap[i])
            {
                keyState |= 1 << i;
                isCoreKey = true;
                break;
            }
        }

        // The last four mapped keys set two direction bits at once
        if (!isCoreKey)
        {
            // Entries 15..18 are only checked when no core key matched; 5 sets bits 0 and 2, 9
            // sets bits 0 and 3, 6 sets bits 1 and 2, 10 sets bits 1 and 3.
            if (keyCode == keyMap[KEY_COUNT - 4])
            {
                keyState |= 5;
            }
            else if (keyCode == keyMap[KEY_COUNT - 3])
            {
                keyState |= 9;
            }
            else if (keyCode == keyMap[KEY_COUNT - 2])
            {
                keyState |= 6;
            }
            else if (keyCode == keyMap[KEY_COUNT - 1])
            {
                keyState |= 10;
            }
        }

        if (visible && ready && currentScene != null)
        {
            // The raw key code is passed on, whether or not it was found in keyMap.
            currentScene.onKeyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        boolean isCoreKey = false;

        for (int i = 14; i >= 0; --i)
        {
            if (keyCode == keyMap[i])
            {
                // Mirrors keyPressed: the same scan order clears the bit that a press of this code
                // set.
                keyState &= ~(1 << i);
                isCoreKey = true;
                break;
            }
        }

        if (!isCoreKey)
        {
            if (keyCode == keyMap[KEY_COUNT - 4])
            {
                keyState &= ~5;
            }
            else if (keyCode == keyMap[KEY_COUNT - 3])
            {
                keyState &= ~9;
            }
            else if (keyCode == keyMap[KEY_COUNT - 2])
            {
                keyState &= ~6;
            }
            else if (keyCode == keyMap[KEY_COUNT - 1])
            {
                keyState &= ~10;
            }
        }

        if (visible && ready && currentScene != null)
        {
            currentScene.onKeyReleased(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) { }

    public final void hideNotify()
    {
        // paused is set here and stays set, so update stops until something clears this public
        // flag.
        visible = false;
        paused = true;
        if (ready && currentScene != null)
        {
            currentScene.onVisibilityChanged(false);
        }
    }

    public final void showNotify()
    {
        visible = true;
        // With a ready scene, paused keeps the value hideNotify gave it and the scene is told it
        // is visible; with none, updates resume at once.
        if (ready && currentScene != null)
        {
            currentScene.onVisibilityChanged(true);
        }
        else
        {
            paused = false;
        }
    }

    public static void setVolume(Object playerObj, int volume)
    {
        if (playerObj != null)
        {
            // The control is looked up by name; a null player or a player with no volume control
            // is ignored. VolumeControl levels run from 0 to 100.
            VolumeControl vc = (VolumeControl)((Player) playerObj).getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(volume);
            }
        }
    }

    public final Object createPlayer(String resourcePath, String mimeType)
    {
        // Stays null when the resource is missing or the player cannot be created.
        Player player = null;
        try
        {
            InputStream input =
                    this.getClass().getResourceAsStream(resourcePath);
            if (input != null)
            {
                player = Manager.createPlayer(input, mimeType);
            }
        }
        catch (Exception e) { }
        return player;
    }

    public final void closePlayer(Object playerObj)
    {
        if (playerObj != null)
        {
            // Stopping first also deallocates the player before close releases it.
            stopPlayer(playerObj);
            ((Player) playerObj).close();
        }
    }

    public static void startPlayerLooped(Object playerObj, int loops)
    {
        if (playerObj == null)
        {
            return;
        }

        Player player = (Player) playerObj;
        // A player that is already started is left running with its current loop count.
        if (player.getState() == Player.STARTED)
        {
            return;
        }

        try
        {
            // Any failure, such as a loop count of 0, which setLoopCount rejects, is ignored and
            // the player is not started.
            player.setLoopCount(loops);
            player.prefetch();
            player.start();
        }
        catch (Exception e) { }
    }

    public static void stopPlayer(Object playerObj)
    {
        if (playerObj != null)
        {
            try
            {
                ((Player) playerObj).stop();
                ((Player) playerObj).deallocate();
            }
            catch (Exception e) { }
        }
    }

    public final Object loadPlayer(String resourcePath, String mimeType)
    {
        return createPlayer(resourcePath, mimeType);
    }

    public final void releasePlayer(Object playerObj)
    {
        closePlayer(playerObj);
    }

    public final void playLooped(Object playerObj, int loops, int volume)
    {
        startPlayerLooped(playerObj, loops);
        // Volume is set after start, on the same player.
        setVolume(playerObj, volume);
    }

    public final void stopAudio(Object playerObj)
    {
        stopPlayer(playerObj);
    }

    public static byte[][] loadRecords(String storeName)
    {
        byte[][] records = null;
        try
        {
            // Opening with false means a missing store throws and the method returns null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            int count = store.getNumRecords();
            records = new byte[count][];
            for (int i = 0; i < count; ++i)
            {
                // Record ids start at 1, so slot i reads id i + 1; if a read fails, slots from
                // that point on stay null.
                records[i] = store.getRecord(i + 1);
            }
        }
        catch (Exception e) { }
        return records;
    }

    public static void saveRecords(String storeName, byte[][] records)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < records.length; ++i)
            {
                // Example: saving three arrays into a store with two records overwrites ids 1 and
                // 2 and adds a third; records beyond the array's length are kept.
                if (store.getNumRecords() < i + 1)
                {
                    store.addRecord(records[i], 0, records[i].length);
                }
                else
                {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }
        }
        catch (Exception e) { }
    }

    public static final void readFully(
            InputStream stream,
            byte[] buffer,
            int offset,
            int length) throws IOException
    {
        while (length > 0)
        {
            // Each read advances offset and shrinks length until length bytes have arrived.
            int bytesRead = stream.read(buffer, offset, length);
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private byte[] readResource(String resourcePath)
    {
        byte[] data = null;
        InputStream input = this.getClass().getResourceAsStream(resourcePath);
        if (input != null)
        {
            try
            {
                int bytesRead = 0;
                byte[] buffer = new byte[1024];
                // Each chunk grows data by copying the old bytes into a new array; reading stops
                // at end of stream or after the first read shorter than 1024 bytes.
                while ((bytesRead = input.read(buffer)) != -1)
                {
                    byte[] oldData = data;
                    int offset = (data != null) ? data.length : 0;
                    data = new byte[offset + bytesRead];
                    if (oldData != null)
                    {
                        System.arraycopy(oldData, 0, data, 0, oldData.length);
                    }
                    System.arraycopy(buffer, 0, data, offset, bytesRead);
                    if (bytesRead < buffer.length)
                    {
                        break;
                    }
                }
                input.close();
            }
            catch (IOException e) { }
        }

        // Null when the resource is missing, empty or unreadable.
        return data;
    }

    public static Image loadImage(String filename)
    {
        Image img = null;
        // A leading slash and ".png" are added, so "hero" becomes "/hero.png"; a failed load
        // returns null.
        if (filename.charAt(0) != '/')
        {
            filename = '/' + filename;
        }
        try
        {
            img = Image.createImage(filename + ".png");
        }
        catch (IOException e) { }
        return img;
    }

    public final void commandAction(Command command, Displayable source)
    {
        if (visible && currentScene != null)
        {
            // The soft commands act like key presses only while visible with a scene current.
            if (command == leftCommand)
            {
                keyPressed(keyMap[13]);
            }
            else if (command == rightCommand)
            {
                keyPressed(keyMap[14]);
            }
        }
    }
}
