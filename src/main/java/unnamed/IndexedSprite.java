/*
 * Holds a palette-indexed image. indices stores one palette slot per pixel, and pixels holds the
 * ARGB colours that draw hands to drawRGB with alpha processing on. drawMasked writes only into
 * indices, and blur smooths indices and then rebuilds every pixel from the palette, so stamped
 * changes show only after blur.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IndexedSprite 
{
    public IndexedSprite( int w, int h, int[] palette, boolean usePaletteIndexForAlpha)
    {
        this.width = w;
        this.height = h;
        // The caller's palette array is kept and rewritten in place below, not copied.
        this.palette = palette;
        this.indices = new byte[ w * h ];
        this.pixels = new int[ w * h ];
        
        int len = palette.length;
        for (int i = 0; i < len; ++i) 
        {
            int rgb = palette[ i];
            // opaque black is treated as fully transparent
            if (rgb == 0xff000000 ) {
                rgb = 0;
            }
            else if (usePaletteIndexForAlpha ) {
                // The colour keeps its RGB and takes its slot number as alpha, so slot 0 is fully
                // transparent; e.g. slot 128 holding 0xffff8000 becomes 0x80ff8000.
                rgb &= 0xffffff;
                rgb |= (i << 24);
            }
            palette[ i] = rgb;
        }
    }
    
    public final void draw( Graphics g, int x, int y ) 
    {
        g.drawRGB( pixels, 0, width, x, y, width, height, true);
    }
    
    /**
     * Copies a b_w by b_h block of b, read from (b_x, b_y), into indices at (dx, dy), clipped to
     * the sprite; zero bytes leave the target unchanged.
     */
    public final void drawMasked( int dx, int dy, byte[] b, int b_x, int b_y, int b_w, int b_h ) 
    {
        if ((dx >= width) || (dy >= height) || ((dx + b_w) < 0) || ((dy + b_h) < 0)) 
        {
            return;
        }
        // The unclipped width stays the row stride of b after clipping narrows b_w.
        final int b_full_w = b_w;
        int xc = dx;
        int yc = dy;
        // e.g. dx -3 and b_w 10 give b_x + 3, b_w 7 and xc 0, skipping the three columns left of
        // the sprite.
        if (xc < 0 ) {
            b_w += xc;
            b_x += -xc;
            xc = 0;
        }
        if (yc < 0 ) {
            b_h += yc;
            b_y += -yc;
            yc = 0;
        }
        if ((xc + b_w) >= width) {
            b_w = width - xc;
        }
        if ((yc + b_h) >= height) {
            b_h = height - yc;
        }
        int b_offset = b_x + (b_y * b_full_w);
        int offset = xc + (yc * width);
        for (int y1 = 0; y1 < b_h; ++y1) 
        {
            int xc_tmp = offset;
            int b_offset_tmp = b_offset;
            for (int x1 = 0; x1 < b_w; ++x1) 
            {
                byte b1 = b[ b_offset_tmp++];
                if (b1 != 0 ) {
                    indices[ xc_tmp] = b1;
                }
                ++xc_tmp;
            }
            b_offset += b_full_w;
            offset += width;
        }
    }
    
    public final void blur() 
    {
        int lastColumn = width - 1;
        int lastRow = height - 1;
        int p = 0;
        for (int row = 0; row < height; ++row) 
        {
            // Clears column 0 of every row.
            indices[ p] = 0;
            p += width;
        }
        p = width;
        // each index becomes the average of its neighbours one row further down, shifting the image upwards
        for (int row = 1; row < lastRow; ++row) {
            for (int column = 1; column < lastColumn; ++column) 
            {
                int sum = ( indices[ column + p - 1] & 0xff ) + ( indices[ column + p + 1] & 0xff ) + ( indices[ (column + p - width) - 1] & 0xff ) + ( indices[ (column + p - width) + 1] & 0xff ) + ( indices[ (column + p + width)] & 0xff) + ( indices[ (column + p + width) - 1] & 0xff ) + ( indices[ (column + p + width) + 1] & 0xff );
                // Seven neighbours are summed but divided by 8, so values fade each pass; e.g.
                // seven cells of 80 give 560 >> 3 = 70. Writes land in the row above, which the
                // next column reads, so later cells see values already updated this pass.
                sum >>= 3;
                indices[ (column + p - width)] = (byte) (sum & 0xff);
            }
            p += width;
        }
        p = 0;
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                // The palette needs an entry for every index present.
                pixels[ (column + p)] = palette[ (indices[ column + p] & 0xff)];
            }
            p += width;
        }
    }
    
    public int width;
    public int height;
    private int[] palette;
    private byte[] indices;
    private int[] pixels;
}
