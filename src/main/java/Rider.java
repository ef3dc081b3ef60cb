/*
 * Models one snowboarder. Race calls reset at the start and then move once a frame. move reads
 * input, picks state changes, runs step once per frameStep, and then lets Race check collisions.
 * step handles speed, steering, ground, air, grind and crash in turn. fly and land end jumps and
 * tricks and report combos to Race. animate and paint or paintInScene draw the rider. The int
 * state drives all of this: 0 riding, 1 in the air, 3 to 5 tricks, 6 crash, 7 and 8 grinding, 10
 * charging, 11 charged, and 12 a timed fast run that restores savedState.
 */
import javax.microedition.lcdui.Graphics;

// The snowboarder: rides down the track, steers, charges jumps, does tricks in the air,
// grinds rails, crashes and gets up. Heights grow downwards (up is negative).
public final class Rider {
    // first image of each rider's three; the frames of rider c are 58 + 8 * c: ride, lean left,
    // lean right, air, grab, spin, flip, crash
    static final short[] spriteBases = { 20, 23, 26 };
    /**
     * Added to verticalSpeed each step; at 1/256 units it adds about 1.56 pixels a step to the
     * fall speed.
     */
    private static final int gravity = 400;
    // frames a trick takes, by its state: 3 grab, 4 spin, 5 flip
    private static final int[] trickFrames = { 0, 0, 0, 8, 8, 12 };

    int character;
    boolean isPlayer;
    int state;
    /**
     * The state that a state 12 run returns to after its 45 steps.
     */
    int savedState;
    int stateTimer;
    int distance;
    int previousDistance;
    /**
     * Clamped to -600..600 by step.
     */
    int lateralX;
    int previousX;
    int height;
    int previousHeight;
    /**
     * Set from outside; reset and every step on the ground copy it into height.
     */
    int groundHeight;
    int heightOffset;
    // in 1/256 units a frame
    int verticalSpeed;
    int speed;
    int maxSpeed;
    int turnSpeed;
    boolean airborne;
    boolean jumping;
    boolean jumpStarted;
    boolean landed;
    int layer;
    int chargePower;
    /**
     * Charge from 0 to 4096 while in state 10, and the balance from 0 to 4096 on a rail, with 2048
     * in the middle.
     */
    int gauge;
    int countdownTimer;
    /**
     * Counts 3 down to 0, one number per 30 frames; input is read only after it reaches 0.
     */
    int countdown;
    /**
     * The last finished trick of the current jump or combo, -1 for none; nextInSeries builds on
     * it.
     */
    int lastTrick;
    int currentTrick;
    /**
     * Indices into Race's per-segment arrays, kept up to date outside this class.
     */
    int nearSegment;
    int farSegment;
    int screenX;
    int screenY;
    int previousScreenX;
    int shadowY;
    int shadowSize;
    private int animation;
    private int animationFrame;
    private int trickTimer;
    private int railFeature;
    private int railX;
    private int railTop;
    /**
     * Set when paintInScene has drawn the rider this frame, so paint does not draw it a second
     * time.
     */
    private boolean drawn;

    /**
     * groundHeight must already be set, since height starts from it.
     */
    void reset(int index) {
        isPlayer = index == 0;
        state = 0;
        stateTimer = 0;
        distance = Race.trackPosition;
        previousDistance = distance;
        lateralX = 0;
        previousX = 0;
        height = groundHeight;
        previousHeight = height;
        heightOffset = 0;
        verticalSpeed = 0;
        speed = 0;
        maxSpeed = 450;
        turnSpeed = 0;
        airborne = false;
        jumping = false;
        jumpStarted = false;
        landed = true;
        layer = 1;
        chargePower = 0;
        gauge = 0;
        countdownTimer = 0;
        countdown = 3;
        lastTrick = -1;
        currentTrick = -1;
        setAnimation(0, 0);
    }

    void move() {
        previousDistance = distance;
        previousX = lateralX;
        previousHeight = height;
        // Read before anything changes, so a launch from the charged state can still be seen after
        // the collision check sets state 1.
        boolean charged = state == 11;
        if (countdown > 0) {
            // The timer advances by frameStep, and any overshoot past 30 is dropped.
            if ((countdownTimer += GameState.frameStep) >= 30) {
                countdownTimer = 0;
                countdown--;
            }
        } else {
            boolean left = Controls.keyPressed((byte) 2, false) || Controls.keyPressed((byte) 14, false);
            boolean right = Controls.keyPressed((byte) 3, false) || Controls.keyPressed((byte) 16, false);
            boolean fire = Controls.keyPressed((byte) 4, false) || Controls.keyPressed((byte) 15, false);
            // A trick can start only in the air, outside a crash, and when no trick is running.
            if (airborne && state != 6 && currentTrick == -1) {
                startTrick();
            } else if (state == 7 || state == 8) {
                if (Controls.keyPressed((byte) 4, true) || Controls.keyPressed((byte) 15, true)) {
                    // 15 - state swaps 7 and 8.
                    state = 15 - state;
                    if (state == 8) {
                        Race.showTrickMessage(true, 22, true);
                    }
                }
            } else if (state == 0 && fire) {
                state = 10;
                gauge = 0;
            } else if (state == 10 && !fire) {
                // Charging needs at least 1024, four steps at 256, to become state 11. chargePower
                // is half the gauge: 4096 gives 2048.
                state = gauge >= 1024 ? 11 : 0;
                chargePower = gauge >> 1;
                stateTimer = 0;
            }
            // Runs once per frame the loop covers, so a late frame moves as far as the frames it
            // skipped.
            for (int step = GameState.frameStep; step > 0; step--) {
                step(left, right);
            }
            offerChallenge();
        }
        // Collisions are checked during the countdown too.
        Race.checkCollisions(this);
        if (charged && state == 1) {
            // launched off a ramp while charged
            Race.showTrickMessage(true, 24, true);
        }
    }

    private void startTrick() {
        // Trick ids by key, in priority order: number keys 1, 3, 7 and 9 give 0 to 3, and fire or
        // 5 gives 4, all as state 3. Left or 4 gives the series 5 to 9 and right or 6 gives 10 to
        // 14, both as state 4. Up or 2 gives 15 to 17 and down or 8 gives 18 to 20, both as state
        // 5.
        int trick = -1;
        int trickState = 3;
        if (Controls.keyPressed((byte) 11, true)) {
            trick = 0;
        } else if (Controls.keyPressed((byte) 13, true)) {
            trick = 1;
        } else if (Controls.keyPressed((byte) 17, true)) {
            trick = 2;
        } else if (Controls.keyPressed((byte) 19, true)) {
            trick = 3;
        } else if (Controls.keyPressed((byte) 4, true) || Controls.keyPressed((byte) 15, true)) {
            trick = 4;
        } else if (Controls.keyPressed((byte) 2, true) || Controls.keyPressed((byte) 14, true)) {
            trick = nextInSeries(5, 9);
            trickState = 4;
        } else if (Controls.keyPressed((byte) 3, true) || Controls.keyPressed((byte) 16, true)) {
            trick = nextInSeries(10, 14);
            trickState = 4;
        } else if (Controls.keyPressed((byte) 0, true) || Controls.keyPressed((byte) 12, true)) {
            trick = nextInSeries(15, 17);
            trickState = 5;
        } else if (Controls.keyPressed((byte) 1, true) || Controls.keyPressed((byte) 18, true)) {
            trick = nextInSeries(18, 20);
            trickState = 5;
        }
        if (trick != -1) {
            currentTrick = trick;
            trickTimer = trickFrames[trickState];
            if (state != 12) {
                state = trickState;
            }
            // Animation trickState + 1 matches the frame order: grab 4, spin 5, flip 6.
            setAnimation(trickState + 1, 0);
        }
    }

    // the next, bigger trick of a series (180 -> 360 ..., flip -> double ...) within one combo
    private int nextInSeries(int first, int last) {
        // For first 5 and last 9: lastTrick -1 gives 5, 7 gives 8, 9 stays at 9, and a trick of
        // another series such as 12 restarts at 5.
        if (lastTrick >= first && lastTrick < last) {
            return lastTrick + 1;
        }
        return lastTrick == last ? last : first;
    }

    private void step(boolean left, boolean right) {
        // In game state 114 the rider brakes by 10 a step down to 0.
        if (GameState.state == 114) {
            if ((speed -= 10) < 0) {
                speed = 0;
            }
        } else if (state == 12) {
            speed = maxSpeed * 3 / 2;
            if (++stateTimer >= 45) {
                state = savedState;
                stateTimer = 0;
            }
        } else if (state != 6) {
            // Gains 4 plus the slope term (far z - near z) >> 4: a difference of 160 gives 14. The
            // result is clamped to 0..maxSpeed.
            speed += 4 + (Race.roadZs[farSegment] - Race.roadZs[nearSegment] >> 4);
            if (speed > maxSpeed) {
                speed = maxSpeed;
            } else if (speed < 0) {
                speed = 0;
            }
        }
        if (isPlayer) {
            // Only the player's speed moves the track position that Race follows.
            Race.trackPosition += speed;
        }
        distance += speed;
        if (state == 6) {
            updateCrash();
        } else if (state == 7 || state == 8) {
            grind(left, right);
        } else {
            if (left && !right) {
                turnSpeed = Math.max(turnSpeed - 4, -20);
            } else if (right && !left) {
                turnSpeed = Math.min(turnSpeed + 4, 20);
            } else {
                // Decays toward 0 when neither or both keys are held: 20, 15, 11, 8 ...
                turnSpeed = turnSpeed * 3 / 4;
            }
            lateralX = Math.max(-600, Math.min(600, lateralX + turnSpeed));
            if (airborne) {
                fly();
            } else {
                height = groundHeight;
                // The charge fills at 256 a step and reaches its 4096 cap after 16 steps. A
                // charged state 11 lasts 60 steps on the ground and is then lost.
                if (state == 10 && (gauge += 256) > 4096) {
                    gauge = 4096;
                } else if (state == 11 && ++stateTimer >= 60) {
                    state = 0;
                    chargePower = 0;
                }
            }
        }
    }

    private void fly() {
        verticalSpeed += gravity;
        if (verticalSpeed >= 0) {
            jumpStarted = false;
        }
        int before = height;
        // Example: verticalSpeed -2048 plus gravity is -1648, and >> 8 floors it to -7, so the
        // rider rises 7.
        height += verticalSpeed >> 8;
        // The finished trick becomes lastTrick, so the next trick of its series goes one bigger.
        if (currentTrick != -1 && --trickTimer <= 0) {
            lastTrick = currentTrick;
            Race.showTrickMessage(true, currentTrick, true);
            if (state != 12) {
                state = 1;
            }
        }
        // A rail catches the rider only when falling during a jump and when this step crossed the
        // rail top (before at or above it, height at or below it). If land crashed, no grind
        // starts.
        if (verticalSpeed > 0 && jumping && findRail() && before <= railTop && height >= railTop) {
            land();
            if (state != 6) {
                state = 7;
                gauge = 2048;
                height = railTop;
                Race.showTrickMessage(true, 21, true);
            }
        } else if (height >= groundHeight) {
            height = groundHeight;
            land();
        }
    }

    private void land() {
        airborne = false;
        jumping = false;
        jumpStarted = false;
        verticalSpeed = 0;
        layer = 1;
        // Touching down while a trick is still running ends the combo as failed and crashes.
        if (currentTrick != -1) {
            Race.endCombo(isPlayer, false);
            crash();
            return;
        }
        landed = true;
        // A finished combo is reported only if Race has not already ended the trick.
        if (!Race.trickEnded) {
            Race.endCombo(isPlayer, true);
        }
        lastTrick = -1;
        if (state != 12) {
            state = 0;
        }
        setAnimation(0, 0);
    }

    // looks for a rail or box under the rider in its slot; railTop is its top there
    private boolean findRail() {
        for (int lane = 0; lane < 4; lane++) {
            int railX = Race.featureXs[nearSegment][lane];
            // An x above 640 marks an empty lane. The catch half width is half of feature[6] for
            // type 1, 10 for type 0 and 5 otherwise, plus 24: a type 0 rail at x 100 catches
            // lateralX 66..134.
            if (railX <= 640) {
                int[] feature = Race.featureDefs[Race.featureIds[nearSegment][lane]];
                int halfWidth = feature[8] == 1 ? feature[6] >> 1 : feature[8] == 0 ? 10 : 5;
                if (Math.abs(lateralX - railX) <= halfWidth + 24) {
                    this.railX = railX;
                    railFeature = Race.featureIds[nearSegment][lane];
                    railTop = Race.featureYs[nearSegment][lane];
                    for (int farLane = 0; farLane < 4; farLane++) {
                        if (Race.featureXs[farSegment][farLane] <= 640
                                && Race.featureIds[farSegment][farLane] == railFeature) {
                            // Interpolates toward the same feature's y in the far segment over
                            // 8192 distance units: near -40, far -80 and 4096 in gives -40 + (-40
                            // * 4096 >> 13) = -60.
                            railTop += (Race.featureYs[farSegment][farLane] - railTop)
                                    * (distance - Race.segmentDistances[nearSegment]) >> 13;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void grind(boolean left, boolean right) {
        int feature = railFeature;
        // Leaving the feature, or moving onto a different one, ends the grind with verticalSpeed
        // still 0 from land, so the rider falls from the rail.
        if (!findRail() || railFeature != feature) {
            // the end of the rail: ridden to its end while balanced
            Race.showTrickMessage(true, 23, true);
            airborne = true;
            state = 1;
            return;
        }
        height = railTop;
        lateralX = railX;
        // The balance drifts away from 2048 by an eighth... (gauge - 2048) >> 4, so 2560 adds 32,
        // plus a random term shifted by 64. Left and right push it by 96.
        gauge += (gauge - 2048 >> 4) + Controls.randomInt(129) - 64;
        if (left) {
            gauge -= 96;
        } else if (right) {
            gauge += 96;
        }
        if (gauge <= 0 || gauge >= 4096) {
            // lost the balance: drops off the rail
            airborne = true;
            state = 1;
        }
    }

    void crash() {
        state = 6;
        stateTimer = 0;
        landed = false;
        airborne = false;
        jumping = false;
        jumpStarted = false;
        lastTrick = -1;
        currentTrick = -1;
        chargePower = 0;
        // Halves the speed once; updateCrash then slows it further.
        speed >>= 1;
        turnSpeed = 0;
        setAnimation(7, 0);
        Controls.vibrate();
    }

    // the fall after a crash: comes down, slows and gets up
    void updateCrash() {
        // Falls with the same gravity as fly until it reaches the ground.
        if (height < groundHeight) {
            verticalSpeed += gravity;
            height = Math.min(groundHeight, height + (verticalSpeed >> 8));
        } else {
            height = groundHeight;
            verticalSpeed = 0;
        }
        // Loses a sixteenth a step: 400 becomes 375.
        speed = speed * 15 / 16;
        // Gets up only after at least 45 steps and on the ground.
        if (++stateTimer >= 45 && height >= groundHeight) {
            landed = true;
            state = 0;
            layer = 1;
            setAnimation(0, 0);
        }
    }

    // offers the challenge whose start marker the rider just passed (career only)
    private void offerChallenge() {
        if (!isPlayer || Race.gameMode != 0 || Race.activeChallenge != -1 || GameState.state != 102) {
            return;
        }
        for (int slot = 0; slot < 10; slot++) {
            // Bit 0 of the flags marks a start. It fires when the marker lies after
            // previousDistance and no further than distance, so each pass triggers it once.
            if ((Race.challengeFlags[slot] & 1) != 0 && Race.segmentDistances[slot] > previousDistance
                    && Race.segmentDistances[slot] <= distance) {
                Race.offeredChallenge = Race.challengeIds[slot];
                GameState.setState(103);
                return;
            }
        }
    }

    void setAnimation(int animationId, int frame) {
        animation = animationId;
        animationFrame = frame;
    }

    void animate() {
        animationFrame++;
        if (state == 1) {
            animation = 3;
        } else if (state == 0 || state >= 7) {
            // Riding, grinding, charging and state 12 lean when turnSpeed passes ±8; other states
            // keep the animation set by setAnimation.
            animation = turnSpeed < -8 ? 1 : turnSpeed > 8 ? 2 : 0;
        }
    }

    void paintInScene(Graphics g) {
        if (!drawn) {
            draw(g);
            drawn = true;
        }
    }

    /**
     * Draws the rider unless the scene already did, then clears the flag for the next frame.
     */
    void paint(Graphics g) {
        if (!drawn) {
            draw(g);
        }
        drawn = false;
    }

    private void draw(Graphics g) {
        g.setColor(132, 160, 180);
        // The shadow is a 20 by 6 ellipse centred on screenX and shadowY.
        g.fillArc(screenX - 10, shadowY - 3, 20, 6, 0, 360);
        SpriteSheet.draw(58 + (character << 3) + animation, screenX, screenY,
                state == 4 && (animationFrame & 4) != 0 ? 2 : 0);
        if (countdown > 0) {
            TextRenderer.drawText(g, 0, String.valueOf(countdown), 88, 110, -1, 3, -1);
        }
    }
}
