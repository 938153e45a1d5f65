import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts MicroEmulator headless in this JVM, once, and drives the game as a player would. */
final class Host {
    /**
     * Unlike a plain supplier, a condition may throw, so reflective reads can sit inside the
     * lambdas.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;

    /**
     * Only the first call starts the emulator. Later calls only wait until something is shown,
     * since the emulator runs on for the rest of the JVM.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // The system class loader makes Mid and the game classes the same classes the tests
            // use. Under another loader, the static fields read here would belong to separate
            // copies.
            Headless.main(new String[] {"--usesystemclassloader", "Mid"});
        }
        waitFor(() -> Mid.display != null && Mid.display.getCurrent() != null);
    }

    /**
     * Polls every 20 ms for up to 60 seconds; an exception from the condition ends the wait at
     * once.
     */
    static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Mid.display.getCurrent();
    }

    static CampaignCanvas menu() throws Exception {
        waitFor(() -> current() == get(Mid.class, "mainCanvas")); // shown, not just set
        return (CampaignCanvas) current();
    }

    static BattleScreen battle() throws Exception {
        waitFor(() -> current() instanceof BattleScreen);
        return (BattleScreen) current();
    }

    /** A keypad key, given to the current canvas. */
    static void key(int keyCode) {
        // Calls keyPressed directly on this thread, not through the emulator's event queue. The
        // cast reaches the game's own override. Any current screen that is not a CampaignCanvas is
        // cast as a BattleScreen.
        Canvas canvas = (Canvas) current();
        if (canvas instanceof CampaignCanvas) {
            ((CampaignCanvas) canvas).keyPressed(keyCode);
        } else {
            ((BattleScreen) canvas).keyPressed(keyCode);
        }
    }

    /** An arrow or FIRE, by its game action. */
    static void arrow(int gameAction) {
        // Arrow key codes differ from device to device, so they are read from the canvas.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Back to the main menu from wherever the last test left the game. */
    static CampaignCanvas mainMenu() throws Exception {
        start();
        // The battle's thread is joined so that the old loop has ended before the next state is
        // set.
        if (current() instanceof BattleScreen) {
            BattleScreen battle = (BattleScreen) current();
            battle.commandAction(command("exitCommand"), battle);
            battle.gameThread.join(10000);
        }
        CampaignCanvas menu = menu();
        int ticks = (Integer) get(CampaignCanvas.class, "tickCount");
        waitFor(() -> !get(CampaignCanvas.class, "tickCount").equals(ticks)); // its music has started
        // Every test starts on the first entry of the main menu, whatever screen was left.
        menu.screenState = 1;
        menu.menuIndex = 0;
        return menu;
    }

    /** NEW CAMPAIGN, the mission picked with RIGHT, its briefing, and the battle, by keys. */
    static BattleScreen startBattle(int mission) throws Exception {
        mainMenu();
        key(Canvas.KEY_NUM5);
        // A locked mission is never reached, so the loop gives up after six presses and the
        // mission last picked is played.
        for (int n = 0; CampaignCanvas.missionIndex != mission && n < 6; n++) {
            arrow(Canvas.RIGHT);
        }
        // The first '5' opens the briefing and the second starts the battle.
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
        return battle();
    }

    /** A BattleScreen loop paused, as '#' pauses it, so that a test calls what the loop would. */
    static BattleScreen pausedBattle(int mission) throws Exception {
        BattleScreen battle = startBattle(mission);
        // The sleep lets a step already under way end before the test touches game state.
        BattleScreen.paused = true;
        Thread.sleep(100);
        return battle;
    }

    static Command command(String name) throws Exception {
        return (Command) get(BattleScreen.class, name);
    }

    static Unit own(int i) {
        return (Unit) BattleScreen.ownUnits.elementAt(i);
    }

    static Unit enemy(int i) {
        return (Unit) BattleScreen.enemyUnits.elementAt(i);
    }

    /** The loop's step: sets the tick before it, then runs BattleScreen.updateGame once. */
    static void updateGameAt(BattleScreen battle, int tick) throws Exception {
        // Setting the tick to one less makes the step run on the tick given.
        BattleScreen.tick = tick - 1;
        Method update = BattleScreen.class.getDeclaredMethod("updateGame");
        update.setAccessible(true);
        update.invoke(battle);
    }

    /** A private field of the game: static when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
