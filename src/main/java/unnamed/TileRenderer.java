/*
 * Draws a two-layer map of 32-pixel tiles through an off-screen buffer that wraps in both
 * directions. setViewport sizes the buffer and must run before loadSheet, which uses its Graphics;
 * loadSheet and loadLayer then supply the tile sheet and layer data. Each render turns the clip
 * origin into a tile and pixel offset, draws only the tile columns and rows that scrolled into the
 * buffer, then copies it out in up to four blocks. Every field is static, so all instances share
 * one map and buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{
    public final int getHeight() 
    {
        // Pixel height of layer 0, set by loadLayer; 0 until one is loaded.
        return mapPixelHeight;
    }

    /**
     * After this, loadSheet and loadLayer must run again before render, which reads the sheet and
     * layer 0 data.
     */
    public final void releaseData() 
    {
        tileSheet = null;
        layerData = null;
        runData = null;
        System.gc();
    }

    public final boolean loadSheet(int id, int initColor) 
    {
        backgroundColor = initColor;
        tileSheet = Storage.getImage( id);
        // The value GameEngine.log2 gives for the tiles per sheet row (width over 32) is the shift
        // drawTileImage uses to split a tile index into row and column.
        tileShift = GameEngine.log2(tileSheet.getWidth() >> 5);
        bufferGraphics.setColor(initColor);
        // A camera this far left makes the next scrollTo jump and redraw the whole buffer; e.g.
        // viewWidth 176 against target column 0 is a gap of 176, more than tilesAcross.
        cameraTileX = -viewWidth;
        return false;
    }

    public final void loadLayer(int layer, int id) 
    {
        if (layer == 0 ) 
        {
            // Layer 0 is a row-major grid of one byte per tile, sized from Storage's image
            // dimensions for the same id.
            layerData = Storage.getBytes( id);
            layerWidths[ layer] = Storage.getImageWidth( id);
            layerHeights[ layer] = Storage.getImageHeight( id);
            mapPixelHeight = layerHeights[layer] << 5;
        } 
        else {
            // Layout: 16-bit big-endian width and height, a run count byte, one run number per
            // column, then each run as a length byte n and n tile bytes.
            byte[] data = Storage.getBytes( id);
            int ptr = 0;
            int w = ((data[ptr++] & 0xff) << 8) | (data[ptr++] & 0xff);
            int h = ((data[ptr++] & 0xff) << 8) | (data[ptr++] & 0xff);
            layerWidths[ layer] = w;
            layerHeights[ layer] = h;
            int runCount = data[ptr++] & 0xff;
            runData = new byte[runCount][];
            // no flag bits are stored, so every layer 1 tile hides the layer 0 tile under it
            flags = new int[8];
            // Columns hold only a run number, so several columns can share one run.
            columnRuns = new byte[w];
            for (int x = 0; x < w; ++x) 
            {
                columnRuns[x] = data[ptr++];
            }
            for (int i = 0; i < runCount; ++i) 
            {
                // A run covers only the bottom n rows of its column; e.g. h 20 and n 5 store rows
                // 15 to 19.
                int n = data[ptr++] & 0xff;
                runData[ i] = new byte[n + 1];
                // first byte holds the row where the run starts
                runData[ i][0] = (byte) (h - n & 0xff);
                for (int c = 1; c <= n; ++c) 
                {
                    runData[ i][c] = data[ptr++];
                }
            }
        }
        // As in loadSheet, forces a full buffer redraw on the next render.
        cameraTileX = -viewWidth;
    }

    public final void setViewport(int x, int y, int w, int h) 
    {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
        // This equals ceil(size / 32) + 1 tiles, the extra tile covering a view that starts
        // part-way into a tile; e.g. 176 gives (176 + 32) / 32 + 1 = 7 tiles and a 224-pixel
        // buffer.
        tilesAcross = (viewWidth % 32 == 0) ? ((viewWidth / 32) + 1) : (((viewWidth + 32) / 32) + 1);
        tilesDown = (viewHeight % 32 == 0 ) ? ((viewHeight / 32) + 1) : (((viewHeight + 32) / 32) + 1);
        int requiredWidth = tilesAcross * 32;
        int requiredHeight = tilesDown * 32;
        // The image is recreated only when its size changes, so repeating a size keeps the tiles
        // already drawn.
        if ((bufferWidth != requiredWidth) || (bufferHeight != requiredHeight)) 
        {
            bufferWidth = requiredWidth;
            bufferHeight = requiredHeight;
            buffer = Image.createImage( bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    private static boolean hasFlag(int i) 
    {
        // Bit i of a bit set of 32 bits per int; the 8 ints from loadLayer cover indices 0 to 255.
        return (flags[i >> 5] & (1 << (i & 31))) != 0;
    }

    /**
     * Splits a pixel position into a tile and the offset inside it with truncating division.
     */
    private final static void locateTile(int x, int y) 
    {
        int px = x;
        int py = y;
        tileX = px / 32;
        tileY = py / 32;
        offsetX = px % 32;
        offsetY = py % 32;
        // A negative y is clamped to row 0 and its whole distance moved into offsetY; e.g. y -40
        // gives tileY -1 and offsetY -8, then offsetY -40 and tileY 0, so the map is drawn 40
        // pixels lower.
        if (tileY < 0) 
        {
            offsetY += (tileY << 5);
            tileY = 0;
        }
    }

    /**
     * Brings the buffer, whose top-left slot holds map tile (cameraTileX, cameraTileY), to the
     * target by drawing each column and then each row that enters it.
     */
    private final static void scrollTo(int targetTileX, int targetTileY) 
    {
        // For a gap wider than the buffer the camera is placed one buffer width short, so the loop
        // below redraws each slot once instead of stepping across the gap.
        if (Math.abs(targetTileX - cameraTileX) > tilesAcross) 
        {
            cameraTileX = targetTileX - tilesAcross;
        }
        if (Math.abs(targetTileY - cameraTileY) > tilesDown) 
        {
            cameraTileY = targetTileY - tilesDown;
        }
        // Moving right draws the column entering at the right edge before advancing; moving left
        // steps first and then draws the new left column.
        if (cameraTileX < targetTileX)
        {
            while (cameraTileX < targetTileX) 
            {
                drawTileStrip(cameraTileX + tilesAcross, cameraTileY, true);
                cameraTileX++;
            }
        }
        else {
            while (cameraTileX > targetTileX) 
            {
                drawTileStrip( --cameraTileX, cameraTileY, true);
            }
        }
        if (cameraTileY < targetTileY ) {
            while (cameraTileY < targetTileY) 
            {
                drawTileStrip(cameraTileX, cameraTileY + tilesDown, false);
                cameraTileY++;
            }
        }
        else {
            while (cameraTileY > targetTileY) 
            {
                drawTileStrip(cameraTileX, --cameraTileY, false);
            }
        }
    }

    /**
     * Draws one column of tiles (vertical true) or one row, starting at map tile (sourceX,
     * sourceY), into the matching wrapped buffer slots.
     */
    private static void drawTileStrip(int sourceX, int sourceY, boolean vertical ) 
    {
        // Slots are tile positions modulo the buffer size; Java's % keeps the sign, so a negative
        // x is wrapped below, e.g. sourceX -2 with 7 across gives dstX -64, then 160.
        int srcX = sourceX % tilesAcross;
        int srcY = sourceY % tilesDown;
        int dstX = srcX << 5;
        int dstY = srcY << 5;
        if (dstX < 0) 
        {
            dstX += bufferWidth;
        }
        int repeat = vertical ? tilesDown : tilesAcross;
        int frontTile = -1;
        for (int i = 0; i < repeat; ++i) 
        {
            int backTile = getTileIndex(0, sourceX, sourceY);
            // frontTile is reassigned for each cell inside the condition and stays -1 only with no
            // layer 1 loaded. A front tile whose flag is clear suppresses the back tile.
            if ((runData != null) && (frontTile = getTileIndex(1, sourceX, sourceY)) >= 0 && !hasFlag(frontTile)) 
            {
                backTile = -1;
            }
            if (backTile >= 0) {
                drawTileImage(backTile, dstX, dstY);
            }
            if (frontTile >= 0 ) {
                drawTileImage(frontTile, dstX, dstY);
            }
            // Steps wrap at the buffer edge, so a strip starting mid-buffer continues from slot 0.
            if (vertical) 
            {
                dstY += 32;
                if (dstY >= bufferHeight) {
                    dstY -= bufferHeight;
                }
                sourceY++;
            }
            else {
                dstX += 32;
                if (dstX >= bufferWidth) {
                    dstX -= bufferWidth;
                }
                sourceX++;
            }
        }
    }

    private static void drawTileImage(int index, int dstX, int dstY) 
    {
        // e.g. tileShift 3 and index 19 give row 2 and column 3, read from sheet pixel (96, 64).
        int row = index >> tileShift;
        int col = index - ( row << tileShift);
        int srcX = col << 5;
        int srcY = row << 5;
        bufferGraphics.setClip(dstX, dstY, 32, 32);
        // The clip limits drawing to one cell while the whole sheet is offset so that the chosen
        // tile lands there.
        bufferGraphics.drawImage(tileSheet, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the zero-based tile of a layer cell, or -1 for an empty cell, a negative x or a row
     * outside the layer. x past the width wraps, so the map repeats sideways. A stored 0 means
     * empty, so a stored 5 yields tile 4.
     */
    private static int getTileIndex(int layer, int x, int y)
    {
        if (x < 0 ) {
            return -1;
        }
        int x2 = x;
        int y2 = y;
        int layerHeight = layerHeights[layer];
        if (( y2 < 0) || (y2 >= layerHeight)) {
            return -1;
        }
        int layerWidth = layerWidths[layer];
        if (x2 >= layerWidth ) {
            x2 %= layerWidth;
        }
        int indexValue = 0;
        if (layer == 0) {
            indexValue = layerData[x2 + (y2 * layerWidth)] & 0xff;
        }
        else {
            int run = columnRuns[x2] & 0xff;
            int startRow = runData[run][0];
            // Rows above the run's start keep indexValue 0 and so return -1.
            if (y2 >= startRow) {
                indexValue = runData[run][(y2 - startRow) + 1] & 0xff;
            }
        }
        return indexValue - 1;
    }

    /**
     * Copies the buffer so that the camera's slot lands at the view's top-left; e.g. 7 across and
     * cameraTileX 10 give offset 3, so slots 3 to 6 fill screen columns 0 to 3 and slots 0 to 2
     * fill columns 4 to 6.
     */
    private final static void drawTiles(Graphics g) 
    {
        int baseTileXOffset = cameraTileX % tilesAcross;
        int firstRowTilesAvailable = tilesAcross - baseTileXOffset;
        int baseTileYOffset = cameraTileY % tilesDown;
        int firstColTilesAvailable = tilesDown - baseTileYOffset;

        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // Blocks are placed in untranslated coordinates from viewX and viewY; the translation is
        // restored at the end.
        g.translate(-translateX, -translateY);
        GameEngine.saveClip();
        // With a positive translation, the clip area above it is filled with the colour given to
        // loadSheet.
        if (translateY > 0) 
        {
            g.setColor(backgroundColor);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), translateY - g.getClipY());
        }
        // the wrapped buffer is drawn in four quadrants
        drawTileBlock( g, baseTileXOffset, baseTileYOffset, 0, 0, firstRowTilesAvailable, firstColTilesAvailable);
        // When an offset is 0, the blocks of zero width or height return at once in drawTileBlock.
        drawTileBlock( g, baseTileXOffset, 0, 0, firstColTilesAvailable, firstRowTilesAvailable, baseTileYOffset);
        drawTileBlock( g, 0, 0, firstRowTilesAvailable, firstColTilesAvailable, baseTileXOffset, baseTileYOffset );
        drawTileBlock( g, 0, baseTileYOffset, firstRowTilesAvailable, 0, baseTileXOffset, firstColTilesAvailable );
        GameEngine.restoreClip();
        g.translate(translateX, translateY);
    }

    /**
     * Draws a width by height block of buffer tiles from slot (sourceTileX, sourceTileY) at screen
     * tile (destTileX, destTileY), pulled back by the scroll offset inside the first tile.
     */
    private static void drawTileBlock(Graphics g, int sourceTileX, int sourceTileY, int destTileX, int destTileY, int width, int height ) 
    {
        if (width == 0 || height == 0) {
            return;
        }
        int drawX = (destTileX << 5) - offsetX + viewX;
        int drawY = (destTileY << 5) - offsetY + viewY;
        int pixelWidth = width << 5;
        int pixelHeight = height << 5;
        int sourceX = sourceTileX << 5;
        int sourceY = sourceTileY << 5;
        // The whole buffer is offset so the block lands at drawX, drawY, and is drawn only when
        // GameEngine.clipTo returns true.
        if (GameEngine.clipTo(drawX, drawY, pixelWidth, pixelHeight)) 
        {
            g.drawImage(buffer, drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void render(Graphics g) 
    {
        // The clip origin chooses the tile, the buffer is updated for it, and only then copied
        // out.
        locateTile(g.getClipX(), g.getClipY());
        scrollTo(tileX, tileY);
        drawTiles(g);
    }

    public TileRenderer() 
    {
        layerWidths = new int[2];
        layerHeights = new int[2];
    }

    private static int[] layerWidths;
    private static int[] layerHeights;

    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    private static int bufferWidth;
    private static int bufferHeight;

    private static int tilesAcross;
    private static int tilesDown;

    /**
     * Map tile held in the buffer's top-left slot.
     */
    private static int cameraTileX;
    private static int cameraTileY;

    private static Image buffer;
    private static Graphics bufferGraphics;

    /**
     * Set by locateTile on each render.
     */
    private static int tileX;
    private static int tileY;
    private static int offsetX;
    private static int offsetY;

    private static byte[] layerData;
    private static byte[][] runData;
    /**
     * Run number for each layer 1 column.
     */
    private static byte[] columnRuns;

    private static int[] flags;

    private static Image tileSheet;
    private static int tileShift;
    private static int backgroundColor;
    private static int mapPixelHeight;
}
