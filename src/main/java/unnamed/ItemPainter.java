/*
 * Keeps five ItemEntry objects built by initEntries and draws the one picked by a car's
 * carParams[14] between its first two render points, passing the ghost flag along; initEntries
 * must run before render, and that parameter must be 0 to 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemPainter 
{
    private static ItemEntry[] entries;
        
    public final static void initEntries() 
    {
        entries = new ItemEntry[5];
        for (int i = 0; i < 5; ++i) {
            entries[i] = new ItemEntry();
            int index = 3;
            if (i == 4) {
                index = 7;
            }
            entries[i].setup(65 + i, null, 0, index );
        }
    }

    public final static void render( Graphics g, RaceCar car, boolean ghost ) 
    {
        int ox1 = car.renderX[ 0];
        int oy1 = car.renderY[ 0];
        int ox2 = car.renderX[ 1];
        int oy2 = car.renderY[ 1];
        int index = car.carParams[ 14];
        entries[ index ].draw(g, ox1, oy1, ox2, oy2, -1, -1, ghost );
    }
    
}
