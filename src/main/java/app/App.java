/*
 * Runs as the MIDlet entry point: startApp builds the canvas once, tunes its frame delay and
 * requests a GameState as the first scene, while destroyApp stops the canvas loop and waits for
 * its thread to end. The other static helpers are shared by game code: random numbers, stepping a
 * value toward a target, nulling arrays, moving a GameState through its phases, and reading text
 * resources into wrapped lines. Scene changes never happen directly here; they go through
 * GameCanvas.requestScene and take effect between frames.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CharMeter;
import unnamed.GameCanvas;
import unnamed.GameState;

public class App extends MIDlet {
    /**
     * Holds the GameState built in startApp, which is also the first scene requested.
     */
    public static GameState level = null;
    public static boolean busy = false;
    public static int counter = 0;
    /**
     * Seeded once at class load and seeded again each time startApp builds the canvas.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public App()
    {
        busy = false;
        counter = 0;
    }

    // Moves current toward target by step without overshooting it
    public static int stepToward(int current, int target, int step)
    {
        // Example: current 10, target 13, step 5 gives 15, which is clamped back to 13, so
        // repeated calls settle exactly on the target.
        int result = current;

        if(result != target)
        {
            if (result < target)
            {
                result += step;
                if (result > target)
                {
                    result = target;
                }
            }
            else
            {
                result -= step;
                if (result < target)
                {
                    result = target;
                }
            }
        }

        return result;
    }

    /**
     * Masking the sign bit keeps the value non-negative, so the result lies in 0..bound-1; bound
     * must be positive, since zero makes the modulo throw.
     */
    public static int nextRandom(int bound)
    {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Both ends are inclusive: min 3, max 5 gives 3 plus a value in 0..2.
     */
    public static int randomInRange(int min, int max)
    {
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * A null array is ignored; otherwise each slot is nulled from the last index down to zero.
     */
    public static final void clearArray(Object array[])
    {
        if (array != null)
        {
            for (int i = array.length - 1; i >= 0; array[i--] = null);
        }
    }

    public void startApp() throws MIDletStateChangeException
    {
        // The check stops a resume after pauseApp from building a second canvas and thread.
        if (GameCanvas.instance == null)
        {
            // The 62 ms set here replaces the 66 ms default set in the GameCanvas constructor.
            GameCanvas.create(this).frameDelayMs = 62L;
            level = new GameState(0);
            random.setSeed(System.currentTimeMillis());
            GameCanvas.instance.requestScene(level);
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional)  throws MIDletStateChangeException
    {
        // Passing false keeps the canvas loop from calling notifyDestroyed, because the platform
        // is already destroying the MIDlet; join then waits for the loop to finish. Any exception
        // is ignored.
        GameCanvas.instance.quit(false);
        try
        {
            if (GameCanvas.instance.thread.isAlive())
            {
                GameCanvas.instance.thread.join();
            }
        }
        catch (Exception e) { }
    }

    public static void returnToMenu()
    {
        GameCanvas.instance.requestScene(GameState.returnState);
    }

    public static void advanceState(GameState state)
    {
        // A lastKey of 'k' skips the phase checks and returns to returnState at once. Otherwise
        // phase 1 moves to phase 2 and sets lastKey to 'd', phase 2 returns to returnState, and
        // any other phase does nothing.
        if (state.lastKey != 'k')
        {
            switch (state.phase)
            {
                case 1:
                    state.phase++;
                    state.lastKey = 'd';
                    return;

                case 2:
                    break;

                default:
                    return;
            }
        }
        GameCanvas.instance.requestScene(GameState.returnState);
    }

    public static String[] loadWrappedText(String resourcePath, CharMeter charWidths, int lineWidth)
    {
        // The resource is looked up relative to the canvas class, so GameCanvas.instance must
        // exist; a missing resource gives a null stream, and the result is then null.
        return readWrappedText(
                GameCanvas.instance.getClass().getResourceAsStream(resourcePath),
                charWidths,
                lineWidth);
    }

    // Reads a text stream (single-byte, or UTF-16 when it starts with 0xFE) and splits it
    // into lines, wrapping at spaces when lineWidth is non-zero
    public static String[] readWrappedText(InputStream stream, CharMeter charWidths, int lineWidth)
    {
        // Stays null unless reading reaches end of stream, so a null stream or any other
        // IOException returns null.
        String[] wrapped = null;
        // Holds the characters of the line being built; text after a wrap point is moved back to
        // its start.
        char[] buffer = new char[512];
        int bufferLen = 0;
        int lastSpace = 0;
        int currentWidth = 0;
        boolean isUnicode = false;
        Vector lines = new Vector();
        if (stream != null)
        {
            DataInputStream reader = new DataInputStream(stream);
            char currentChar = ' ';
            try
            {
                // A first byte of 0xFE marks 16-bit text: the next byte is skipped and each
                // character is then read as two bytes, high byte first. Otherwise every byte
                // becomes one character in 0..255.
                int b = reader.readByte() & 0xff;
                if (b == 0xfe)
                {
                    reader.readByte();
                    isUnicode = true;
                    currentChar = reader.readChar();
                }
                else
                {
                    currentChar = (char) b;
                }
            }
            catch (Exception e) { }
            // If the first read fails, currentChar stays a space, so an empty stream normally
            // yields one line holding a single space.
            try
            {
                boolean advance = false;
                do
                {
                    buffer[bufferLen] = currentChar;

                    if (currentChar == ' ' || currentChar == '\n')
                    {
                        // Newlines are recorded too, so a line cut at a newline or space leaves
                        // that character out of the stored text.
                        lastSpace = bufferLen;
                    }

                    int charWidth = 0;
                    // With lineWidth 0 every width stays 0 and 0 <= 0 always holds, so only
                    // newlines end lines.
                    if (lineWidth != 0)
                    {
                        charWidth = charWidths.measure(currentChar);
                    }

                    advance = true;

                    // Example with lineWidth 30 and every character 10 wide, reading "ab cd": a, b
                    // and the space fill 30 and lastSpace becomes 2; c would reach 40, so "ab" is
                    // stored, nothing follows the space, the buffer empties and c is tried again
                    // on the new line.
                    if (currentChar != '\n' && currentWidth + charWidth <= lineWidth)
                    {
                        bufferLen++;
                        currentWidth += charWidth;
                    }
                    else
                    {
                        // With no space found, the line is cut hard at the current length and the
                        // character that did not fit starts the next line; a space at index 0 also
                        // counts as none here.
                        if (lastSpace == 0)
                        {
                            lastSpace = bufferLen;
                        }
                        lines.addElement(new String(buffer, 0, lastSpace));
                        if (lineWidth == 0 || lastSpace >= bufferLen)
                        {
                            bufferLen = 0;
                            currentWidth = 0;
                        }
                        else
                        {
                            // Carry the text after the break point over to the next line
                            int copyPos = 0;
                            currentWidth = 0;
                            for (int i = lastSpace + 1; i < bufferLen; i++)
                            {
                                buffer[copyPos] = buffer[i];
                                currentWidth += charWidths.measure(buffer[copyPos++]);
                            }
                            bufferLen = copyPos;
                        }
                        lastSpace = 0;
                        // A character that overflowed is not consumed, so it is measured again
                        // against the emptied or carried-over line; a newline is consumed here.
                        if (currentChar != '\n')
                        {
                            advance = false;
                        }
                    }
                    if (advance)
                    {
                        if (isUnicode)
                        {
                            currentChar = reader.readChar();
                        }
                        else
                        {
                            currentChar = (char) (reader.readByte() & 0xff);
                        }
                    }
                }
                while (true);
            }
            catch (EOFException eof)
            {
                // The text left in the buffer becomes the last line, even when it is empty.
                lines.addElement(new String(buffer, 0, bufferLen));
                wrapped = new String[lines.size()];
                lines.copyInto(wrapped);
            }
            catch (IOException e) { }

            try
            {
                reader.close();
            }
            catch (IOException io) { }
        }

        lines.removeAllElements();
        return wrapped;
    }
}
