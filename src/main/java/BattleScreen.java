/*
 * Runs one battle mission on a MIDP Canvas. The constructor loads the shared sprite images once,
 * builds the MapView and places each side's units and victory points for the chosen mission.
 * startGame then launches a thread whose run loop advances updateGame at most once per frameMillis
 * and repaints on every pass. Each update ticks every live unit, lets enemy units think on a
 * per-type schedule, hands victory points to whichever side alone stands near them, and ends the
 * battle when one side owns none or every player unit is destroyed. paint draws the scrolled map,
 * units, aim line, HUD, status panel and minimap, or the debrief once a side has won, while
 * keyPressed drives unit selection, the order menu and the aiming cursor. Nearly all state is
 * static, static helpers such as threatScore, bestTarget and findUnit read the two unit lists, and
 * the file ends with 16-fraction-bit fixed-point arithmetic and trigonometry.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own game-loop Runnable and soft-key listener. Most of its state is static and
 * outlives the instance, which is why the constructor resets every flag before a new battle
 * starts.
 */
final class BattleScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Canvas size captured once in the constructor. The bottom PANEL_HEIGHT pixels hold the status
     * panel and the rest shows the map.
     */
    static int screenHeight;

    static int screenWidth;

    /**
     * Mission number 0 to 5, used by setupScenario to pick the layout and by drawDebrief to index
     * debriefTexts and choose the medal.
     */
    static int missionIndex;

    /**
     * Sprite sheets loaded once and handed to every Unit that setupScenario creates; releaseImages
     * drops the unit sheets so that the next constructor reloads them.
     */
    static Image tankImage;

    static Image infantryImage;

    static Image antitankImage;

    static Image mgunImage;

    /**
     * Strip of 16-pixel aim cursor frames; drawAim shows the frame selected by rangeBand.
     */
    static Image cursorImage;

    static MapView mapView;

    /**
     * Strip of 12-pixel flag frames, one for each victoryOwner value, also used on the debrief.
     */
    static Image flagsImage;

    static Image unitIconsImage;

    /**
     * Drawn beside the order menu panel in drawHud.
     */
    static Image radioImage;

    /**
     * Map-pixel positions of the victory points, kept parallel to victoryY, victoryNames and
     * victoryOwner by setupScenario.
     */
    static int[] victoryX;

    static int[] victoryY;

    static String[] victoryNames;

    /**
     * 0 while the player's side holds a point and 1 while the enemy does. updateVictoryPoints
     * flips the entries, and updateGame decides the winner from them.
     */
    static int[] victoryOwner;

    /**
     * Width of the status panel background; the constructor sets it to the full screen width.
     */
    static int panelWidth;

    /**
     * While set, run skips updateGame but still repaints and refreshes the range band.
     */
    static boolean paused;

    /**
     * Raised by updateGame, surrender or a menu key. It ends the run loop and switches paint to
     * the defeat debrief.
     */
    private static boolean axisVictory = false;

    static boolean running = true;

    /**
     * Aim cursor position in map pixels. It starts at the centre of the view when aiming begins,
     * and scrollMap moves it 8 pixels per step.
     */
    static int targetX;

    static int targetY;

    /**
     * The status panel is painted only while this is set, and the minimap then or every 8 ticks;
     * paint clears it at the end of each frame.
     */
    static boolean needsRedraw = true;

    /**
     * 0 when no engaged enemy is under the cursor, otherwise 1 to 3 from updateRangeBand. It picks
     * the horizontal frame of cursorImage.
     */
    static int rangeBand = 0;

    /**
     * Strip of 19-pixel medal frames picked in drawDebrief.
     */
    static Image medalsImage;

    /**
     * One 26-pixel picture per unit type, shown at the left of the status panel.
     */
    static Image unitTypeImage;

    private static Image ammoIcon;

    /**
     * Side 1 units; threatScore and bestTarget treat them as the opponents of side 0.
     */
    static Vector enemyUnits;

    /**
     * Player unit that the HUD and orders refer to. It is null until the first star press, is not
     * cleared again during a battle, and may point at a destroyed unit.
     */
    static Unit selectedUnit;

    /**
     * Order being aimed, one of the Unit.ORDER_ constants, or -1 when no order is pending.
     */
    static int orderType = -1;

    static int paintCount = 0;

    /**
     * Number of game updates so far. Every periodic task is scheduled by taking it modulo a fixed
     * count.
     */
    static int tick = 0;

    static Mid midlet;

    /**
     * Set by an arrow press and cleared by any key release. While it is set, each paint scrolls
     * once in arrowGameAction's direction, so holding the key scrolls continuously.
     */
    private static boolean keyHeld = false;

    private static int arrowGameAction;

    /**
     * updateGame runs only when more than this many milliseconds have passed since the last
     * update, so 30 ticks take at least about one second.
     */
    private long frameMillis = 33L;
    private long startTime = System.currentTimeMillis();

    /**
     * Side 0 units, the player's. Their list order also sets the order of the HUD icons and of
     * unit cycling.
     */
    static Vector ownUnits;

    /**
     * True while the order menu is open; keyPressed then reads the digit keys as menu choices.
     */
    private static boolean chooseActionOn = false;

    /**
     * True while the player is steering the cursor to give orderType a destination or target.
     */
    private static boolean aiming = false;

    private static boolean alliedVictory = false;

    private static StringBuffer textBuffer = new StringBuffer(10);

    /**
     * Shared generator behind randomBelow and randomRange, so starting positions differ from one
     * battle to the next.
     */
    static Random random = new Random();

    /**
     * Win messages indexed directly by missionIndex, one for each of the missions 0 to 5.
     */
    private final static String[] debriefTexts = {
        "well done son. you will now take command of the upcoming battles to take our forces from d-day to berlin.",
        "good job. despite our paratroops being scattered all over normandy, we have come out on top thanks to your efforts.",
        "nice work. the path is now open to move into france and liberate paris.",
        "despite your huge efforts at arnhem, operation market garden has proved to be 'a bridge too far'. we must regroup.",
        "brilliant effort commander! good to see you're still alive...the wermacht is a broken force. time to finish the job.",
        "your skills as a commander are unparalleled. allied forces will soon be rolling into berlin thanks to you.",
    };

    /**
     * Pool of place names that setupScenario indexes when it fills victoryNames.
     */
    static final String[] locationNames = {
        "farm",
        "hedges",
        "woods",
        "crossroads",
        "road",
        "church",
        "town",
        "suburbs",
        "guard house",
        "bridge ramp",
        "treeline",
        "outcrop",
        "cabins",
        "fields",
        "bridge",
    };

    private static boolean confirmingExit = false;

    // one degree in fixed point radians
    public static final int ONE_DEGREE = fixedDiv(BattleScreen.ONE_PI, intToFixed(180));

    /**
     * Both soft commands are added in the constructor and removed by run once the loop ends.
     */
    private static final Command surrenderCommand = new Command("Surrender", Command.SCREEN, 1);

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);

    /**
     * Starts the loop thread only if this instance has never created one, resetting running and
     * paused first.
     */
    void startGame() {
        if (null == gameThread) {
            running = true;
            paused = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Requests a garbage collection on entering pause, while the update loop is idle.
     */
    private void togglePause() {
        paused = !paused;
        if (paused) {
            System.gc();
        }
    }

    /**
     * The run loop notices this on its next check, plays no music and removes the commands.
     */
    void stopGame() {
        running = false;
    }

    // returns 0 when the line of sight is blocked by hedges
    static int sightLineColor(final Unit unit, final int targetX, final int targetY) {
        // The trace starts at the unit's position offset by half its sprite size.
        final int sx = unit.getPosX() + (unit.spriteWidth / 2);
        final int sy = unit.getPosY() + (unit.spriteHeight / 2);

        final int dx = targetX - sx;
        final int dy = targetY - sy;

        // Plain pixel distance from the integer square root. For example, dx 30 and dy 40 give 50,
        // so the samples fall at 8, 16, 24 and 32 pixels and stop 16 short of the target.
        int length = fixedSqrt((dy * dy) + (dx * dx));
        // Terrain category of the shooter's own tile, compared with each sample below.
        final int fromCategory = MapView.tileCategory[MapView.tileAt(sx, sy)];
        int color = 0xFF00;
        // Static flag that drawAim reads after this call to show the can't-see warning.
        cannotSee = false;

        // A unit in a trench starts 16 pixels out rather than 8, skipping more nearby tiles. When
        // length is 24 or less no sample is taken and the line stays bright; a zero length never
        // reaches the division.
        for (int l = unit.inTrench ? 16 : 8; l < length - 16; l += 8) {
            final int tile = MapView.tileAt(sx + ((dx * l) / length), sy + ((dy * l) / length));

            // Tile numbers 16 to 20 block sight completely, and the trace stops at the first one
            // found.
            if ((tile >= 16) && (tile <= 20)) {
                cannotSee = true;
                return 0;
            }

            // A sampled tile of higher category than the shooter's only dims the line to darker
            // green; it does not block the shot.
            if ((MapView.tileCategory[tile] - fromCategory) > 0) {
                color = 0x9900;
            }
        }
        return color;
    }

    /**
     * A point changes hands when a live unit of the side not holding it is within 40 pixels and no
     * live unit of the holder is. Contested or unvisited points keep their owner.
     */
    private void updateVictoryPoints() {

        for (int l = 0; l < victoryOwner.length; ++l) {
            boolean vicPointWillChangeOwner = false;

            // Owner 1 is the enemy, so the player's units are the challengers in this branch.
            if (victoryOwner[l] == 1) {
                final Enumeration e = ownUnits.elements();

                while (e.hasMoreElements()) {
                    final Unit u = (Unit) e.nextElement();

                    if (!u.destroyed && (u.distanceTo(victoryX[l], victoryY[l]) < 40)) {
                        vicPointWillChangeOwner = true;

                        // Any live defender within 40 pixels cancels the capture. Every challenger
                        // is checked against the same defenders, so the flag ends true only when
                        // no defender is near.
                        final Enumeration opponents = enemyUnits.elements();

                        while (opponents.hasMoreElements()) {
                            final Unit opponent = (Unit) opponents.nextElement();

                            if (!opponent.destroyed && (opponent.distanceTo(victoryX[l], victoryY[l]) < 40)) {
                                vicPointWillChangeOwner = false;
                                System.out.println("no change in vic pt " + l);
                            }
                        }
                    }
                }
            } else {
                final Enumeration e = enemyUnits.elements();

                while (e.hasMoreElements()) {
                    final Unit u = (Unit) e.nextElement();

                    if (!u.destroyed && (u.distanceTo(victoryX[l], victoryY[l]) < 40)) {
                        vicPointWillChangeOwner = true;

                        final Enumeration opponents = ownUnits.elements();

                        while (opponents.hasMoreElements()) {
                            final Unit opponent = (Unit) opponents.nextElement();

                            if (!opponent.destroyed && (opponent.distanceTo(victoryX[l], victoryY[l]) < 40)) {
                                vicPointWillChangeOwner = false;
                                System.out.println("---------------->> no change in vic pt " + l);
                            }
                        }
                    }
                }
            }

            if (vicPointWillChangeOwner) {
                // Both directions share this toggle, which works because owners only take the
                // values 0 and 1.
                if (victoryOwner[l] == 0) {
                    victoryOwner[l] = 1;
                    System.out.println("AXIS TOOK A VICTORY PT");
                } else {
                    victoryOwner[l] = 0;
                }
            }
        }
    }

    /**
     * Nulling infantryImage makes the next constructor load every sheet again; the cursor, flag,
     * medal and panel images stay in memory meanwhile.
     */
    public void releaseImages() {
        infantryImage = null;
        antitankImage = null;
        tankImage = null;
        mgunImage = null;
        radioImage = null;
    }

    BattleScreen(final Mid mid, int missionIndex) {
        // Images load only when infantryImage is null, so they persist across battles. They must
        // exist before setupScenario because each Unit receives its sheet.
        if (null == infantryImage) {
            try {
                infantryImage = Image.createImage("/infantry.png");
                antitankImage = Image.createImage("/antitank.png");
                tankImage = Image.createImage("/tank.png");
                mgunImage = Image.createImage("/mgun.png");
                cursorImage = Image.createImage("/cursor.png");
                flagsImage = Image.createImage("/flags.png");
                unitIconsImage = Image.createImage("/unitIcons.png");
                medalsImage = Image.createImage("/m.png");
                unitTypeImage = Image.createImage("/p.png");
                radioImage = Image.createImage("/radioguy.png");
                ammoIcon = Image.createImage("/y.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        midlet = mid;
        // Surrender and Exit soft keys, both handled in commandAction.
        addCommand(surrenderCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        BattleScreen.missionIndex = missionIndex;

        // Read once; all layout in paint, scrollMap and the draw helpers derives from these static
        // values.
        screenWidth = getWidth();
        screenHeight = getHeight();

        System.out.println("sceensize = " + screenWidth + "x" + screenHeight);

        ownUnits = new Vector(2);
        enemyUnits = new Vector(2);

        tick = 0;
        paintCount = 0;

        paintCount = 0;
        // MapView is built before the units are placed, and the minimap is built after them.
        mapView = new MapView(this, missionIndex);
        setupScenario(missionIndex);

        mapView.buildMinimap();


        // The status panel spans the whole screen width.
        panelWidth = screenWidth;

        // Static battle state carries over from the previous battle unless it is reset here,
        // including the victory flags that the run loop tests.
        running = true;
        paused = false;
        tick = 0;
        paintCount = 0;
        alliedVictory = false;
        axisVictory = false;
        selectedUnit = null;
        rangeBand = 0;
        orderType = -1;
        keyHeld = false;
        chooseActionOn = false;
        aiming = false;
        confirmingExit = false;
        needsRedraw = true;
    }

    // side 0 is the player's, side 1 the enemy's
    private void setupScenario(final int missionIndex) {
        Unit u;
        // Each case sets the victory points and their starting owners, then adds units at a fixed
        // position or at one drawn by randomRange inside a rectangle. A mission number outside 0
        // to 5 adds no units and keeps the victory arrays from before.
        switch (missionIndex) {
            case 5:
                BattleScreen.victoryX = new int[]{90, 200, 290};
                BattleScreen.victoryY = new int[]{135, 65, 195};
                // The player starts holding only the first of the three points.
                BattleScreen.victoryOwner = new int[]{0, 1, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[13],
                    BattleScreen.locationNames[14],
                    BattleScreen.locationNames[2],
                };

                // Player tanks appear at x 60 to 139 and y 130 to 249, because randomRange never
                // returns its upper bound.
                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(130, 250));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(130, 250));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(130, 250));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(130, 250));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 2, this);
                u.setPosition(randomRange(300, 360), randomRange(80, 300));
                // Enemy tanks draw from row 4 of the shared tank sheet.
                u.spriteRow = 4;

                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 2, this);
                u.setPosition(randomRange(300, 360), randomRange(80, 300));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 2, this);
                u.setPosition(randomRange(300, 360), randomRange(80, 300));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 2, this);
                u.setPosition(randomRange(300, 360), randomRange(80, 300));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                break;
            case 4:
                BattleScreen.victoryX = new int[]{90, 200, 290};
                BattleScreen.victoryY = new int[]{135, 65, 195};
                // In this mission the player starts with two of the three points.
                BattleScreen.victoryOwner = new int[]{0, 0, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[10],
                    BattleScreen.locationNames[11],
                    BattleScreen.locationNames[12],
                };

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 2, this);
                u.setPosition(randomRange(60, 220), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(60, 220), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.ANTI_TANK, antitankImage, 12, 12, 0, 2, this);
                u.setPosition(randomRange(60, 220), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                // Fixed spot for the player's tank; the infantry and anti-tank units around it are
                // scattered at random.
                u.setPosition(80, 85);
                ownUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 0, 2, this);
                u.setPosition(90, 120);
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 0, this);
                u.setPosition(randomRange(300, 360), randomRange(30, 80));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 0, this);
                u.setPosition(randomRange(300, 360), randomRange(30, 80));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(randomRange(260, 340), randomRange(130, 225));
                enemyUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(randomRange(260, 340), randomRange(130, 225));
                enemyUnits.addElement(u);
                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(randomRange(260, 340), randomRange(130, 225));
                enemyUnits.addElement(u);
                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 1, 1, this);
                u.setPosition(275, 195);
                enemyUnits.addElement(u);

                break;
            case 3:

                BattleScreen.victoryX = new int[]{145, 200, 300};
                BattleScreen.victoryY = new int[]{170, 45, 80};
                // The player begins with only the first point, and the enemy machine gun and
                // infantry sit near the other two.
                BattleScreen.victoryOwner = new int[]{0, 1, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[1],
                    BattleScreen.locationNames[8],
                    BattleScreen.locationNames[9],
                };

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 2, this);
                u.setPosition(randomRange(60, 140), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 2, this);
                u.setPosition(randomRange(60, 140), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.ANTI_TANK, antitankImage, 12, 12, 0, 1, this);
                u.setPosition(randomRange(60, 140), randomRange(30, 220));
                ownUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 0, 1, this);
                u.setPosition(80, 85);
                ownUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 1, 1, this);
                u.setPosition(262, 75);
                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 2, this);
                u.setPosition(randomRange(310, 350), randomRange(50, 120));
                u.spriteRow = 4;

                enemyUnits.addElement(u);

                u = new Unit(Unit.ANTI_TANK, antitankImage, 12, 12, 1, 0, this);
                u.setPosition(260, randomRange(100, 120));
                enemyUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(260, 100);
                enemyUnits.addElement(u);

                break;

            case 2:

                BattleScreen.victoryX = new int[]{60, 185, 335};
                BattleScreen.victoryY = new int[]{100, 130, 200};
                // The player holds the first point; the enemy holds the other two, with a machine
                // gun placed beside the third.
                BattleScreen.victoryOwner = new int[]{0, 1, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[5],
                    BattleScreen.locationNames[6],
                    BattleScreen.locationNames[7],
                };


                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(15, 50), randomRange(170, 210));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(15, 50), randomRange(60, 110));
                ownUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 0, 1, this);
                u.setPosition(75, 90);
                ownUnits.addElement(u);

                u = new Unit(Unit.ANTI_TANK, antitankImage, 12, 12, 0, 2, this);
                u.setPosition(randomRange(10, 80), randomRange(20, 240));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(135, 150);
                enemyUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 1, this);
                u.setPosition(135, 100);
                enemyUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 1, 0, this);
                u.setPosition(325, 210);
                enemyUnits.addElement(u);

                u = new Unit(Unit.TANK, tankImage, 19, 13, 1, 1, this);
                u.setPosition(randomRange(200, 280), randomRange(180, 230));
                u.spriteRow = 4;
                enemyUnits.addElement(u);

                break;
            case 1:

                BattleScreen.victoryX = new int[]{30, 250, 345};
                BattleScreen.victoryY = new int[]{130, 135, 165};
                // Same starting split as the other three-point missions: the first point is the
                // player's.
                BattleScreen.victoryOwner = new int[]{0, 1, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[2],
                    BattleScreen.locationNames[3],
                    BattleScreen.locationNames[4],
                };


                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(20, 50), randomRange(120, 170));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 2, this);
                u.setPosition(randomRange(90, 110), randomRange(30, 45));
                ownUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 0, 1, this);
                u.setPosition(randomRange(50, 90), randomRange(170, 210));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 2, this);
                u.setPosition(randomRange(175, 185), randomRange(140, 225));
                enemyUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 1, 1, this);
                u.setPosition(260, 120);
                enemyUnits.addElement(u);
                break;
            case 0:
                // Only two points here, so drawDebrief's location list and the win test see two
                // entries.
                BattleScreen.victoryX = new int[]{25, 180};
                BattleScreen.victoryY = new int[]{150, 70};
                BattleScreen.victoryOwner = new int[]{0, 1};
                BattleScreen.victoryNames = new String[]{
                    BattleScreen.locationNames[0],
                    BattleScreen.locationNames[1],
                };


                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 0, 1, this);
                u.setPosition(randomRange(10, 50), randomRange(100, 150));
                ownUnits.addElement(u);

                u = new Unit(Unit.MGUN, mgunImage, 12, 12, 0, 1, this);
                u.setPosition(randomRange(10, 50), randomRange(50, 100));
                ownUnits.addElement(u);

                u = new Unit(Unit.INFANTRY, infantryImage, 16, 16, 1, 0, this);
                u.setPosition(randomRange(160, 220), randomRange(50, 100));
                enemyUnits.addElement(u);

                break;
            default:
                break;
        }

        // Requests a collection after the many unit objects have been built.
        System.gc();

    }

    public void run() {
        // Time of the last update, compared with frameMillis to pace the ticks.
        long lastTime = System.currentTimeMillis();//gets the system time

        // Game loop.
        while (running && !alliedVictory && !axisVictory) {
            long currentTime;
            try {
                // Each pass updates at most once per frameMillis but repaints on every pass. An
                // exception inside a pass is printed, and the loop goes on.
                if(!paused){
                currentTime = System.currentTimeMillis();
                    if ((currentTime - lastTime) > frameMillis) {

                            lastTime= currentTime;
                            updateGame();
                        }
                }

                // The range band is refreshed on every pass, even while paused, so the cursor
                // frame follows the cursor.
                if (aiming && ((BattleScreen.orderType == Unit.ORDER_TARGET) || BattleScreen.orderType == Unit.ORDER_ASSAULT)) {
                    Unit targetUnit = unitAtCursor(1);

                    // Only an engaged enemy under the cursor gives a band; otherwise the neutral
                    // frame 0 is shown.
                    if ((targetUnit != null) && targetUnit.engaged) {
                        updateRangeBand();

                    } else {
                        rangeBand = 0;

                    }

                }

                repaint();
                serviceRepaints();
                Thread.yield();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        System.out.println(this + ".run() exiting run loop");
        // Victory and defeat each play their own tune once the loop has stopped.
        if (alliedVictory) {
            Mid.playMidi("/march.mid", 1);

        }
        if (axisVictory) {
            Mid.playMidi("/lastpost.mid", 1);

        }

        // With the commands removed, the final repaint leaves the debrief up until keyPressed sees
        // key 5.
        removeCommand(surrenderCommand);
        removeCommand(exitCommand);
        repaint();

    }
    /**
     * Non-null after startGame, which blocks a second start on the same instance.
     */
    Thread gameThread;

    /**
     * Carries the blocked-sight result of the latest sightLineColor call over to drawAim.
     */
    private static boolean cannotSee = false;

    private void updateGame() {
        // Ticks advance only here, so pausing also freezes every tick-based schedule.
        tick++;

        updateUnits();

        // The panels are redrawn every 30 ticks, victory points can change hands every 150 and the
        // end test runs every 90. A capture at tick 150 is first judged at tick 180.
        if (0 == (tick % 30)) {
            BattleScreen.needsRedraw = true;
        }

        if ((tick % 150) == 0) {
            updateVictoryPoints();
        }

        if ((tick % 90) == 0) {
            // Both flags start true, and each point clears the flag of the side that does not own
            // it. A point owned by 1 denies the player a win, and one owned by 0 denies the enemy.
            BattleScreen.alliedVictory = true;
            BattleScreen.axisVictory = true;

            for (int l = 0; l < BattleScreen.victoryOwner.length; ++l) {
                if (BattleScreen.victoryOwner[l] == 1) {
                    BattleScreen.alliedVictory = false;
                } else {
                    BattleScreen.axisVictory = false;
                }
            }

            // Losing every player unit is a defeat even while the player still holds points.
            if (allUnitsDestroyed()) {
                BattleScreen.axisVictory = true;
            }

            // Stopping here lets run fall out of its loop and play the matching tune.
            if (BattleScreen.alliedVictory || BattleScreen.axisVictory) {
                running = false;
            }
        }
    }

    /**
     * True when every player unit is destroyed, and also for an empty list; enemy losses are never
     * counted here.
     */
    boolean allUnitsDestroyed() {
        for (int l = 0; l < ownUnits.size(); ++l) {
            if (!((Unit) ownUnits.elementAt(l)).destroyed) {
                return false;
            }
        }
        return true;
    }

    public void paint(Graphics g) {
        try {
            // Scrolling is applied here, once per frame, so its speed follows the repaint rate
            // rather than key repeat.
            paintCount++;

            if (keyHeld) {
                scrollMap(arrowGameAction);
            }

            // The debrief takes over the whole screen, including the panel area.
            if (alliedVictory || axisVictory) {
                g.setClip(0, 0, getWidth(), getHeight());
                drawDebrief(g, alliedVictory);
            } else {
                // --- main panel
                g.setClip(0, 0, screenWidth, screenHeight - BattleScreen.PANEL_HEIGHT);
                // The draw order sets the layering: map first, then the selection box, units, aim
                // line and HUD on top.
                mapView.updateAndPaint(g);
                drawSelection(g);
                drawUnits(g);
                drawAim(g);
                drawHud(g);

                // --- info panel

                final int py = screenHeight - BattleScreen.PANEL_HEIGHT;
                // The panel and minimap are clipped to the bottom strip, below the map view.
                final int px = 0;

                g.setClip(px, py, screenWidth, BattleScreen.PANEL_HEIGHT);

                // The panel is not cleared between frames, so it is painted only when needsRedraw
                // marks its content as changed.
                if (needsRedraw) {
                    drawStatusPanel(g, px, py);
                }

                // --- minimap
                if (needsRedraw || (0 == (tick % 8))) {
                    // The minimap is refreshed every 8 ticks so that unit dots move even when
                    // nothing else changed.
                    g.setClip(px, py, screenWidth, BattleScreen.PANEL_HEIGHT);
                    drawMinimap(g, screenWidth - MapView.minimapWidth - 1, py + 2);
                }
            }

            // Cleared after the frame, so one request redraws the panels exactly once.
            needsRedraw = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Height in pixels of the status strip at the bottom of the screen.
     */
    private final static int PANEL_HEIGHT = 30;

    /**
     * Map pixels are scaled to minimap pixels by multiplying before dividing. For example, with a
     * 360-pixel map and a 40-pixel-wide minimap, x 180 lands at 20.
     */
    private void drawMinimap(final Graphics g, final int tx, final int ty) {
        g.translate(tx, ty);
        g.drawImage(MapView.minimap, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFF0000);

        final Enumeration enemies = enemyUnits.elements();

        while (enemies.hasMoreElements()) {
            final Unit u = (Unit) enemies.nextElement();

            // Enemies appear only once engaged, matching their visibility in drawUnits.
            if (u.engaged && !u.destroyed) {
                g.fillRect(u.getPosX() * MapView.minimapWidth / MapView.mapPixelWidth,
                        u.getPosY() * MapView.minimapHeight / MapView.mapPixelHeight, 3, 3);
            }
        }

        final Enumeration e = ownUnits.elements();

        while (e.hasMoreElements()) {
            final Unit u = (Unit) e.nextElement();

            if (!u.destroyed) {
                // A unit with a running text timer blinks between white and blue, switching every
                // 8 ticks.
                g.setColor(((u.textTimer > 0) && (0 != ((tick / 8) % 2))) ? 0xFFFFFF : 0x0000FF);
                g.fillRect(u.getPosX() * MapView.minimapWidth / MapView.mapPixelWidth,
                        u.getPosY() * MapView.minimapHeight / MapView.mapPixelHeight, 3, 3);
            }
        }
        // The translation is undone so later drawing uses screen coordinates again.
        g.translate(-tx, -ty);
    }

    /**
     * mapView.targetX and targetY hold the negated map coordinate of the view's top-left corner,
     * so adding 8 moves the view toward the left or top of the map. While aiming, the arrow moves
     * the cursor instead, and the view follows only once the cursor comes within 20 pixels of the
     * visible edge. The return value reports whether the action was an arrow.
     */
    private boolean scrollMap(final int arrowGameAction) {
        if (arrowGameAction == Canvas.LEFT) {
            if (aiming && (targetX > 8)) {
                targetX -= 8;

                if (targetX <= (-mapView.targetX + 20)) {
                    mapView.targetX += 8;
                }
            } else {
                // Free scrolling stops at the map edges: the offset stays between 0 and map size
                // minus view size.
                if (-mapView.targetX > 0) {
                    mapView.targetX += 8;
                }
            }
            return true;
        } else if (arrowGameAction == Canvas.RIGHT) {
            if (aiming && (targetX < (MapView.mapPixelWidth - 8))) {
                targetX += 8;

                if (targetX >= (-mapView.targetX + (screenWidth - 20))) {
                    mapView.targetX -= 8;
                }
            } else {
                if (-mapView.targetX < (MapView.mapPixelWidth - BattleScreen.screenWidth)) {
                    mapView.targetX -= 8;
                }
            }
            return true;
        } else if (arrowGameAction == Canvas.UP) {
            if (aiming && (targetY > 8)) {
                targetY -= 8;

                if (targetY <= (-mapView.targetY + 20)) {
                    mapView.targetY += 8;
                }
            } else {
                if (-mapView.targetY > 0) {
                    mapView.targetY += 8;
                }
            }
            return true;
        } else if (arrowGameAction == Canvas.DOWN) {
            // The cursor stops 12 pixels above the bottom map edge, against 8 pixels on the other
            // sides.
            if (aiming && (targetY < (MapView.mapPixelHeight - 12))) {
                targetY += 8;

                if (targetY >= (-mapView.targetY + ((screenHeight - BattleScreen.PANEL_HEIGHT) - 20))) {
                    mapView.targetY -= 8;
                }
            } else {
                // The visible map height excludes the status panel, so the view can scroll
                // PANEL_HEIGHT further down than the raw screen height allows.
                if (-mapView.targetY < (MapView.mapPixelHeight - BattleScreen.screenHeight + BattleScreen.PANEL_HEIGHT)) {
                    mapView.targetY -= 8;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keys are handled in three modes, checked in this order: debrief, open order menu, then
     * normal play. In normal play the arrows are caught before the aiming keys are looked at.
     */
    public void keyPressed(final int keyCode) {
        final int gameAction = getGameAction(keyCode);

        if ((alliedVictory || axisVictory)) {
            // On the debrief, key 5 tears down the battle and reports the mission, the win flag
            // and 6 to the midlet.
            if (keyCode == Canvas.KEY_NUM5) {
                stopGame();

                Mid.stopMidi();
                serviceRepaints();

                mapView.dispose();

                midlet.onLevelEnd(BattleScreen.missionIndex,
                        alliedVictory, 6);

                return;
            }
        }

        // The menu only opens while a unit is selected, so selectedUnit is non-null in this
        // branch.
        if (chooseActionOn) {
            System.out.println(this + ".keyPressed() chooseActionOn=" + chooseActionOn);
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    chooseActionOn = false;
                    break;
                case Canvas.KEY_NUM1:
                    if (selectedUnit.destroyed) {
                        return;
                    }
                    // Orders 1 to 4 need a point, so they start aiming with the cursor at the
                    // centre of the view in map pixels. For example, on a 176-pixel-wide screen
                    // with mapView.targetX at -100, the cursor starts at map x 188.
                    BattleScreen.orderType = Unit.ORDER_TARGET;
                    aiming = true;
                    targetX = (screenWidth / 2) - mapView.targetX;
                    targetY = (screenHeight / 2) - mapView.targetY;

                    chooseActionOn = !chooseActionOn;

                    break;
                case Canvas.KEY_NUM2:
                    if (selectedUnit.destroyed) {
                        return;
                    }
                    BattleScreen.orderType = Unit.ORDER_MOVE_TO;
                    aiming = true;
                    targetX = (screenWidth / 2) - mapView.targetX;
                    targetY = (screenHeight / 2) - mapView.targetY;

                    chooseActionOn = !chooseActionOn;
                    break;

                case Canvas.KEY_NUM3:
                    if (selectedUnit.destroyed) {
                        return;
                    }
                    BattleScreen.orderType = Unit.ORDER_MOVE_QUIET;
                    aiming = true;
                    targetX = (screenWidth / 2) - mapView.targetX;
                    targetY = (screenHeight / 2) - mapView.targetY;

                    chooseActionOn = !chooseActionOn;

                    break;
                case Canvas.KEY_NUM4:
                    if (selectedUnit.destroyed) {
                        return;
                    }
                    BattleScreen.orderType = Unit.ORDER_ASSAULT;
                    aiming = true;
                    targetX = (screenWidth / 2) - mapView.targetX;
                    targetY = (screenHeight / 2) - mapView.targetY;

                    chooseActionOn = !chooseActionOn;

                    break;
                case Canvas.KEY_NUM5:
                    if (selectedUnit.destroyed) {
                        return;
                    }
                    // Hold needs no point, so it runs at once with whatever cursor coordinates are
                    // current.
                    BattleScreen.orderType = Unit.ORDER_HOLD;

                    chooseActionOn = !chooseActionOn;
                    selectedUnit.executeOrder(orderType, targetX, targetY);

                    break;

                // debug shortcuts
                case  Canvas.KEY_NUM6:
                    // Setting a victory flag ends the run loop at its next check and shows the
                    // matching debrief.
                    alliedVictory = true;
                    break;

                 case  Canvas.KEY_NUM7:
                    axisVictory = true;
                    break;

                case  Canvas.KEY_NUM8:
                     // Marks the last campaign mission as reached and saves it.
                     Mid.savedLevel =  CampaignCanvas.missionNames.length - 1;
                      Mid.saveLevel();
                    break;

                case Canvas.KEY_POUND:
                    togglePause();

                    break;
                default:
                    break;
            }
        } else {
            // Arrows only set keyHeld here. The cursor or the view then moves during the following
            // paints through scrollMap.
            if (gameAction == Canvas.LEFT ||
                    gameAction == Canvas.DOWN ||
                    gameAction == Canvas.RIGHT ||
                    gameAction == Canvas.UP) {

                keyHeld = true;

                arrowGameAction = gameAction;
            } else if (aiming) {
                if (Canvas.KEY_NUM0 == keyCode) {
                    aiming = false;
                } else if (KEY_POUND == keyCode) {
                    togglePause();

                } else if ((KEY_NUM5 == keyCode) || (FIRE == gameAction)) {
                    // FIRE is mapped onto key 5.
                    switch ((FIRE == gameAction) ? Canvas.KEY_NUM5 : keyCode) {
                        case Canvas.KEY_POUND:
                            togglePause();
                            break;

                        case Canvas.KEY_NUM0:
                            aiming = false;
                            break;

                        case Canvas.KEY_NUM5:
                            // An attack order is issued only with a clear sight line and the point
                            // inside attack range. Otherwise the press just ends aiming and the
                            // order is dropped.
                            if (((orderType == Unit.ORDER_TARGET) || (orderType == Unit.ORDER_ASSAULT)) &&
                                    (0 != sightLineColor(selectedUnit, targetX, targetY)) &&
                                    (selectedUnit.distanceTo(targetX, targetY) < Unit.attackRanges[selectedUnit.type])) {
                                selectedUnit.executeOrder(orderType, targetX, targetY);
                                // The enemy under the cursor becomes the target, or null when the
                                // cursor rests on empty ground.
                                selectedUnit.target = unitAtCursor(1);
                            } else if ((orderType != Unit.ORDER_TARGET) && (orderType != Unit.ORDER_ASSAULT)) {
                                selectedUnit.executeOrder(orderType, targetX, targetY);
                            }

                            // Whether or not an order was issued, aiming ends and the pending
                            // order is cleared.
                            aiming = false;
                            orderType = -1;
                            break;

                        default:
                            break;
                    }
                }
            } else {
                switch (keyCode) {

                    // toggle units
                    case Canvas.KEY_STAR:
                        // Star cycles through all player units, destroyed ones included, wrapping
                        // back to the first.
                        selectNextUnit(true);

                        break;

                    // ---------------------------------------------------
                    case Canvas.KEY_NUM0:
                        if (selectedUnit != null) {
                            // --- orders
                            System.out.println("unit selected");
                            // Key 0 toggles the order menu and cancels any aiming.
                            chooseActionOn = !chooseActionOn;
                            aiming = false;
                        }
                        break;

                    // ---------------------------------------------------
                    case Canvas.KEY_POUND:
                        togglePause();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Any release stops scrolling, even the release of a non-arrow key while an arrow is still
        // held down.
        keyHeld = false;
    }

    private void updateUnits() {
        // Destroyed units are skipped, and the player's units tick before the enemy's.
        for (int l = 0; l < ownUnits.size(); ++l) {
            final Unit u = (Unit) ownUnits.elementAt(l);

            if (!u.destroyed) {
                u.tick(tick);
            }
        }

        for (int l = 0; l < enemyUnits.size(); ++l) {
            final Unit u = (Unit) enemyUnits.elementAt(l);

            if (!u.destroyed) {
                u.tick(tick);

                // Only enemy units think, each with a period of its type's thinkDelays entry times
                // 30 ticks. A delay of 2 makes think run at ticks 60, 120 and so on.
                if (0 == (tick % (Unit.thinkDelays[u.type] * 30))) {
                    u.think();
                }
            }
        }
    }

    private void selectNextUnit(boolean wrap) {
        // Finds the selected unit in list order and moves to the one after it, wrapping to index 0
        // from the last. With nothing selected yet the first unit is taken.
        if (selectedUnit != null) {
            final Enumeration e = ownUnits.elements();

            while (e.hasMoreElements()) {
                final Unit u = (Unit) e.nextElement();

                if (u == selectedUnit) {
                    selectedUnit = (Unit) (e.hasMoreElements() ? e.nextElement()
                            : ownUnits.elementAt(0));
                }
            }
        } else {
            selectedUnit = (Unit) ownUnits.elementAt(0);
        }

        // The view then follows the new unit, and the panel is redrawn for it.
        mapView.follow(selectedUnit);

        needsRedraw = true;
    }

    /**
     * Returns the first live unit, from the player list for side 0 or the enemy list otherwise,
     * whose sprite box centred on its position strictly contains the cursor; null when none does.
     */
    private Unit unitAtCursor(final int side) {
        final Enumeration e = (side == 0) ? ownUnits.elements() : enemyUnits.elements();
        Unit u;

        while (e.hasMoreElements()) {
            u = (Unit) e.nextElement();

            if (!u.destroyed) {
                if ((targetX > u.getPosX() - (u.spriteWidth / 2)) &&
                        (targetX < u.getPosX() + (u.spriteWidth / 2)) &&
                        (targetY > u.getPosY() - (u.spriteHeight / 2)) &&
                        (targetY < u.getPosY() + (u.spriteHeight / 2))) {
                    return u;
                }
            }
        }

        return null;
    }

    /**
     * Index of the closest point held by owner. Index 0 comes back when owner holds no point at
     * all.
     */
    static int nearestVictoryPoint(final int owner, final Unit unit) {
        int nearest = 0;
        int nearestDist = Integer.MAX_VALUE;

        for (int l = 0; l < victoryOwner.length; ++l) {
            if (victoryOwner[l] == owner) {
                final int dist = unit.distanceTo(victoryX[l], victoryY[l]);

                if (dist < nearestDist) {
                    nearest = l;
                    nearestDist = dist;
                }
            }
        }
        return nearest;
    }

    // sum of the threats the opposing units pose to the given unit
    static int threatScore(final Unit unit, final boolean antiTank) {
        int total = 0;

        // Opponents of a side-1 unit are the player's units, and those of any other side are the
        // enemy list. Only engaged, live opponents count.
        for (int l = 0; l < ((unit.side == 1) ? ownUnits.size() : enemyUnits.size()); ++l) {
            final Unit other = (Unit) ((unit.side == 1) ? ownUnits : enemyUnits).elementAt(l);

            if (other.engaged && !other.destroyed) {
                // Threat falls linearly from full at distance 0 to zero at the opponent's attack
                // range and turns negative beyond it. It is scaled by the relevant power and
                // reduced by missing strength: range 100, distance 40, power 3 and strength 80
                // give 60 * 3 - 20 = 160.
                int threat = (100 - unit.distanceTo(other.getPosX(), other.getPosY()) * 100 / Unit.attackRanges[other.type])
                        * (antiTank ? Unit.antiTankPower[other.type] : Unit.antiInfantryPower[other.type])
                        - (100 - other.strength);

                // An opponent already aiming at this unit counts double, 320 in that example.
                if (unit == other.target) {
                    threat *= 2;
                }
                total += threat;
            }
        }
        return total;
    }

    // the opposing unit posing the biggest threat to the given unit
    static Unit bestTarget(final Unit unit, final boolean antiTank) {
        Unit worst = null;
        // Starting from 0 means only a positive threat can win, so null comes back when no
        // opponent scores above zero. Ties keep the earlier opponent.
        int worstThreat = 0;

        for (int l = 0; l < ((unit.side == 1) ? ownUnits.size() : enemyUnits.size()); ++l) {
            final Unit other = (Unit) ((unit.side == 1) ? ownUnits : enemyUnits).elementAt(l);

            if (other.engaged && !other.destroyed) {
                int threat = (100 - unit.distanceTo(other.getPosX(), other.getPosY()) * 100 / Unit.attackRanges[other.type])
                        * (antiTank ? Unit.antiTankPower[other.type] : Unit.antiInfantryPower[other.type])
                        - (100 - other.strength);

                if (unit == other.target) {
                    threat *= 2;
                }

                if (threat > worstThreat) {
                    worstThreat = threat;
                    worst = other;
                }
            }
        }
        return worst;
    }

    private void updateRangeBand() {
        // With an attack range of 90, distances under 60 give band 1, 60 to 89 give band 2, and 90
        // or more give band 3. Integer division rounds 2 * range / 3 down.
        final int distance = selectedUnit.distanceTo(targetX, targetY);

        if (distance < (2 * Unit.attackRanges[selectedUnit.type] / 3)) {
            rangeBand = 1;
        } else if (distance < Unit.attackRanges[selectedUnit.type]) {
            rangeBand = 2;
        } else {
            rangeBand = 3;
        }
    }

    private void drawUnits(final Graphics g) {
        Unit u;

        // The clip is saved so it can be restored after the unit draw calls.
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        // Units draw in map coordinates, shifted by the scroll offset.
        g.translate(MapView.scrollX, MapView.scrollY);

        for (int i = 0; i < enemyUnits.size(); ++i) {
            u = (Unit) enemyUnits.elementAt(i);

            // Enemy sprites appear only once engaged. Fire effects are drawn for every live unit,
            // whether it is on screen or not.
            if (MapView.isOnScreen(u.getPosX(), u.getPosY())) {
                if (u.engaged) {
                    u.drawSprite(g);

                    if (!u.destroyed) {
                        u.drawHealthBar(g);
                    }
                }
            }

            if (!u.destroyed) {
                u.drawFireEffects(g);
            }
        }

        for (int i = 0; i < ownUnits.size(); ++i) {
            u = (Unit) ownUnits.elementAt(i);

            if (MapView.isOnScreen(u.getPosX(),
                    u.getPosY())) {
                u.drawSprite(g);

                if (!u.destroyed) {
                    u.drawHealthBar(g);
                }
            }

            if (!u.destroyed) {
                u.drawFireEffects(g);
            }
        }

        // Translation is reset to absolute zero, not to its value on entry.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(cx, cy, cw, ch);
    }

    private void drawSelection(final Graphics g) {
        if (selectedUnit != null) {
            // The box starts half a sprite up and left of the unit position.
            final int x = (selectedUnit.getPosX() + MapView.scrollX) - (selectedUnit.spriteWidth >> 1);
            final int y = (selectedUnit.getPosY() + MapView.scrollY) - (selectedUnit.spriteHeight >> 1);

            if (MapView.isOnScreen(selectedUnit.getPosX(), selectedUnit.getPosY())) {
                // A black copy offset one pixel down and right acts as a shadow for the white box.
                g.setColor(0x000000);
                g.drawRect(x + 1, y + 1, selectedUnit.spriteWidth, selectedUnit.spriteHeight);
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, selectedUnit.spriteWidth, selectedUnit.spriteHeight);
            }
        }
    }

    private void drawAim(final Graphics g) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        final int color = 0xCCCC99;
        if (selectedUnit != null) {
            final int x = (selectedUnit.getPosX() + MapView.scrollX) - (selectedUnit.spriteWidth >> 1);
            final int y = (selectedUnit.getPosY() + MapView.scrollY) - (selectedUnit.spriteHeight >> 1);

            g.setColor(color);
            // The circle's diameter is the unit's sightRange, centred on the sprite.
            g.drawArc(x + (selectedUnit.spriteWidth / 2) - (selectedUnit.sightRange / 2),
                    y + (selectedUnit.spriteHeight / 2) - (selectedUnit.sightRange / 2),
                    selectedUnit.sightRange, selectedUnit.sightRange, 0, 360);

            if (aiming) {
                if ((orderType == Unit.ORDER_TARGET) || (orderType == Unit.ORDER_ASSAULT)) {
                    // Attack orders colour the line with sightLineColor: bright or dark green, or
                    // black when sight is blocked. Move orders use white.
                    g.setColor(BattleScreen.sightLineColor(selectedUnit, targetX, targetY));
                } else {
                    g.setColor(0xFFFFFF);
                }

                final int distance = selectedUnit.distanceTo(targetX, targetY);

                g.drawLine(x + (selectedUnit.spriteWidth >> 1), y + (selectedUnit.spriteHeight / 2),
                        targetX + MapView.scrollX, targetY + MapView.scrollY);

                // Attack orders out of range read "too far"; every other case shows the distance
                // in the same units distanceTo returns.
                BitmapFont.drawText(g,
                        ((distance >= Unit.attackRanges[selectedUnit.type])
                        && ((Unit.ORDER_ASSAULT == BattleScreen.orderType)
                        || (Unit.ORDER_TARGET == BattleScreen.orderType)))
                        ? "too far" : distance + "m",
                        targetX + MapView.scrollX,
                        targetY + MapView.scrollY + 6,
                        0, (Graphics.TOP | Graphics.LEFT), false);


                if ((orderType == Unit.ORDER_TARGET) || (orderType == Unit.ORDER_ASSAULT)) {
                    // The clip is restored and then narrowed to a 16-pixel window, so only the one
                    // cursor frame chosen by rangeBand shows.
                    g.setClip(cx, cy, cw, ch);
                    g.clipRect((targetX + MapView.scrollX) - 8,
                            (targetY + MapView.scrollY) - 8, 16, 16);
                    g.drawImage(cursorImage, (targetX + MapView.scrollX) - (rangeBand * 16) - 8,
                            (targetY + MapView.scrollY) - 8,
                            (Graphics.TOP | Graphics.LEFT));

                    // cannotSee still holds the result of the sightLineColor call made a few lines
                    // above.
                    if (cannotSee) {
                        BitmapFont.drawText(g, "can't see!",
                                targetX + MapView.scrollX, targetY + MapView.scrollY + 14,
                                0, (Graphics.TOP | Graphics.LEFT), false);
                    }
                }
            }
        }

        g.setClip(cx, cy, cw, ch);
    }

    private void drawHud(final Graphics g) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        // draw victory points
        for (int i = 0; i < BattleScreen.victoryOwner.length; ++i) {
            if (MapView.isOnScreen(BattleScreen.victoryX[i], BattleScreen.victoryY[i])) {
                // Each flag is a 12-by-12 window into flagsImage, shifted left 12 pixels per owner
                // value.
                g.clipRect(MapView.scrollX + BattleScreen.victoryX[i], MapView.scrollY + BattleScreen.victoryY[i], 12, 12);
                g.drawImage(flagsImage,
                        (MapView.scrollX + BattleScreen.victoryX[i]) - (BattleScreen.victoryOwner[i] * 12),
                        MapView.scrollY + BattleScreen.victoryY[i],
                        (Graphics.TOP | Graphics.LEFT));
                g.setClip(cx, cy, cw, ch);
            }
        }

        // Status icons stack upward from just above the panel, 12 pixels each in list order, over
        // a white strip 14 pixels wide.
        int y = (screenHeight - BattleScreen.PANEL_HEIGHT) - 1;

        final int fullHeight = ownUnits.size() * 12;

        g.setColor(0xFFFFFF);
        g.fillRect(0, y - fullHeight, 14, fullHeight + 1);

        for (int i = 0; i < ownUnits.size(); ++i) {
            final Unit u = (Unit) ownUnits.elementAt(i);

            y -= 12;

            u.drawStatusIcon(g, 0, y, u == selectedUnit);
        }

        if (paused) {
            BitmapFont.drawText(g, "PAUSED",
                    getWidth() >> 1, getHeight() >> 1,
                    0, Graphics.HCENTER, false);
        }

        // Menu items are numbered from 1 to match the digit keys that keyPressed handles.
        if (chooseActionOn) {
            BitmapFont.drawPanel(g, 3, 4, 85, 52, 0xCCCCCC, BattleScreen.radioImage);

            int orderY = 5;

            BitmapFont.drawText(g,
                    "GIVE ORDER:", 4, orderY,
                    55, Graphics.TOP | Graphics.LEFT, false);

            orderY += 9;

            // A destroyed unit gets "out of action" instead of the order list.
            if (!selectedUnit.destroyed) {
                for (int i = 0; i < Unit.orderNames.length; ++i) {
                    BitmapFont.drawText(g,
                            (i + 1) + ". " +
                            Unit.orderNames[i],
                            5, orderY,
                            55, Graphics.TOP | Graphics.LEFT, false);

                    orderY += 8;
                }
            } else {
                BitmapFont.drawText(g, "out of action",
                        5, 20,
                        55, Graphics.TOP | Graphics.LEFT, false);
            }
        }

        g.setClip(cx, cy, cw, ch);
    }

    private void drawStatusPanel(final Graphics g, final int x, final int y) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        int xx = x;
        int yy = y;

        g.setColor(0x423C00);
        // The fill covers the whole strip, because the panel is painted only when needsRedraw is
        // set and is not cleared in between.
        g.fillRect(xx, yy, panelWidth, BattleScreen.PANEL_HEIGHT);
        ++yy;
        g.setColor(0xD8D0B7);
        g.drawLine(xx, yy, xx + panelWidth, yy);
        yy += 2;
        if (selectedUnit != null) {

            g.drawRect(xx, yy, 28, 27);

            g.setClip(xx + 1, yy + 1, 26, 26);
            // Shifting the sheet left by 26 pixels per type brings that type's picture into the
            // clipped window.
            g.drawImage(unitTypeImage, 1 + xx - (selectedUnit.type * 26), 1 + yy, (Graphics.TOP | Graphics.LEFT));
            g.setClip(cx, cy, cw, ch);

            final int iconY = yy;
            xx += 28;


            BitmapFont.drawText(g, "anti-tank:",
                    xx, yy, 37, (Graphics.TOP | Graphics.RIGHT), false);
            g.setColor(0xFF0000);
            // Power bars are 3 pixels per point.
            g.fillRect(xx + 38, yy, Unit.antiTankPower[selectedUnit.type] * 3, 6);

            yy += 7;

            BitmapFont.drawText(g, "anti-inf:",
                    xx, yy, 37, (Graphics.TOP | Graphics.RIGHT), false);
            g.setColor(0xFFFF00);
            g.fillRect(xx + 38, yy, Unit.antiInfantryPower[selectedUnit.type] * 3, 6);

            yy += 7;

            BitmapFont.drawText(g, "cover:",
                    xx, yy, 37, (Graphics.TOP | Graphics.RIGHT), false);

            // Cover comes from the category of the tile under the unit; category 2 gives a bar 5 +
            // 12 = 17 pixels wide.
            final int coverLevel =
                    MapView.tileCategory[MapView.tileAt(selectedUnit.getPosX(), selectedUnit.getPosY())];

            g.setColor(0x209900);
            g.fillRect(xx + 38, yy, 5 + (coverLevel * 6), 6);

            yy += 7;
            BitmapFont.drawText(g, "weapon:",
                    xx, yy, 37, (Graphics.TOP | Graphics.RIGHT), false);
            String weaponDesc = null;
            // A unit not using its main weapon is shown with grenades, whatever its type.
            if (!selectedUnit.usingMainWeapon){
                weaponDesc="grenade";
            }else{
                if (selectedUnit.type == Unit.INFANTRY) {
                    weaponDesc = "rifle";
                }
                if (selectedUnit.type == Unit.ANTI_TANK) {
                    weaponDesc = "bazooka";
                }
                if (selectedUnit.type == Unit.TANK) {
                    weaponDesc = "80mm cannon";
                }
                if (selectedUnit.type == Unit.MGUN) {
                    weaponDesc = "0.50 mg";
                }
            }
            BitmapFont.drawText(g, weaponDesc,
                    xx+40, yy, 0, (Graphics.TOP | Graphics.LEFT), false);

            // Units other than tanks also show an ammo icon and their grenade count, to the left
            // of the minimap.
            if(Unit.TANK != selectedUnit.type){
                final int ammoX = panelWidth - MapView.minimapWidth - 5-7;
                final int ammoY = iconY ;
                 g.setClip(ammoX, ammoY, 7, 10);
                 // A 14-pixel shift shows the 7-pixel-wide frame that starts at pixel 14 of
                 // ammoIcon.
                 g.drawImage(ammoIcon,  ammoX-14,  ammoY, (Graphics.TOP | Graphics.LEFT));
                 g.setClip(cx, cy, cw, ch);

                 // grenades left
                BitmapFont.drawText(g, Integer.toString(selectedUnit.grenades),
                        panelWidth - MapView.minimapWidth - 2, ammoY, 0, (Graphics.TOP | Graphics.RIGHT), false);
            }
        } else {
            // With no unit selected, the panel lists the three control keys instead.
            BitmapFont.drawText(g,
                    "* = selects a unit", xx, yy,
                    0, Graphics.TOP | Graphics.LEFT, false);

            BitmapFont.drawText(g,
                    "0 = gives it an order", xx, yy + 7,
                    0, Graphics.TOP | Graphics.LEFT, false);

            BitmapFont.drawText(g,
                    "# = pauses the game", xx, yy + 14,
                    0, Graphics.TOP | Graphics.LEFT, false);
        }

        g.setClip(cx, cy, cw, ch);
    }

    private void drawDebrief(final Graphics g, final boolean alliedVictory) {
        // The whole screen is painted: flags in both top corners, a headline, a box with medal and
        // message, and a box listing each victory point with its final owner's flag.
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        System.out.println(this + "paintDebrief()" +
                " start cy=" + cy + " ch=" + ch +
                " ty=" + g.getTranslateY());

        final int x = 5;
        final int y = 2;

        int xx = 10;
        int yy = y;
        g.setColor(0x827B00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x403D00);
        g.setClip(xx, yy, 12, 10);
        // Frame 0 of flagsImage is used for an allied win and frame 1 otherwise.
        g.drawImage(flagsImage, xx - (alliedVictory ? 0 : 12), yy, (Graphics.TOP | Graphics.LEFT));
        g.setClip(screenWidth - 10 - 12, yy, 12, 10);
        g.drawImage(flagsImage, (screenWidth - 10 - 12) - (alliedVictory ? 0 : 12), yy, (Graphics.TOP | Graphics.LEFT));
        g.setClip(cx, cy, cw, ch);

        BitmapFont.drawText(g,
                (alliedVictory)
                ? "ALLIED VICTORY"
                : "AXIS VICTORY",
                screenWidth / 2, yy,
                0, Graphics.HCENTER | Graphics.LEFT, false);

        yy += 10;

        yy += y;
        final int detailBoxHeight = 56;
        g.fillRoundRect(x, yy, screenWidth - (x << 1), detailBoxHeight, 10, 10);

        int medalIndex = -1;

        StringBuffer debriefText = new StringBuffer();

        if (alliedVictory) // we won
        {
            // Medal frames on a win: missions 1 and 2 get frame 1, 3 and 4 frame 2, mission 5
            // frame 3, and mission 0 no medal.
            switch (BattleScreen.missionIndex) {
                case 1:
                case 2:
                    medalIndex = 1;
                    break;

                case 3:
                case 4:
                    medalIndex = 2;
                    break;

                case 5:
                    medalIndex = 3;
                    break;

                default:
                    break;
            }

            // debriefTexts is indexed directly, so it needs one entry for each mission.
            debriefText.append(debriefTexts[BattleScreen.missionIndex]);
        } else {
            // A defeat through losing every unit shows medal frame 0; a defeat through losing
            // every point shows none.
            if (allUnitsDestroyed()) {
                medalIndex = 0;

                debriefText.append("all your units destroyed.\n");
            } else {
                debriefText.append("all victory locations lost.\n");
            }
        }

        if (medalIndex >= 0) {
            g.setClip(xx, yy, 19, 29);
            g.drawImage(medalsImage, xx - (medalIndex * 19), yy, (Graphics.TOP | Graphics.LEFT));
            g.setClip(cx, cy, cw, ch);

        }

        ++yy;

        // The message wraps 88 pixels wide, beside the 19-pixel medal column.
        BitmapFont.drawWrappedText(g,
                debriefText.toString(),
                xx + 19 + 2, yy,
                88, Graphics.LEFT, false);

        yy += detailBoxHeight + y;

        // DRAW VICTORY PTS

        final int victoryDetailBoxHeight = 8 + ((flagsImage.getHeight() + 2) * 3);

        // The box is sized for three rows of flags, which is the largest number of points any
        // mission sets up.
        g.fillRoundRect(x, yy, screenWidth - (x << 1), victoryDetailBoxHeight, 10, 10);
        ++yy;

        BitmapFont.drawText(g, "VICTORY LOCATIONS",
                0, yy,
                screenWidth, Graphics.HCENTER, false);

        yy += 7;

        for (int l = 0; l < BattleScreen.victoryNames.length; ++l) {
            g.setClip(xx, yy, 12, 10);

            g.drawImage(flagsImage, xx - (12 * victoryOwner[l]), yy, (Graphics.TOP | Graphics.LEFT));

            g.setClip(cx, cy, cw, ch);

            BitmapFont.drawText(g,
                    " - " + BattleScreen.
                    victoryNames[l], xx + 12, yy + 10 - 7,
                    0, Graphics.LEFT, false);

            // Each row advances by the flag height plus 2 pixels.
            yy += flagsImage.getHeight() + 2;
        }

        // Matches the key 5 check at the top of keyPressed.
        BitmapFont.drawText(g, "press 5 to continue",
                0, screenHeight - 7 + 1,
                screenWidth, Graphics.HCENTER, false);
    }

    static Unit findUnit(final int side, final int type, int x, int y, final boolean mustEngage) {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        // Nearest live unit of the given type, from the player list for side 0 or the enemy list
        // otherwise, optionally only among engaged ones. Returns null when nothing matches; on a
        // tie the earlier unit is kept.
        final Enumeration e = (side == 0) ? ownUnits.elements() : enemyUnits.elements();

        while (e.hasMoreElements()) {
            final Unit u = (Unit) e.nextElement();
            final int dist = u.distanceTo(x, y);

            if ((u.type == type) && (dist < bestDist) && !u.destroyed && (!mustEngage || u.engaged)) {
                best = u;
                bestDist = dist;
            }
        }

        return best;
    }

    static int randomBelow(final int max) {
        // nextInt can be negative, so the result lies between -(max - 1) and max - 1. A zero max
        // returns 0 instead of dividing by zero.
        if (0 == max) {
            return 0;
        } else {
            return BattleScreen.random.nextInt() % max;
        }
    }

    static int randomRange(final int a, final int b) {
        // The remainder's absolute value is below b - a, so results run from a up to b - 1;
        // randomRange(60, 140) gives 60 to 139. Only a zero b short-circuits to 0.
        if (0 == b) {
            return 0;
        } else {
            return a + Math.abs(BattleScreen.random.nextInt() % (b - a));
        }
    }

    static int divCeil(final int value, final int divisor) {
        // Adds one for a positive remainder, so 7 and 2 give 4 while 6 and 2 give 3.
        int result = value / divisor;

        if ((value % divisor) > 0) {
            ++result;
        }
        return result;
    }

    /**
     * Fixed-point values keep 16 fraction bits, so 1.0 is 65536.
     */
    final static int FIXED_BITS = 16;

    /**
     * The arithmetic shift rounds down, so -0.5 becomes -1.
     */
    static int fixedToInt(final int fxValue) {
        return fxValue >> FIXED_BITS;
    }

    static int intToFixed(final int intValue) {
        return intValue << FIXED_BITS;
    }

    /**
     * Bit 0x8000 is the 0.5 bit. 1.5 (98304) has it set and rounds to 2, while 1.25 (81920) does
     * not and gives 1. Negative values round symmetrically through the recursive call.
     */
    static int fixedRound(final int fxValue) {
        if (fxValue >= 0) {
            // -- round half up
            if ((fxValue & 0x8000) != 0) {
                return (fxValue + (1 << FIXED_BITS)) >> FIXED_BITS;
            } else {
                return fxValue >> FIXED_BITS;
            }
        } else {
            return -fixedRound(-fxValue);
        }
    }

    static int fixedMul(final int fxVal1, final int fxVal2) {
        // The 64-bit product keeps 32 fraction bits before shifting back to 16. For example, 2.0 *
        // 1.5 is 131072 * 98304 >> 16 = 196608, which is 3.0.
        final long result = (long) fxVal1 * fxVal2;
        return (int) (result >> FIXED_BITS);
    }

    static int fixedDiv(final int fxVal1, final int fxVal2) {
        // Shifting the dividend up 32 bits and the quotient down 16 leaves 16 fraction bits: 1.0 /
        // 2.0 gives 2^48 / 2^17 = 2^31, shifted to 32768, which is 0.5. A zero divisor returns
        // Integer.MAX_VALUE rather than throwing.
        if (fxVal2 == 0) {
            return Integer.MAX_VALUE;
        } else {
            final long num = (long) fxVal1 << 32;
            return (int) ((num / fxVal2) >> FIXED_BITS);
        }
    }
//--------------sine and cosine 0-2pi-----------------------

    final static int TWO_PI = 411774;
    /**
     * Half and quarter turns are derived from TWO_PI in the same fixed-point format as the other
     * angles.
     */
    final static int ONE_PI = TWO_PI / 2;
    final static int HALF_PI = TWO_PI / 4;

    /**
     * Newton's iteration on plain integers rather than fixed-point values, returning once the
     * estimate stops shrinking. 100 goes 51, 26, 15, 11, 10 and returns 10. Zero and negative
     * inputs return 0.
     */
    static int fixedSqrt(final int fxVal) {
        int lastResult = fxVal;

        if (fxVal <= 0) {
            return 0;
        }

        int result = fxVal;

        while (true) {
            result = ((fxVal / result) + result);
            // Halves the sum of the quotient and the estimate, rounding up.
            result = (result >> 1) + (result & 0x1);

            if (lastResult <= result) {
                return lastResult;
            }
            lastResult = result;
        }
    }

    /**
     * Brings an angle into -ONE_PI to ONE_PI by removing whole turns; 3π/2 becomes -π/2. The Java
     * remainder keeps the sign of its input, so both directions need a correction.
     */
    static int wrapAngle(final int fxVal) {
        int result = fxVal % TWO_PI;

        if (result > ONE_PI) {
            result -= TWO_PI;
        } else if (result < -ONE_PI) {
            result += TWO_PI;
        }
        return result;
    }

    static int fixedSin(final int fxVal) {
        // The angle is first reduced to 0..TWO_PI. Each quadrant is then folded onto 0..HALF_PI
        // with a sign: the second mirrors about π/2, and the third and fourth are negated.
        int result = fxVal % TWO_PI;

        if (result < 0) {
            result += TWO_PI;
        }
        int sign = 1;
        if ((result > HALF_PI) && (result <= ONE_PI)) {
            result = ONE_PI - result;
        } else if ((result > ONE_PI) && (result <= (ONE_PI + HALF_PI))) {
            result -= ONE_PI;

            sign = -1;
        } else if (result > (ONE_PI + HALF_PI)) {
            result = TWO_PI - result;
            sign = -1;
        }

        // Working on the square gives Horner form, so only odd powers of the reduced angle appear.
        final int squared = fixedMul(result, result);

        // -- polynomial approximation of x - x^3/6 + x^5/120
        return sign * fixedMul(fixedMul(fixedMul(498, squared) - 10882, squared) + (1 << FIXED_BITS), result);
    }

    /**
     * Cosine of fxVal
     */
    static int fixedCos(final int fxVal) {
        // The reduction matches fixedSin, but cosine is negated in the second and third quadrants
        // and stays positive in the fourth.
        int result = fxVal % TWO_PI;

        if (result < 0) {
            result += TWO_PI;

        }
        int sign = 1;

        if ((result > HALF_PI) && (result <= ONE_PI)) {
            result = ONE_PI - result;

            sign = -1;
        } else if ((result > HALF_PI) && (result <= ONE_PI + HALF_PI)) {
            result -= ONE_PI;
            sign = -1;
        } else if (result > ONE_PI + HALF_PI) {

            result = TWO_PI - result;

        }

        // Horner form over the square gives only even powers; at angle 0 the result is exactly
        // 1.0.
        final int squared = fixedMul(result, result);

        // -- polynomial approximation of 1 - x^2/2 + x^4/24
        return (fixedMul(fixedMul(2328, squared) - 32551, squared) + (1 << FIXED_BITS)) * sign;
    }

    /**
     * Horizontal component of a length at an angle, in whole pixels; length 10 at angle 0 gives
     * 10.
     */
    static int offsetX(final int radians, final int len) {
        // -- cosine
        return fixedToInt(fixedMul(fixedCos(radians), intToFixed(len)));
    }

    /**
     * Vertical component; positive angles give positive y, which points down on a Canvas.
     */
    static int offsetY(final int radians, final int len) {
        // -- sine
        return fixedToInt(fixedMul(fixedSin(radians), intToFixed(len)));
    }

    // +ve y 1.57
    // +ve x 0
    // -ve y -1.57
    // -ve x 3.14
    static int angleTo(final int dx, final int dy) {
        // Returns the angle of (dx, dy) between about -π and π. Steep slopes use π/2 minus the
        // arctangent of the inverse ratio, keeping fixedAtan's argument within -1..1. dx -1 with
        // dy 1 gives atan(-1) = -π/4, and adding π gives 3π/4. dx 0 with dy 0 takes the vertical
        // branch and returns just below -π/2.
        if (0 == dx) // verticals
        {
            return (dy > 0) ? HALF_PI : -(HALF_PI + 1);
        } else {
            int result;

            final int div = fixedDiv(dy, dx);

            if (div > (1 << FIXED_BITS)) {
                result = HALF_PI - fixedAtan(fixedDiv(dx, dy));
            } else if (div < -(1 << FIXED_BITS)) {
                result = -HALF_PI - fixedAtan(fixedDiv(dx, dy));
            } else {
                result = fixedAtan(div);
            }

            if (dx < 0) {
                // -- we are in a higher quadrant
                if (dy < 0) {
                    result -= ONE_PI;
                } else {
                    result += ONE_PI;
                }
            }
            return result;
        }
    }

    // --- returns +-0.785 (45 degrees) for inputs of +-1
    static int fixedAtan(final int fxVal) {
        // Odd polynomial in Horner form over the square. angleTo only passes arguments within
        // -1..1, because it inverts steeper slopes first.
        final int squared = fixedMul(fxVal, fxVal);

        return fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(1365, squared) - 5579, squared) + 11805, squared) - 21646, squared) + 65527, fxVal);
    }

    static String readText(String fileName) throws IOException {
        // Reads a resource byte by byte and appends each byte as one char. available() only sizes
        // the buffer, and the stream is closed on return or on a read failure.
        InputStream is = random.getClass().getResourceAsStream(fileName);

        StringBuffer result = new StringBuffer(is.available());

        try {
            while (true) {
                int value = is.read();

                if (-1 == value) {
                    return result.toString();
                } else {
                    result.append((char) value);
                }
            }
        } finally {
            is.close();
        }
    }

    protected void showNotify() {
        // Brings the status panel and minimap back when the canvas is shown again, since otherwise
        // they repaint only on schedule.
        needsRedraw = true;
    }

    public void commandAction(
            Command c, Displayable s) {
        // Surrender only raises axisVictory, so the run loop ends on its next check and the defeat
        // debrief follows. Exit leaves at once, reporting a loss with 1 as the last argument to
        // onLevelEnd.
        if (surrenderCommand == c) {
            confirmingExit = false;

            axisVictory = true;
        } else if (exitCommand == c) {
            confirmingExit = false;

            running = false;

            Mid.stopMidi();
            serviceRepaints();

            mapView.dispose();
            midlet.onLevelEnd(missionIndex, false, 1);
        }
    }
}
