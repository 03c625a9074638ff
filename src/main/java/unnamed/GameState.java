/*
 * A scene that holds a numeric phase and the last key pressed, draws both as white text on a black
 * screen, and counts as done once the phase reaches 2. The first instance ever constructed becomes
 * the shared return state, and later instances leave it unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameState extends Scene
{
    // The state that App.returnToMenu and App.advanceState go back to: the first one made
    public static GameState returnState = null;
    public int phase;
    public char lastKey;

    public GameState(int phase)
    {
        this.phase = phase;
        if (returnState == null)
        {
            returnState = this;
        }
    }

    public void update() { }

    public void render(Graphics graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        graphics.setColor(0xFFFFFF);
        graphics.drawString("phase " + phase + " key " + lastKey, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public boolean isDone()
    {
        return phase == 2;
    }

    public void onKeyPressed(int keyCode)
    {
        // The cast to char turns a negative key code such as -6 into 65530.
        lastKey = (char) keyCode;
    }
}
