package unnamed;

import javax.microedition.lcdui.Display;

import naII.NRKFMX;

public final class VibrationHelper 
{
    public final static void vibrate(int t) 
    {
        // t is a duration in milliseconds; the boolean result of vibrate is ignored.
        Display.getDisplay( NRKFMX.instance ).vibrate( t );
    }
}
