/*
 * Full-screen canvas that forwards painting, key presses and releases, and screen size changes to
 * GameEngine's static methods, and calls GameEngine.quit whenever it is hidden.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
{
    public GameCanvas() 
    {
        GameEngine.initScreenSize(getWidth(), getHeight());
    }

    public final void paint(Graphics g) 
    {
        GameEngine.paint( g );
    }

    public final void keyPressed(int keyCode) 
    {
        // Key code -10 is never passed on to GameEngine, for presses or releases.
        if ( keyCode != -10) {
            GameEngine.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) 
    {
        if (keyCode != -10 ) {
            GameEngine.keyReleased(keyCode);
        }
    }

    public final void hideNotify() 
    {
        GameEngine.quit();
    }

    public final void showNotify() 
    {
    }

    public final void sizeChanged(int w, int h) {
        GameEngine.initScreenSize(w, h);
    }
}
