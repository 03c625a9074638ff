/*
 * Base for screens run by GameCanvas: update and render each frame, plus optional exit, visibility
 * and key hooks; the canvas sets and clears initialized on switches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract public class Scene
{
    public boolean initialized = false;

    abstract public void update();

    abstract public void render(Graphics graphics);

    abstract public boolean isDone();

    public void onExit() { }

    public void markInitialized() { initialized = true; }

    public void clearInitialized() { initialized = false; }

    public void onVisibilityChanged(boolean visible) { }

    public void onKeyPressed(int keyCode) { }

    public void onKeyReleased(int keyCode) { }
}
