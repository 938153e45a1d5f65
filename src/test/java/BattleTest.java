/*
 * Drives whole battles through Host: every test starts at the main menu with the saved level reset
 * to 0, starts a mission by keys, then either lets the game thread run or pauses it and presses
 * keys, gives orders and runs updates on the test thread. The tests read BattleScreen's static
 * state (unit lists, victory owners, tick) and its private flags through reflection, so all tests
 * share one emulator and one game and rely on fromMainMenu to restore a known start. Each battle
 * ends when the game thread finishes, which is joined for up to 20 seconds before the outcome
 * flags are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** A battle from its start to the debrief, through Mid, BattleScreen and Unit. */
public class BattleTest {
    /**
     * Host.mainMenu first leaves any battle an earlier test left running, through its exit
     * command, so every test begins at the main menu.
     */
    @Before
    public void fromMainMenu() throws Exception {
        Host.mainMenu();
        // Both the field and the record store are reset, because loading the store would otherwise
        // bring back a level saved by another test.
        Mid.savedLevel = 0;
        Mid.saveLevel();
        Mid.soundSetting = 0;
    }

    /**
     * field.get boxes a primitive boolean, so the cast to Boolean unboxes it; a missing field name
     * throws instead of returning false.
     */
    private static boolean flag(String name) throws Exception {
        return (Boolean) Host.get(BattleScreen.class, name);
    }

    @Test
    public void battleStartsWithMissionUnitsMapAndLoop() throws Exception {
        BattleScreen battle = Host.startBattle(0);
        assertEquals(2, BattleScreen.ownUnits.size());
        assertEquals(1, BattleScreen.enemyUnits.size());
        assertEquals(2, BattleScreen.victoryOwner.length);
        // Map lookups take pixel coordinates, so these two points check that the mission's own
        // tile layout is loaded.
        assertEquals(16, MapView.tileAt(7 * 16 + 4, 3 * 16 + 4));
        assertEquals(0, MapView.tileAt(4 * 16, 3 * 16));
        assertNotNull(MapView.minimap);
        // Waiting for a few ticks proves the loop advances before its thread is checked.
        Host.waitFor(() -> BattleScreen.tick > 5);
        assertTrue(battle.gameThread.isAlive());
    }

    @Test
    public void ordersSelectAimAndMove() throws Exception {
        // With the loop paused, units do not move by themselves, so each key's effect can be
        // checked right after the key.
        BattleScreen battle = Host.pausedBattle(0);
        // '*' steps through the own units: the first press selects unit 0, the second selects unit
        // 1.
        Host.key(Canvas.KEY_STAR);
        assertSame(Host.own(0), BattleScreen.selectedUnit);
        Host.key(Canvas.KEY_STAR);
        Unit mgun = Host.own(1);
        assertSame(mgun, BattleScreen.selectedUnit);
        // Selecting a unit recentres the map: the target is half the view width less the unit's x,
        // e.g. a view 160 wide and a unit at 100 give 80 - 100 = -20.
        int viewX = (MapView.viewWidth >> 1) - mgun.getPosX();
        assertEquals(viewX, BattleScreen.mapView.targetX);
        Host.key(battle.getKeyCode(Canvas.RIGHT));
        // The map still scrolls while the battle is paused, so the test waits for targetX to fall
        // before releasing the key.
        Host.waitFor(() -> BattleScreen.mapView.targetX < viewX);
        battle.keyReleased(0);
        Host.key(Canvas.KEY_NUM0);
        assertTrue(flag("chooseActionOn"));
        Host.key(Canvas.KEY_NUM0);
        assertFalse(flag("chooseActionOn"));

        // Order 2 from the panel enters aiming, and the aim point then moves with RIGHT just as
        // the map did.
        Host.key(Canvas.KEY_NUM0);
        Host.key(Canvas.KEY_NUM2);
        assertTrue(flag("aiming"));
        int aimX = BattleScreen.targetX;
        Host.key(battle.getKeyCode(Canvas.RIGHT));
        Host.waitFor(() -> BattleScreen.targetX > aimX);
        battle.keyReleased(0);
        // '5' confirms the aim, which turns it into a move to the aimed point and starts the unit
        // moving.
        Host.key(Canvas.KEY_NUM5);
        assertFalse(flag("aiming"));
        assertTrue(mgun.moving);
        assertEquals(Unit.ORDER_MOVE_TO, mgun.stance);

        Host.key(Canvas.KEY_NUM0);
        Host.key(Canvas.KEY_NUM3);
        Host.key(Canvas.KEY_NUM0);
        assertFalse(flag("aiming"));
        // Order 5 sets hold, and the unit stops the move it began above.
        Host.key(Canvas.KEY_NUM0);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(Unit.ORDER_HOLD, mgun.stance);
        assertFalse(mgun.moving);
    }

    @Test
    public void poundPausesAndResumesTheLoop() throws Exception {
        Host.startBattle(0);
        Host.waitFor(() -> BattleScreen.tick > 0);
        Host.key(Canvas.KEY_POUND);
        assertTrue(BattleScreen.paused);
        // The 100 ms lets a step already under way finish, so the tick read next is final until
        // the loop resumes.
        Thread.sleep(100);
        int tick = BattleScreen.tick;
        Thread.sleep(300);
        assertEquals(tick, BattleScreen.tick);
        Host.key(Canvas.KEY_POUND);
        Host.waitFor(() -> BattleScreen.tick > tick);
    }

    @Test
    public void targetedUnitFiresAndDamagesTheEnemy() throws Exception {
        Host.pausedBattle(0);
        Unit enemy = Host.enemy(0);
        Unit rifles = Host.own(0);
        // Ten pixels left of the enemy keeps it in range and in sight for order 1.
        rifles.setPosition(enemy.getPosX() - 10, enemy.getPosY());
        Host.key(Canvas.KEY_STAR);
        Host.key(Canvas.KEY_NUM0);
        Host.key(Canvas.KEY_NUM1);
        // The aim point is set straight onto the enemy instead of being steered by keys.
        BattleScreen.targetX = enemy.getPosX();
        BattleScreen.targetY = enemy.getPosY();
        Host.key(Canvas.KEY_NUM5);
        assertSame(enemy, rifles.target);
        // The redraw flag is raised before unpausing; the last wait shows the loop drew the panel
        // and cleared it.
        BattleScreen.needsRedraw = true;
        BattleScreen.paused = false;
        Host.waitFor(() -> enemy.strength < 100);
        Host.waitFor(() -> !BattleScreen.needsRedraw); // the status panel was drawn whole
    }

    @Test
    public void enemyThinksOnItsOwnTickByTypeAndMission() throws Exception {
        BattleScreen battle = Host.pausedBattle(0);
        Unit enemy = Host.enemy(0);
        Unit rifles = Host.own(0);
        rifles.setPosition(enemy.getPosX(), enemy.getPosY() + 60);
        rifles.engaged = true;
        // The enemy thinks once every thinkDelays[INFANTRY] * 30 ticks, e.g. a delay of 5 gives
        // 150; updateGameAt sets the tick one lower and runs one step, so the step at thinkEvery -
        // 1 leaves the enemy idle and the step at thinkEvery makes it target the engaged rifles 60
        // pixels away.
        int thinkEvery = Unit.thinkDelays[Unit.INFANTRY] * 30;
        Host.updateGameAt(battle, thinkEvery - 1);
        assertNull(enemy.target);
        Host.updateGameAt(battle, thinkEvery);
        assertSame(rifles, enemy.target);
        assertTrue(enemy.attacking);
    }

    @Test
    public void allPointsAlliedWinsAndAllOwnUnitsLostLoses() throws Exception {
        BattleScreen battle = Host.startBattle(0);
        // Point 0 already counts for side 0 in mission 0, so giving it point 1 as well ends the
        // loop with an allied win.
        BattleScreen.victoryOwner[1] = 0;
        battle.gameThread.join(20000);
        assertTrue(flag("alliedVictory"));

        battle = Host.startBattle(0);
        // With both own units flagged destroyed, none is left, and the loop ends with an axis win.
        Host.own(0).destroyed = true;
        Host.own(1).destroyed = true;
        battle.gameThread.join(20000);
        assertTrue(flag("axisVictory"));
    }

    @Test
    public void debriefContinuesToTheMapAndAWinUnlocksTheNextMission() throws Exception {
        BattleScreen battle = Host.startBattle(0);
        BattleScreen.victoryOwner[1] = 0;
        battle.gameThread.join(20000);
        // '5' on the debrief after a win returns to the campaign map (state 6) and stores the next
        // mission as the saved level, which loadLevel then reads back as 1.
        Host.key(Canvas.KEY_NUM5);
        assertEquals(6, Host.menu().screenState);
        assertEquals(1, Mid.savedLevel);
        Mid.savedLevel = 0;
        Mid.loadLevel();
        assertEquals(1, Mid.savedLevel);

        Mid.savedLevel = 3; // a mission won again keeps the later ones unlocked
        Mid.saveLevel();
        // Winning mission 0 again with level 3 saved does not lower the stored level.
        battle = Host.startBattle(0);
        BattleScreen.victoryOwner[1] = 0;
        battle.gameThread.join(20000);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(3, Mid.savedLevel);
    }

    @Test
    public void surrenderLosesAndExitGoesToTheMainMenu() throws Exception {
        BattleScreen battle = Host.startBattle(0);
        // Surrender ends the loop as an axis win; the debrief still leads to the map, and the
        // saved level stays 0.
        battle.commandAction(Host.command("surrenderCommand"), battle);
        battle.gameThread.join(20000);
        assertTrue(flag("axisVictory"));
        Host.key(Canvas.KEY_NUM5);
        assertEquals(6, Host.menu().screenState);
        assertEquals(0, Mid.savedLevel);

        battle = Host.startBattle(0);
        // Exit skips the debrief and brings back the main menu, state 1.
        battle.commandAction(Host.command("exitCommand"), battle);
        assertEquals(1, Host.menu().screenState);
    }

    @Test
    public void soundSettingGatesEffectsByUnitTypeAndMusic() throws Exception {
        Mid.soundSetting = 3; // FX ONLY
        Host.pausedBattle(0);
        // The array is the game's own, so the players written into it are the ones the game
        // starts; MIDI players stand in so that their state can be read.
        Player[] effects = (Player[]) Host.get(Mid.class, "sfxPlayers");
        for (int i = 0; i < effects.length; i++) {
            effects[i] = Manager.createPlayer(Mid.class.getResourceAsStream("/march.mid"), "audio/midi");
        }
        Unit rifles = Host.own(0);
        rifles.executeOrder(Unit.ORDER_TARGET, rifles.getPosX() + 50, rifles.getPosY());
        // Ticking the unit directly, through one whole reload period, lets it fire without the
        // paused loop.
        for (int t = 1; t <= Unit.reloadDelays[Unit.INFANTRY] * 30; t++) {
            rifles.tick(t);
        }
        assertEquals(Player.STARTED, effects[0].getState()); // rifles.amr
        // Only the effect for the firing unit's type starts; another slot stays silent.
        assertNotEquals(Player.STARTED, effects[2].getState());
        BattleScreen battle = Host.battle();
        battle.commandAction(Host.command("surrenderCommand"), battle);
        battle.gameThread.join(20000);
        assertNull(Host.get(Mid.class, "midiPlayer")); // no lastpost.mid without music
    }

    @Test
    public void orderPanelShortcuts() throws Exception {
        Host.startBattle(0);
        Host.key(Canvas.KEY_STAR);
        Host.key(Canvas.KEY_NUM0);
        // Panel key 8 unlocks every mission by raising the saved level to the last index, and key
        // 7 ends the battle as an axis win.
        Host.key(Canvas.KEY_NUM8);
        assertEquals(CampaignCanvas.missionNames.length - 1, Mid.savedLevel);
        Host.key(Canvas.KEY_NUM7);
        Host.battle().gameThread.join(20000);
        assertTrue(flag("axisVictory"));
        Host.key(Canvas.KEY_NUM5);
        // Waiting here for the main menu lets startBattle begin its key sequence from a settled
        // screen.
        Host.menu();

        // The mission is reached with at most six RIGHT presses, which is enough for index 5.
        Host.startBattle(5);
        assertEquals(5, BattleScreen.missionIndex);
        Host.key(Canvas.KEY_STAR);
        Host.key(Canvas.KEY_NUM0);
        // Panel key 6 ends the battle as an allied win.
        Host.key(Canvas.KEY_NUM6);
        Host.battle().gameThread.join(20000);
        assertTrue(flag("alliedVictory"));
    }
}
