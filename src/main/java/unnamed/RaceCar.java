/*
 * Simulates one race car as a set of point-mass nodes in 10-bit fixed point (1024 is one unit),
 * moved by Verlet integration and pulled back into shape by distance, pair and angle constraints.
 * Each stepFrame takes its input bits from addInput callers, a recorded byte stream or updateAi,
 * and turns them into drive, brake, steer, nitro and queued action states. It then integrates the
 * nodes and calls solveConstraints, which in turn calls advanceAnimation and finishFrame;
 * finishFrame collides the nodes with the track and decides landings and state 11. loadTemplate
 * has to run before any stepping, saving or loading, since it sizes the node arrays; the
 * constructor loads the shared static tables once. In state 11 the second constraint set is
 * solved, and timer later restarts the car at startX through resetRace. render draws the wheels,
 * dust, shadows and the painters' layers, shifted by one track length when the car wraps.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceCar {

    /**
     * resetCounters(false) clears this array, while resetCounters(true) leaves it as it is.
     */
    public final int[] sessionStats = new int[14];
    /**
     * Filled by updateStats. Index 0 counts rear-only-contact spans and 1 counts front-only spans.
     * Indexes 5 and 6 hold the positive and negative rotation bonus. Indexes 2-4 and 7-13 count
     * completed action states. Every resetCounters call clears it, including the one on entering
     * state 11.
     */
    public final int[] totalStats = new int[14];

    /**
     * One flag per node index 0-9. finishFrame sets it when a collide result exceeds dustDepth,
     * and spawnDust clears it after emitting a particle.
     */
    public final byte[] collisionFlags = new byte[10];
    /**
     * Completions per action state 0-10. advanceAnimation bumps an entry when an animation runs
     * past its last frame, and updateStats drains it into totalStats.
     */
    private final int[] actionCounters = new int[11];
    /**
     * Nodes posed by advanceAnimation. Each animation frame holds one (dx, dy) offset per entry,
     * in this order.
     */
    private static final int[] sideNodeIds = {4, 5, 6, 7, 8, 9,};
    /**
     * Ints per animation frame: 6 nodes times 2 gives 12.
     */
    private static final int SIDE_STRIDE = (sideNodeIds.length * 2);
    /**
     * Scratch for the 12 world-space targets that advanceAnimation computes before it moves the
     * side nodes.
     */
    private int[] pathBuffer;

    public boolean isReplayPaused;
    public boolean hideEffects;
    public boolean debugDraw;

    private int anchorX;
    private int anchorY;

    /**
     * Current frame of the animation. In state 0 it is derived from steerAngle rather than
     * advanced.
     */
    private int frameInState;

    /**
     * State 0 is riding, 1-10 are timed action animations, and 11 is entered through
     * queueAction(11) and lasts until timer restarts the car.
     */
    public int state;
    /**
     * Frame count of the current state's animation. It is 0 for state 11, which has no table.
     */
    private int stateFrames;
    /**
     * Per state: frames of SIDE_STRIDE values, one (dx, dy) offset per side node.
     */
    private static int[][] stateFrameData;

    /**
     * Entries of four ints: node a, node b, squared rest length (filled by computeLinks) and
     * stiffness out of 1024. It is per car because applyUpgrades writes the stiffness at indexes
     * 11 and 15, which belong to the third and fourth links (0-2 and 1-3).
     */
    private final int[] linkDataA = {
            0, 1, 0, 1024,
            1, 0, 0, 1024,
            0, 2, 0, 1024,
            1, 3, 0, 1024,
            2, 1, 0, 512,
            0, 3, 0, 512,
    };
    /**
     * Shared by all cars, and computeLinks rewrites the rest lengths on every loadTemplate. It is
     * solved only in state 11.
     */
    private static final int[] linkDataB = {
            4, 9, 0, 1024,
            4, 6, 0, 1024,
            4, 5, 0, 1024,
            5, 8, 0, 1024,
            8, 7, 0, 1024,
            9, 5, 0, 512,
            4, 8, 0, 512,
            5, 7, 0, 512,
            4, 7, 0, 512
    };
    /**
     * Entries of five ints: node a, node b, template normal x and y (filled by computeLinks), and
     * a minimum separation of 7680, which is 7.5 units.
     */
    private static final int[] pairConstraintsA = {
            0, 2, 0, 0, 7680,
            1, 3, 0, 0, 7680
    };
    /**
     * Empty lists let computeLinks and solveConstraints handle one link set without any pair or
     * angle work.
     */
    private static final int[] emptyPairConstraints = {};
    private static final int[] emptyAngleConstraints = {};
    /**
     * Entries of five ints: the moved node, two line nodes, an inverse line length (filled by
     * computeLinks) and a minimum distance of 2048, which is two units.
     */
    private static final int[] angleConstraintsB = {
            8, 5, 7, 0, 2048,
            5, 8, 4, 0, 2048,
            6, 4, 7, 0, 2048,
    };

    /**
     * Per node: [0],[1] position, [2],[3] previous position, [4],[5] a one-step impulse that is
     * cleared after integration, and [6] the solver weight from the template. Positions are
     * shifted left by 10 bits.
     */
    private int[][] nodes;

    /**
     * Copies of the node positions, still in fixed point, refreshed by updateRenderPositions.
     */
    public int[] renderX;
    public int[] renderY;
    /**
     * Previous-step x of node 2.
     */
    public int headX;

    /**
     * Output arrays for RaceScene.collide: node 2 uses rearTangent, node 3 uses frontTangent, and
     * the other nodes share scratchTangent. The drive force is applied along rearTangent, and
     * forwardSpeed is measured along it.
     */
    private int[] scratchTangent = new int[2];
    private int[] rearTangent = new int[2];
    private int[] frontTangent = new int[2];
    /**
     * Set by finishFrame from a nonzero collide result for nodes 2 and 3.
     */
    private boolean rearWheelGrounded;
    private boolean frontWheelGrounded;

    /**
     * A positive value counts finishFrame calls down to a resetRace. It is zero during the settle
     * loop, and below zero while racing controls, actions and nitro are live.
     */
    public int timer;
    /**
     * Fixed-point x at which resetRace places node 0. enterState stores node 0's x here on
     * entering state 11.
     */
    public int startX;

    // Race state owned by RaceScene: time in ms, the score the results recorded (0 until then),
    // laps done and the lap-line flags.
    public int time;
    public int score;
    public int laps;
    public boolean started;
    public boolean finished;
    public boolean crossedBack;

    /**
     * Width between template nodes 2 and 3 plus 15 units, in fixed point, set by loadTables.
     * classifyPosition uses cameraLimit, and updateAi compares lateralSlide with multiples of
     * LIMIT_BASE.
     */
    public static int cameraLimit;
    public static int LIMIT_BASE;
    /**
     * Inverse of the template length of the node 0-1 segment, so that updateHeading yields 1024
     * for a segment at that length.
     */
    private int inverseTemplateLength;
    public int upgradeMask;
    /**
     * Tuning values indexed 0-14, copied from array 147 and overwritten by upgrades. Index 0 is
     * added to every node's y each step. Index 1 decays steering, 2 scales braking, 3 is base
     * friction, and 5 and 6 are link stiffness. Index 7 is drive force, 8 is top speed, 9 is steer
     * torque, 12 is the nitro force and 13 the nitro length.
     */
    public int[] carParams;

    /**
     * Motion of the rear wheel projected on rearTangent, per step and in fixed point. Its sign
     * decides which wheel gets doubled brake friction.
     */
    private int forwardSpeed;
    /**
     * Unused share of top speed, from 0 to 1024. Above 756, full force applies, and render also
     * spawns dust.
     */
    private int speedRatio;

    private int engineForce;
    private int wheelFriction;
    /**
     * Steps since either wheel last touched the ground. isOnTrack is true while it is below 5.
     */
    private int airFrames;

    /**
     * The node 0 to node 1 vector scaled by the template length, so a length of 1024 means the
     * segment is at rest length.
     */
    public int headingX;
    public int headingY;
    /**
     * headingY from the previous AI step, used for the airborne noise term.
     */
    private int prevHeadingY;

    /**
     * Ranges from -1024 to 1024. It moves by 128 per steer input and decays toward zero in steps
     * without one.
     */
    public int steerAngle;
    public boolean steerChanged;

    /**
     * Particle sprite, and the collide threshold above which a node raises its collisionFlags
     * entry. Both come from the track's theme row.
     */
    private int dustSprite;
    private int dustDepth;

    /**
     * Sum of the per-step speed, capped at 1024 per step. Its whole-unit part picks the wheel
     * sprite frame.
     */
    private int distanceTravelled;

    /**
     * Bounds of nodes 4-8 from the last render. The body fields hold the bounds of nodes 0-3.
     */
    public int wheelMinX;
    public int wheelMaxX;
    public int wheelMinY;
    public int wheelMaxY;
    /**
     * Whole-unit x range, 15 units either side of the node bounds, used by classifyPosition.
     */
    public int cullMinX;
    public int cullMaxX;
    /**
     * Bounds of all nodes after integration, passed to RaceScene.prepareCollision.
     */
    private int boundsMinX;
    private int boundsMaxX;
    private int boundsMinY;
    private int boundsMaxY;
    private int bodyMinX;
    private int bodyMaxX;
    private int bodyMinY;
    private int bodyMaxY;

    /**
     * Floor for every node's x during integration.
     */
    public int clampX;

    /**
     * Nitros left. updateStats caps the count at 3.
     */
    public int nitroCount;
    /**
     * Steps of boost remaining. Any negative value means no boost is running, which tryStartNitro
     * requires.
     */
    private int boostTimer;
    /**
     * Extra drive force while boosting, taken from carParams[12]. When it is zero, loadState also
     * zeroes nitroCount.
     */
    private int boostLevel;
    /**
     * True from a successful tryStartNitro until the nitro input pair is released, so holding the
     * pair starts one boost only.
     */
    private boolean boostRequested;

    /**
     * Last quadrant of the node 2-3 vector, and the signed count of quadrant steps taken while
     * airborne.
     */
    private int rankSnapshot;
    private int rankScore;
    public boolean rankTracking;

    /**
     * Steps with only the rear wheel or only the front wheel grounded, counted since both wheels
     * last touched.
     */
    private int wheelieFrames;
    private int stoppieFrames;

    public int trackIndex;
    private boolean isGhost;

    /**
     * Holds one of the MODE constants and picks where stepFrame takes its input from.
     */
    private int recordMode;
    private static final int MODE_IDLE = 0;
    private static final int MODE_RECORD = 1;
    private static final int MODE_PLAYBACK = 2;
    private static final int MODE_AI = 3;

    /**
     * Bits gathered for the next step. prevInputFlags is the last value written to the recording.
     */
    private int inputFlags;
    private int prevInputFlags;

    /**
     * globalFrame at which the next replay record applies. It is Integer.MAX_VALUE after the
     * stream has failed.
     */
    private int replayNextFrame;
    private int lastWriteFrame;
    private boolean replayFailed;

    /**
     * State saved at globalFrame 0 of a recording and restored at frame 0 of playback, in the
     * layout given by getStateSize.
     */
    public int[] stateSnapshot;
    private byte[] recordingBytes;
    public int replayScore;

    private int playerIndex;
    /**
     * AI checkpoint x values in fixed point, split by list id in loadCheckpoints.
     */
    private int[] checkpointsA;
    private int[] checkpointsB;

    public int cameraLag;
    public int colorIndex;
    /**
     * Shared frame counter. Frame 0 marks the start of both recording and playback.
     */
    public static int globalFrame;

    private ByteArrayOutputStream recordBuffer;
    private DataOutputStream recordOut;
    private DataInputStream replayIn;

    private static boolean staticsLoaded;

    /**
     * Number of times the car has been shifted back by one track length.
     */
    public int wrapCount;

    private int steerBias;
    public int sideAccel;
    public int lateralSlide;

    /**
     * Added to the two constraint passes in solveConstraints.
     */
    private int extraIterations;

    /**
     * Run in x per unit of y for the left and right shadow rays: 0.25 and 0.75.
     */
    private static int[] shadowSlopes = {256, 768};

    private static int[] scratchPair = new int[2];
    private static int[] shadowColors;
    /**
     * 64 ints: up to 15 segments of four from the loop, plus the closing segment.
     */
    private static int[] lineBuffer;

    public RaceCar(boolean isGhost) {
        this.isGhost = isGhost;

        // The shared tables load on the first car built after Storage has loaded something. A car
        // built before that leaves them unloaded until a later construction.
        if (!staticsLoaded && Storage.loadedCount > 0) {
            loadTables();
        }
    }

    private static void loadTables() {
        staticsLoaded = true;

        // Index 11 gets no table, because state 11 has no animation frames.
        stateFrameData = new int[11][];
        stateFrameData[0] = Storage.readArray(85);
        stateFrameData[1] = Storage.readArray(94);
        stateFrameData[2] = Storage.readArray(93);
        stateFrameData[3] = Storage.readArray(89);
        stateFrameData[4] = Storage.readArray(87);
        stateFrameData[5] = Storage.readArray(88);
        stateFrameData[6] = Storage.readArray(86);
        stateFrameData[10] = Storage.readArray(95);
        stateFrameData[7] = Storage.readArray(91);
        stateFrameData[8] = Storage.readArray(90);
        stateFrameData[9] = Storage.readArray(92);

        ItemPainter.initEntries();
        CarPainter.initLimbs();
        lineBuffer = new int[64];

        shadowColors = new int[]{-11522022, -13623280, -16777216, -13623280, -11522022};
        // Difference between the template x of nodes 3 and 2, in fixed point, plus 15 units.
        LIMIT_BASE = (Storage.tableValue(148, 3, 0) - Storage.tableValue(148, 2, 0)) << 10;
        LIMIT_BASE += 15360;
        cameraLimit = LIMIT_BASE >> 0;
    }

    /**
     * Loads car template data and rebuilds nodes and constraints.
     */
    public final void loadTemplate() {
        // Only the first 15 values of array 147 are used.
        carParams = new int[15];
        System.arraycopy(Storage.readArray(147), 0, carParams, 0, 15);

        int count = Storage.tableSize(148);
        nodes = new int[count][7];
        renderX = new int[count];
        renderY = new int[count];

        for (int i = 0; i < count; i++) {
            int[] n = nodes[i];
            int x = Storage.tableValue(148, i, 0);
            int y = Storage.tableValue(148, i, 1);
            int mass = Storage.tableValue(148, i, 2);

            // Template x and y become fixed point. Slots [2] to [5] stay zero until resetRace sets
            // the previous positions.
            n[0] = x << 10;
            n[1] = y << 10;
            n[6] = mass;
        }

        // Rest lengths, normals and inverse lengths are taken from the template pose, so both link
        // sets hold the shape as it was loaded.
        computeLinks(linkDataA, pairConstraintsA, emptyAngleConstraints);
        computeLinks(linkDataB, emptyPairConstraints, angleConstraintsB);

        inverseTemplateLength = GameEngine.inverseLength(
                (nodes[1][0] - nodes[0][0]),
                (nodes[1][1] - nodes[0][1])
        );

        // Sized once per template, one int per side-node coordinate.
        pathBuffer = new int[SIDE_STRIDE];
    }

    public final void loadTrack(int track) {
        int theme;

        trackIndex = track;
        // The theme row comes from column 0 of the track row. Setting timer to 1 makes the next
        // finishFrame call resetRace.
        theme = Storage.tableValue(153, track, 0);
        dustSprite = Storage.tableValue(152, theme, 6);
        dustDepth = Storage.tableValue(152, theme, 7);
        timer = 1;
    }

    public final void prepareRun() {
        // One nitro when the upgrades gave a nonzero nitro value.
        nitroCount = carParams[12] != 0 ? 1 : 0;
        boostTimer = -1;
    }

    public final void reset() {
        // Also clears sessionStats, unlike the reset done on entering state 11.
        resetCounters(false);
        prepareRun();
    }

    public final void setFriction(int friction) {
        carParams[3] = friction;
    }

    public final void applyUpgrades(int flags) {
        this.upgradeMask = flags;
        // Nitro force and length come only from upgrades, so they are zeroed first. Other indexes
        // keep whatever they held unless an upgrade writes them.
        carParams[12] = 0;
        carParams[13] = 0;
        // Bit i selects row i of table 149, which has up to three (param index, value) pairs in
        // columns 2-7. An index of 15 or more is skipped.
        for (int i = 0; i < 21; i++) {
            if ((flags & (1 << i)) != 0) {
                int type;
                if ((type = Storage.tableValue(149, i, 2)) < 15)
                    carParams[type] = Storage.tableValue(149, i, 3);
                if ((type = Storage.tableValue(149, i, 4)) < 15)
                    carParams[type] = Storage.tableValue(149, i, 5);
                if ((type = Storage.tableValue(149, i, 6)) < 15)
                    carParams[type] = Storage.tableValue(149, i, 7);
            }
        }

        // The third and fourth links of linkDataA (0-2 and 1-3) take their stiffness from params 6
        // and 5.
        linkDataA[11] = carParams[6];
        linkDataA[15] = carParams[5];
        boostLevel = carParams[12];
    }

    /**
     * The 20 trailing scalars must match saveState and loadState in count and order. Node [6] is
     * not saved; it comes from loadTemplate.
     */
    private int getStateSize() {
        // Example: 15 params and 10 nodes give 15 + 60 + 20 = 95 ints.
        return carParams.length + nodes.length * 6 + 4 * 5;
    }

    public final void loadState(int[] buf, int off) {
        System.arraycopy(buf, off, carParams, 0, carParams.length);
        off += carParams.length;
        for (int i = 0, len = nodes.length; i < len; i++) {
            int[] n = nodes[i];
            n[0] = buf[off++];
            n[1] = buf[off++];
            n[2] = buf[off++];
            n[3] = buf[off++];
            n[4] = buf[off++];
            n[5] = buf[off++];
        }
        state = buf[off++];
        // stateFrames is derived from state rather than stored.
        stateFrames = getFrameCount(state);
        frameInState = buf[off++];
        steerAngle = buf[off++];
        engineForce = buf[off++];
        wheelFriction = buf[off++];
        rearTangent[0] = buf[off++];
        rearTangent[1] = buf[off++];
        rearWheelGrounded = buf[off++] != 0;
        frontWheelGrounded = buf[off++] != 0;
        headingX = buf[off++];
        headingY = buf[off++];
        forwardSpeed = buf[off++];
        airFrames = buf[off++];
        steerChanged = buf[off++] != 0;
        boostLevel = buf[off++];
        boostTimer = buf[off++];
        nitroCount = buf[off++];
        boostRequested = buf[off++] != 0;
        colorIndex = buf[off++];
        upgradeMask = buf[off];

        // Without a boost level, saved nitros are dropped.
        if (boostLevel == 0) {
            nitroCount = 0;
        }
        // The loaded params may differ from the car's own, so link stiffness is reapplied and the
        // render positions are refreshed.
        linkDataA[11] = carParams[6];
        linkDataA[15] = carParams[5];
        updateRenderPositions();
    }

    private void saveState(int[] buf, int off) {
        System.arraycopy(carParams, 0, buf, off, carParams.length);
        off += carParams.length;
        for (int i = 0, len = nodes.length; i < len; i++) {
            int[] n = nodes[i];
            buf[off++] = n[0];
            buf[off++] = n[1];
            buf[off++] = n[2];
            buf[off++] = n[3];
            buf[off++] = n[4];
            buf[off++] = n[5];
        }
        buf[off++] = state;
        buf[off++] = frameInState;
        buf[off++] = steerAngle;
        buf[off++] = engineForce;
        buf[off++] = wheelFriction;
        buf[off++] = rearTangent[0];
        buf[off++] = rearTangent[1];
        buf[off++] = rearWheelGrounded ? 1 : 0;
        buf[off++] = frontWheelGrounded ? 1 : 0;
        buf[off++] = headingX;
        buf[off++] = headingY;
        buf[off++] = forwardSpeed;
        buf[off++] = airFrames;
        buf[off++] = steerChanged ? 1 : 0;
        buf[off++] = boostLevel;
        buf[off++] = boostTimer;
        buf[off++] = nitroCount;
        buf[off++] = boostRequested ? 1 : 0;
        buf[off++] = colorIndex;
        buf[off] = upgradeMask;
    }

    private void computeLinks(int[] distLinks, int[] pairLinks, int[] angleLinks) {
        for (int i = 0, len = distLinks.length; i < len; i += 4) {
            int[] a = nodes[distLinks[i]];
            int[] b = nodes[distLinks[i + 1]];

            int dx = b[0] - a[0];
            int dy = b[1] - a[1];

            // Stores the squared length shifted down once to stay in fixed point. solveConstraints
            // compares it with the current squared length without taking a square root.
            distLinks[i + 2] = (dx * dx + dy * dy) >> 10;
        }

        for (int i = 0, len = pairLinks.length; i < len; i += 5) {
            int[] a = nodes[pairLinks[i]];
            int[] b = nodes[pairLinks[i + 1]];

            int dx = b[0] - a[0];
            int dy = b[1] - a[1];

            // The normal is (dy, -dx) divided by the value GameEngine.sqrt returns for the shifted
            // squared length.
            int distSq = (dx * dx + dy * dy) >> 10;
            int dist = GameEngine.sqrt(distSq);

            int nx = (dy << 10) / dist;
            int ny = -((dx << 10) / dist);

            pairLinks[i + 2] = nx;
            pairLinks[i + 3] = ny;

        }

        for (int i = 0, len = angleLinks.length; i < len; i += 5) {
            int[] a = nodes[angleLinks[i + 1]];
            int[] b = nodes[angleLinks[i + 2]];

            int dx = b[0] - a[0];
            int dy = b[1] - a[1];

            // Inverse length of the perpendicular to the line from the second node to the third,
            // so the solver can build a normal by multiplying.
            angleLinks[i + 3] = GameEngine.inverseLength(
                    dy,
                    -dx
            );
        }
    }

    /**
     * Shifts current and previous positions together, so the velocity is unchanged.
     */
    private void moveNodes(int dx, int dy) {
        for (int i = 0, len = nodes.length; i < len; i++) {
            int[] n = nodes[i];
            n[0] += dx;
            n[1] += dy;
            n[2] += dx;
            n[3] += dy;
        }
    }

    /**
     * Bits are ORed so several sources can press in one step. stepFrame clears them afterwards,
     * except during playback.
     */
    public final void addInput(int flags) {
        inputFlags |= flags;
    }

    private void updateSpeed(int dir) {
        engineForce = 0;
        if (isRacing()) {
            int base = carParams[3];
            int boost = carParams[10];

            // Velocity of node 2, as position minus previous position.
            int dx = nodes[2][0] - nodes[2][2];
            int dy = nodes[2][1] - nodes[2][3];

            forwardSpeed = (rearTangent[0] * dx + rearTangent[1] * dy) >> 10;

            if (dir > 0 && rearWheelGrounded) {
                int force = carParams[7] + (boostTimer > 0 ? boostLevel : 0);
                int topSpeed = carParams[8];

                // An AI ghost's force is cut by column 0 of its profile row in table 154.
                if (isGhost && recordMode == MODE_AI) {
                    force -= Storage.tableValue(154, playerIndex, 0) << 7;
                }

                // This is the share of topSpeed not yet used by forwardSpeed, capped at 1024.
                // Example: topSpeed 2048 and speed 512 give (1536 << 10) / 2048 = 768, which is
                // above 756, so the full target force applies.
                speedRatio = ((topSpeed - forwardSpeed) << 10) / topSpeed;
                speedRatio = speedRatio > 1024 ? 1024 : speedRatio;
                // Param 10 plus base friction, capped at 1024, scales the force while the car is
                // far from top speed.
                int target = Math.min(boost + base, 1024);

                if (speedRatio > 756) {
                    engineForce = (target * force) >> 10;
                } else {
                    engineForce = (speedRatio * force) >> 10;
                }

                // Counts down on every driving step with the rear wheel down. Once negative it
                // keeps falling, and tryStartNitro accepts any negative value.
                boostTimer--;
            }

            wheelFriction = base;
            if (dir < 0) {
                // Braking sets wheel friction to (param 3 + param 10) * param 2 / 64. Example: 300
                // and 100 with param 2 at 32 give 200.
                wheelFriction = ((base + boost) * carParams[2]) >> 6;
            }
        }
    }

    private boolean tryStartNitro() {
        // Requires no running boost, a nitro left, a state other than 11, and live racing (timer
        // below zero).
        if (boostTimer < 0 && nitroCount > 0 && state != 11 && timer < 0) {
            boostTimer = carParams[13];
            nitroCount--;
            return true;
        }
        return false;
    }

    private void steer(int dir) {
        if (isRacing()) {
            // Each input moves the angle by 128. Example: 960 + 128 clamps to 1024.
            steerAngle = Math.max(-1024, Math.min(1024, steerAngle + (dir << 7)));
            steerChanged = true;
        }
    }

    public final void resetRace() {
        resetState();
        resetCounters(true);
        boostTimer = -1;
        inputFlags &= ~0xb;

        int[] anchor = nodes[2];
        int[] headNode = nodes[3];
        // The offset puts node 0 at startX while keeping the template shape.
        int offset = startX - (Storage.tableValue(148, 0, 0) << 10);
        int count = Storage.tableSize(148);

        for (int i = 0; i < count; i++) {
            int[] n = nodes[i];
            n[0] = n[2] = (Storage.tableValue(148, i, 0) << 10) + offset;
            n[1] = n[3] = Storage.tableValue(148, i, 1) << 10;
            n[4] = 0;
            n[5] = 0;
        }

        int trackXAnchor = anchor[0];
        int trackXHead = headNode[0];
        // Track y under both wheels, raised by half a unit. The wheel with the smaller value (node
        // 2 on a tie) sets the vertical placement and is pinned in x.
        int trackYAnchor = RaceScene.getTrackY(trackXAnchor, null) - 512;
        int trackYHead = RaceScene.getTrackY(trackXHead, null) - 512;

        int px;
        int py;
        int[] p;
        if (trackYAnchor <= trackYHead) {
            p = anchor;
            px = trackXAnchor;
            py = trackYAnchor;
        } else {
            p = headNode;
            px = trackXHead;
            py = trackYHead;
        }

        int nodeY;
        if (p == anchor) {
            nodeY = Storage.tableValue(148, 2, 1) << 10;
        } else {
            nodeY = Storage.tableValue(148, 3, 1) << 10;
        }
        // Leaves the chosen wheel one unit less in y than the track y under it.
        moveNodes(0, py - nodeY - 512);

        // Let the car settle onto the track before the race starts
        int settleTimer = 10;
        // The predecrement gives nine passes. Each pass pushes both wheels by 512 in y and pins
        // the chosen wheel's x. It also holds timer at 0, so the finishFrame calls inside cannot
        // start another resetRace.
        while (--settleTimer > 0) {
            anchor[5] = 512;
            headNode[5] = 512;
            p[0] = px;
            timer = 0;
            stepFrame();
            solveConstraints(linkDataA, pairConstraintsA, emptyAngleConstraints);
            finishFrame();
        }

        // Previous position is set equal to current, so the car starts with no velocity.
        for (int j = 0, len = nodes.length; j < len; j++) {
            int[] node = nodes[j];
            node[2] = node[0];
            node[3] = node[1];
        }

        // Timer goes from 0 to -1, which enables controls, actions and nitro.
        timer--;
        for (int i = 0; i < 10; i++) {
            collisionFlags[i] = 0;
        }
    }

    private void writeInputRecord() {
        int delta = globalFrame - lastWriteFrame;
        // Writes (frames since the last write, flags) when the flags change or 255 frames pass, so
        // the delta fits in an unsigned byte. Example: flags that change at frames 0 and 40 write
        // (0, f0) and then (40, f1).
        if (inputFlags != prevInputFlags || delta >= 255) {
            try {
                lastWriteFrame = globalFrame;
                recordOut.writeByte(delta);
                recordOut.writeByte(inputFlags);
            } catch (Exception ignored) {
            }
            prevInputFlags = inputFlags;
        }
    }

    public final void stepFrame() {

        // Recording snapshots the full state at frame 0, so playback can start from the same pose.
        if (recordMode == MODE_RECORD) {
            if (globalFrame == 0) {
                stateSnapshot = new int[getStateSize()];
                saveState(stateSnapshot, 0);
                lastWriteFrame = 0;
            }
            writeInputRecord();
        } else if (recordMode == MODE_PLAYBACK) {
            // Each read takes one record's flags and the next record's delta. At frame 0 the first
            // byte, the frame-0 delta, is dropped. Example: records (0,128) and (12,160) give
            // flags 128 from frame 0 and 160 from frame 12.
            if (replayNextFrame <= globalFrame) {
                try {
                    if (globalFrame == 0) {
                        replayNextFrame = 0;
                        loadState(stateSnapshot, 0);
                        replayIn.readByte();
                    }
                    inputFlags = replayIn.readUnsignedByte();
                    replayNextFrame += replayIn.readUnsignedByte();
                } catch (Exception ignored) {
                    replayFailed = true;
                    replayNextFrame = Integer.MAX_VALUE;
                }
            }
        } else if (recordMode == MODE_AI) {
            updateAi();
        }

        // Input bits: 0-3 queued state, 16/32 steer, 64 brake, 128 throttle, 192 nitro
        int flags = inputFlags;

        // Throttle and brake together mean nitro. The brake bit is dropped so throttle drives, and
        // one boost starts per press.
        if ((flags & 192) == 192) {
            flags &= ~64;
            if (!boostRequested) {
                boostRequested = tryStartNitro();
            }
        } else {
            boostRequested = false;
        }

        // Queued states go through enterState and are then cleared, so playback, which keeps
        // inputFlags, applies them once.
        if ((flags & 15) != 0) {
            enterState(flags & 15);
            inputFlags &= ~15;
        }

        if ((flags & 128) != 0) {
            updateSpeed(1);
        } else if ((flags & 64) != 0) {
            updateSpeed(-1);
        } else {
            updateSpeed(0);
        }

        if ((flags & 32) != 0) {
            steer(1);
        }
        if ((flags & 16) != 0) {
            steer(-1);
        }

        // Playback keeps the flags until the next record. Other modes start each step with no bits
        // set.
        if (recordMode != MODE_PLAYBACK) {
            inputFlags = 0;
        }

        int gravity = carParams[0];

        // Drive impulse on node 2 along the rear tangent.
        if (rearWheelGrounded) {
            int[] anchor = nodes[2];
            anchor[4] = (engineForce * rearTangent[0]) >> 10;
            anchor[5] = (engineForce * rearTangent[1]) >> 10;
        }

        // Steering pushes nodes 0 and 1 in opposite directions along the perpendicular of the
        // heading, each scaled by its weight.
        if (steerAngle != 0) {
            int[] anchor = nodes[0];
            int[] front = nodes[1];
            int m1 = anchor[6];
            int m2 = front[6];

            int angF = headingY;
            int angR = -headingX;

            int torque = (carParams[9] * steerAngle) / (m1 + m2);

            anchor[4] = (((angF * torque) >> 10) * m1) >> 10;
            anchor[5] = (((angR * torque) >> 10) * m1) >> 10;
            front[4] = (((angF * -torque) >> 10) * m2) >> 10;
            front[5] = (((angR * -torque) >> 10) * m2) >> 10;

            // Without a steer input this step, the angle is scaled by param 1 / 1024. The
            // arithmetic shift rounds negatives down, so the +1 lets them reach zero; otherwise -1
            // would stay -1.
            if (!steerChanged) {
                steerAngle = (steerAngle * carParams[1]) >> 10;
                steerAngle += steerAngle < 0 ? 1 : 0;
            }

            steerChanged = false;
        }

        boundsMinY = Integer.MAX_VALUE;
        boundsMinX = Integer.MAX_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMaxX = Integer.MIN_VALUE;

        for (int i = 0, len = nodes.length; i < len; i++) {
            int[] n = nodes[i];

            int x = n[0];
            int y = n[1];
            int lastX = n[2];
            int lastY = n[3];

            // Verlet step: new = current + (current - previous) + impulse, with param 0 added to
            // y.
            int newX = x + ((x - lastX + (n[4] << 0)));
            int newY = y + ((y - lastY + (n[5] << 0)) + gravity);

            n[4] = 0;
            n[5] = 0;

            // Only x is floored, at clampX.
            n[0] = newX > clampX ? newX : clampX;
            n[1] = newY;
            n[2] = x;
            n[3] = y;

            boundsMinX = newX < boundsMinX ? newX : boundsMinX;
            boundsMaxX = newX > boundsMaxX ? newX : boundsMaxX;
            boundsMinY = newY < boundsMinY ? newY : boundsMinY;
            boundsMaxY = newY > boundsMaxY ? newY : boundsMaxY;
        }

        solveConstraints(linkDataA, pairConstraintsA, emptyAngleConstraints);

        if (state == 11) {
            solveConstraints(linkDataB, emptyPairConstraints, angleConstraintsB);
        }

        // Once past the track length plus half a screen width (screenWidth << 9), the whole car
        // moves back by trackLength, keeping its velocity.
        if (boundsMinX > RaceScene.trackLength + (GameEngine.screenWidth << 9)) {
            moveNodes(-RaceScene.trackLength, 0);
            boundsMinX -= RaceScene.trackLength;
            boundsMaxX -= RaceScene.trackLength;
            wrapCount++;
        }

        // Adds a margin of 15 units on each side and converts to whole units.
        cullMinX = ((boundsMinX - 15360) >> 10);
        cullMaxX = ((boundsMaxX + 15360) >> 10);

        // Example: a forwardSpeed of -3000 adds 1024, because 1500 is capped.
        distanceTravelled += Math.min(Math.abs(forwardSpeed) >> 1, 1024);
        updateRenderPositions();
    }

    public final void updateRenderPositions() {
        for (int i = 0, len = nodes.length; i < len; i++) {
            int[] n = nodes[i];
            renderX[i] = n[0] >> 0;
            renderY[i] = n[1] >> 0;
        }
        // Uses node 2's previous x, not its current x.
        headX = nodes[2][2] >> 0;
    }

    private final void updateAi() {
        if (timer < 0) {
            int targetSteer = -(Storage.tableValue(154, playerIndex, 4) << 4);
            // On track, steerBias takes the y of the rear tangent, averaged with the front tangent
            // when both wheels are down.
            if (isOnTrack()) {
                if (rearWheelGrounded) {
                    steerBias = rearTangent[1];
                    if (frontWheelGrounded) {
                        steerBias += frontTangent[1];
                        steerBias >>= 1;
                    }
                }
                if (rearWheelGrounded || frontWheelGrounded) {
                    boolean hint1 = Storage.tableValue(154, playerIndex, 1) != 0;
                    boolean hint2 = Storage.tableValue(154, playerIndex, 2) != 0;
                    // With neither column 1 nor column 2 set, it always throttles. A large
                    // positive slide with column 1 set throttles only on even frames. A large
                    // negative slide with column 2 set fires nitro (0xc0). Anything else
                    // throttles.
                    if (!hint1 && !hint2) {
                        addInput(0x80);
                    } else if (lateralSlide > 4 * LIMIT_BASE && hint1) {
                        if (GameEngine.frameCount % 2 == 0) {
                            addInput(0x80);
                        }
                    } else if (lateralSlide < -12 * LIMIT_BASE && hint2) {
                        addInput(0xc0);
                    } else {
                        addInput(0x80);
                    }
                    targetSteer = steerBias - (Storage.tableValue(154, playerIndex, 3) << 4);
                }
            } else if (RaceScene.getTrackY(nodes[2][0], null) - boundsMinY > Storage.tableValue(154, playerIndex, 6) << 10) {
                // Node 2 moved more than half a unit toward smaller y this step.
                if (nodes[2][1] - nodes[2][3] < -512) {
                    int limit = Storage.tableValue(154, playerIndex, 5);
                    int half;
                    // A random draw equal to half of column 5 queues an action from randomRange(3,
                    // 9). A zero column disables this.
                    if (limit > 0 && GameEngine.randomRange(0, limit) == (half = (limit >> 1))) {
                        queueAction(GameEngine.randomRange(3, 9));
                    }
                }
            }

            updateHeading();
            int noise = 0;
            if (!frontWheelGrounded || !rearWheelGrounded) {
                noise = (headingY - prevHeadingY) << 7;
            }
            // Negates the heading error and scales it by 8. Example: headingY 100, target 0 and no
            // noise give -800. With steerAngle at 0 the gap of -800 exceeds 128, so input 16
            // steers down.
            int desired = -((((headingY + noise) - targetSteer) << 10) >> 7);
            int diff = desired - steerAngle;
            if (Math.abs(diff) > 0x80) {
                if (diff < 0) {
                    addInput(16);
                }
                if (diff > 0) {
                    addInput(32);
                }
            }
            prevHeadingY = headingY;
        }
    }

    private void solveConstraints(int[] distLinks, int[] pairLinks, int[] angleLinks) {
        int iterations = 2 + extraIterations;

        for (int iter = 0; iter < iterations; iter++) {
            for (int i = 0, len = distLinks.length; i < len; i += 4) {
                int[] a = nodes[distLinks[i]];
                int[] b = nodes[distLinks[i + 1]];
                int restLen = distLinks[i + 2];
                int stiffness = distLinks[i + 3];

                long dx = b[0] - a[0];
                long dy = b[1] - a[1];
                // Square-root-free correction: rest² / (current² + rest²) - 1/2. It is zero at
                // rest length, positive when compressed and negative when stretched. Example:
                // current equal to rest gives 1024 * r / (2 * r) - 512 = 0.
                long ratio = ((restLen << 10) / ((dx * dx + dy * dy >> 10) + restLen)) - 512;
                int m1 = a[6];
                int m2 = b[6];

                // Unequal weights divide the ratio by their sum and move each node by its own
                // weight. Equal weights move both nodes fully, so each takes half the gap.
                if (m1 != m2) {
                    ratio = (ratio << 10) / (m1 + m2);
                } else {
                    m1 = m2 = 1024;
                }

                // A stiffness of 512 applies half the correction.
                if (stiffness != 1024) {
                    ratio = (ratio * stiffness) >> 10;
                }

                long tx = (dx * ratio) >> 10;
                long ty = (dy * ratio) >> 10;

                a[0] = (int) (a[0] - ((tx * m1) >> 10));
                a[1] = (int) (a[1] - ((ty * m1) >> 10));
                b[0] = (int) (b[0] + ((tx * m2) >> 10));
                b[1] = (int) (b[1] + ((ty * m2) >> 10));
            }

            // The heading is refreshed after the distance pass, so the pair normals rotate with
            // the body.
            updateHeading();
            int hx = headingX;
            int hy = headingY;

            for (int i = 0, len = pairLinks.length; i < len; i += 5) {
                int[] a = nodes[pairLinks[i]];
                int[] b = nodes[pairLinks[i + 1]];
                long px = pairLinks[i + 2];
                long py = pairLinks[i + 3];
                long offset = pairLinks[i + 4];

                // Template normal rotated by the current heading.
                long rx = (px * hx - py * hy) >> 10;
                long ry = (px * hy + py * hx) >> 10;
                long dot = ((b[0] - a[0]) * rx + (b[1] - a[1]) * ry) >> 10;

                // The shift by 11 halves the gap along the normal, and the nodes move in opposite
                // directions by that half.
                long vx = (rx * dot) >> 11;
                long vy = (ry * dot) >> 11;

                a[0] = (int) (a[0] + vx);
                a[1] = (int) (a[1] + vy);
                b[0] = (int) (b[0] - vx);
                b[1] = (int) (b[1] - vy);

                long perpX = -ry;
                long perpY = rx;
                dot = ((b[0] - a[0]) * perpX + (b[1] - a[1]) * perpY) >> 10;

                // Along the rotated segment direction the nodes must stay at least the offset
                // apart. Only a shortfall is corrected, again split in halves.
                long error = dot - offset;
                if (error < 0) {
                    vx = (error * perpX) >> 11;
                    vy = (error * perpY) >> 11;
                    a[0] = (int) (a[0] + vx);
                    a[1] = (int) (a[1] + vy);
                    b[0] = (int) (b[0] - vx);
                    b[1] = (int) (b[1] - vy);
                }
            }

            for (int i = 0, len = angleLinks.length; i < len; i += 5) {
                int[] a = nodes[angleLinks[i]];
                int[] b = nodes[angleLinks[i + 1]];
                int[] c2 = nodes[angleLinks[i + 2]];
                int offset = angleLinks[i + 3];
                long limit = angleLinks[i + 4];

                // Only node a moves. It is kept at least limit away from the line through the
                // other two nodes, on the side the perpendicular points to.
                long dx = b[0] - a[0];
                long dy = b[1] - a[1];
                long perpX = ((b[1] - c2[1]) * offset >> 10);
                long perpY = (-(b[0] - c2[0]) * offset >> 10);

                long error = (((dx * perpX + dy * perpY) >> 10) - limit);
                if (error < 0) {
                    a[0] = (int) (a[0] + ((error * perpX) >> 10));
                    a[1] = (int) (a[1] + ((error * perpY) >> 10));
                }
            }
        }

        // Each solve also advances the animation and runs collision. State 11 is solved twice per
        // step, so timer ticks twice per stepFrame.
        advanceAnimation();
        finishFrame();
    }

    private void finishFrame() {
        int hit;

        // A positive timer counts down here and restarts the car when it reaches zero. The racing
        // value -1 and the settle value 0 skip this.
        if (timer != 0 && --timer == 0) {
            resetRace();
        }

        int base = carParams[3];
        int boost = carParams[4];

        RaceScene.prepareCollision(boundsMinX, boundsMaxX, boundsMinY, boundsMaxY);

        // Outside state 11 only nodes 0-4 collide. In state 11 every node collides.
        int limit = state != 11 ? 5 : nodes.length;

        for (int i = 0; i < limit; i++) {
            boolean wheel = i == 2 || i == 3;
            // Wheels skid, and so does node 4 outside state 11.
            boolean skid = (i == 4 && state != 11) || wheel;

            int[] node = scratchTangent;
            if (i == 2) {
                node = rearTangent;
            } else if (i == 3) {
                node = frontTangent;
            }

            // Wheels use wheelFriction, which differs from base only while braking. In that case
            // the value is cut to a third and doubled for one wheel depending on the sign of
            // forwardSpeed.
            int friction = wheel ? wheelFriction : base;

            if (wheel) {
                boolean changed = friction != base;
                if (changed) {
                    // Example: 900 becomes 300, then 600 on the front wheel when forwardSpeed is
                    // positive.
                    friction /= 3;
                    if (i == 3 && forwardSpeed > 0) {
                        friction <<= 1;
                    }
                    if (i == 2 && forwardSpeed < 0) {
                        friction <<= 1;
                    }
                } else {
                    // When not braking, param 11 doubled plus base minus 1024 is added, floored at
                    // base. Example: base 200 and param 11 at 600 give 200 + 376 = 576.
                    int adjusted = friction + ((carParams[11] << 1) + base - 1024);
                    friction = adjusted < base ? base : adjusted;
                }
            }

            // Nodes 5 and up get eight times the friction.
            if (i >= 5) {
                friction <<= 3;
            }

            // rearTangent and frontTangent are passed for nodes 2 and 3, and the other nodes
            // share scratchTangent. A result above dustDepth flags the node for a particle in
            // render.
            if ((hit = RaceScene.collide(nodes[i], node, friction >> 5, boost, skid)) > dustDepth) {
                collisionFlags[i] = 1;
            }

            boolean grounded = hit != 0;
            if (i == 2) {
                rearWheelGrounded = grounded;
            }
            if (i == 3) {
                frontWheelGrounded = grounded;
            }

            // Contact on node 0, 1, 4 or 7 while racing queues state 11 for the next step.
            if ((i == 0 || i == 1 || i == 4 || i == 7) && grounded && timer < 0) {
                queueAction(11);
            }
        }

        // Resets to 0 on any wheel contact. Airborne steps feed rotation tracking.
        airFrames++;
        if (rearWheelGrounded | frontWheelGrounded) {
            airFrames = 0;
        } else {
            beginRankTracking();
            updateRankTracking();
        }

        // Being airborne for 5 or more steps in state 1, 2 or 10, or landing in any of states 3-9,
        // queues state 11.
        if (!isOnTrack()) {
            if (state == 2
                    || state == 1
                    || state == 10) {
                queueAction(11);
            }
        } else {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 10:
                case 11:
                    break;
                default:
                    queueAction(11);
            }
        }

        // Rear-only contact counts wheelieFrames and front-only contact counts stoppieFrames. With
        // both wheels down they are turned into stats.
        if (state != 11) {
            if (rearWheelGrounded && !frontWheelGrounded) {
                wheelieFrames++;
            }
            if (!rearWheelGrounded && frontWheelGrounded) {
                stoppieFrames++;
            }
            if (rearWheelGrounded && frontWheelGrounded) {
                updateStats();
            }
        }
    }

    public final void updateStats() {
        // Example: 80 rear-only frames add 80 / 35 = 2. 29 front-only frames add nothing.
        int minHold = 35;

        if (wheelieFrames >= minHold) {
            int mult = wheelieFrames / minHold;
            totalStats[0] += mult;
        }

        minHold = 30;
        if (stoppieFrames >= minHold) {
            int mult = stoppieFrames / minHold;
            totalStats[1] += mult;
        }

        wheelieFrames = 0;
        stoppieFrames = 0;

        // The rotation bonus is banked only on landing, then tracking stops.
        if (rankTracking) {
            int r = consumeRankBonus();
            if (r < 0) {
                totalStats[6] += -r;
            }
            if (r > 0) {
                totalStats[5] += r;
            }
        }

        int hits = 0;

        // Each completed action adds to its stat. Actions 3-9 also count as hits.
        for (int i = 0; i < 11; i++) {
            while (actionCounters[i] > 0) {
                switch (i) {
                    case 1:
                        totalStats[3]++;
                        break;
                    case 2:
                        totalStats[4]++;
                        break;
                    case 3:
                        totalStats[10]++;
                        hits++;
                        break;
                    case 4:
                        totalStats[7]++;
                        hits++;
                        break;
                    case 5:
                        totalStats[8]++;
                        hits++;
                        break;
                    case 6:
                        totalStats[9]++;
                        hits++;
                        break;
                    case 7:
                        totalStats[12]++;
                        hits++;
                        break;
                    case 8:
                        totalStats[11]++;
                        hits++;
                        break;
                    case 9:
                        totalStats[13]++;
                        hits++;
                        break;
                    case 10:
                        totalStats[2]++;
                        break;
                }
                actionCounters[i]--;
            }
        }

        // With a nitro force, each hit gives one nitro, up to 3.
        if (carParams[12] > 0) {
            nitroCount = Math.min(3, nitroCount + hits);
        }
    }

    private void updateHeading() {
        int[] anchor = nodes[0];
        int[] head = nodes[1];

        int dx = head[0] - anchor[0];
        int dy = head[1] - anchor[1];

        // The node 0→1 vector divided by the template length of that segment
        // (inverseTemplateLength is its inverse), so a unit heading is 1024.
        headingX = (dx * inverseTemplateLength) >> 10;
        headingY = (dy * inverseTemplateLength) >> 10;
        // Node 0's position is cached for advanceAnimation, which builds the pose around it.
        anchorX = anchor[0];
        anchorY = anchor[1];
    }

    private boolean isRacing() {
        // Driving and steering work in states 0 and 3-9. States 1, 2, 10 and 11 ignore them.
        switch (state) {
            case 1:
            case 2:
            case 10:
            case 11:
                return false;
            default:
                return true;
        }
    }

    public final boolean isOnTrack() {
        if (airFrames < 5) {
            return true;
        }
        return false;
    }

    public final boolean isReplayEnded() {
        if (recordMode == MODE_PLAYBACK && replayFailed) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (recordMode == MODE_IDLE) {
            return true;
        }
        return false;
    }

    public final boolean isPlayingBack() {
        return recordMode == MODE_PLAYBACK;
    }

    public final void startRecording() {
        recordBuffer = new ByteArrayOutputStream();
        recordOut = new DataOutputStream(recordBuffer);
        // -1 differs from any flags of the first step, so the first step always writes a record.
        prevInputFlags = -1;
        inputFlags = 0;
        recordMode = MODE_RECORD;
    }

    public final void stopRecording(int score) {
        this.replayScore = score;
        if (recordMode == MODE_RECORD) {
            Storage.closeQuietly(recordOut);
            // A score of 0 or less discards the recording and the snapshot, so hasRecording then
            // returns false.
            if (score > 0) {
                recordingBytes = recordBuffer.toByteArray();
            } else {
                recordingBytes = null;
                stateSnapshot = null;
            }
            recordOut = null;
            recordBuffer = null;
            recordMode = MODE_IDLE;
        }
    }

    public final void copyFrom(RaceCar o) {
        // Takes the other car's arrays by reference. Nothing happens when it has no snapshot.
        if (o.stateSnapshot != null) {
            replayScore = o.replayScore;
            stateSnapshot = o.stateSnapshot;
            recordingBytes = o.recordingBytes;
            recordMode = MODE_IDLE;
        }
    }

    public final void startPlayback() {
        if (hasRecording()) {
            replayNextFrame = 0;
            inputFlags = 0;
            replayFailed = false;
            replayIn = Storage.openInput(recordingBytes);
            // Timer -1 makes the controls live at once, without waiting for a resetRace.
            timer = -1;
            recordMode = MODE_PLAYBACK;
        }
    }

    public final void stopPlayback() {
        recordMode = MODE_IDLE;
    }

    /**
     * Restarts the replay stream from its first byte without changing the mode.
     */
    public final void rewind() {
        Storage.closeQuietly(replayIn);
        replayIn = Storage.openInput(recordingBytes);
        replayNextFrame = 0;
        replayFailed = false;
        inputFlags = 0;
    }

    public final void setFrozen(boolean b) {
        isReplayPaused = b;
    }

    public final void loadCheckpoints(int whichCheckpoints) {
        playerIndex = whichCheckpoints;
        // A negative index leaves the car idle. Zero or more selects AI mode and that row of table
        // 154.
        recordMode = whichCheckpoints >= 0 ? MODE_AI : MODE_IDLE;
        if (recordMode == MODE_AI) {
            checkpointsA = checkpointsB = null;

            int entryIndex;
            // Column 5 of the track row names the short array. A negative value leaves both lists
            // null.
            if ((entryIndex = Storage.tableValue(153, trackIndex, 5)) >= 0) {
                short[] data = Storage.getShorts(entryIndex);
                // Triples of (list id, x, and a third short that is skipped). Each list is sized
                // for half the triples, so the data must split evenly. Example: 12 shorts make 4
                // triples, 2 per list.
                int len = data.length / 3;
                checkpointsA = new int[len >> 1];
                checkpointsB = new int[len >> 1];
                int indexA = 0;
                int indexB = 0;

                for (int i = 0; i < data.length; i += 3) {
                    short list = data[i];
                    int val = data[i + 1] << 10;
                    if (list == 0) {
                        checkpointsA[indexA++] = val;
                    } else {
                        checkpointsB[indexB++] = val;
                    }
                }
            }
        }
    }

    public final boolean hasRecording() {
        if (stateSnapshot == null || recordingBytes == null) {
            return false;
        }
        return true;
    }

    public final void releasePlayback() {
        stopPlayback();
        // The stream is closed only while both recording arrays exist.
        if (hasRecording()) {
            Storage.closeQuietly(replayIn);
        }
        replayIn = null;
        stateSnapshot = null;
        recordingBytes = null;
        replayScore = -1;
    }

    public final void loadRecording(byte[] blob) {
        recordMode = MODE_IDLE;
        recordingBytes = null;

        DataInputStream in = Storage.openInput(blob);
        // Layout: an int that is skipped, a track byte, a score int, the snapshot length and ints,
        // then a byte count and the bytes. Read errors are swallowed, and recordingBytes stays
        // null if reading fails before the byte count.
        try {
            in.readInt();
            trackIndex = in.readUnsignedByte();
            replayScore = in.readInt();

            int len = in.readInt();
            stateSnapshot = new int[len];

            for (int c = 0; c < len; c++) {
                stateSnapshot[c] = in.readInt();
            }

            recordingBytes = new byte[in.readInt()];
            Storage.readFully(in, recordingBytes);
        } catch (Exception ignored) {
        } finally {
            Storage.closeQuietly(in);
        }
    }

    public final void queueAction(int state) {
        // Works only while racing. It replaces any queued state in the low four bits, so the last
        // call in a step wins.
        if (timer < 0) {
            inputFlags &= ~15;
            inputFlags |= state;
        }
    }

    private void enterState(int state) {
        // From any state other than 0 only state 11 is accepted, so actions start only from
        // riding.
        if (this.state > 0
                && state != 11) {
            return;
        }
        this.state = state;
        stateFrames = state < 11 ? getFrameCount(state) : 0;
        frameInState = 0;

        // resetCounters(true) drops unbanked totals but keeps sessionStats. Timer 50 counts
        // finishFrame calls until resetRace restarts the car at startX.
        if (state == 11) {
            resetCounters(true);
            timer = 50;
            startX = nodes[0][0];

            if (!isGhost) {
                GameEngine.vibrate(550);
            }
        }
    }

    private void resetState() {
        state = 0;
        frameInState = 0;
        // The riding frame count is reloaded, because state 0 picks its frame from steering.
        stateFrames = getFrameCount(state);
    }

    private void advanceAnimation() {
        if (state == 0) {
            // Riding picks a frame from the steer angle. With 9 frames, -1024 gives 0, 0 gives 4
            // and 1024 gives 8.
            frameInState = (((steerAngle + 1024) >> 1) * (stateFrames - 1)) >> 10;
        }

        if (state == 11) {
            return;
        }

        int maxFrame = stateFrames - 1;
        int[] buf = pathBuffer;

        // Template offsets are rotated and scaled by the heading and placed around node 0.
        int base = frameInState * SIDE_STRIDE;
        int[] data = stateFrameData[state];

        for (int i = base, end = base + SIDE_STRIDE; i < end; i += 2) {
            int rx = data[i];
            int ry = data[i + 1];
            int idx = i - base;

            buf[idx] = ((rx * headingX - ry * headingY) >> 10) + anchorX;
            buf[idx + 1] = ((rx * headingY + ry * headingX) >> 10) + anchorY;
        }

        int out = 0;
        for (int i = 0, len = sideNodeIds.length; i < len; i++) {
            int[] n = nodes[sideNodeIds[i]];

            int ox = n[0];
            int oy = n[1];

            // x moves half way to its target, y all the way.
            int dx = (buf[out++] - ox) >> 1;
            int dy = buf[out++] - oy;

            n[0] = ox + dx;
            n[1] = oy + dy;
        }

        // Action states step one frame per call. After the last frame the action is counted and
        // the car returns to state 0.
        if (state != 0 && state != 11) {
            frameInState++;
            if (frameInState > maxFrame) {
                actionCounters[state]++;
                resetState();
            }
        }
    }

    private static int getFrameCount(int state) {
        // Example: 120 ints / 12 gives 10 frames. Index 11 has no table.
        return stateFrameData[state].length / SIDE_STRIDE;
    }

    public final void resetCounters(boolean keepActions) {
        rankTracking = false;
        wheelieFrames = 0;
        stoppieFrames = 0;
        // keepActions only decides whether sessionStats is cleared. Totals, action counters,
        // wheelie and stoppie counts and rotation tracking are cleared in both cases.
        for (int i = 0; i < 14; i++) {
            if (!keepActions) {
                sessionStats[i] = 0;
            }
            totalStats[i] = 0;
            if (i < 11) {
                actionCounters[i] = 0;
            }
        }
    }

    private void beginRankTracking() {
        // Starts counting from the quadrant at take-off, once per airborne spell.
        if (!rankTracking) {
            rankScore = 0;
            rankSnapshot = getCarSide();
            rankTracking = true;
        }
    }

    private void updateRankTracking() {
        if (rankTracking) {
            int s = getCarSide();
            if (rankSnapshot != s) {
                // A one-quadrant step adds its sign. Any larger jump, such as 3 to 0 across the
                // wrap, counts one step against the numeric direction, so 3→0 adds 1 and 0→3
                // subtracts 1.
                if (Math.abs(s - rankSnapshot) == 1) {
                    rankScore += s - rankSnapshot;
                } else if (s > rankSnapshot) {
                    rankScore--;
                } else {
                    rankScore++;
                }
                rankSnapshot = s;
            }
        }
    }

    private int consumeRankBonus() {
        if (rankTracking) {
            rankTracking = false;
            // The magnitude grows by one before the division by 4, so three quarter steps already
            // count as one. Example: 7 becomes 8 and gives 2; -3 becomes -4 and gives -1.
            if (rankScore > 0) {
                rankScore++;
            }
            if (rankScore < 0) {
                rankScore--;
            }
            return rankScore / 4;
        }
        return 0;
    }

    private final int getCarSide() {
        int[] a = nodes[2];
        int[] b = nodes[3];
        int dx = b[0] - a[0];
        int dy;
        // Quadrant of the node 2→3 vector. It is 0 for dy ≤ 0 with dx ≥ 0, 1 for dy ≤ 0 with dx <
        // 0, 2 for dy > 0 with dx < 0, and 3 for dy > 0 with dx ≥ 0, so the numbers go round in
        // order.
        if ((dy = b[1] - a[1]) <= 0) {
            if (dx >= 0) {
                return 0;
            }
            return 1;
        }

        if (dx >= 0) {
            return 3;
        }
        return 2;
    }

    private int classifyPosition(int x, int width) {
        int right = x + width;
        int shifted = RaceScene.trackLength >> 10;

        int result;
        // Returns 0 when [x, x+width] overlaps the cull range directly. Otherwise it returns 1 if
        // the span overlaps after subtracting one track length (spans reaching the end), 2 if it
        // overlaps after adding one (spans left of cameraLimit), and -1 if neither.
        if ((result = x < cullMaxX && right >= cullMinX ? 0 : -1) == -1) {
            if (right >= shifted) {
                result = x - shifted < cullMaxX && right - shifted >= cullMinX ? 1 : -1;
            } else if (x < cameraLimit >> 10) {
                result = x + shifted < cullMaxX && right + shifted >= cullMinX ? 2 : -1;
            }
        }

        return result;
    }

    public final void render(Graphics g, int anchorX, int width) {
        int mode;
        // The anchorX parameter shadows the field. Modes 1 and 2 shift drawing by plus or minus
        // one track length in whole units.
        if ((mode = classifyPosition(anchorX, width)) == -1) {
            return;
        }

        int offsetX;
        offsetX = 0;
        if (mode == 1) {
            offsetX = RaceScene.trackLength >> 10;
        } else if (mode == 2) {
            offsetX = -(RaceScene.trackLength >> 10);
        }

        g.translate(offsetX, 0);

        // Dust and boost particles are spawned only while the rear wheel drives.
        if (rearWheelGrounded && engineForce > 0) {
            if (speedRatio > 756) {
                spawnDust(2);
            }

            if (!hideEffects) {
                int x;
                int y;
                int frames;
                if (boostTimer > 0) {
                    // Boost particle within one unit of node 2's previous x, with 7.5 units added
                    // to y.
                    x = nodes[2][2] + GameEngine.randomRange(-1024, 1024) >> 0;
                    y = (nodes[2])[3] + 7680 >> 0;
                    frames = Storage.tableValue(146, 8, 1);
                    GameEngine.setParticleAnimation(
                            GameEngine.spawnParticle(
                                    x,
                                    y,
                                    8,
                                    frames << 1),
                            64,
                            frames,
                            0,
                            1);
                }

                // Above a quarter of param 8, with wheelFriction off its base value, each grounded
                // wheel adds dust.
                if (forwardSpeed > (carParams[8] >> 2) && wheelFriction != carParams[3]) {
                    if (rearWheelGrounded) {
                        spawnDust(2);
                    }
                    if (frontWheelGrounded) {
                        spawnDust(3);
                    }
                }
            }
        }

        // Flags set by finishFrame. spawnDust clears each one it uses.
        for (int i = 0; i < 10; i++) {
            if (collisionFlags[i] > 0) {
                spawnDust(i);
            }
        }

        // Param 14 equal to 4 skips the line and the wheel sprites.
        if (carParams[14] != 4) {
            g.setColor(-4144960);
            int[] n2 = nodes[1];
            int[] n3 = nodes[3];
            g.drawLine(n2[0] >> 10, n2[1] >> 10, n3[0] >> 10, n3[1] >> 10);
            // Whole units travelled, modulo the sprite's frame count from table 146, row 6.
            int wheelFrame = (distanceTravelled >> 10) % Storage.tableValue(146, 6, 1);
            int[] wheel = nodes[3];

            n3 = wheel;
            int x3 = n3[0] >> 10;
            int y3 = n3[1] >> 10;

            n2 = nodes[2];
            int x2 = n2[0] >> 10;
            int y2 = n2[1] >> 10;

            GameEngine.drawSprite(6, x3, y3, wheelFrame);
            GameEngine.drawSprite(7, x2, y2, wheelFrame);
        }

        int[] n;
        bodyMinY = Integer.MAX_VALUE;
        bodyMinX = Integer.MAX_VALUE;
        wheelMinY = Integer.MAX_VALUE;
        wheelMinX = Integer.MAX_VALUE;
        bodyMaxY = Integer.MIN_VALUE;
        bodyMaxX = Integer.MIN_VALUE;
        wheelMaxY = Integer.MIN_VALUE;
        wheelMaxX = Integer.MIN_VALUE;

        // Nodes 0-3 go into the body bounds and nodes 4-8 into the wheel fields, so the car needs
        // at least nine nodes here.
        for (int i = 0; i < 9; i++) {
            n = nodes[i];
            int x = n[0];
            int y = n[1];

            if (i < 4) {
                bodyMinX = x < bodyMinX ? x : bodyMinX;
                bodyMaxX = x > bodyMaxX ? x : bodyMaxX;
                bodyMinY = y < bodyMinY ? y : bodyMinY;
                bodyMaxY = y > bodyMaxY ? y : bodyMaxY;
            } else {
                wheelMinX = x < wheelMinX ? x : wheelMinX;
                wheelMaxX = x > wheelMaxX ? x : wheelMaxX;
                wheelMinY = y < wheelMinY ? y : wheelMinY;
                wheelMaxY = y > wheelMaxY ? y : wheelMaxY;
            }
        }

        // The body shadow's y offset is 8.5 units. In state 11, nodes 4-8 get their own shadow
        // with an offset of 15 units.
        drawShadow(g, bodyMinX, bodyMaxX, bodyMinY, 8704);
        if (state == 11) {
            drawShadow(g, wheelMinX, wheelMaxX, wheelMinY, 15360);
        }

        ItemPainter.render(g, this, isGhost);
        CarPainter.render(g, this, isGhost);
        g.translate(-offsetX, 0);
    }

    private final void spawnDust(int idx) {
        // No particles while timer is 0, as in the settle loop, and the flag then stays set.
        if (timer != 0) {
            int frames = Storage.tableValue(146, dustSprite, 1);
            GameEngine.setParticleAnimation(GameEngine.spawnParticle(renderX[idx], renderY[idx] + 7680, dustSprite, frames << 1), 64, frames, 0, 1);
            collisionFlags[idx] = 0;
        }
    }

    private static void drawShadow(Graphics g, int minX, int maxX, int boundY, int offset) {
        int leftLine;
        int leftLineBase;
        int rightLine;
        int rightLineBase;
        int leftIdx;
        int rightIdx;

        // Rays start at the bound corners at boundY and run to maxTrackY plus 15 units.
        int maxY = RaceScene.maxTrackY + 15360;
        int baseY = boundY;

        leftLineBase = minX;
        // The left ray moves 0.25 unit in x per unit of y. A result below its start means maxY is
        // above boundY, so nothing is drawn.
        leftLine = leftLineBase + (((maxY - baseY) * shadowSlopes[0]) >> 10);
        if (leftLine < leftLineBase) {
            return;
        }

        // If either ray has no track crossing, no shadow is drawn.
        if ((leftIdx = RaceScene.findCrossing(leftLineBase, baseY, leftLine, maxY)) < 0) {
            return;
        }

        RaceScene.intersection(scratchPair, leftIdx, leftLineBase, baseY, leftLine, maxY);
        int leftX = scratchPair[0];
        int leftY = scratchPair[1];

        rightLineBase = maxX;
        rightLine = rightLineBase + (((maxY - baseY) * shadowSlopes[1]) >> 10);

        if ((rightIdx = RaceScene.findCrossing(rightLineBase, baseY, rightLine, maxY)) < 0) {
            return;
        }

        RaceScene.intersection(scratchPair, rightIdx, rightLineBase, baseY, rightLine, maxY);

        int rightX = scratchPair[0];
        int rightY = scratchPair[1];
        int count = 0;

        // Between the two crossings the shadow follows the track points. A segment whose half rise
        // is not below its run becomes a -1 marker and is skipped.
        if (leftIdx != rightIdx) {
            for (int i = leftIdx + 1, len = rightIdx; i <= len; i++) {
                int pointX = RaceScene.segmentX[i];
                int pointY = RaceScene.segmentY[i];
                if (pointY - leftY >> 1 < pointX - leftX) {
                    lineBuffer[count++] = leftX >> 10;
                    lineBuffer[count++] = leftY + offset >> 10;
                    lineBuffer[count++] = pointX >> 10;
                    lineBuffer[count++] = pointY + offset >> 10;
                } else {
                    lineBuffer[count++] = -1;
                    lineBuffer[count++] = -1;
                    lineBuffer[count++] = -1;
                    lineBuffer[count++] = -1;
                }
                leftX = pointX;
                leftY = pointY;

                // Stops at 60 ints so the closing segment's four ints fit in the 64-int buffer.
                if (count >= 60) {
                    break;
                }
            }

            lineBuffer[count++] = leftX >> 10;
            lineBuffer[count++] = leftY + offset >> 10;
            lineBuffer[count++] = rightX >> 10;
            lineBuffer[count++] = rightY + offset >> 10;
        } else {
            lineBuffer[count++] = leftX >> 10;
            lineBuffer[count++] = leftY + offset >> 10;
            lineBuffer[count++] = rightX >> 10;
            lineBuffer[count++] = rightY + offset >> 10;
        }

        // Draws five passes offset -4..4 pixels in y, each in one colour from shadowColors.
        for (int j = -2; j < 3; j++) {
            int prevX = lineBuffer[0];
            int prevY = lineBuffer[1];
            g.setColor(shadowColors[j + 2]);
            int yInc = j << 1;
            for (int i = 2; i < count; i += 2) {
                int curX = lineBuffer[i];
                int curY = lineBuffer[i + 1];
                // Any negative coordinate skips the line, whether it is a marker or not.
                if (prevX >= 0 && prevY >= 0 && curX >= 0 && curY >= 0) {
                    g.drawLine(
                            prevX + 0,
                            prevY + yInc,
                            curX - 0,
                            curY + yInc
                    );
                }
                prevX = curX;
                prevY = curY;
            }
        }
    }
}
