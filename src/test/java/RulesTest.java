/*
 * Checks the rules under the screens: sight lines across mission 0's map, aimed orders, damage by
 * cover, capture of victory points, the fixed-point helpers, the bitmap font and the record
 * stores. Battle tests pause the loop, place units with setPosition, then call Unit.tick or
 * Host.updateGameAt directly, so the results follow from exact tick numbers and not from timing.
 * Unlike the other classes, the setup only starts the host, so state left by an earlier test stays
 * unless a test sets it itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on: sight, fire and damage, victory points, fixed-point maths, the font, the stores. */
public class RulesTest {
    /**
     * Only starts the emulator; each test that needs a battle starts and pauses one itself.
     */
    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void hedgerowBlocksSightAndAimedOrdersNeedRangeAndSight() throws Exception {
        Host.pausedBattle(0);
        Unit rifles = Host.own(0);
        Unit enemy = Host.enemy(0);
        rifles.setPosition(60, 60);
        // The colour returned is 0 when the hedgerow is in the way, and it differs between a line
        // through the woods and a line through the gap.
        assertEquals(0, BattleScreen.sightLineColor(rifles, 200, 68)); // across the hedgerow
        rifles.setPosition(180, 56);
        assertEquals(0x9900, BattleScreen.sightLineColor(rifles, 300, 64)); // through the woods
        rifles.setPosition(60, 150);
        assertEquals(0xFF00, BattleScreen.sightLineColor(rifles, 200, 158)); // through the gap

        // The rifles, still at (60, 150) from the last move, are selected.
        Host.key(Canvas.KEY_STAR);
        enemy.setPosition(200, 60);
        // An aim at (200, 60) is refused for sight, at (350, 158), 290 pixels away, for range, and
        // at (200, 158), 140 away through the gap, it is taken.
        aimTargetAt(enemy);
        assertNull(rifles.target);
        enemy.setPosition(350, 158);
        aimTargetAt(enemy);
        assertNull(rifles.target);
        enemy.setPosition(200, 158);
        aimTargetAt(enemy);
        assertSame(enemy, rifles.target);
        assertTrue(rifles.attacking);
    }

    /**
     * Opens the panel, picks order 1 and puts the aim point on the enemy before confirming; a
     * refused order leaves the rifles' target null.
     */
    private static void aimTargetAt(Unit enemy) {
        Host.key(Canvas.KEY_NUM0);
        Host.key(Canvas.KEY_NUM1);
        BattleScreen.targetX = enemy.getPosX();
        BattleScreen.targetY = enemy.getPosY();
        Host.key(Canvas.KEY_NUM5);
    }

    @Test
    public void shotsDamageByCoverDestroyAtZeroAndSpottingEngages() throws Exception {
        Host.pausedBattle(0);
        Unit rifles = Host.own(0);
        Unit mgun = Host.own(1);
        Unit enemy = Host.enemy(0);

        mgun.setPosition(enemy.getPosX() - 100, enemy.getPosY());
        // Each tick passed is a multiple of the unit's tickInterval, as the loop would pass at the
        // unit's step; the machine gun spots the enemy at 30 pixels but not at 100.
        mgun.tick(mgun.tickInterval);
        assertFalse(mgun.engaged);
        mgun.setPosition(enemy.getPosX() - 30, enemy.getPosY());
        mgun.tick(2 * mgun.tickInterval);
        assertTrue(mgun.engaged);

        // One reload period in loop ticks; each loop below runs one full period, numbering the
        // ticks on from the last.
        int reload = Unit.reloadDelays[Unit.INFANTRY] * 30;
        placeTogether(rifles, enemy, 60, 150); // open ground
        for (int t = 1; t <= reload; t++) {
            rifles.tick(t);
        }
        assertEquals(40, enemy.strength); // 40 * 3 / 2 against infantry
        placeTogether(rifles, enemy, 248, 56); // woods: cover 2 takes 8 off
        for (int t = reload + 1; t <= 2 * reload; t++) {
            rifles.tick(t);
        }
        // In the woods 60 - 8 = 52 is dealt, and 40 - 52 = -12, so strength may pass below zero
        // and the unit is destroyed.
        assertEquals(-12, enemy.strength);
        assertTrue(enemy.destroyed);
        // A destroyed unit switches to the shared dead sprite, in the row of its own type.
        assertSame(Host.get(Unit.class, "deadImage"), enemy.sprite);
        assertEquals(Unit.INFANTRY, enemy.spriteRow);

        enemy.destroyed = false; // in the open behind the woods, aiming away from them
        enemy.strength = 100;
        enemy.setPosition(300, 56);
        enemy.executeOrder(Unit.ORDER_TARGET, 300, 150);
        rifles.setPosition(180, 56);
        rifles.rank = 50; // cannot miss at this range
        rifles.target = enemy;
        // The rifles at x 180 fire along y 56 at the enemy at x 300, with the woods in between, so
        // 60 halved is 30 and 100 - 30 = 70.
        rifles.executeOrder(Unit.ORDER_TARGET, 300, 56);
        for (int t = 2 * reload + 1; t <= 3 * reload; t++) {
            rifles.tick(t);
        }
        assertEquals(70, enemy.strength); // the woods between halve the 60
    }

    // at no distance the shot cannot miss
    private static void placeTogether(Unit shooter, Unit target, int x, int y) {
        target.setPosition(x, y);
        target.executeOrder(Unit.ORDER_TARGET, x, y);
        shooter.setPosition(x, y);
        shooter.target = target;
        shooter.executeOrder(Unit.ORDER_TARGET, x, y);
    }

    @Test
    public void pointChangesOwnerOnlyToASideAloneWithin40AndVictoryNeedsAll() throws Exception {
        // Mission 4 must be unlocked, or the campaign map would not let startBattle pick it.
        Mid.savedLevel = 4;
        BattleScreen battle = Host.pausedBattle(4); // its machine gun thinks on tick 150 too
        // Every unit is parked far from the points and disengaged, so only the two moved below
        // count near point 2.
        for (int i = 0; i < BattleScreen.ownUnits.size(); i++) {
            Host.own(i).setPosition(20, 20);
            Host.own(i).engaged = false;
        }
        for (int i = 0; i < BattleScreen.enemyUnits.size(); i++) {
            Host.enemy(i).setPosition(370, 20);
            Host.enemy(i).engaged = false;
        }
        Unit rifles = Host.own(0);
        Unit enemy = Host.enemy(2);
        int x = BattleScreen.victoryX[2];
        int y = BattleScreen.victoryY[2];
        assertEquals(1, BattleScreen.victoryOwner[2]);

        // At exactly 40 pixels the rifles do not count; at 39 they do.
        rifles.setPosition(x, y + 40);
        Host.updateGameAt(battle, 150);
        assertEquals(1, BattleScreen.victoryOwner[2]);
        rifles.setPosition(x, y + 39);
        // The enemy 20 pixels away is within range too, so with both sides near, side 1 keeps the
        // point.
        enemy.setPosition(x - 20, y);
        Host.updateGameAt(battle, 150);
        assertEquals(1, BattleScreen.victoryOwner[2]);
        // The steps at ticks 90 and 180 check victory, which fails while point 2 is still side
        // 1's.
        Host.updateGameAt(battle, 90);
        assertFalse((Boolean) Host.get(BattleScreen.class, "alliedVictory"));

        // Once the enemy leaves, side 0 is alone and takes the point, so every point is side 0's
        // and tick 180 gives the win.
        enemy.setPosition(370, 20);
        Host.updateGameAt(battle, 150);
        assertEquals(0, BattleScreen.victoryOwner[2]);
        Host.updateGameAt(battle, 180);
        assertTrue((Boolean) Host.get(BattleScreen.class, "alliedVictory"));
    }

    @Test
    public void fixedPointMaths() throws Exception {
        // Here fixedSqrt takes and returns plain integers: 10000 gives 100, and a negative input
        // gives 0.
        assertEquals(100, BattleScreen.fixedSqrt(10000));
        assertEquals(0, BattleScreen.fixedSqrt(-4));

        // Eight steps of 20 pixels at 45-degree intervals, starting along +x; toDirection must map
        // each angle back to its index 0 to 7.
        int[][] steps = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        for (int direction = 0; direction < 8; direction++) {
            int angle = BattleScreen.angleTo(BattleScreen.intToFixed(steps[direction][0] * 20),
                    BattleScreen.intToFixed(steps[direction][1] * 20));
            assertEquals(direction, Unit.toDirection(angle));
        }

        // one is 1.0 in fixed point; sine and cosine at the four quarter turns must be within 2%,
        // and a sine taken one full turn lower must match.
        int one = 1 << BattleScreen.FIXED_BITS;
        int[] angles = {0, BattleScreen.HALF_PI, BattleScreen.ONE_PI, BattleScreen.ONE_PI + BattleScreen.HALF_PI};
        int[] sines = {0, one, 0, -one};
        int[] cosines = {one, 0, -one, 0};
        for (int i = 0; i < angles.length; i++) {
            assertEquals(sines[i], BattleScreen.fixedSin(angles[i]), one / 50);
            assertEquals(cosines[i], BattleScreen.fixedCos(angles[i]), one / 50);
            assertEquals(sines[i], BattleScreen.fixedSin(angles[i] - BattleScreen.TWO_PI), one / 50);
        }
    }

    @Test
    public void textWrapsHonoursNewlinesAlignsInItsBoxAndDrawsEveryCharacter() throws Exception {
        Graphics g = Image.createImage(176, 176).getGraphics();
        // drawWrappedText returns the height used: 8 for one line, 16 for two, whether the text
        // wraps at width 20 or breaks at a newline.
        assertEquals(8, BitmapFont.drawWrappedText(g, "aaa aaa", 0, 0, 100, Graphics.LEFT, false));
        assertEquals(16, BitmapFont.drawWrappedText(g, "aaa aaa", 0, 0, 20, Graphics.LEFT, false));
        assertEquals(16, BitmapFont.drawWrappedText(g, "aaa\naaa", 0, 0, 100, Graphics.LEFT, false));
        // drawText returns the width it drew, which must match textWidth for the same text.
        assertEquals(BitmapFont.textWidth("bazooka"), // the anti-tank's weapon on the status panel
                BitmapFont.drawText(g, "bazooka", 0, 0, 0, Graphics.LEFT, false));
        assertEquals(BitmapFont.textWidth("who? [a_b]"), BitmapFont.drawText(g, "who? [a_b]", 0, 0, 0, Graphics.LEFT, false));
        assertEquals(4, BitmapFont.textWidth("?"));
        assertEquals(BitmapFont.textWidth("      "), BitmapFont.textWidth("@[]_{\t")); // no glyph: a space

        Image image = Image.createImage(176, 40); // the phone's font, centred in its box
        g = image.getGraphics();
        g.setColor(0);
        // x is the box's left edge, so text centred in a box 100 wide sits around 110; the strip 0
        // to 59 must stay white and the strip 80 to 139 must be drawn on.
        BitmapFont.drawWrappedText(g, "MMMM", 60, 0, 100, Graphics.TOP | Graphics.HCENTER, true);
        int[] rgb = new int[60 * 40];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(0xFFFFFF, rgb[i] & 0xFFFFFF); // nothing left of the box
        }
        image.getRGB(rgb, 0, 60, 80, 0, 60, 40);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++) {
            drawn |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn); // around the box's centre, 110
    }

    @Test
    public void recordStoresReadBackTheLastSave() throws Exception {
        // Store "s" is deleted first, whether or not it exists, so loadLevel finds no save and
        // resets the level to 0.
        try {
            RecordStore.deleteRecordStore("s");
        } catch (RecordStoreNotFoundException nothingSaved) {
        }
        Mid.savedLevel = 3;
        Mid.loadLevel();
        assertEquals(0, Mid.savedLevel);

        // After two saves and a load the later value is read back, so each save replaces the last.
        Mid.savedLevel = 2;
        Mid.saveLevel();
        Mid.savedLevel = 4;
        Mid.saveLevel();
        Mid.savedLevel = 0;
        Mid.loadLevel();
        assertEquals(4, Mid.savedLevel);

        // The sound setting's store behaves the same way: the last value saved is the one loaded.
        Mid.soundSetting = 2;
        Mid.saveSoundSetting();
        Mid.soundSetting = 3;
        Mid.saveSoundSetting();
        Mid.soundSetting = 0;
        Mid.loadSoundSetting();
        assertEquals(3, Mid.soundSetting);
    }
}
