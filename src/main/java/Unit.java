/*
 * Models one battlefield unit: its per-type combat tables, movement, firing, damage, spotting,
 * drawing and computer-side decisions. executeOrder is the entry point for orders. It sets stance,
 * tick rate and animation, then hands off to moveTo or fireAt. tick is called every game cycle
 * with a counter; it advances movement on cycles divisible by tickInterval and counts reloadTimer
 * down to a shot. fire rolls scatter and calls applyDamage on the target, which may mark it
 * destroyed. think picks a per-type routine that chooses targets through BattleScreen helpers and
 * issues orders back through executeOrder, and the draw methods paint from the same state.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Unit {

    public static final int INFANTRY = 0;
    public static final int ANTI_TANK = 1;
    public static final int TANK = 2;
    public static final int MGUN = 3;
    /**
     * Every per-type table is indexed by the INFANTRY, ANTI_TANK, TANK, MGUN constants in that
     * order, so a new type needs an entry in each one. baseIntervals is the tick divisor for
     * stepping, so a smaller value means faster movement and animation.
     */
    public static final int[] baseIntervals = {12, 10, 6, 13};
    public static final int[] attackRanges = {250, 100, 350, 250};
    public static final int[] closeRanges = {35, 40, 50, 25};
    public static final int[] antiTankPower = {1, 7, 10, 1};
    public static final int[] antiInfantryPower = {4, 1, 7, 7};
    /**
     * Multiplied by 30 to give the reloadTimer start value, so a tank waits 240 tick calls between
     * shots and a machine gun 30.
     */
    public static final int[] reloadDelays = {3, 6, 8, 1};
    public static final int[] thinkDelays = {2, 3, 6, 5};
    public static final int ORDER_TARGET = 0;
    public static final int ORDER_MOVE_TO = 1;
    public static final int ORDER_MOVE_QUIET = 2;
    public static final int ORDER_ASSAULT = 3;
    public static final int ORDER_HOLD = 4;
    public static final String[] orderNames = {
        "target", "move to", "sneak to", "assault to", "hide"
    };
    /**
     * Tanks get a single frame here, and executeOrder never replaces a tank's frames, so tanks
     * never animate a walk.
     */
    public static final int[][] initialFrames = {{0, 1}, {0, 1}, {0}, {0, 1}};
    /**
     * Column shift per side in the sprite sheet: a side-1 infantry unit on frame 1 is drawn from
     * column 1 + 1*2 = 3.
     */
    private static final int[] frameOffsets = {2, 2, 1, 2};
    /**
     * Static and overwritten by every constructor call, so all units share the last BattleScreen
     * passed in.
     */
    private static BattleScreen battlefield;
    int textTimer = 0;
    int type;
    int side;
    int posX;
    int posY;
    int heading;
    int spriteRow = 0;
    int tickInterval = 0;
    int strength = 100;
    int mainAmmo = 100;
    int grenades = 3;
    int sightRange = 0;
    int rank = 1;
    /**
     * Holds the last order constant passed to executeOrder; sight range, hit chance and effect
     * drawing all branch on it.
     */
    int stance = ORDER_HOLD;
    boolean destroyed = false;
    boolean inTrench = false;
    boolean engaged = false;
    private int targetX;
    private int targetY;
    private int originX;
    private int originY;
    /**
     * moveStep counts stepping ticks from originX/originY toward targetX/targetY, and the move
     * ends once it reaches moveSteps.
     */
    private int moveStep;
    private int moveSteps = 1;
    public boolean moving = false;    
    private int[] animFrames;
    private int frameIndex = 0;
    /**
     * Counts down once per tick call while attacking; reaching 30 plays the shot sound and
     * reaching 0 fires.
     */
    private int reloadTimer;
    private int blastFrame = 0;
    private static Image circleImage;//target sight
    private static Image explosionImage;
    private static Image deadImage;
    public int destX, destY;
    private int shotDx, shotDy;
    /**
     * Incoming fire pressure added by enemy shots and cut to two-thirds on each stepping tick.
     * Above antiInfantryPower it triples the next reload.
     */
    private int suppression = 0;
    private int orderKind;
    public boolean attacking = false;
    public boolean usingMainWeapon = true;
    public Unit target;
    /**
     * Tank detour goal: the original destination saved while a tank sidesteps a blocking tile,
     * with -1 meaning none is saved.
     */
    private int pendingX = -1;
    private int pendingY = -1;
    Image sprite;
    int spriteWidth;
    int spriteHeight;
    private String speech;

    static {
        // Images are loaded once for all units; if loading fails, the trace is printed and the
        // field stays null.
        try {
            circleImage = Image.createImage("/circles.png");
            explosionImage = Image.createImage("/explosion.png");
            deadImage = Image.createImage("/dead.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the message above the sprite for 100 tick calls; tick decrements textTimer and
     * drawSprite hides the text once it reaches 0.
     */
    void say(String message) {
        speech = message;
        textTimer = 100;
    }

    /**
     * Starts every unit in the hold stance through executeOrder, so non-tanks begin on frame 4 and
     * side-0 units announce "hide".
     */
    Unit(int soldierClass, Image sprite, int spriteW, int spriteH, int unitSide, int formation, BattleScreen base) {
        battlefield = base;
        this.sprite = sprite;
        spriteWidth = spriteW;
        spriteHeight = spriteH;
        side = unitSide;
        type = soldierClass;
        tickInterval = baseIntervals[type];
        setFrames(initialFrames[type]);
        // The reload countdown is primed at construction, so a unit's first shot also waits the
        // full delay.
        reloadTimer = reloadDelays[type] * 30;
        executeOrder(stance, 0, 0);
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        // This can set inTrench but never clears it. The non-tank branch of tick recomputes the
        // flag after each step.
        int currentTile = MapView.tileAt(posX, posY);
        if (currentTile >= 16 && currentTile <= 20) {
            inTrench = true;
        }
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setFrames(int[] frameList) {
        animFrames = frameList;
        frameIndex = 0;
    }

    /**
     * Wraps to 0 after the last frame, so a two-frame list alternates 0,1,0,1.
     */
    public void nextFrame() {
        frameIndex++;
        if (frameIndex > animFrames.length - 1) {
            frameIndex = 0;
        }
    }

    /**
     * The stance is stored before the switch, so say(orderNames[stance]) announces the new order.
     * It also means fireAt sees ORDER_ASSAULT and keeps the unit moving.
     */
    public void executeOrder(int order, int x, int y) {
        setStance(order);
        // Move orders reset pendingX/pendingY so a player move cancels any tank detour in
        // progress.
        System.out.println("executing order " + orderNames[order] + " " + x + "," + y);
        switch (order) {
            case ORDER_MOVE_TO:
                moveTo(x, y);
                pendingX = -1;
                pendingY = -1;
                tickInterval = baseIntervals[type];
                if (type != TANK) {
                    setFrames(new int[]{0, 1});
                }
                if (0 == side) {
                    say(orderNames[stance]);
                }
                break;
            case ORDER_TARGET:
                fireAt(x, y);
                // The reload is only restarted when no countdown is running, so re-targeting in
                // mid-reload does not delay the shot already under way.
                if (reloadTimer <= 0) {
                    reloadTimer = reloadDelays[type] * 30;
                }
                break;
            case ORDER_MOVE_QUIET:
                moveTo(x, y);
                pendingX = -1;
                pendingY = -1;
                // Sneaking doubles the tick divisor and assault halves it: for a machine gun, 13
                // becomes 26 or 6, so sneaking steps about half as often.
                tickInterval = baseIntervals[type] << 1;
                if (type != TANK) {
                    setFrames(new int[]{4, 5});
                }
                if (0 == side) {
                    say(orderNames[stance]);
                }
                break;
            case ORDER_ASSAULT:
                // moveTo clears attacking and target, so fireAt must come after it to arm the
                // attack while the assault move continues.
                moveTo(x, y);
                pendingX = -1;
                pendingY = -1;
                tickInterval = baseIntervals[type] >> 1;
                fireAt(x, y);
                if (reloadTimer <= 0) {
                    reloadTimer = reloadDelays[type] * 30;
                }
                if (type != TANK) {
                    setFrames(new int[]{0, 1});
                }
                if (0 == side) {
                    say("charge!");
                }
                break;
            case ORDER_HOLD:
                if (type != TANK) {
                    setFrames(new int[]{4});
                }
                tickInterval = baseIntervals[type];
                if (0 == side) {
                    say(orderNames[stance]);
                }
                moving = false;
                break;
        }
    }

    public void setStance(int newStance) {
        stance = newStance;
    }

    /**
     * Movement is linear from the current position: tick interpolates origin +
     * delta*moveStep/moveSteps. moveSteps comes from BattleScreen.fixedSqrt of the squared
     * distance, and the heading is turned into a sprite row. Any previous target is dropped.
     */
    public void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        originX = getPosX();
        originY = getPosY();
        int dx = targetX - originX;
        int dy = targetY - originY;
        moveStep = 0;
        moveSteps = BattleScreen.fixedSqrt(dx * dx + dy * dy);
        // dy is negated before computing the angle because screen y grows downward.
        heading = BattleScreen.angleTo(BattleScreen.intToFixed(dx),
                BattleScreen.intToFixed(-dy));
        spriteRow = toDirection(heading);
        System.out.println("set currDir = " + spriteRow);
        moving = true;
        attacking = false;
        target = null;
    }

    /**
     * Points the unit at the spot and arms the attack without touching the movement path. The unit
     * stops only when it is not assaulting.
     */
    public void fireAt(int x, int y) {
        destX = x;
        destY = y;
        originX = getPosX();
        originY = getPosY();
        int dx = destX - originX;
        int dy = destY - originY;
        heading = BattleScreen.angleTo(BattleScreen.intToFixed(dx),
                BattleScreen.intToFixed(-dy));
        spriteRow = toDirection(heading);
        attacking = true;
        if (stance != ORDER_ASSAULT) {
            moving = false;
        }
    }

    int distanceTo(int tx, int ty) {
        int dx = tx - getPosX();
        int dy = ty - getPosY();
        return BattleScreen.fixedSqrt(dx * dx + dy * dy);
    }

    /**
     * Turns a heading into a sprite-sheet row. A negative rounded result is shifted up by 8, so
     * rows stay in the 0..8 range the sheet is drawn with.
     */
    static int toDirection(int angle) {
        int dir = BattleScreen.fixedRound(BattleScreen.fixedDiv(BattleScreen.wrapAngle(angle), 51471));
        if (dir < 0) {
            dir += 8;
        }
        return dir;
    }

    /**
     * Called every game cycle. Text, movement, animation, suppression decay and spotting run only
     * when cycle is a multiple of tickInterval, while the attack and reload logic runs on every
     * call.
     */
    void tick(int cycle) {
        if (textTimer > 0) {
            textTimer--;
        }
        if (cycle % tickInterval == 0) {
            nextFrame();
            // Integer decay: suppression 9 becomes 6, 4, 2, 1 and then 0 over successive stepping
            // ticks.
            suppression = Math.max(0, 2 * suppression / 3);
            if (moving) {
                moveStep++;
                if (moveStep >= moveSteps) {
                    moveStep = 0;
                    originX = targetX;
                    originY = targetY;
                    moving = false;
                    // On arrival, a tank with a saved detour goal heads back to it. Every other
                    // arrival falls into hold.
                    if (type == TANK
                            && targetX != pendingX && targetY != pendingY
                            && pendingX != -1 && pendingY != -1) {
                        moveTo(pendingX, pendingY);
                    } else {
                        executeOrder(ORDER_HOLD, 0, 0);
                        orderKind = ORDER_TARGET;
                        pendingX = -1;
                        pendingY = -1;
                    }
                } else {
                    int dx = targetX - originX;
                    int dy = targetY - originY;
                    setPosition(originX + dx * moveStep / moveSteps, originY + dy * moveStep / moveSteps);
                    // The tile is sampled 16 steps further along the same line, so obstacles are
                    // found before the unit reaches them.
                    int currentTile = MapView.tileAt(originX + dx * (moveStep + 16) / moveSteps,
                            originY + dy * (moveStep + 16) / moveSteps);
                    if (type == TANK) {
                        // A tank facing tile 6, tile 7 or tiles 16–20 saves its real goal once and
                        // starts a short 8-unit move at an angle offset from its heading. The
                        // arrival branch above later resumes the saved goal.
                        if ((currentTile >= 16 && currentTile <= 20) || currentTile == 6 || currentTile == 7) {
                            if (pendingX == -1 && pendingY == -1) {
                                pendingX = targetX;
                                pendingY = targetY;
                            }
                            int hugX = BattleScreen.offsetX(-68629 + heading, 8);
                            int hugY = BattleScreen.offsetY(-68629 + heading, 8);
                            moveTo(getPosX() + hugX, getPosY() - hugY);
                            System.out.println("Unit.tick(): tank hug by " + hugX + "," + hugY);
                        }
                    } else {
                        // For non-tanks, tile 6 or 7 ahead sets moveStep to moveSteps, so the next
                        // stepping tick counts as arrival and the unit holds short of the tile.
                        if (currentTile == 6 || currentTile == 7) {
                            moveStep = moveSteps;
                        }
                        int tempTile = MapView.tileAt(getPosX(), getPosY());
                        if (tempTile >= 16 && tempTile <= 20) {
                            inTrench = true;
                        } else {
                            inTrench = false;
                        }
                    }
                }
            }
            // Sight range is frozen once engaged, and checkSpotting also does nothing while
            // engaged.
            if (!engaged) {
                updateSightRange();
            }
            checkSpotting();
        }
        if (attacking) {
            if (null != target) {
                // The aim follows the target's current position on every call, so a moving target
                // is tracked between shots.
                destX = target.getPosX();
                destY = target.getPosY();
                // Grenades replace the main weapon only inside closeRanges, e.g. within 40 for
                // anti-tank, and only while any remain.
                if (distanceTo(destX, destY) < closeRanges[type] && grenades > 0) {
                    usingMainWeapon = false;
                } else {
                    usingMainWeapon = true;
                }
                // A sight-line colour of 0 or a destroyed target drops the target and puts the
                // unit into hold, which ends the attack.
                if (BattleScreen.sightLineColor(this, destX, destY) == 0 || target.destroyed) {
                    System.out.println("Unit.tick(): " + getTypeName() + " bad LOS to target " + target.getTypeName());
                    target = null;
                    attacking = false;
                    executeOrder(ORDER_HOLD, 0, 0);
                }
            }
            // Sound plays 30 calls before the shot, and the sound chosen depends on type and
            // weapon.
            if (reloadTimer == 30) {
                if (type == TANK) {
                    BattleScreen.midlet.playSound(3, 1);
                    BattleScreen.midlet.playSound(1, 1);
                } else if (type == MGUN && usingMainWeapon) {
                    BattleScreen.midlet.playSound(2, 1);
                } else if (type == MGUN && !usingMainWeapon) {
                    BattleScreen.midlet.playSound(1, 1);
                } else if (type == INFANTRY && usingMainWeapon) {
                    BattleScreen.midlet.playSound(0, 2);
                } else if (type == ANTI_TANK && usingMainWeapon) {
                    BattleScreen.midlet.playSound(4, 2);
                } else {
                    BattleScreen.midlet.playSound(1, 1);
                }
            }
            if (--reloadTimer == 0) {
                fire();
                reloadTimer = reloadDelays[type] * 30;
                blastFrame = 0;
                // Pinning triples the reload just set: a tank at suppression above 7 waits 720
                // calls instead of 240.
                if (suppression > antiInfantryPower[type]) {
                    reloadTimer *= 3;
                    say("we're pinned!");
                }
            }
        }
    }

    private synchronized void fire() {
        // hitChance grows with distance and shrinks with rank. Infantry at 125 against a range of
        // 250 with rank 1 gives 125*100/250/2 = 25, and tanks and anti-tank halve it.
        int hitChance = distanceTo(destX, destY) * 100 / attackRanges[type] / (rank + 1);
        if (type == TANK || type == ANTI_TANK) {
            hitChance /= 2;
        }
        // A sneaking or hiding target adds 8 to the spread and an assaulting target subtracts 8.
        // The shooter's own assault (+4) applies only when neither target case matched.
        if (null != target && (target.stance == ORDER_MOVE_QUIET || target.stance == ORDER_HOLD)) {
            hitChance += 8;
        } else if (null != target && target.stance == ORDER_ASSAULT) {
            hitChance -= 8;
        } else if (stance == ORDER_ASSAULT) {
            hitChance += 4;
        }
        // hitChance is the argument to randomBelow for each offset, and a hit needs both offsets
        // within 6 in magnitude. The offsets are also kept for drawing the impact point.
        shotDx = BattleScreen.randomBelow(hitChance);
        shotDy = BattleScreen.randomBelow(hitChance);
        if (null != target) {
            System.out.println(getTypeName() + " firing at " + target.getTypeName());
            if (Math.abs(shotDx) <= 6 && Math.abs(shotDy) <= 6) {
                target.applyDamage(this, Math.abs(shotDx), Math.abs(shotDy));
            }
            // Suppression is applied whether or not the shot hit, scaled by the shooter's
            // strength: a machine gun at strength 50 adds 7*50/100 = 3.
            target.suppression += antiInfantryPower[type] * strength / 100;
            if (target.side == 1) {
                System.out.println(target.getTypeName() + " under weight of fire = " + target.suppression);
            }
        }
        engaged = true;
        if (usingMainWeapon) {
            mainAmmo--;
        } else {
            grenades--;
        }
        BattleScreen.needsRedraw = true;
    }

    /**
     * Damage starts at ten times the attacker's power against this unit's class and loses 4 (vs
     * tanks) or 5 per unit of scatter. An anti-tank hit on a tank with scatter 2,3 gives 70 - 20 =
     * 50.
     */
    private void applyDamage(Unit adv, int dx, int dy) {
        adv.distanceTo(getPosX(), getPosY());
        int power = 0;
        if (type == TANK) {
            power = (antiTankPower[adv.type] * 10) - ((Math.abs(dx) + Math.abs(dy)) * 4);
        } else {
            power = (antiInfantryPower[adv.type] * 10) - ((Math.abs(dx) + Math.abs(dy)) * 5);
        }
        // Infantry, and a machine gun whose own usingMainWeapon is false, take 50% more damage: 60
        // becomes 90.
        if (type == INFANTRY || (type == MGUN && !usingMainWeapon)) {
            power = power * 3 / 2;
        }
        // The sight-line colour 0x9900 from this unit to the attacker halves damage, and the tile
        // category under this unit then subtracts 4 per level.
        if (BattleScreen.sightLineColor(this, adv.getPosX(), adv.getPosY()) == 0x9900) {
            power /= 2;
        }
        power -= MapView.tileCategory[MapView.tileAt(getPosX(), getPosY())] * 4;
        // Clamped so cover can never heal the unit; a hit of 33 or more makes it cry for help.
        power = Math.max(0, power);
        strength -= power;
        if (power >= 33) {
            say("help!");
        }
        // On death the unit switches to the dead image, using its type as the row and frame 0. Its
        // speech is cut, and the attacker stops attacking.
        if (strength <= 0) {
            destroyed = true;
            spriteRow = type;
            setFrames(new int[]{0});
            sprite = deadImage;
            spriteWidth = 16;
            spriteHeight = 16;
            textTimer = 0;
            if (0 == adv.side) {
                adv.say("tgt destroyed");
            }
            adv.attacking = false;
        }
    }

    /**
     * Scans the opposing side's list: side 1 looks at ownUnits and every other side at enemyUnits.
     * The first live unit within the threshold sets engaged and is told it has been spotted.
     */
    private void checkSpotting() {
        if (!engaged) {
            Unit u = null;
            Enumeration units = side == 1 ? BattleScreen.ownUnits.elements() : BattleScreen.enemyUnits.elements();
            while (units.hasMoreElements()) {
                u = (Unit) units.nextElement();

                if (u.destroyed) {
                    continue;
                }
                int distance = distanceTo(u.getPosX(), u.getPosY());
                // The threshold is 2/3 of sightRange for a unit in a trench and 1/2 otherwise, so
                // with sightRange 240 that is 160 versus 120.
                if (distance < (u.inTrench ? 2 * sightRange / 3 : sightRange / 2)) {
                    engaged = true;
                    u.say(getTypeName() + " spotted!");
                    break;
                }
            }
            u = null;
        }
    }

    /**
     * Sight depends on stance: hold 80, sneak or target 100, move 240, assault 400, and 40 for any
     * other value. It loses 10 per tile-category level underfoot; a moving tank on category 2 gets
     * 220 + 450 = 670.
     */
    private void updateSightRange() {
        int currRange = 40;
        if (stance == ORDER_HOLD) {
            currRange = 80;
        } else if (stance == ORDER_MOVE_QUIET || stance == ORDER_TARGET) {
            currRange = 100;
        } else if (stance == ORDER_MOVE_TO) {
            currRange = 240;
        } else if (stance == ORDER_ASSAULT) {
            currRange = 400;
        }
        currRange -= MapView.tileCategory[MapView.tileAt(getPosX(), getPosY())] * 10;
        sightRange = currRange;
        if (type == TANK) {
            sightRange += 450;
        }
    }

    public String getTypeName() {
        switch (type) {
            case INFANTRY:
                return "INFANTRY";
            case ANTI_TANK:
                return "ANTITANK";
            case TANK:
                return "TANK";
            case MGUN:
                return "MGUN";
        }
        // Any type outside the four constants yields null.
        return null;
    }

    /**
     * The sheet is clipped to one sprite cell and drawn shifted so that the chosen cell lands on
     * the unit. The column is the frame plus the side shift and the row is spriteRow, and the
     * caller's clip is restored afterwards.
     */
    public void drawSprite(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int spriteX = getPosX() - spriteWidth / 2;
        int spriteY = getPosY() - spriteHeight / 2;
        g.clipRect(spriteX, spriteY, spriteWidth, spriteHeight);
        if (!destroyed) {
            g.drawImage(sprite,
                    spriteX - (animFrames[frameIndex] + (side * frameOffsets[type])) * spriteWidth,
                    spriteY - spriteRow * spriteHeight,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(sprite,
                    spriteX - animFrames[frameIndex] * spriteWidth,
                    spriteY - spriteRow * spriteHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (null != speech && textTimer > 0) {
            // The clip is restored before the text so the speech can extend beyond the sprite
            // cell, 5 pixels above it.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            BitmapFont.drawText(g, speech,
                    spriteX, spriteY - 5, 0,
                    Graphics.LEFT, false);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    void drawStatusIcon(Graphics g, int x, int y, boolean isCurrUnit) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, 12, 12);
        // The icon strip holds one 12-pixel icon per type, and the clip limits drawing to that one
        // icon.
        g.drawImage(BattleScreen.unitIconsImage, x - type * 12, y,
                Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (isCurrUnit) {
            g.setColor(0xFF000000);
            g.drawRect(x, y, 14, 12);
        }
        // Strength bar colours: full is green and 71–99 yellow-green. 41–70 is yellow, 11–40
        // orange and 10 or below red, so strength 55 draws yellow.
        if (strength == 100) {
            g.setColor(0x00FF00);
        } else if (strength > 70) {
            g.setColor(0xB4FF00);
        } else if (strength > 40) {
            g.setColor(0xFFDE00);
        } else if (strength > 10) {
            g.setColor(0xFF8400);
        } else {
            g.setColor(0xFF0000);
        }
        g.fillRect(x + 12, y + 1, 2, 10);
    }

    /**
     * The red background appears only once damaged, and the green part is strength*14/100 wide
     * with a minimum of 1. Strength 50 gives 7 of the 15 pixels.
     */
    public void drawHealthBar(Graphics g) {
        int rectX = getPosX() - (spriteWidth >> 1);
        int rectY = getPosY() + (spriteHeight >> 1) + 3;
        if (strength < 100) {
            g.setColor(0xFFFF0000);
            g.fillRect(rectX + 1, rectY, 15, 2);
        }
        if (strength > 0) {
            int sw = Math.max(1, strength * 14 / 100);
            g.setColor(0xFF00FF00);
            g.fillRect(rectX + 1, rectY, sw, 2);
        }
        g.setColor(0x000000);
        g.drawRect(rectX, rectY - 1, 15, 3);
    }

    void drawFireEffects(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Side-0 units on a move order show a circle at their move target, using the circle strip
        // column given by stance times 6.
        if (side == 0 && MapView.isOnScreen(targetX, targetY) && (stance == ORDER_MOVE_TO || stance == ORDER_MOVE_QUIET)) {
            g.clipRect(targetX, targetY, 6, 6);
            g.drawImage(circleImage, targetX - stance * 6, targetY,
                    Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (stance == ORDER_TARGET || stance == ORDER_ASSAULT) {
            // The impact point includes the last scatter offsets, so tracers and the blast land
            // where the shot actually fell.
            int deltaX = destX + shotDx - getPosX();
            int deltaY = destY + shotDy - getPosY();
            if (MapView.isOnScreen(destX, destY)) {
                g.clipRect(destX, destY, 6, 6);
                g.drawImage(circleImage, destX - stance * 6, destY,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // The blast shows for the last 7 calls of the countdown. blastFrame advances on
                // even timer values and is reset to 0 by each shot in tick.
                if (reloadTimer <= 7) {
                    // centre the 10x10 explosion frame on the impact point
                    int originX = destX + shotDx - 5;
                    int originY = destY + shotDy - 5;
                    g.clipRect(originX, originY, 10, 10);
                    if (INFANTRY == type || (MGUN == type && usingMainWeapon)) {
                        // Shifting the draw origin up 10 selects the second row of the explosion
                        // sheet for rifle and machine-gun fire.
                        originY -= 10;
                    }
                    g.drawImage(explosionImage, originX - 10 * blastFrame, originY,
                            Graphics.LEFT | Graphics.TOP);
                    if (reloadTimer % 2 == 0) {
                        blastFrame++;
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            // The tracer runs from delta/timer to delta/(timer-2) along the shot, so it slides
            // toward the impact as the timer falls. With delta 60 and timer 5 it spans 12 to 20.
            // Requiring timer > 3 keeps both divisors at least 1.
            if (reloadTimer < 30 && reloadTimer > 3) {
                g.setColor(side == 0 ? 0xFF9600 : 0xFF0000);
                if (type == ANTI_TANK) {
                    int startX = getPosX() + deltaX / reloadTimer;
                    int startY = getPosY() + deltaY / reloadTimer;
                    int stopX = getPosX() + deltaX / (reloadTimer - 3);
                    int stopY = getPosY() + deltaY / (reloadTimer - 3);
                    int lineLen = BattleScreen.fixedSqrt((stopY - startY) * (stopY - startY) + (stopX - startX) * (stopX - startX));
                    // Anti-tank fire is drawn as rings every 8 pixels along the segment, with a
                    // filled first ring, instead of a line.
                    for (int k = 0; k < lineLen - 8; k += 8) {
                        int ballX = startX + (stopX - startX) * k / lineLen;
                        int ballY = startY + (stopY - startY) * k / lineLen;
                        g.setColor(k == 0 ? 0xFF000000 : 0xFFFFFFFF);
                        if (k == 0) {
                            g.fillArc(ballX + 2, ballY - 2, 4, 4, 0, 360);
                        } else {
                            g.drawArc(ballX + 2, ballY - 2, 4, 4, 0, 360);
                        }
                    }
                    return;
                } else {
                    g.drawLine(getPosX() + deltaX / reloadTimer, getPosY() + deltaY / reloadTimer,
                            getPosX() + deltaX / (reloadTimer - 2), getPosY() + deltaY / (reloadTimer - 2));
                }
            }
        }
    }

    public void think() {
        switch (type) {
            case INFANTRY:
                thinkInfantry();
                break;
            case MGUN:
                thinkMachineGun();
                break;
            case TANK:
                thinkTank();
                break;
            case ANTI_TANK:
                thinkAntiTank();
                break;
        }
    }

    /**
     * Each mission has its own threatScore threshold: above it the unit moves to a set point,
     * below it the unit attacks. Mission 4 inverts this and advances while the score is under
     * 1000.
     */
    private void thinkInfantry() {
        int incomingPower = BattleScreen.threatScore(this, false);
        System.out.println("doInfantryAI(): incoming power = " + incomingPower);
        switch (BattleScreen.missionIndex) {
            case 0:
                if (incomingPower > 1200) {
                    advanceTo(220, 40);
                } else {
                    attackNearest();
                }
                break;
            case 1:
                // In missions 1 and 2, victoryOwner[1] being 0 also triggers the move regardless
                // of threat.
                if (incomingPower > 1400 || BattleScreen.victoryOwner[1] == 0) {
                    advanceTo(260, 200);
                } else {
                    attackNearest();
                }
                break;
            case 2:
                if (incomingPower > 1400 || BattleScreen.victoryOwner[1] == 0) {
                    advanceTo(BattleScreen.randomRange(195, 230), BattleScreen.randomRange(145, 170));
                } else {
                    attackNearest();
                }
                break;
            case 3:
                if (incomingPower > 1400) {
                    advanceTo(BattleScreen.randomRange(290, 330), BattleScreen.randomRange(100, 125));
                } else {
                    attackNearest();
                }
                break;
            case 4:
                if (incomingPower < 1000) {
                    advance();
                } else {
                    attackNearest();
                }
                break;
        }
    }

    /**
     * Missions 1 and 2 always attack the nearest, and mission 0 gives no order. In mission 4, if
     * the chosen best target is a tank, attackNearest runs afterwards and its order replaces the
     * first.
     */
    private void thinkMachineGun() {
        int incomingPower = BattleScreen.threatScore(this, false);
        System.out.println("doMachineGunAI(): incoming power = " + incomingPower);
        switch (BattleScreen.missionIndex) {
            case 1:
            case 2:
                attackNearest();
                break;
            case 3:
                if (BattleScreen.victoryOwner[1] == 0) {
                    attackBestTarget();
                    break;
                }
                attackNearest();
                break;
            case 4:
                Unit best = attackBestTarget();
                if (null != best && best.type == TANK) {
                    attackNearest();
                }
                break;
        }
    }

    private void thinkTank() {
        Unit defender = null;
        int incomingPower = BattleScreen.threatScore(this, true);
        System.out.println("doTankAI(): incoming AT power = " + incomingPower);
        // Priority order: any tank findUnit returns for side 0, then an anti-tank unit from
        // bestTarget, then attackBestTarget. Only if that returns null and no nearest target can
        // be engaged does the tank advance.
        if ((defender = BattleScreen.findUnit(0, TANK, getPosX(), getPosY(), true)) != null) {
            attackUnit(defender);
        } else {
            defender = BattleScreen.bestTarget(this, true);
            if (null != defender && defender.type == ANTI_TANK) {
                attackUnit(defender);
            } else {
                defender = attackBestTarget();
            }
            if (defender == null && !attackNearest()) {
                advance();
            }
        }
    }

    private void thinkAntiTank() {
        BattleScreen.threatScore(this, true);
        // Engages a found tank only inside this unit's attack range of 100; otherwise it falls
        // back to the nearest target.
        Unit possibleTarget = BattleScreen.findUnit(0, TANK, getPosX(), getPosY(), true);
        if (null != possibleTarget) {
            int distance = distanceTo(possibleTarget.getPosX(), possibleTarget.getPosY());
            if (distance < attackRanges[type]) {
                attackUnit(possibleTarget);
            } else {
                attackNearest();
            }
        } else {
            attackNearest();
        }
    }

    /**
     * Returns true only when a target order was issued. The local target shadows the field, which
     * is set just before the order.
     */
    private boolean attackNearest() {
        Unit target = null;
        int distance = 0;
        target = BattleScreen.bestTarget(this, type == TANK);
        if (null != target) {
            distance = distanceTo(target.getPosX(), target.getPosY());
            if (distance <= attackRanges[type]) {
                // Infantry and machine guns skip tanks beyond their close range (35 or 25),
                // leaving those to anti-tank units.
                if (target.type == TANK && (type == INFANTRY || type == MGUN) && distanceTo(target.getPosX(), target.getPosY()) > closeRanges[type]) {//dont mess with tanks if not AT
                    return false;
                }
                this.target = target;
                executeOrder(ORDER_TARGET, target.getPosX(), target.getPosY());
                return true;
            }
        }
        return false;
    }

    private void advanceTo(int x, int y) {
        executeOrder(ORDER_MOVE_TO, x, y);
        orderKind = ORDER_MOVE_TO;
    }

    /**
     * Sneaks toward the victory point chosen by nearestVictoryPoint, adding a randomBelow(40)
     * offset on each axis so units do not stack.
     */
    private void advance() {
        int zoneNum = BattleScreen.nearestVictoryPoint(0, this);
        executeOrder(ORDER_MOVE_QUIET,
                BattleScreen.victoryX[zoneNum] + BattleScreen.randomBelow(40),
                BattleScreen.victoryY[zoneNum] + BattleScreen.randomBelow(40));
        System.out.println("axis " + getTypeName() + " is advancing towards " + targetX + "," + targetY);
    }

    /**
     * Picks the enemy with the highest threatScore above 0. It then attacks the unit bestTarget
     * returns for that enemy and returns the scanned enemy, not the unit attacked.
     */
    private Unit attackBestTarget() {
        int priority = 0;
        Unit target = null;
        Unit curr = null;
        for (int i = 0; i < BattleScreen.enemyUnits.size(); i++) {
            curr = (Unit) BattleScreen.enemyUnits.elementAt(i);
            int currPriority = BattleScreen.threatScore(curr, curr.type == TANK);
            if (currPriority > priority) {
                priority = currPriority;
                target = curr;
            }
        }
        if (null != target) {
            Unit defender = BattleScreen.bestTarget(target, target.type == TANK);
            attackUnit(defender);
            orderKind = 2;
        }
        return target;
    }

    /**
     * With a clear sight line the target is engaged at once. Otherwise up to 8 rings at 8-pixel
     * spacing are probed: left, down-left, up-left, down and up. The unit moves to the first
     * on-screen spot the target sees with colour 0x00FF00. Ring 3 probes 24 pixels away, and an
     * engaged unit moves openly rather than sneaking.
     */
    private void attackUnit(Unit target) {
        System.out.println(getTypeName() + ": executeAttackUnit() against " + target.getTypeName());
        if (BattleScreen.sightLineColor(this, target.getPosX(), target.getPosY()) == 0) {
            System.out.println("Unit.executeAttackUnit(): bad LOS - need to find a better position");
            for (int i = 1; i <= 8; i++) {
                if (MapView.isOnScreen(getPosX() - 8 * i, getPosY()) && BattleScreen.sightLineColor(target, getPosX() - 8 * i, getPosY()) == 0x00FF00) {
                    executeOrder(engaged ? ORDER_MOVE_TO : ORDER_MOVE_QUIET, getPosX() - 8 * i, getPosY());
                    return;
                }
                if (MapView.isOnScreen(getPosX() - 8 * i, getPosY() + 8 * i) && BattleScreen.sightLineColor(target, getPosX() - 8 * i, getPosY() + 8 * i) == 0x00FF00) {
                    executeOrder(engaged ? ORDER_MOVE_TO : ORDER_MOVE_QUIET, getPosX() - 8 * i, getPosY() + 8 * i);
                    return;
                }
                if (MapView.isOnScreen(getPosX() - 8 * i, getPosY() - 8 * i) && BattleScreen.sightLineColor(target, getPosX() - 8 * i, getPosY() - 8 * i) == 0x00FF00) {
                    executeOrder(engaged ? ORDER_MOVE_TO : ORDER_MOVE_QUIET, getPosX() - 8 * i, getPosY() - 8 * i);
                    return;
                }
                if (MapView.isOnScreen(getPosX(), getPosY() + 8 * i) && BattleScreen.sightLineColor(target, getPosX(), getPosY() + 8 * i) == 0x00FF00) {
                    executeOrder(engaged ? ORDER_MOVE_TO : ORDER_MOVE_QUIET, getPosX(), getPosY() + 8 * i);
                    return;
                }
                if (MapView.isOnScreen(getPosX(), getPosY() - 8 * i) && BattleScreen.sightLineColor(target, getPosX(), getPosY() - 8 * i) == 0x00FF00) {
                    executeOrder(engaged ? ORDER_MOVE_TO : ORDER_MOVE_QUIET, getPosX(), getPosY() - 8 * i);
                    return;
                }
                // If all 8 rings fail, no order is issued and the unit keeps its current one.
                System.out.println("Unit.executeAttackUnit(): tested positions " + i);
            }
        } else {
            this.target = target;
            executeOrder(ORDER_TARGET, target.getPosX(), target.getPosY());
            System.out.println("Unit.executeAttackUnit..good LOS to allied " + target.getTypeName());
        }
    }
}
