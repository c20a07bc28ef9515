/*
 * Draws a horizontally scrolling tile map from a tileset image and per-column byte data, repeating
 * the map past its last column. init sizes a ring of offscreen images, one 32-pixel column each,
 * from the view size; load parses the columns and resets the ring position. paint takes the scroll
 * position from the Graphics clip origin, renders newly visible columns into the ring, then blits
 * each column's buffer and draws directly any tiles the buffers cannot hold. init and load must
 * both run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private int columnCount;
    private byte[][] columns;
    private int bufferCount;
    private int bufferRows;
    private Image[] buffers;
    private Graphics[] bufferGraphics;
    private int[] columnBuffers;
    private int firstColumn;
    public int scrollColumn;
    public int scrollOffsetX;
    public int scrollY;
    private Image tileset;

    public final void init(int width, int height) {
        // One buffer per visible column plus one for a partly shown column: width 240 or 256 gives
        // 9.
        bufferCount = width % 32 == 0 ? width / 32 + 1 : (width + 32) / 32 + 1;
        // Rows past this whole-row height are drawn tile by tile in paint.
        bufferRows = height / 32;
        buffers = new Image[bufferCount];
        bufferGraphics = new Graphics[bufferCount];
        for (int buffer = 0; buffer < bufferCount; buffer++) {
            Image image = Image.createImage(32, bufferRows * 32);
            buffers[buffer] = image;
            bufferGraphics[buffer] = image.getGraphics();
        }
    }

    public final void release() {
        tileset = null;
        columns = null;
        columnBuffers = null;
    }

    /**
     * Data starts with a big-endian 2-byte column count; each column follows as a length byte and
     * that many bytes.
     */
    public final void load(Image tileset, byte[] data) {
        this.tileset = tileset;
        int offset = 2;
        columnCount = (data[0] & 0xff) << 8 | data[1] & 0xff;
        columnBuffers = new int[columnCount];
        columns = new byte[columnCount][];
        for (int column = 0; column < columnCount; column++) {
            int size = data[offset++] & 0xff;
            columns[column] = new byte[size];
            System.arraycopy(data, offset, columns[column], 0, size);
            offset += size;
        }
        resetCache();
    }

    private void resetCache() {
        firstColumn = -columnCount;
    }

    /**
     * A negative x folds into the offset: x = -40 gives column -1 and offset -8, which become
     * column 0 and offset -40, drawing the map 40 pixels right.
     */
    private final void setScroll(int x, int y) {
        scrollColumn = x / 32;
        scrollOffsetX = x % 32;
        scrollY = y;
        if (scrollColumn < 0) {
            scrollOffsetX += scrollColumn << 5;
            scrollColumn = 0;
        }
    }

    // renders the columns that come into view into the column buffers
    private final void scrollTo(int column) {
        // A jump of more than bufferCount columns re-renders every buffer: from 0 to column 10
        // with 9 buffers, columns 10 to 18 are rendered.
        if (Math.abs(column - firstColumn) > bufferCount) {
            firstColumn = column - bufferCount;
        }
        if (firstColumn < column) {
            while (firstColumn < column) {
                // Ring slots reuse the column that scrolled out: with 9 buffers, column 19 goes to
                // slot 1, which held column 10.
                renderColumn(firstColumn + bufferCount);
                firstColumn++;
            }
        } else {
            while (firstColumn > column) {
                renderColumn(--firstColumn);
            }
        }
    }

    private void renderColumn(int column) {
        // Columns past the end wrap to the start of the map, while the slot comes from the
        // unwrapped index.
        int buffer = column % bufferCount;
        if (column >= columnCount) {
            column %= columnCount;
        }
        columnBuffers[column] = buffer;
        byte[] data = columns[column];
        int offset = 1;
        byte overlayCount;
        if ((overlayCount = data[0]) > 0) {
            // Skips the first group's count, start-row byte and its pairs.
            offset = 1 + (1 + (overlayCount << 1));
        }
        byte tileCount;
        if ((tileCount = data[offset++]) > 0) {
            // Skips the start-row byte; buffer row 0 corresponds to that row.
            offset++;
            int y = 0;
            Graphics graphics = bufferGraphics[buffer];
            for (int tile = 0; tile < tileCount; tile++) {
                int tileX = data[offset++] << 5;
                int tileY = data[offset++] << 5;
                if (tile >= bufferRows) {
                    return;
                }
                graphics.setClip(0, y, 32, 32);
                graphics.drawImage(tileset, -tileX, y - tileY, Graphics.TOP | Graphics.LEFT);
                y += 32;
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The clip origin in the caller's translated coordinates is the scroll position.
        setScroll(graphics.getClipX(), graphics.getClipY());
        scrollTo(scrollColumn);
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // Drawing happens in untranslated screen coordinates; the translation is put back at the
        // end.
        graphics.translate(-translateX, -translateY);
        GameEngine.saveClip();
        int first = this.firstColumn;
        int last = this.firstColumn + bufferCount;
        int x = -this.scrollOffsetX;
        int top = -scrollY;
        for (int column = first; column < last; column++) {
            int offset = 1;
            int index = column >= columnCount ? column % columnCount : column;
            byte[] data = columns[index];
            byte overlayCount;
            if ((overlayCount = data[0]) > 0) {
                // The first group is drawn directly at its own start row, before the buffered
                // column is blitted.
                drawTiles(graphics, overlayCount, data, top + (data[1] << 5), x, 2);
                offset = 2 + (overlayCount << 1);
            }
            byte tileCount;
            if ((tileCount = data[offset++]) > 0) {
                int y = top + (data[offset++] << 5);
                int buffer = columnBuffers[index];
                graphics.drawImage(buffers[buffer], x, y, Graphics.TOP | Graphics.LEFT);
                // tiles below the buffered height are drawn one by one
                if (tileCount >= bufferRows) {
                    int restY = y + (bufferRows << 5);
                    int restOffset = offset + (bufferRows << 1);
                    drawTiles(graphics, tileCount - bufferRows, data, restY, x, restOffset);
                }
            }
            x += 32;
        }
        GameEngine.restoreClip();
        graphics.translate(translateX, translateY);
    }

    /**
     * Reads (column, row) tileset pairs from offset and draws them downward from y, clipping each
     * 32-pixel cell to the clip saved by GameEngine.saveClip.
     */
    private final void drawTiles(Graphics graphics, int count, byte[] data, int y, int x, int offset) {
        for (int tile = 0; tile < count; tile++) {
            byte tileColumn = data[offset++];
            byte tileRow = data[offset++];
            if (tileColumn != 255 && tileRow != 255) {
                int tileX = tileColumn << 5;
                int tileY = tileRow << 5;
                GameEngine.clipTo(x, y, 32, 32);
                graphics.drawImage(tileset, x - tileX, y - tileY, Graphics.TOP | Graphics.LEFT);
            }
            y += 32;
        }
        GameEngine.restoreClip();
    }
}
