/*
 * Hands a URL to MIDlet.platformRequest and returns its boolean result.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppLinker 
{
    public final static boolean requestUrl(MIDlet m, String url) throws Exception 
    {
        return m.platformRequest( url );
    }
}
