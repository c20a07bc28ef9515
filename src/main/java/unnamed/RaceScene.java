/*
 * Runs one race: it turns key input into car actions each update, moves the player and a second
 * car (a recorded ghost or, with flag 8, an opponent), detects start and finish line crossings,
 * keeps the race timers and paints the scrolling scene with a HUD strip that is redrawn only where
 * it changed. startEvent loads a track, sets modeFlags from the event's type and builds the
 * fixed-point track polyline that prepareCollision, collide, getTrackY and the crossing methods
 * search; resetRace then puts both cars at the start. init must run first, since it creates the
 * renderers and both cars that startEvent uses. All state is static and shared by every method,
 * and positions are fixed point with 1024 units per pixel. When the focused car's race ends,
 * showResults rates the run against per-event thresholds and schedules a result screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RaceScene {
    /**
     * Update count while the focused car is racing; copied into RaceCar.globalFrame each update,
     * passed to stopRecording as the length of the run and reset to 0 when the player finishes a
     * lap.
     */
    private static int elapsedTicks;
    public static RaceCar player;
    /**
     * Second car: replays a recording, races as an opponent under flag 8, and is the only car
     * drawn under flag 128.
     */
    public static RaceCar ghost;
    public static TileRenderer background;
    private static TileMap tileMap;
    /**
     * Stack of pending HUD messages, each an index into itemLetters: pickup indices from
     * collectItems, 14 when a lap starts and 15 when the race is over. messageTop is the index of
     * the top entry, -1 when empty.
     */
    private static final byte[] messageQueue = new byte[32];
    private static int messageTop;
    /**
     * Letter frame numbers per message, built by loadItemNames; -1 marks a gap.
     */
    private static byte[][] itemLetters;
    /**
     * Horizontal offset of each of the 12 letter slots, already divided by 40.
     */
    private static int[] letterOffsets;
    private static int letterX;
    private static int letterY;
    private static int letterFloor;
    private static int letterStep;
    /**
     * Triples of kind, x and y in pixels, which drawDecorations reads in ascending x; kind 0 marks
     * a start or finish line.
     */
    private static short[] decorations;
    /**
     * Start line x in fixed point, at the centre of the line sprite.
     */
    public static int startLineX;
    /**
     * Set only in point-to-point (flag 4) races; 0 otherwise.
     */
    private static int finishLineX;
    /**
     * Left edge of the HUD image, centred on the screen.
     */
    private static int hudX;
    private static int softKeyLeftX;
    private static int softKeyRightX;
    private static int softKeyY;
    private static int progressStartX;
    private static int progressEndX;
    private static int progressY;
    private static int[] nitroX;
    private static int nitroY;
    private static int[] digitX;
    private static int digitY;
    private static int digitSpacing;
    /**
     * Last drawn x of the player marker (slot 0) and ghost marker (slot 1), used to erase them;
     * resetHudCache sets -200.
     */
    private static int[] markerLastX;
    private static int throttleIconX;
    private static int throttleIconY;
    /**
     * Minutes, seconds and hundredths of the focused car's time; lastTimeParts keeps the values
     * already split into timeDigits, two digits per part.
     */
    private static final int[] timeParts = new int[3];
    private static final int[] lastTimeParts = new int[3];
    private static final int[] timeDigits = new int[6];
    /**
     * Set by resetRace; while true, update does nothing until a key is pressed.
     */
    private static boolean waitingForKey;
    private static boolean accelerating;
    private static int lastNitroCount;
    private static boolean lastAccelerating;
    /**
     * When set, the next paint redraws the whole HUD instead of only the parts that changed.
     */
    private static boolean hudDirty;
    /**
     * Digits as last drawn; -1 never matches a digit, so it forces a redraw.
     */
    private static int[] lastTimeDigits;
    /**
     * Top-left of the view in scene pixels.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Height of the race view above the HUD strip.
     */
    private static int viewHeight;
    private static int backgroundHeight;
    /**
     * Points in the track arrays, including the wrapped copies that buildTrack appends.
     */
    private static int segmentCount;
    /**
     * x of the last path point in fixed point; one lap covers this distance.
     */
    public static int lapLength;
    public static int maxTrackY;
    public static int trackLength;
    public static int trackHeight;
    /**
     * Start-to-finish distance in fixed point: lapLength on circuits, finish minus start under
     * flag 4.
     */
    private static long raceDistance;
    /**
     * Progress bar pixels per fixed-point unit, scaled up by 2^20.
     */
    private static long progressScale;
    /**
     * Track points in fixed point; normalX and normalY at index i belong to the segment from point
     * i to point i+1.
     */
    public static int[] segmentX;
    public static int[] segmentY;
    public static int[] normalX;
    public static int[] normalY;
    /**
     * Segment range chosen by prepareCollision for collide; lastSegment below firstSegment means
     * nothing to test.
     */
    private static int firstSegment;
    private static int lastSegment;
    private static int collisionChecks;
    /**
     * Smallest point y in that range; a point with a smaller y lies above every segment in it.
     */
    public static int minSegmentY;
    /**
     * Bits for the current race, from the variant plus the event type: 1 times laps counting up, 2
     * without 1 gives a countdown, 4 uses separate start and finish lines, 8 adds an opponent, 32
     * restarts the lap after each finish, 128 shows only the ghost.
     */
    public static int modeFlags;
    public static int lapTarget;
    private static int currentEvent;
    private static int currentVariant;
    public static int themeId;
    /**
     * Best player lap time in lap races; 0 means none yet.
     */
    private static int bestLapTime;
    /**
     * Car the camera, messages and HUD follow: the ghost under flag 128, otherwise the player, and
     * under flag 8 isCheatEnabled(9) picks the ghost.
     */
    private static RaceCar focusCar;

    private RaceScene() {}

    public static final void paint(Graphics graphics) {
        // Clipping to the view keeps the scene from drawing over the HUD strip.
        graphics.setClip(0, 0, GameEngine.screenWidth, viewHeight);
        // Largest cameraY that still leaves background rows below the view.
        int scrollRange = backgroundHeight - viewHeight - 1;
        int[] carPointX = focusCar.renderX;
        int[] carPointY = focusCar.renderY;
        // State 11 (crashed) uses points 4 and 8 for the camera instead of 0 and 1.
        int front = focusCar.state != 11 ? 0 : 4;
        int back = focusCar.state != 11 ? 1 : 8;
        int frontX = carPointX[front];
        int frontY = carPointY[front];
        int backX = carPointX[back];
        int backY = carPointY[back];
        // Summing two points and shifting by 11 gives their mean in pixels; the car is put a
        // quarter of the width from the left and half the view height down. Example: points at 100
        // and 110 px on a 176 px screen give 105 - 44 = 61.
        cameraX = (frontX + backX >> 11) - (GameEngine.screenWidth >> 2);
        cameraY = (frontY + backY >> 11) - (viewHeight >> 1);
        // cameraX is clamped only at 0 and cameraY only at the bottom.
        cameraX = Math.max(0, cameraX);
        cameraY = Math.min(scrollRange, cameraY);
        // the background scrolls at half speed
        int parallaxX = cameraX >> 1;
        // Adding half of scrollRange makes the background meet its bottom when the camera does:
        // with scrollRange 100, cameraY 100 gives 100 and cameraY 0 gives 50.
        int parallaxY = (cameraY >> 1) + (scrollRange >> 1);
        graphics.translate(-parallaxX, -parallaxY);
        if (!GameEngine.isCheatEnabled(13)) {
            background.render(graphics);
        } else {
            GameEngine.fillClip(0);
        }
        // Translations add up, so the background shift is undone before the camera shift is
        // applied.
        graphics.translate(parallaxX, parallaxY);
        graphics.translate(-cameraX, -cameraY);
        if (!GameEngine.isCheatEnabled(13)) {
            tileMap.paint(graphics);
        }
        drawDecorations(graphics);
        // A recorded ghost is drawn once it has started or finished, and only if playerStats[5] is
        // set or flag 128 is on.
        if (ghost.hasRecording() && (ghost.started || ghost.finished) && (GameController.playerStats[5] != 0 || hasFlag(128))) {
            ghost.render(graphics, cameraX, GameEngine.screenWidth);
        }
        if (hasFlag(8)) {
            ghost.render(graphics, cameraX, GameEngine.screenWidth);
        }
        if (!hasFlag(128)) {
            player.render(graphics, cameraX, GameEngine.screenWidth);
        }
        // Particles move and draw while the camera translation is still applied.
        GameEngine.updateParticles();
        GameEngine.drawParticles();
        // Messages spawn particles in screen coordinates, so the camera shift is undone first.
        graphics.translate(cameraX, cameraY);
        drawMessages();
        // The clip is widened again so the HUD below the view can be drawn.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (!GameEngine.isCheatEnabled(-1)) {
            // While the canvas is hidden, the HUD is marked for a full redraw.
            if (!((Displayable) GameEngine.canvas).isShown()) {
                hudDirty = true;
            }
            updateHud(graphics);
        }
    }

    private static final void drawDecorations(Graphics graphics) {
        // Because paint translated by the camera, the clip is in scene pixels.
        int left = graphics.getClipX();
        int width = graphics.getClipWidth();
        int right = left + width;
        int wrapOffset = 0;
        // near the end of the lap the start of the track is visible again
        if (left > (trackLength >> 10) - width) {
            // Example: a 2000 px lap on a 176 px screen with left at 1900 exceeds 1824, so left
            // becomes -100 and a decoration at x 40 is drawn at 2040.
            wrapOffset = trackLength >> 10;
            left -= wrapOffset;
        }
        int length = decorations.length;
        // The early return relies on decorations being stored in ascending x.
        for (int i = 0; i < length; i += 3) {
            int x = decorations[i + 1] >> 0;
            // A decoration up to one sprite width left of the clip can still overlap it.
            if (x >= left - GameEngine.getSpriteWidth(5)) {
                if (x > right) {
                    return;
                }
                GameEngine.drawSprite(5, x + wrapOffset, decorations[i + 2] >> 0, 0);
            }
        }
    }

    private static final void drawHud(Graphics graphics) {
        // The HUD image is narrower than the screen, so the strip is blanked first.
        if (hudX > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, viewHeight, GameEngine.screenWidth, GameEngine.screenHeight - viewHeight);
        }
        GameEngine.drawSprite(0, hudX, viewHeight, 0);
        if (!hasFlag(128)) {
            drawProgressMarker(player, false);
        }
        if (!ghost.isIdle()) {
            drawProgressMarker(ghost, true);
        }
        GameEngine.drawSprite(1, softKeyLeftX, softKeyY, 0);
        GameEngine.drawSprite(1, softKeyRightX, softKeyY, 2);
        // Only filled nitro slots are drawn here; updateHud later draws all three, frame 3 for
        // empty ones.
        int nitro = focusCar.nitroCount;
        for (int i = 0; i < nitro; i++) {
            GameEngine.drawSprite(1, nitroX[i], nitroY, 1);
        }
        GameEngine.drawSprite(graphics, 2, throttleIconX, throttleIconY, accelerating ? 1 : 0);
        // Every digit is drawn from timeDigits, whatever lastTimeDigits holds.
        updateTimeDigits();
        for (int i = 0; i < 3; i++) {
            int index = i << 1;
            GameEngine.drawSprite(4, digitX[i], digitY, timeDigits[index]);
            GameEngine.drawSprite(4, digitX[i] + digitSpacing, digitY, timeDigits[index + 1]);
        }
    }

    private static final void drawProgressMarker(RaceCar car, boolean isGhost) {
        // Distance past the start line, counting wrapCount whole race distances, times
        // progressScale, shifted by 10 twice, gives bar pixels. Example: 512000 units (500 px)
        // with scale 102 gives 51000 and then 49 px.
        long progress = (car.renderX[2] + car.wrapCount * raceDistance - startLineX) * progressScale >> 10;
        int range = progressEndX - progressStartX;
        // The marker is clamped to the bar, from 0 to range pixels.
        GameEngine.drawSprite(3, (int) (progressStartX + Math.max(0L, Math.min(progress >> 10, range))), progressY, isGhost ? 1 : 0);
    }

    private static final void updateProgressMarker(RaceCar car, boolean isGhost) {
        long progress = (car.renderX[2] + car.wrapCount * raceDistance - startLineX) * progressScale >> 10;
        int range = progressEndX - progressStartX;
        int slot = isGhost ? 1 : 0;
        long markerX = progressStartX + Math.max(0L, Math.min(progress >> 10, range));
        // erase the marker at its previous position
        if (progressY >= viewHeight) {
            GameEngine.drawSprite(3, markerLastX[slot], progressY, 2);
        }
        GameEngine.drawSprite(3, (int) markerX, progressY, isGhost ? 1 : 0);
        markerLastX[slot] = (int) markerX;
    }

    private static final void updateHud(Graphics graphics) {
        // A full redraw replaces the incremental update for this frame.
        if (hudDirty) {
            drawHud(graphics);
            hudDirty = false;
            return;
        }
        // Same test as hasFlag(128): the player marker is skipped when the player is hidden.
        if ((modeFlags & 0x80) == 0) {
            updateProgressMarker(player, false);
        }
        if (!ghost.isIdle()) {
            updateProgressMarker(ghost, true);
        }
        int nitro = focusCar.nitroCount;
        // When the count changes, all three slots are redrawn: frame 1 filled, frame 3 empty.
        if (nitro != lastNitroCount) {
            for (int i = 0; i < 3; i++) {
                GameEngine.drawSprite(1, nitroX[i], nitroY, i < nitro ? 1 : 3);
            }
            lastNitroCount = nitro;
        }
        if (accelerating != lastAccelerating) {
            GameEngine.drawSprite(2, throttleIconX, throttleIconY, accelerating ? 1 : 0);
            lastAccelerating = accelerating;
        }
        updateTimeDigits();
        for (int i = 0; i < 3; i++) {
            int index = i << 1;
            // Each part has a tens digit at digitX[i] and a ones digit digitSpacing to its right;
            // only changed digits are redrawn.
            if (timeDigits[index] != lastTimeDigits[index]) {
                GameEngine.drawSprite(4, digitX[i], digitY, timeDigits[index]);
                lastTimeDigits[index] = timeDigits[index];
            }
            index++;
            if (timeDigits[index] != lastTimeDigits[index]) {
                GameEngine.drawSprite(4, digitX[i] + digitSpacing, digitY, timeDigits[index]);
                lastTimeDigits[index] = timeDigits[index];
            }
        }
    }

    private static final void updateTimeDigits() {
        timeParts[0] = GameEngine.minutes(focusCar.time);
        timeParts[1] = GameEngine.seconds(focusCar.time);
        timeParts[2] = GameEngine.hundredths(focusCar.time);
        for (int i = 0; i < 3; i++) {
            int value = timeParts[i];
            // Only parts whose value changed are split again.
            if (value != lastTimeParts[i]) {
                lastTimeParts[i] = value;
                // Values are clamped to two digits: 7 gives 0 and 7, and 123 gives 9 and 9.
                int clamped = value < 99 ? value : 99;
                int tens = clamped / 10;
                int ones = clamped - tens * 10;
                int index = i << 1;
                timeDigits[index] = tens;
                timeDigits[index + 1] = ones;
            }
        }
    }

    private static final void drawMessages() {
        // No messages appear until the focused car has started.
        if (!focusCar.started) {
            return;
        }
        // Pickups are queued first so they can show in this frame.
        collectItems();
        // one queued message every eight frames, its letters flying up as particles
        if ((GameEngine.frameCount & 7) == 0 && messageTop >= 0) {
            // Messages are popped from the top, so the newest shows first, at most one every eight
            // frames.
            byte message = messageQueue[messageTop--];
            byte[] letters = itemLetters[message];
            int length = letters.length;
            // Centres the word in 12 slots: a 5-letter name starts at slot 4 and fills slots 4 to
            // 8.
            int slot = (12 - length >> 1) + 1;
            for (int i = 0; i < length; i++) {
                byte letter = letters[i];
                // A gap skips its slot but still advances it.
                if (letter >= 0) {
                    int[] particle = GameEngine.spawnParticle(letterX, letterY, 13, 40);
                    // particle[2] and [3] are set from the slot offset and letterStep, both
                    // divided by 40, the same count passed to spawnParticle.
                    particle[2] = letterX - letterOffsets[slot];
                    particle[3] = letterY + letterStep;
                    GameEngine.setParticleAnimation(particle, 130, 0, letter, 0);
                }
                slot++;
            }
        }
    }

    private static final void collectItems() {
        // totalStats counts pickups not yet announced, with the same indices as itemLetters.
        int[] picked = focusCar.totalStats;
        int length = picked.length;
        for (int i = 0; i < length; i++) {
            // Each pending pickup becomes one message and one count, and totalStats is drained to
            // zero.
            while (picked[i] > 0) {
                messageQueue[++messageTop] = (byte) i;
                focusCar.sessionStats[i]++;
                picked[i]--;
            }
        }
    }

    public static final void update() {
        // The check comes before the return, so the frame with the key press already runs.
        if (GameEngine.anyKeyDown()) {
            waitingForKey = false;
        }
        if (waitingForKey) {
            return;
        }
        // Line crossings are checked against positions from the previous step, before this
        // update's stepFrame.
        checkLapLine(player);
        if (!ghost.isIdle()) {
            checkLapLine(ghost);
        }
        if (hasFlag(8)) {
            focusCar = GameEngine.isCheatEnabled(9) ? ghost : player;
        }
        RaceCar.globalFrame = elapsedTicks;
        if (!hasFlag(128)) {
            if (player.isOnTrack()) {
                // consumeKey uses up the press, and the else-if chain queues at most one action
                // per update, the first matching key winning; off the track a different key set
                // applies.
                if (GameEngine.consumeKey(256)) {
                    player.queueAction(1);
                } else if (GameEngine.consumeKey(4096)) {
                    player.queueAction(2);
                } else if (GameEngine.consumeKey(16384)) {
                    player.queueAction(10);
                }
            } else if (GameEngine.consumeKey(64)) {
                player.queueAction(3);
            } else if (GameEngine.consumeKey(256)) {
                player.queueAction(4);
            } else if (GameEngine.consumeKey(4096)) {
                player.queueAction(6);
            } else if (GameEngine.consumeKey(16384)) {
                player.queueAction(5);
            } else if (GameEngine.consumeKey(32768)) {
                player.queueAction(9);
            } else if (GameEngine.consumeKey(32)) {
                player.queueAction(8);
            } else if (GameEngine.consumeKey(65536)) {
                player.queueAction(7);
            }
            // with this setting the throttle toggles instead of being held
            if (GameController.playerStats[6] != 0) {
                // Key 128 sends 192, both the 128 and 64 bits, and turns the throttle on.
                if (GameEngine.consumeKey(128)) {
                    player.addInput(192);
                    accelerating = true;
                } else if (!GameEngine.consumeUp() && !GameEngine.consumeFire()) {
                    if (GameEngine.isDown()) {
                        player.addInput(64);
                        accelerating = false;
                    } else if (accelerating) {
                        player.addInput(128);
                    } else {
                        player.addInput(0);
                    }
                } else {
                    player.addInput(128);
                    accelerating = !accelerating;
                }
            } else {
                // In hold mode the throttle reflects only keys held in this update.
                accelerating = false;
                if (GameEngine.isKeyDown(128)) {
                    player.addInput(192);
                    accelerating = true;
                } else if (!GameEngine.isUp() && !GameEngine.isFire()) {
                    if (GameEngine.isDown()) {
                        player.addInput(64);
                    } else {
                        player.addInput(0);
                    }
                } else {
                    player.addInput(128);
                    accelerating = true;
                }
            }
            // Left and right are added in both modes and can both be set at once.
            if (GameEngine.isLeft()) {
                player.addInput(16);
            }
            if (GameEngine.isRight()) {
                player.addInput(32);
            }
        }
        // Under flag 128 the hidden player is neither stepped nor timed.
        if (!hasFlag(128) && !player.finished) {
            player.stepFrame();
            updateTime(player);
        }
        if (!ghost.isIdle() && !ghost.finished) {
            ghost.stepFrame();
            updateTime(ghost);
            if (hasFlag(8)) {
                // lateralSlide is the opponent's lead over the player in 1024ths of a pixel, including
                // whole laps, and is negative when behind.
                ghost.lateralSlide = ghost.laps * trackLength + ghost.headX - (player.laps * trackLength + player.headX);
            }
        }
        // Ticks count only between the focused car's start and finish.
        if (focusCar.started && !focusCar.finished) {
            elapsedTicks++;
        }
    }

    private static final void updateTime(RaceCar car) {
        if (car.started) {
            // Lap races count time up by 60 per update.
            if (hasFlag(1)) {
                car.time += 60;
                return;
            }
            // isCheatEnabled(4) zeroes the time, so the check below ends the race at once.
            if (GameEngine.isCheatEnabled(4)) {
                car.time = 0;
            }
            // When the countdown runs out, the focused car's lap is finished, even when this call
            // was for the other car.
            if (car.time <= 0) {
                finishLap(focusCar);
                return;
            }
            // Example: the 45000 countdown from resetTime lasts 750 updates.
            car.time -= 60;
        }
    }

    private static final void checkLapLine(RaceCar car) {
        // Only cars with a negative timer that have not finished are checked.
        if (car.timer < 0 && !car.finished) {
            // With isCheatEnabled(4) the player starts or finishes at once; the line checks below
            // still run.
            if (GameEngine.isCheatEnabled(4) && !hasFlag(32) && car == player) {
                if (!car.started) {
                    startLap(car);
                } else {
                    finishLap(car);
                }
            }
            // A crossing is judged between headX and renderX[2].
            int prevX = car.headX;
            int x = car.renderX[2];
            if (!hasFlag(4)) {
                if (car.started) {
                    // A forward crossing counts a lap unless the car had backed over the line;
                    // then it only clears crossedBack, so rocking across the line counts nothing.
                    if (prevX <= startLineX && x > startLineX) {
                        if (!car.crossedBack) {
                            finishLap(car);
                        }
                        car.crossedBack = false;
                        return;
                    }
                    if (x <= startLineX && prevX > startLineX) {
                        car.crossedBack = true;
                    }
                } else if (prevX > startLineX && x > startLineX) {
                    startLap(car);
                }
            } else if (!car.started) {
                // Point-to-point: the race starts past the start line and ends past the finish
                // line.
                if (x > startLineX) {
                    startLap(car);
                }
            } else if (x > finishLineX) {
                finishLap(car);
            }
        }
    }

    private static final void startLap(RaceCar car) {
        if (player == car) {
            // Recording and ghost playback begin with the player's lap.
            if (shouldRecord()) {
                player.startRecording();
            }
            if (!hasFlag(128) && hasGhost()) {
                ghost.startPlayback();
            }
        }
        resetTime(car);
        // 15360 is 15 pixels in fixed point.
        car.clampX = 15360;
        car.started = true;
        car.setFrozen(false);
        if (car == focusCar) {
            // Message 14 is queued only for the focused car.
            messageQueue[++messageTop] = 14;
        }
    }

    private static final void finishLap(RaceCar car) {
        car.laps++;
        if (car == player) {
            // Called before the recording stops, since it also stores the new best time.
            boolean newBest = isNewBest();
            if (shouldRecord()) {
                // The recording gets this lap's update count before elapsedTicks is reset.
                player.stopRecording(elapsedTicks);
                if (hasGhost()) {
                    // The ghost takes the player's run only when it set a new best.
                    if (newBest && player.hasRecording()) {
                        ghost.copyFrom(player);
                    } else {
                        ghost.copyFrom(ghost);
                    }
                }
                // Recording restarts for the next lap.
                player.startRecording();
            }
            elapsedTicks = 0;
        }
        // When the replayed ghost finishes, its playback stops, and in lap races the player's
        // recording is stopped with -1.
        if (hasGhost() && car == ghost && ghost.isPlayingBack()) {
            if (shouldRecord() && hasFlag(1)) {
                player.stopRecording(-1);
            }
            ghost.stopPlayback();
        }
        // isRaceOver also finalises stats when the race ends.
        car.finished = isRaceOver(car);
        // Only the focused car shows results or restarts its lap.
        if (car == focusCar) {
            if (car.finished) {
                showResults();
                messageQueue[++messageTop] = 15;
                return;
            }
            // Under flag 32 the next lap starts at once.
            if (hasFlag(32)) {
                startLap(car);
            }
        }
    }

    private static final boolean shouldRecord() {
        // True for lap races without flags 4, 64 and 8, or whenever isCheatEnabled(9).
        if (hasFlag(1) && !hasFlag(4) && !hasFlag(64) && !hasFlag(8) || GameEngine.isCheatEnabled(9)) {
            return true;
        }
        return false;
    }

    private static final boolean hasGhost() {
        // True for lap races without flag 64, for flag 4 or 32, or whenever isCheatEnabled(9).
        if (hasFlag(1) && !hasFlag(64) || hasFlag(4) || hasFlag(32) || GameEngine.isCheatEnabled(9)) {
            return true;
        }
        return false;
    }

    private static final boolean isNewBest() {
        if (hasFlag(1)) {
            // A tie is not a new best: with a best of 3000, 3000 returns false and 2940 returns
            // true.
            if (bestLapTime != 0 && bestLapTime <= player.time) {
                return false;
            }
            bestLapTime = player.time;
            return true;
        }
        // Outside lap races every finish counts as a best.
        return true;
    }

    private static boolean hasFlag(int flag) {
        if ((modeFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private static final boolean isRaceOver(RaceCar car) {
        boolean over = false;
        if (car == player && GameEngine.isCheatEnabled(4) && !hasFlag(32)) {
            over = true;
        }
        // Lap races end at lapTarget, except under flag 32.
        if (hasFlag(1) && ++car.laps >= lapTarget && !hasFlag(32)) {
            over = true;
        }
        // When bit 2 is the only flag (a countdown), the race ends only when time has run out; any
        // other set including bit 2 ends on the first finish.
        if (modeFlags == 2) {
            over = car.time <= 0;
        } else if (hasFlag(2)) {
            over = true;
        }
        // Under flag 32 each player lap is recorded as a non-final score.
        if (car == player && hasFlag(32)) {
            GameController.recordScore(currentEvent, car.time, false);
        }
        // If the race goes on, wrapCount is cleared for the next lap; if it ends, stats are
        // finalised and remaining pickups are moved into sessionStats, which showResults reads.
        if (!over) {
            car.wrapCount = 0;
        } else {
            car.updateStats();
            collectItems();
        }
        return over;
    }

    private static final void showResults() {
        // Under flag 128 no result is rated; screen 2 follows.
        if (hasFlag(128)) {
            GameController.scheduleScreen(2);
            return;
        }
        // The goal type comes from table 155, row chosen by the event type in column 0 of table
        // 156; columns 5 to 7 hold the bronze, silver and gold thresholds.
        int goalType = Storage.tableValue(155, Storage.tableValue(156, GameController.selectedItem, 0), 2);
        int bronze = Storage.tableValue(156, GameController.selectedItem, 5);
        int silver = Storage.tableValue(156, GameController.selectedItem, 6);
        int gold = Storage.tableValue(156, GameController.selectedItem, 7);
        // Time goals scale thresholds by 60, the amount time changes per update.
        if (goalType == 1 || goalType == 4) {
            bronze *= 60;
            silver *= 60;
            gold *= 60;
        }
        if (hasFlag(8)) {
            // let the opponent finish its run before rating
            while (!ghost.finished) {
                // The ghost is stepped without drawing, its time counting up by 60, until
                // checkLapLine marks it finished.
                ghost.stepFrame();
                ghost.time += 60;
                checkLapLine(ghost);
            }
        }
        String failText = null;
        String resultText = null;
        String label = null;
        int score = 0;
        // 4 means no medal, as in rateResult.
        int medal = 4;
        switch (goalType) {
            case 1:
                {
                    // Goal 1: the lowest time wins.
                    resultText = Storage.formatTime(player.time);
                    score = player.time;
                    label = Storage.text(183);
                    if (!hasFlag(16)) {
                        medal = rateResult(player.time, gold, silver, bronze);
                        failText = Storage.formatTime(bronze);
                        break;
                    }
                    medal = rateResult(player.time, gold, silver, bronze);
                    // A non-empty describeFlags text lists unmet requirements; any such
                    // requirement removes the medal even if the time was good enough.
                    String missing = GameController.describeFlags(currentEvent, player.sessionStats, false);
                    if (medal == 4) {
                        Storage.setTextArgs(12, new String[]{Storage.text(183), Storage.formatTime(bronze)});
                        failText = new StringBuffer().append(Storage.text(12)).append('\n').append(missing).toString();
                    } else {
                        failText = missing;
                    }
                    if (missing.length() > 0) {
                        medal = 4;
                    }
                    break;
                }
            case 2:
                {
                    // Goal 2: the sum of sessionStats 7 to 13. Higher is better, so all values are
                    // negated for rateResult: count 5 with gold 8, silver 5, bronze 3 gives -5 ≤
                    // -3, -5 ≤ -5, -5 > -8, so silver.
                    int count = 0;
                    for (int i = 7; i <= 13; i++) {
                        count += player.sessionStats[i];
                    }
                    resultText = String.valueOf(count);
                    score = -count;
                    label = Storage.text(184);
                    medal = rateResult(-count, -gold, -silver, -bronze);
                    failText = String.valueOf(bronze);
                    break;
                }
            case 3:
                {
                    // Goal 3: the thresholds are item indices, and each medal level needs one of
                    // that item, which is removed from sessionStats when counted.
                    String items = "";
                    label = Storage.text(184);
                    for (int i = 0; i < 14; i++) {
                        for (int j = 0; j < player.sessionStats[i]; j++) {
                            items = new StringBuffer().append(items).append('\n').append(Storage.text(127 + i)).toString();
                        }
                    }
                    if (items.length() == 0) {
                        items = Storage.text(88);
                    }
                    resultText = items;
                    if (player.sessionStats[bronze] > 0) {
                        medal = 1;
                        player.sessionStats[bronze]--;
                        if (player.sessionStats[silver] > 0) {
                            medal = 2;
                            player.sessionStats[silver]--;
                            if (player.sessionStats[gold] > 0) {
                                player.sessionStats[gold]--;
                                medal = 3;
                            }
                        }
                        break;
                    }
                    // The failure text names the item needed for bronze.
                    failText = Storage.text(bronze + 127);
                    break;
                }
            default:
                if (goalType == 4) {
                    score = player.time;
                    // Goal 4: margin is positive when the player's time is below the ghost's; a
                    // higher margin is better, so values are negated. Example: margin 120 with
                    // bronze 60, silver 120, gold 240 gives silver, and a negative margin gives no
                    // medal.
                    int margin = ghost.time - player.time;
                    Storage.setTextArg(15, Storage.formatTime(ghost.time));
                    resultText = new StringBuffer().append(Storage.formatTime(player.time)).append(Storage.text(15)).toString();
                    label = Storage.text(187);
                    // The time the player needed to reach bronze.
                    failText = Storage.formatTime(ghost.time - bronze);
                    medal = margin >= 0 ? rateResult(-margin, -gold, -silver, -bronze) : 4;
                }
                break;
        }
        // isCheatEnabled(4) forces gold.
        if (GameEngine.isCheatEnabled(4)) {
            medal = 3;
        }
        // The score is stored on the player and recorded as final.
        GameController.recordScore(currentEvent, player.score = score, true);
        if (medal != 4) {
            int textId = -1;
            switch (medal) {
                case 1:
                    textId = 81;
                    break;
                case 2:
                    textId = 82;
                    break;
                case 3:
                    textId = 83;
                    break;
                default:
                    break;
            }
            Storage.setTextArg(8, Storage.text(textId));
            Storage.setTextArgs(10, new String[]{label, resultText});
            int previousMedal = GameController.getMedal(currentEvent);
            if (GameController.awardMedal(currentEvent, medal)) {
                // Points come only when awardMedal returns true: 100 for a first medal, then 50
                // for each of silver and gold first reached. A previous bronze raised to gold
                // gives 100; a first gold gives 200.
                int reward = previousMedal < 1 ? 100 : 0;
                if (medal >= 2 && previousMedal < 2) {
                    reward += 50;
                }
                if (medal >= 3 && previousMedal < 3) {
                    reward += 50;
                }
                GameController.addPoints(reward);
            }
            // Screen 8 follows a medal and screen 9 follows a failure.
            GameController.scheduleScreen(8);
            return;
        }
        Storage.setTextArg(9, failText);
        Storage.setTextArgs(11, new String[]{label, resultText});
        GameController.scheduleScreen(9);
    }

    /** Returns 1 to 3 for the medal reached, 4 if none; lower values are better. */
    private static final int rateResult(int value, int gold, int silver, int bronze) {
        // Each level requires the one below it. Example: gold 100, silver 200, bronze 300 and
        // value 150 give 2.
        int medal = 4;
        if (value <= bronze) {
            medal = 1;
            if (value <= silver) {
                medal = 2;
                if (value <= gold) {
                    medal = 3;
                }
            }
        }
        return medal;
    }

    public static final void init() {
        currentEvent = -1;
        // By operator precedence this is (screenWidth - imageWidth) >> 1: 176 and 160 give 8.
        hudX = GameEngine.screenWidth - (Storage.getImageWidth(96) & 0xff) >> 1;
        // The view is the screen minus the HUD image height.
        viewHeight = GameEngine.screenHeight - (Storage.getImageHeight(96) & 0xff);
        createBackground(GameEngine.screenWidth, viewHeight);
        lastTimeDigits = new int[timeDigits.length];
        markerLastX = new int[2];
        initLetters(96);
        // Bytes 2 to 17 hold HUD positions relative to hudX and viewHeight.
        byte[] layout = Storage.getBytes(96);
        softKeyLeftX = (layout[2] & 0xff) + hudX;
        softKeyRightX = (layout[3] & 0xff) + hudX;
        // With swapped soft keys the two icons trade places.
        if (GameEngine.swapSoftKeys) {
            int swap = softKeyLeftX;
            softKeyLeftX = softKeyRightX;
            softKeyRightX = swap;
        }
        softKeyY = (layout[4] & 0xff) + viewHeight;
        progressStartX = (layout[5] & 0xff) + hudX;
        progressEndX = (layout[6] & 0xff) + hudX;
        // Unlike the other bytes, this one is not masked, so it is signed and can put the bar
        // above viewHeight.
        progressY = layout[7] + viewHeight;
        nitroX = new int[3];
        nitroX[0] = (layout[8] & 0xff) + hudX;
        nitroX[1] = (layout[9] & 0xff) + hudX;
        nitroX[2] = (layout[10] & 0xff) + hudX;
        nitroY = (layout[11] & 0xff) + viewHeight;
        digitX = new int[3];
        digitX[0] = (layout[12] & 0xff) + hudX;
        digitX[1] = (layout[13] & 0xff) + hudX;
        digitX[2] = (layout[14] & 0xff) + hudX;
        digitY = (layout[15] & 0xff) + viewHeight;
        throttleIconX = (layout[16] & 0xff) + hudX;
        throttleIconY = (layout[17] & 0xff) + viewHeight;
        // Each digit pair's ones digit sits one image width plus 1 px to the right.
        digitSpacing = Storage.getImageWidth(101) + 1;
        tileMap = new TileMap();
        tileMap.init(GameEngine.screenWidth, viewHeight);
        // The cars are created only once and kept by later init calls.
        if (player == null) {
            player = new RaceCar(false);
            player.loadTemplate();
            ghost = new RaceCar(true);
            ghost.loadTemplate();
        }
    }

    private static void createBackground(int width, int height) {
        background = new TileRenderer();
        background.setViewport(0, 0, width, height);
    }

    private static final void initLetters(int image) {
        // Screen centre and view bottom, in fixed point.
        letterX = GameEngine.screenWidth << 10 >> 1;
        letterY = viewHeight << 10;
        // By operator precedence this is (viewHeight - imageHeight) << 10.
        letterFloor = viewHeight - Storage.getImageHeight(image) << 10;
        // The rise per step spreads the floor height plus 100 px (102400) over 40 steps.
        letterStep = (letterFloor + 102400) / 40;
        // Splits the width into 14 parts; the 12 slots begin one part right of the left edge,
        // relative to the centre. Example: 176 px gives 12873 per part and a first offset of
        // -77239 before the division by 40.
        int spacing = (GameEngine.screenWidth << 10) / 14;
        int offset = -(GameEngine.screenWidth << 10 >> 1) + spacing;
        letterOffsets = new int[12];
        for (int i = 0; i < 12; i++) {
            letterOffsets[i] = offset / 40;
            offset += spacing;
        }
    }

    public static final void loadItemNames() {
        // 16 names, from text ids 127 to 142, indexed like the message numbers.
        itemLetters = new byte[16][];
        for (int i = 0; i < 16; i++) {
            String name = Storage.text(127 + i).toUpperCase();
            int length = name.length();
            itemLetters[i] = new byte[length];
            for (int j = 0; j < length; j++) {
                int letter = name.charAt(j);
                // map characters to letter frames; a space stays empty
                switch (letter) {
                    case 32:
                        letter = -1;
                        break;
                    case 201:
                        // É takes its frame from table 146.
                        letter = Storage.tableValue(146, 13, 1) - 1;
                        break;
                    default:
                        // 'A' maps to frame 0 and 'Z' to 25.
                        letter -= 65;
                        break;
                }
                // Masking and casting back to byte keeps -1 as -1.
                itemLetters[i][j] = (byte) (letter & 0xff);
            }
        }
    }

    public static final void startEvent(int event, int variant, boolean loading) {
        if (loading) {
            GameController.showLoading(153);
        }
        // Loading is skipped for the same event and variant; resetRace runs either way.
        if (event != currentEvent || variant != currentVariant) {
            int type = Storage.tableValue(156, event, 0);
            int track = Storage.tableValue(156, event, 1);
            int recordingId = Storage.tableValue(156, event, 2);
            int vehicle = Storage.tableValue(156, event, 3);
            currentEvent = event;
            currentVariant = variant;
            // Variant bits form the base, and the event type adds more.
            modeFlags = variant;
            switch (type) {
                case 0:
                    modeFlags |= 1;
                    lapTarget = 1;
                    break;
                case 1:
                    modeFlags |= 2;
                    break;
                case 2:
                    modeFlags |= 1;
                    modeFlags |= 4;
                    break;
                case 3:
                    modeFlags |= 4;
                    modeFlags |= 2;
                    break;
                case 4:
                    modeFlags |= 1;
                    modeFlags |= 8;
                    lapTarget = 1;
                    break;
                case 5:
                    modeFlags |= 1;
                    modeFlags |= 2;
                    modeFlags |= 0x10;
                    lapTarget = 1;
                    break;
                case 6:
                    modeFlags |= 1;
                    modeFlags |= 0x20;
                    break;
                default:
                    break;
            }
            bestLapTime = 0;
            messageTop = -1;
            finishLineX = 0;
            startLineX = 0;
            themeId = Storage.tableValue(153, track, 0);
            int backgroundId = Storage.tableValue(152, themeId, 0);
            Storage.tableValue(152, themeId, 1);
            int backgroundColor = Storage.tableValue(152, themeId, 4);
            int backgroundMap = Storage.tableValue(153, track, 1);
            int decorationId = Storage.tableValue(153, track, 4);
            int mapId = Storage.tableValue(153, track, 2);
            int pathId = Storage.tableValue(153, track, 3);
            // Old track data is released before the new track loads.
            background.releaseData();
            tileMap.release();
            background.loadSheet(backgroundId, backgroundColor);
            background.loadLayer(0, backgroundMap);
            tileMap.load(Storage.getImage(backgroundId), Storage.getBytes(mapId));
            backgroundHeight = background.getHeight();
            decorations = Storage.getShorts(decorationId);
            int length = decorations.length;
            // decorations of kind 0 mark the start line and, in point-to-point races, the finish line
            for (int i = 0; i < length; i += 3) {
                if (decorations[i] == 0) {
                    // Decoration x plus half the sprite width, summed and then shifted to fixed
                    // point.
                    int lineX = (decorations[i + 1] >> 0) + (GameEngine.getSpriteWidth(5) >> 1) << 10;
                    // On a circuit the first kind-0 entry is the start line.
                    if (!hasFlag(4)) {
                        startLineX = lineX;
                        break;
                    }
                    // In point-to-point races the first kind-0 entry is the start and the second
                    // the finish.
                    if (startLineX != 0) {
                        finishLineX = lineX;
                        break;
                    }
                    startLineX = lineX;
                }
            }
            // buildTrack sets lapLength, which the race distance below uses.
            buildTrack(Storage.getShorts(pathId));
            raceDistance = lapLength;
            if (hasFlag(4)) {
                raceDistance = finishLineX - startLineX << 0;
            }
            // Example: a 100 px bar over 1024000 units (1000 px) gives 104857600 / 1024000 = 102.
            progressScale = (progressEndX - progressStartX << 20) / (raceDistance >> 0);
            player.loadTrack(track);
            // A vehicle in the table overrides the player's own selection.
            if (vehicle >= 0) {
                setPlayerVehicle(getVehicleCode(vehicle, themeId));
            } else {
                applyPlayerVehicle(false);
            }
            ghost.loadTrack(track);
            ghost.releasePlayback();
            if (recordingId > 0) {
                if (hasFlag(128)) {
                    // Under flag 128 the ghost replays the recording; otherwise the player takes
                    // the recording's snapshot state, then its playback is released and its colour
                    // reset.
                    ghost.loadRecording(Storage.getBytes(recordingId));
                } else {
                    player.loadRecording(Storage.getBytes(recordingId));
                    player.loadState(player.stateSnapshot, 0);
                    player.releasePlayback();
                    player.colorIndex = getPlayerColor();
                }
            }
            if (hasFlag(8)) {
                // The opponent gets the selected vehicle and a colour that differs from the
                // player's.
                setSelectedVehicle(ghost);
                if (player.colorIndex == 2) {
                    ghost.colorIndex = 1;
                } else if (player.colorIndex == 1) {
                    ghost.colorIndex = 2;
                } else if (player.colorIndex == 0) {
                    ghost.colorIndex = GameEngine.randomRange(1, 3);
                }
                ghost.carParams[14] = GameEngine.randomRange(0, 4);
            }
            // Both cars take the friction in column 5 of the theme's entry in table 152.
            int friction = Storage.tableValue(152, themeId, 5);
            player.setFriction(friction);
            ghost.setFriction(friction);
        }
        resetRace();
        // Only variant 0 sets GameController.startedEvent.
        if (variant == 0) {
            GameController.startedEvent = currentEvent;
        }
        if (loading) {
            GameController.hideLoading();
        }
    }

    public static final int getVehicleCode(int vehicle, int theme) {
        int code = Storage.tableValue(150, vehicle, 0);
        // Theme 0 and unlisted themes use 4096. Example: code 3 on theme 2 gives 3 | 16384 =
        // 16387.
        int themeBit = 4096;
        if (theme == 1) {
            themeBit = 8192;
        } else if (theme == 2) {
            themeBit = 16384;
        } else if (theme == 3) {
            themeBit = 32768;
        }
        return code | themeBit;
    }

    private static final int getPlayerColor() {
        // A negative setting gives colour 0.
        return Math.max(0, GameController.playerStats[7]);
    }

    public static final void resetRace() {
        accelerating = false;
        // A replay (flag 128) starts without waiting for a key.
        waitingForKey = !hasFlag(128);
        messageTop = -1;
        GameEngine.clearParticles();
        player.setFrozen(false);
        player.reset();
        player.wrapCount = 0;
        focusCar = hasFlag(128) ? ghost : player;
        // The player starts LIMIT_BASE before the line.
        int startX = (startLineX << 0) - RaceCar.LIMIT_BASE;
        player.startX = startX;
        // The player starts LIMIT_BASE before the line, with its left clamp 7680 (7.5 pixels) further
        // back.
        player.clampX = startX - 7680;
        player.resetRace();
        elapsedTicks = 0;
        player.started = false;
        player.finished = false;
        resetTime(player);
        ghost.setFrozen(false);
        ghost.reset();
        ghost.wrapCount = 0;
        // The player's recording stops unless isCheatEnabled(9).
        if (!GameEngine.isCheatEnabled(9)) {
            player.stopRecording(-1);
        }
        // The ghost returns to its recorded start state.
        if (ghost.stateSnapshot != null && hasGhost()) {
            ghost.loadState(ghost.stateSnapshot, 0);
            ghost.rewind();
        }
        if (!hasFlag(64)) {
            // Ghost playback is kept only under flag 64.
            ghost.stopPlayback();
        }
        if (hasFlag(8)) {
            // The opponent loads checkpoints from column 4 of its event and starts 15 px (15360)
            // behind the player.
            ghost.loadCheckpoints(Storage.tableValue(156, currentEvent, 4));
            ghost.startX = startX - 15360;
            ghost.resetRace();
        }
        ghost.started = false;
        ghost.finished = false;
        resetTime(ghost);
        if (hasFlag(128)) {
            // A replay starts playback at once.
            ghost.startPlayback();
        }
    }

    private static final void resetTime(RaceCar car) {
        // Time, score and laps all start from 0.
        car.time = 0;
        car.score = 0;
        car.laps = 0;
        // countdown races start with a time limit
        if (hasFlag(2) && !hasFlag(1)) {
            // 45000 lasts 750 updates at 60 each.
            car.time = 45000;
        }
    }

    private static final void setupCar(RaceCar car, int vehicle, int color) {
        if (car != null) {
            // A vehicle of -1 changes only the colour.
            if (vehicle != -1) {
                car.stopRecording(-1);
                car.applyUpgrades(vehicle);
            }
            car.colorIndex = color;
        }
    }

    private static void setPlayerVehicle(int vehicle) {
        setupCar(player, vehicle, getPlayerColor());
    }

    public static final void applyPlayerVehicle(boolean colorOnly) {
        if (colorOnly) {
            player.colorIndex = getPlayerColor();
            return;
        }
        setSelectedVehicle(player);
        // Changing vehicle during a race restarts it.
        if (player.started) {
            resetRace();
        }
    }

    private static void setSelectedVehicle(RaceCar car) {
        setupCar(car, GameController.getUnlocks(), getPlayerColor());
    }

    public static final void invalidateHud(boolean invalidate) {
        if (invalidate) {
            resetHudCache();
        }
    }

    private static final void resetHudCache() {
        hudDirty = true;
        // -1 never equals a real count, so the next updateHud redraws the nitro slots.
        lastNitroCount = -1;
        markerLastX[0] = -200;
        markerLastX[1] = -200;
        int length = lastTimeDigits.length;
        for (int i = 0; i < length; i++) {
            lastTimeDigits[i] = -1;
        }
    }

    /** Builds the fixed-point track polyline with its unit normals and appends a screen-wide wrap of its start. */
    private static void buildTrack(short[] points) {
        // Arrays hold 256 points, allocated once and reused for every track.
        if (segmentX == null) {
            segmentX = new int[256];
            segmentY = new int[256];
            normalX = new int[256];
            normalY = new int[256];
        }
        // Points are stored as x, y pairs.
        segmentCount = points.length / 2;
        // The last y is set to the first, so a lap ends at the height it started.
        points[points.length - 1] = points[1];
        int index = 0;
        int prevX = points[index++] << 10;
        int prevY = points[index++] << 10;
        segmentX[0] = prevX;
        segmentY[0] = prevY;
        // maxTrackY starts at 0 and skips the first point's y.
        maxTrackY = 0;
        for (int i = 1; i < segmentCount; i++) {
            int x = points[index++] << 10;
            int y = points[index++] << 10;
            maxTrackY = y > maxTrackY ? y : maxTrackY;
            long dx = x - prevX;
            long dy = y - prevY;
            // The normal is (-dy, dx) times invLength, which divides by the segment length; a
            // rightward flat segment gets nx 0 and a positive ny, pointing toward larger y.
            int invLength = 1048576 / GameEngine.sqrt((int) (dx * dx + dy * dy >> 10));
            int nx = -((int) dy * invLength >> 10);
            int ny = (int) dx * invLength >> 10;
            segmentX[i] = x;
            segmentY[i] = y;
            // A normal is stored at the index of the segment's first point.
            normalX[i - 1] = nx;
            normalY[i - 1] = ny;
            prevX = x;
            prevY = y;
        }
        // The last x is the lap length; the path is taken to start at the left of it.
        lapLength = segmentX[segmentCount - 1];
        int coveredX = 0;
        int limit = GameEngine.screenWidth << 10;
        int source = 0;
        // The last point is overwritten by the first wrapped copy.
        segmentCount--;
        // Start points shifted by lapLength are appended until the source x reaches the screen
        // width, so lookups past the lap end still find segments.
        while (coveredX < limit) {
            segmentX[segmentCount] = segmentX[source] + lapLength;
            segmentY[segmentCount] = segmentY[source];
            normalX[segmentCount] = normalX[source];
            normalY[segmentCount] = normalY[source];
            coveredX = segmentX[source];
            source++;
            segmentCount++;
        }
        trackLength = lapLength >> 0;
        trackHeight = maxTrackY >> 0;
    }

    public static final void prepareCollision(int fromX, int toX, int unused, int maxY) {
        // Both ends are found by binary search over the ascending x values.
        firstSegment = findSegment(fromX, 0, segmentCount - 1);
        lastSegment = findSegment(toX, 0, segmentCount - 1);
        minSegmentY = Integer.MAX_VALUE;
        // The point after lastSegment ends that segment, so it is included.
        for (int i = firstSegment; i <= lastSegment + 1; i++) {
            int y = segmentY[i];
            minSegmentY = y < minSegmentY ? y : minSegmentY;
        }
        // Everything up to maxY lies above every point in the range, so the range is emptied and
        // collide returns at once.
        if (maxY < minSegmentY) {
            lastSegment = firstSegment - 1;
        }
        collisionChecks = 0;
    }

    /** Pushes a point out of the closest track segment; returns the penetration depth, 0 if none. */
    public static final int collide(int[] position, int[] tangent, int friction, int pushScale, boolean solid) {
        if (lastSegment < firstSegment) {
            return 0;
        }
        // Points that are not solid must sink 7.5 px (7680) into the track before they count.
        int tolerance = solid ? 0 : -7680;
        int y = position[1];
        // A smaller y than every point in the range cannot reach any segment.
        if (y < minSegmentY) {
            return 0;
        }
        if (y + tolerance < minSegmentY) {
            return 0;
        }
        collisionChecks++;
        int x = position[0];
        int prevX = position[2];
        int prevY = position[3];
        int segment = firstSegment;
        long bestDistance = Integer.MAX_VALUE;
        int closest = -1;
        // A single segment needs no search.
        if (firstSegment == lastSegment) {
            closest = firstSegment;
        } else {
            do {
                long startX = segmentX[segment];
                long startY = segmentY[segment];
                long endX = segmentX[segment + 1];
                long endY = segmentY[segment + 1];
                long toStartX = x - startX;
                long toStartY = y - startY;
                long toEndX = x - endX;
                long toEndY = y - endY;
                long nx = normalX[segment];
                long ny = normalY[segment];
                long tangentX = ny;
                long tangentY = -nx;
                // Projections on the tangent choose the nearest part: the start point before it,
                // the end point past it, otherwise the perpendicular distance. All distances are
                // squared.
                long alongStart = toStartX * tangentX + toStartY * tangentY >> 10;
                long alongEnd = toEndX * tangentX + toEndY * tangentY >> 10;
                long distance;
                if (alongStart <= 0L) {
                    distance = toStartX * toStartX + toStartY * toStartY >> 10;
                } else if (alongEnd >= 0L) {
                    distance = toEndX * toEndX + toEndY * toEndY >> 10;
                } else {
                    long depth = toStartX * nx + toStartY * ny >> 10;
                    distance = depth * depth >> 10;
                }
                // On a tie the later segment wins.
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    closest = segment;
                }
                segment++;
            } while (segment <= lastSegment);
        }
        if (closest < 0) {
            return 0;
        }
        long baseX = segmentX[closest];
        long baseY = segmentY[closest];
        long offsetX = x - baseX;
        long offsetY = y - baseY;
        long nx = normalX[closest];
        long ny = normalY[closest];
        // Signed distance along the normal, plus the tolerance; a negative result is on the open
        // side.
        long depth = (offsetX * nx + offsetY * ny >> 10) + tolerance;
        if (depth < 0L) {
            return 0;
        }
        // pushScale 1024 pushes fully out and 512 halfway.
        if (pushScale != 1024) {
            depth = depth * pushScale >> 10;
        }
        // Example: a flat segment with normal (0, 1024) and a point 2048 below it, solid, gives
        // depth 2048, and the point is moved onto the line.
        int surfaceX = (int) (x - (nx * depth >> 10));
        int surfaceY = (int) (y - (ny * depth >> 10));
        int tangentX = (int) ny;
        int tangentY = -(int) nx;
        // The motion from the previous position along the tangent, times friction / 1024, is taken
        // off; friction 1024 keeps the tangential position of the previous step, 0 keeps all
        // sliding.
        int slide = (tangentX * (surfaceX - prevX) + tangentY * (surfaceY - prevY) >> 10) * friction >> 10;
        int slideX = tangentX * slide >> 10;
        int slideY = tangentY * slide >> 10;
        position[0] = surfaceX - slideX;
        position[1] = surfaceY - slideY;
        // The closest segment's tangent is handed back to the caller.
        tangent[0] = tangentX;
        tangent[1] = tangentY;
        return (int) depth;
    }

    private static final int findSegment(int x, int low, int high) {
        int middle;
        int startX;
        int endX;
        do {
            // Binary search over ascending segmentX. Example: [0, 100, 200, 300] with x 150 tests
            // middle 1, finds 100 ≤ 150 < 200 and returns 1.
            middle = high + low >> 1;
            startX = segmentX[middle];
            endX = segmentX[middle + 1];
            if (x < startX) {
                high = middle;
            } else {
                low = middle + 1;
            }
        } while ((x < startX || x >= endX) && low < high);
        return middle;
    }

    public static final int getTrackY(int x, int[] segmentOut) {
        int segment = findSegment(x, 0, segmentCount - 1);
        // The tangent is (ny, -nx), so the slope dy/dx is -nx / ny.
        int slopeY = -normalX[segment];
        int slopeX = normalY[segment];
        if (segmentOut != null) {
            segmentOut[0] = segment;
        }
        // A vertical segment returns its start y.
        if (slopeX == 0) {
            return segmentY[segment];
        }
        return segmentY[segment] + slopeY * (x - segmentX[segment]) / slopeX;
    }

    public static final int findCrossing(int x1, int y1, int x2, int y2) {
        int first = findSegment(x1, 0, segmentCount - 1);
        int last = findSegment(x2, 0, segmentCount - 1);
        // Expects x1 ≤ x2; otherwise first exceeds last and -1 is returned. The first segment
        // crossed wins.
        for (int segment = first; segment <= last; segment++) {
            if (intersects(segment, x1, y1, x2, y2)) {
                return segment;
            }
        }
        return -1;
    }

    private static final boolean intersects(int segment, int x1, int y1, int x2, int y2) {
        int startX = segmentX[segment];
        int startY = segmentY[segment];
        int endX = segmentX[segment + 1];
        int endY = segmentY[segment + 1];
        long segmentDx = endX - startX;
        long segmentDy = endY - startY;
        long lineDx = x1 - x2;
        long lineDy = y1 - y2;
        // Cross product of the two directions; zero means parallel, treated as no crossing.
        long denominator = segmentDy * lineDx - segmentDx * lineDy;
        if (denominator == 0L) {
            return false;
        }
        long offsetX = startX - x1;
        long offsetY = startY - y1;
        long lineParam = lineDy * offsetX - lineDx * offsetY;
        // Both parameters must lie between 0 and the denominator, with signs matched, so touching
        // endpoints count as crossing.
        if (denominator > 0L) {
            if (lineParam < 0L || lineParam > denominator) {
                return false;
            }
            long segmentParam = segmentDx * offsetY - segmentDy * offsetX;
            if (segmentParam < 0L || segmentParam > denominator) {
                return false;
            }
        } else {
            if (lineParam > 0L || lineParam < denominator) {
                return false;
            }
            long segmentParam = segmentDx * offsetY - segmentDy * offsetX;
            if (segmentParam > 0L || segmentParam < denominator) {
                return false;
            }
        }
        return true;
    }

    public static final boolean intersection(int[] out, int segment, int x1, int y1, int x2, int y2) {
        int startX = segmentX[segment];
        int startY = segmentY[segment];
        int endX = segmentX[segment + 1];
        int endY = segmentY[segment + 1];
        long lineDx = x2 - x1;
        long lineDy = y2 - y1;
        // Vertical lines or segments have no slope and give false.
        if (lineDx == 0L) {
            return false;
        }
        int segmentDx = endX - startX;
        int segmentDy = endY - startY;
        if (segmentDx == 0) {
            return false;
        }
        // Slopes in fixed point, dy * 1024 / dx.
        long lineSlope = (lineDy << 10) / lineDx;
        long segmentSlope = (segmentDy << 10) / segmentDx;
        // Equal fixed-point slopes return the midpoint between the segment start and (x1, y1).
        if (lineSlope == segmentSlope) {
            out[0] = startX + (x1 - startX >> 1);
            out[1] = startY + (y1 - startY >> 1);
            return true;
        }
        // Intercepts at x 0, then the point where both lines meet, without checking that it lies
        // within either segment.
        long lineOffset = y1 - (x1 * lineSlope >> 10);
        long segmentOffset = startY - (startX * segmentSlope >> 10);
        int x = (int) ((segmentOffset - lineOffset << 10) / (lineSlope - segmentSlope));
        int y = (int) ((lineSlope * x >> 10) + lineOffset);
        out[0] = x;
        out[1] = y;
        return true;
    }
}
