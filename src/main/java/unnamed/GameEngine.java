/*
 * Runs a fixed-rate game loop for a MIDP canvas and gives the rest of the game shared services:
 * key state, soft-key labels, clipping helpers, table-driven sprites, a particle pool and
 * fixed-point math. run() keeps calling tick, which latches the keys and calls
 * GameController.update once, then forces a synchronous repaint. That repaint's paint draws
 * GameController's frame, the soft keys, the debug frame rate and any message band, and then
 * allows the next update; tick then sleeps so frames start about 42 ms apart. Raw key codes arrive
 * through keyPressed and keyReleased and are collected into masks, which are latched once per tick
 * so every query in a frame sees the same keys. init must run before anything that touches the
 * canvas or the particles, and initSprites before any sprite is drawn.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import naII.NRKFMX;

public final class GameEngine implements Runnable {
    /**
     * Loop flag for run(). Clearing it ends the loop, after which the MIDlet is destroyed;
     * volatile so a write from another thread reaches the loop.
     */
    public static volatile boolean running;
    /**
     * Lower bound in milliseconds on each tick's sleep, so a slow frame still sleeps at least this
     * long.
     */
    public static long minSleep = 2L;
    public static int frameCount;
    /**
     * Milliseconds added between consecutive paints, skipping long gaps and paints while the
     * canvas is hidden.
     */
    private static long playTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by setScreenSize; once true, initScreenSize no longer changes the size.
     */
    public static boolean screenSizeFixed;
    /**
     * Key bits released since the last latch; they leave heldKeys only at the next latch, so a
     * short tap is not lost.
     */
    private static int releasedKeys;
    /**
     * Key bits currently down, set by keyPressed and cleared by latching or by the consume
     * methods.
     */
    private static int heldKeys;
    /**
     * Snapshot of heldKeys taken at the start of each update; all is* and consume* tests read
     * this.
     */
    private static int frameKeys;
    public static Canvas canvas;
    public static Graphics graphics;
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int titleFontHeight = GameEngine.titleFont.getHeight();
    public static final int menuFontHeight = GameEngine.menuFont.getHeight();
    public static final int smallFontHeight = GameEngine.smallFont.getHeight();
    /**
     * Soft-key press bits, 131072 for left and 262144 for right after swapping; read and cleared
     * by pollSoftKeys.
     */
    private static int softKeyPresses;
    /**
     * Rows indexed by leftSoftKey and rightSoftKey: byte 2 is an image id, or negative when the
     * label is text whose id Storage.readValue reads from offset 0.
     */
    public static byte[][] softKeyLabels;
    /**
     * -1 means no label is drawn on that side.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static Font softKeyFont = GameEngine.smallFont;
    public static boolean hideSoftKeys;
    public static boolean swapSoftKeys;
    /**
     * Clip rectangle captured by saveClip; clipRight and clipBottom are its precomputed far edges
     * for clipTo.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int clipRight;
    public static int clipBottom;
    private static int rectRight;
    private static int rectBottom;
    /**
     * Time from the end of the previous sleep to the start of this one, which is the update plus
     * paint time.
     */
    private static long frameDuration;
    private static long fpsTime;
    private static long lastPaintTime;
    /**
     * Painted frames left before the next frame-rate sample.
     */
    private static int fpsCountdown = 16;
    private static String fpsText;
    private static String messageText;
    /**
     * Painted frames left to show messageText.
     */
    private static int messageFrames;
    /**
     * Bit n set means cheat row n of table 3 is on.
     */
    private static int cheatFlags;
    // key sequence that has to be typed before a cheat key
    private static final int[] cheatPrefix = {65536, 128, 32, 32};
    /**
     * Number of cheatPrefix keys matched so far, from 0 to 4.
     */
    private static int cheatProgress;
    /**
     * 64 slots of 7 ints: position in [0],[1] and previous position in [2],[3], in 1/1024 pixel
     * units; frames left in [4], with 0 marking a free slot; type in [5]; packed animation or text
     * data in [6].
     */
    private static int[][] particles;
    private static int particlesSpawned;
    private static int activeParticles;
    private static long tickStart;
    private static long tickEnd;
    private static long sleepTime;
    /**
     * True from GameController.update until the next paint, which blocks a second update for the
     * same frame.
     */
    private static boolean updated;
    public static final Random random = new Random();

    /**
     * A size equal to the current one changes nothing; a new size is stored only if none has been
     * fixed yet, and either way the size is fixed from then on.
     */
    public static final void setScreenSize(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            initScreenSize(width, height);
            screenSizeFixed = true;
        }
    }

    public static final void initScreenSize(int width, int height) {
        if (!screenSizeFixed) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    /**
     * The pool is allocated here, so spawning, updating or clearing particles before init fails.
     */
    public static final void init(MIDlet midlet) {
        canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
        particles = new int[64][7];
    }

    /**
     * A key pressed and released between two ticks still shows in frameKeys for this update and
     * leaves heldKeys only now.
     */
    private static final void latchKeys() {
        frameKeys = heldKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    public static final void clearKeys() {
        releasedKeys = 0;
        heldKeys = 0;
        frameKeys = 0;
    }

    /**
     * Read-once: a second call before another soft-key press returns 0.
     */
    public static final int pollSoftKeys() {
        int presses = softKeyPresses;
        softKeyPresses = 0;
        return presses;
    }

    /**
     * Runs inside the synchronous repaint from tick; anything GameController.paint throws is
     * swallowed so the overlays, frame count and update gate still run.
     */
    public static final void paint(Graphics g) {
        graphics = g;
        // Resets the clip so earlier clipTo calls from the last frame cannot hide this one.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            GameController.paint(graphics);
        } catch (Throwable t) {}
        if (!hideSoftKeys) {
            drawSoftKeys();
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (isCheatEnabled(1)) {
            // frame rate averaged over 16 frames
            if (--fpsCountdown == 0) {
                fpsCountdown = 16;
                // Time across the last 16 paints; shifting by 4 gives the mean frame time.
                int elapsed = (int) (currentTimeMillis - fpsTime);
                fpsTime = currentTimeMillis;
                int frameTime;
                if ((frameTime = elapsed >> 4) > 0) {
                    // Rounds 1000 / frameTime: for 672 ms over 16 frames, frameTime is 42, 1024000
                    // / 42 = 24380, plus 512 then shifted by 10 gives 24.
                    fpsText = Integer.toString(1024000 / frameTime + 512 >> 10);
                }
            }
            if (fpsText != null) {
                graphics.setColor(-1);
                graphics.setFont(Font.getDefaultFont());
                graphics.drawString(fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        long delta;
        // Gaps of 672 ms or more, or paints while hidden, are left out so suspensions do not count
        // as play.
        if (canvas.isShown() && (delta = Math.abs(currentTimeMillis - lastPaintTime)) < 672L) {
            playTime += delta;
        }
        lastPaintTime = currentTimeMillis;
        if (messageFrames > 0) {
            // Draws a full-width band at mid-screen behind the message so it stays readable over
            // the game frame.
            graphics.setColor(-16777216);
            graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, Font.getDefaultFont().getHeight() + 4);
            graphics.setColor(-1);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            messageFrames--;
        }
        frameCount++;
        // Lets the next tick call GameController.update.
        updated = false;
    }

    /**
     * Left label anchored bottom-left and right label bottom-right, each 3 pixels in from the edge
     * and 1 from the bottom.
     */
    private static void drawSoftKeys() {
        graphics.setColor(-1);
        graphics.setFont(softKeyFont);
        if (leftSoftKey != -1) {
            byte image;
            // A negative image byte selects a text label instead of an image.
            if ((image = softKeyLabels[leftSoftKey][2]) < 0) {
                int textId = Storage.readValue(softKeyLabels[leftSoftKey], 0);
                graphics.drawString(Storage.text(textId), 3, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawImage(Storage.getImage(image), 3, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightSoftKey != -1) {
            byte image;
            if ((image = softKeyLabels[rightSoftKey][2]) < 0) {
                int textId = Storage.readValue(softKeyLabels[rightSoftKey], 0);
                graphics.drawString(Storage.text(textId), screenWidth - 3, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            graphics.drawImage(Storage.getImage(image), screenWidth - 3, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Tests bit cheat of cheatFlags; cheat 1 turns on the frame-rate display in paint.
     */
    public static final boolean isCheatEnabled(int cheat) {
        if ((cheatFlags & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the text for the next 30 painted frames and paints at once so it appears without
     * waiting for a tick.
     */
    private static void showMessage(String text) {
        messageText = text;
        messageFrames = 30;
        repaint();
        Thread.yield();
    }

    public static final long getPlayTime() {
        return playTime;
    }

    /**
     * GameController.update runs only once paint has cleared updated, so there is at most one
     * update per painted frame. The repaint is serviced synchronously before the sleep.
     */
    private static void tick() {
        if (!updated) {
            try {
                latchKeys();
                GameController.update();
            } catch (Throwable t) {}
            updated = true;
        }
        if (updated) {
            try {
                repaint();
            } catch (Throwable t) {}
        }
        // tickEnd is when the previous sleep ended, so frameDuration covers this tick's update and
        // paint; on the first tick it is 0 and the sleep falls to minSleep.
        tickStart = System.currentTimeMillis();
        frameDuration = Math.abs(tickStart - tickEnd);
        // Pads each frame to about 42 ms: 30 ms of work gives a 12 ms sleep, while 45 ms of work
        // gives minSleep.
        sleepTime = Math.max(minSleep, 42L - frameDuration);
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {}
        tickEnd = System.currentTimeMillis();
    }

    /**
     * serviceRepaints returns only after the pending paint has run when the canvas is shown, so
     * paint has cleared updated before tick goes on; without a paint, updates wait.
     */
    public static final void repaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * With GameController.debugMode set, typing cheatPrefix and then a key found in column 0 of
     * rows 1..13 of table 3 toggles that row's cheat. A match on row 0 toggles nothing.
     */
    public static final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (GameController.debugMode != 0) {
            // After all four prefix keys, this key is the cheat key; progress is reset, and the
            // same key is then tested as the first prefix key.
            if (cheatProgress == cheatPrefix.length) {
                int cheat = 0;
                // Rows 0 to 13 are searched and the first row whose column 0 matches wins.
                while (cheat < 14) {
                    if (key != Storage.tableValue(3, cheat, 0)) {
                        cheat++;
                        continue;
                    }
                    if (cheat != 0) {
                        toggleCheat(cheat);
                    }
                    break;
                }
                cheatProgress = 0;
            }
            if (cheatPrefix[cheatProgress] == key) {
                cheatProgress++;
            } else {
                cheatProgress = 0;
            }
        }
        // Mapped keys stop here; soft keys map to 0 and fall through to the soft-key bits.
        if (key != 0) {
            heldKeys |= key;
            // A key pressed again before the next latch stays held.
            releasedKeys &= ~key;
            return;
        }
        // Key codes -6 and -7 are taken as the left and right soft keys; swapSoftKeys exchanges
        // their bits.
        if (keyCode == -6) {
            softKeyPresses |= swapSoftKeys ? 262144 : 131072;
        }
        if (keyCode == -7) {
            softKeyPresses |= swapSoftKeys ? 131072 : 262144;
        }
    }

    /**
     * Flips bit cheat and shows the row's column-1 text followed by text 62 when switched on or 63
     * when switched off, then has GameController refresh its menu.
     */
    private static void toggleCheat(int cheat) {
        int bit = 1 << cheat;
        int stateTextId;
        if ((cheatFlags & bit) != 0) {
            cheatFlags &= ~bit;
            stateTextId = 63;
        } else {
            cheatFlags |= bit;
            stateTextId = 62;
        }
        showMessage(new StringBuffer().append(Storage.text(Storage.tableValue(3, cheat, 1))).append(" ").append(Storage.text(stateTextId)).toString());
        GameController.refreshMenu();
    }

    /**
     * Reads heldKeys rather than the latched snapshot, so it sees presses that arrived since the
     * last update.
     */
    public static final boolean anyKeyDown() {
        if (heldKeys != 0) {
            return true;
        }
        return false;
    }

    public static final void keyReleased(int keyCode) {
        releasedKeys |= mapKey(keyCode);
    }

    /**
     * Tests the latched snapshot with any mask of mapKey bits; true if any one of them is set.
     */
    public static final boolean isKeyDown(int keys) {
        if ((frameKeys & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0x81 is the UP action bit 1 plus the key 2 bit 128; the next three tests pair RIGHT 2 with
     * key 6, DOWN 4 with key 8 and LEFT 8 with key 4.
     */
    public static final boolean isUp() {
        if ((0x81 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isRight() {
        if ((0x802 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDown() {
        if ((0x2004 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isLeft() {
        if ((0x208 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0x410 pairs the FIRE action bit 16 with the key 5 bit 1024.
     */
    public static final boolean isFire() {
        if ((0x410 & frameKeys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes the keys from heldKeys so a held key is reported once until pressed again; frameKeys
     * keeps them, so is* tests still answer true for the rest of this frame.
     */
    public static final boolean consumeKey(int keys) {
        if (isKeyDown(keys)) {
            heldKeys &= ~keys;
            return true;
        }
        return false;
    }

    public static final boolean consumeUp() {
        if (isUp()) {
            heldKeys &= ~0x81;
            return true;
        }
        return false;
    }

    public static final boolean consumeDown() {
        if (isDown()) {
            heldKeys &= ~0x2004;
            return true;
        }
        return false;
    }

    public static final boolean consumeLeft() {
        if (isLeft()) {
            heldKeys &= ~0x208;
            return true;
        }
        return false;
    }

    public static final boolean consumeRight() {
        if (isRight()) {
            heldKeys &= ~0x802;
            return true;
        }
        return false;
    }

    public static final boolean consumeFire() {
        if (isFire()) {
            heldKeys &= ~0x410;
            return true;
        }
        return false;
    }

    // maps a key code to the engine's key bit; soft keys map to 0
    private static final int mapKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 65536;
            case Canvas.KEY_STAR:
                return 32768;
            case Canvas.KEY_NUM0:
                return 32;
            case Canvas.KEY_NUM1:
                return 64;
            case Canvas.KEY_NUM2:
                return 128;
            case Canvas.KEY_NUM3:
                return 256;
            case Canvas.KEY_NUM4:
                return 512;
            case Canvas.KEY_NUM5:
                return 1024;
            case Canvas.KEY_NUM6:
                return 2048;
            case Canvas.KEY_NUM7:
                return 4096;
            case Canvas.KEY_NUM8:
                return 8192;
            case Canvas.KEY_NUM9:
                return 16384;
            default:
                // Other codes go through the canvas's game actions; an exception or an unknown
                // action gives 0, and the soft keys are kept out so they map to 0.
                if (keyCode != -6 && keyCode != -7) {
                    int gameAction = 0;
                    try {
                        gameAction = canvas.getGameAction(keyCode);
                    } catch (Exception e) {}
                    switch (gameAction) {
                        case Canvas.UP:
                            return 1;
                        case Canvas.LEFT:
                            return 8;
                        case Canvas.RIGHT:
                            return 2;
                        case Canvas.DOWN:
                            return 4;
                        case Canvas.FIRE:
                            return 16;
                        default:
                            return 0;
                    }
                }
                return 0;
        }
    }

    public static final void quit() {
        GameController.quit();
    }

    /**
     * Runs on its own thread; playTime and lastPaintTime start from the current clock.
     */
    public final void run() {
        running = true;
        playTime = lastPaintTime = System.currentTimeMillis();
        while (running) {
            tick();
        }
        // Reached only after running has been cleared.
        NRKFMX.instance.notifyDestroyed();
    }

    /**
     * swapSoftKeys is read now, so changing it later does not swap labels already set.
     */
    public static final void setSoftKeys(int left, int right) {
        leftSoftKey = swapSoftKeys ? right : left;
        rightSoftKey = swapSoftKeys ? left : right;
    }

    /**
     * Reads the engine's current Graphics, so it must run during paint after graphics is set.
     */
    public static final void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    // intersects the rectangle with the saved clip; true if anything is left
    public static final boolean clipTo(int x, int y, int width, int height) {
        rectRight = x + width;
        rectBottom = y + height;
        int left = x < clipX ? clipX : x;
        int top = y < clipY ? clipY : y;
        int right = rectRight > clipRight ? clipRight : rectRight;
        int bottom = rectBottom > clipBottom ? clipBottom : rectBottom;
        int visibleWidth = right - left;
        int visibleHeight = bottom - top;
        // The clip is set even when empty, so drawing stays suppressed until restoreClip; saved
        // clip 0,0,240,320 and rectangle 230,10,32,32 give a 10-wide, 32-high clip.
        graphics.setClip(left, top, visibleWidth, visibleHeight);
        if (visibleWidth > 0 && visibleHeight > 0) {
            return true;
        }
        return false;
    }

    public static final void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills whatever clip is set on the engine's Graphics, such as one left by clipTo.
     */
    public static final void fillClip(int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public static final void drawSprite(int sprite, int x, int y, int frame) {
        drawSprite(graphics, sprite, x, y, frame);
    }

    // resolves the anchor codes of the sprite table and stores the frame heights
    public static final void initSprites() {
        // Table 146 holds 5 bytes per sprite: image id, frame count, anchor x, anchor y, frame
        // height; a negative image id skips the row.
        byte[] sprites = Storage.getTable(146);
        for (int sprite = 0; sprite < 21; sprite++) {
            int offset = sprite * 5;
            byte image;
            if ((image = sprites[offset + 0]) >= 0) {
                byte anchorX = sprites[offset + 2];
                byte anchorY = sprites[offset + 3];
                byte frames = sprites[offset + 1];
                int width = Storage.getImageWidth(image);
                // Frames are stacked vertically, so a 64-pixel-high image with 4 frames gives a
                // frame height of 16.
                int frameHeight = Storage.getImageHeight(image) / frames;
                int x;
                // Anchor codes: -2 centres, -3 uses the right edge for x, -5 uses the bottom edge
                // for y; e.g. width 24 with codes -2 and -5 gives 12 and 16.
                if (anchorX == -2) {
                    x = width >> 1;
                } else if (anchorX == -3) {
                    x = width;
                } else {
                    x = anchorX;
                }
                int y;
                if (anchorY == -2) {
                    y = frameHeight >> 1;
                } else if (anchorY == -5) {
                    y = frameHeight;
                } else {
                    y = anchorY;
                }
                // Writes back into the shared table, so drawSprite and getSpriteHeight depend on
                // this having run.
                sprites[offset + 4] = (byte) frameHeight;
                sprites[offset + 2] = (byte) x;
                sprites[offset + 3] = (byte) y;
            }
        }
    }

    /**
     * Shows one frame by clipping to a frame-sized cell and shifting the strip up: frame 2 with
     * frame height 16 at top 100 draws the image at 68, showing its rows 32 to 47.
     */
    public static final void drawSprite(Graphics g, int sprite, int x, int y, int frame) {
        byte[] sprites = Storage.getTable(146);
        int offset = sprite * 5;
        byte imageId = sprites[offset + 0];
        byte anchorX = sprites[offset + 2];
        byte anchorY = sprites[offset + 3];
        byte frameHeight = sprites[offset + 4];
        int width = Storage.getImageWidth(imageId);
        int left = x - anchorX;
        int top = y - anchorY;
        Image image = Storage.getImage(imageId);
        // For another Graphics, such as an offscreen image, the cell is intersected with that
        // Graphics' own clip and its clip is put back, leaving the engine's saved clip untouched.
        if (g != graphics) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            g.clipRect(left, top, width, frameHeight);
            g.drawImage(image, left, top - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            return;
        }
        saveClip();
        // Skips the draw when the cell lies wholly outside the saved clip.
        if (clipTo(left, top, width, frameHeight)) {
            g.drawImage(image, left, top - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip();
    }

    public static final int getSpriteWidth(int sprite) {
        return Storage.getImageWidth(Storage.tableValue(146, sprite, 0));
    }

    /**
     * Frame height as stored by initSprites, not the full image height.
     */
    public static final int getSpriteHeight(int sprite) {
        return Storage.tableValue(146, sprite, 4);
    }

    public static final void setParticleAnimation(int[] particle, int mode, int frames, int frame, int delayMask) {
        // Packs frames into bits 24-31, delay mask into 16-23, current frame into 8-15 and mode
        // into 0-7; each value is cut to 8 bits.
        particle[6] = (frames & 0xff) << 24 | (delayMask & 0xff) << 16 | (frame & 0xff) << 8 | mode & 0xff;
    }

    /**
     * Takes the first slot with no frames left, returning null when all 64 are busy; previous
     * equals current position, so the particle starts at rest.
     */
    public static final int[] spawnParticle(int x, int y, int type, int lifetime) {
        int[] particle = null;
        int index = 0;
        while (index < 64) {
            if (particles[index][4] != 0) {
                index++;
                continue;
            }
            (particle = particles[index])[0] = x;
            particle[2] = x;
            particle[1] = y;
            particle[3] = y;
            particle[5] = type;
            particle[4] = lifetime;
            particle[6] = 0;
            particlesSpawned++;
            break;
        }
        return particle;
    }

    /**
     * Verlet step: the new position adds the last move again, so velocity is the difference
     * between the current and previous positions.
     */
    public static final void updateParticles() {
        activeParticles = 0;
        for (int index = 0; index < 64; index++) {
            int[] particle;
            if ((particle = particles[index])[4] != 0) {
                int x = particle[0];
                int y = particle[1];
                particle[0] += x - particle[2];
                particle[1] += y - particle[3];
                // gravity unless flag 0x40 is set
                if ((particle[5] & 0x40) == 0) {
                    // Adds 128/1024 of a pixel to the downward speed each update.
                    particle[1] += 128;
                }
                particle[2] = x;
                particle[3] = y;
                // A particle whose count reaches 0 frees its slot.
                particle[4]--;
                activeParticles++;
            }
        }
    }

    public static final void clearParticles() {
        for (int index = 0; index < 64; index++) {
            particles[index][4] = 0;
        }
    }

    public static final void drawParticles() {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        for (int index = 0; index < 64; index++) {
            int[] particle;
            if ((particle = particles[index])[4] != 0) {
                // Positions are in 1/1024 pixel units.
                int x = particle[0] >> 10;
                int y = particle[1] >> 10;
                int type;
                if ((type = particle[5]) < 0) {
                    // a negative type is the colour of a line
                    int previousX = particle[2] >> 10;
                    int previousY = particle[3] >> 10;
                    graphics.setColor(type);
                    graphics.drawLine(x, y, previousX, previousY);
                } else if ((type & ~0x80) == 4) {
                    int data;
                    int textId = (data = particle[6]) & 0xffff;
                    // The high 16 bits of [6] hold a width, halved so the text is centred on the
                    // particle.
                    int textX = x - ((data & ~0xffff) >> 16 >> 1);
                    int textY = y - smallFontHeight;
                    // Subtracting the translation fixes text to the screen whatever translation is
                    // set.
                    int drawX = textX - translateX;
                    int drawY = textY - translateY;
                    graphics.setFont(smallFont);
                    graphics.setColor(-16711936);
                    graphics.drawString(Storage.text(textId), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int animation;
                    int mode;
                    int frame;
                    if ((mode = (animation = particle[6]) & 0x3f) == 0) {
                        // Mode 0 takes the frame from the frames left, shifted by byte 2: 20
                        // frames left with a shift of 2 shows frame 5.
                        frame = particle[4] >> ((animation & 0xff0000) >> 16);
                    } else if (mode == 2) {
                        frame = (animation & 0xff00) >> 8;
                    } else if (mode == 1) {
                        // Mode 1 loops: with delay mask 3 the frame advances when the frames left
                        // is a multiple of 4, wrapping at the frame count; the advance happens
                        // during drawing.
                        int delayMask = (animation & 0xff0000) >> 16;
                        int frames = (animation & ~0xffffff) >>> 24;
                        frame = (animation & 0xff00) >> 8;
                        if ((particle[4] & delayMask) == 0) {
                            if (++frame >= frames) {
                                frame -= frames;
                            }
                            setParticleAnimation(particle, animation & 0xff, frames, frame, delayMask);
                        }
                    } else {
                        frame = 0;
                    }
                    // Flag 0x80 in the mode byte pins the particle to the screen instead of to the
                    // translated scene.
                    if ((animation & 0x80) != 0) {
                        x -= translateX;
                        y -= translateY;
                    }
                    // The whole type, flags included, is used as the sprite index.
                    drawSprite(particle[5], x, y, frame);
                }
            }
        }
    }

    // index of the highest set bit
    public static final int log2(int value) {
        int bits1;
        int bits2;
        int bits4;
        int bits8;
        int bits16;
        // Copies the top set bit into every lower bit and counts them: 40 becomes 63, six bits, so
        // 5; 0 gives -1.
        return bitCount(bits16 = (bits8 = (bits4 = (bits2 = (bits1 = value | value >> 1) | bits1 >> 2) | bits2 >> 4) | bits4 >> 8) | bits8 >> 16) - 1;
    }

    // integer square root, scaled by 32
    public static final int sqrt(int value) {
        // Bit-by-bit square root rounded to the nearest whole number, then multiplied by 32: 25600
        // gives 160 and returns 5120.
        int root = 0;
        int remainder = value;
        int bit = 1073741824;
        do {
            int trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        } while ((bit >>= 2) != 0);
        // The remainder is value minus root squared; exceeding root means value is nearer the next
        // root.
        if (root < remainder) {
            root++;
        }
        return root << 5;
    }

    /**
     * Gives a value from min up to max - 1: randomRange(3, 7) returns 3 to 6; equal bounds return
     * min.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        int nextInt;
        return min + ((nextInt = random.nextInt()) < 0 ? -nextInt : nextInt) % (max - min);
    }

    /**
     * For inputs in 1/1024 units the result is in the same units: 3072 and 4096 give 25600 after
     * the shift, whose root 160 times 32 is 5120, i.e. 5.0.
     */
    public static final int length(int x, int y) {
        long longX = x;
        long longY = y;
        return sqrt((int) (longX * longX + longY * longY >> 10));
    }

    /**
     * Returns 1024 / length in 1/1024 units: for 3072 and 4096 it is 1048576 / 5120 = 204, about
     * 0.2.
     */
    public static final int inverseLength(int x, int y) {
        long longX = x;
        long longY = y;
        int squared;
        // A zero vector returns 1 instead of dividing by zero.
        if ((squared = (int) (longX * longX + longY * longY >> 10)) == 0) {
            return 1;
        }
        // sqrt returns 0 when the sum, once cast to int, is negative; that case takes the
        // approximation.
        if (sqrt(squared) > 0) {
            return 1048576 / sqrt(squared);
        }
        return approximateInverseLength(x, y);
    }

    /**
     * Estimates the length as about 0.983 max plus 0.431 min, lowering the max term by 40/1024
     * unless max is at least 16 times min; 3072 and 4096 give 5191 and return 201.
     */
    private static int approximateInverseLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        int approximation = max * 1007 + min * 441;
        if (max < min << 4) {
            approximation -= max * 40;
        }
        return 1048576 / (approximation + 512 >> 10);
    }

    /**
     * Counts set bits in 2-, 4-, 8-, 16- and 32-bit groups in parallel; the final mask keeps the
     * total of 0 to 32.
     */
    public static final int bitCount(int value) {
        int pairs;
        int nibbles;
        int bytes;
        int halves;
        int total;
        return (total = (halves = (bytes = ((nibbles = ((pairs = value - (value >>> 1 & 0x55555555)) >>> 2 & 0x33333333) + (pairs & 0x33333333))
                >>> 4) + nibbles & 0xf0f0f0f) + (bytes >>> 8)) + (halves >>> 16)) & 0x3f;
    }

    /**
     * For 125430 ms these three give 2 minutes, 5 seconds and 43 hundredths.
     */
    public static final int minutes(int millis) {
        return millis / 60000;
    }

    public static final int seconds(int millis) {
        return millis % 60000 / 1000;
    }

    public static final int hundredths(int millis) {
        return millis % 1000 / 10;
    }

    public static final void vibrate(int duration) {
        vibrateIfEnabled(duration);
    }

    private static final void vibrateIfEnabled(int duration) {
        // Option slot 4 switches vibration on or off.
        if (GameController.playerStats[4] != 0) {
            VibrationHelper.vibrate(duration);
        }
    }
}
