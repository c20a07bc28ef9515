package unnamed;

import javax.microedition.lcdui.Display;

import app.MidletHolder;

public final class VibrationHelper 
{
    public final static void vibrate2(int t) 
    {
        // t is a duration in milliseconds; the boolean result of vibrate is ignored.
        Display.getDisplay( MidletHolder.midlet ).vibrate( t );
    }
}
