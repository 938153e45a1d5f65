/*
 * Checks the menu canvas through Host's keys: the logo screens before the menu, the four main menu
 * entries and their wrap-around, About, the sound setting cycle and its store, the choice among
 * unlocked missions on the campaign map, and the briefing tabs. Each test starts from
 * Host.mainMenu, which leaves the canvas at state 1 with entry 0 chosen, so every key sequence
 * counts from there. The screen states seen are 1 for the main menu, 4 for About, 6 for the
 * campaign map and 7 for the briefing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu and its screens, through the host's Mid. */
public class MenuTest {
    /**
     * The canvas returned by Host.mainMenu before each test, read again by the assertions after
     * each key.
     */
    private CampaignCanvas menu;

    @Before
    public void toMainMenu() throws Exception {
        menu = Host.mainMenu();
    }

    /**
     * Paints off-screen with BattleScreen.paintCount forced to the given value, which the menu's
     * paint reads, and returns the top-left pixel's RGB without alpha.
     */
    private static int pixelAfterPaint(CampaignCanvas canvas, int paintCount) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        BattleScreen.paintCount = paintCount;
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsLogosThenTheMainMenu() throws Exception {
        assertEquals(1, menu.screenState);
        // The count must first pass 40, so the start screens have run; then the corner shows the
        // first logo's colour at 0 and black by 40.
        Host.waitFor(() -> BattleScreen.paintCount >= 40);
        assertEquals(0x574027, pixelAfterPaint(menu, 0));
        assertEquals(0x000000, pixelAfterPaint(menu, 40));

        // Values are saved, then cleared in memory, so only reading the stores back can restore
        // them.
        Mid.savedLevel = 2;
        Mid.saveLevel();
        Mid.soundSetting = 2;
        Mid.saveSoundSetting();
        Mid.savedLevel = 0;
        Mid.soundSetting = 0;
        ((Mid) MIDletBridge.getCurrentMIDlet()).showMenu(); // as the start does
        assertEquals(2, Mid.savedLevel);
        assertEquals(2, Mid.soundSetting);
    }

    @Test
    public void mainMenuCyclesAndWrapsBothWays() throws Exception {
        // LEFT from entry 0 wraps to 3, and '6' from 3 wraps to 0; RIGHT and '4' cancel out; FIRE
        // on entry 0 opens the campaign map.
        Host.arrow(Canvas.LEFT);
        assertEquals(3, menu.menuIndex);
        Host.key(Canvas.KEY_NUM6);
        assertEquals(0, menu.menuIndex);
        Host.arrow(Canvas.RIGHT);
        Host.key(Canvas.KEY_NUM4);
        assertEquals(0, menu.menuIndex);
        Host.arrow(Canvas.FIRE);
        assertEquals(6, menu.screenState);
    }

    @Test
    public void aboutAndBack() throws Exception {
        // Entry 1 opens About, and LEFT leaves it for the main menu.
        Host.arrow(Canvas.RIGHT);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(4, menu.screenState);
        Host.arrow(Canvas.LEFT);
        assertEquals(1, menu.screenState);
    }

    @Test
    public void soundSettingCyclesIsSavedAndStopsTheMusic() throws Exception {
        // The wait makes sure the menu music is playing before the setting changes.
        Mid.soundSetting = 0;
        Host.waitFor(() -> Host.get(Mid.class, "midiPlayer") != null); // march.mid on the menu
        // Entry 2 holds the sound setting; each '5' steps it 0, 1, 2, 3 and back to 0, and the
        // first step stops the music.
        Host.arrow(Canvas.RIGHT);
        Host.arrow(Canvas.RIGHT);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(1, Mid.soundSetting);
        assertNull(Host.get(Mid.class, "midiPlayer"));
        Mid.soundSetting = 0;
        // Reading the store back after clearing the field proves each step is saved.
        Mid.loadSoundSetting();
        assertEquals(1, Mid.soundSetting);
        Host.key(Canvas.KEY_NUM5);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(3, Mid.soundSetting);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(0, Mid.soundSetting);
    }

    @Test
    public void campaignMapChoosesOnlyUnlockedMissionsAndWraps() throws Exception {
        // With saved level 1 only missions 0 and 1 are open, so each arrow moves to the other one,
        // wrapping at either end.
        Mid.savedLevel = 1;
        CampaignCanvas.missionIndex = 0;
        Host.key(Canvas.KEY_NUM5);
        assertEquals(6, menu.screenState);
        Host.arrow(Canvas.RIGHT);
        assertEquals(1, CampaignCanvas.missionIndex);
        Host.arrow(Canvas.DOWN);
        assertEquals(0, CampaignCanvas.missionIndex);
        Host.arrow(Canvas.LEFT);
        assertEquals(1, CampaignCanvas.missionIndex);
        Host.arrow(Canvas.UP);
        assertEquals(0, CampaignCanvas.missionIndex);
    }

    @Test
    public void briefingTabsScrollAndBack() throws Exception {
        // Two '5' presses reach the chosen mission's briefing, on tab 0.
        Host.key(Canvas.KEY_NUM5);
        Host.key(Canvas.KEY_NUM5);
        assertEquals(7, menu.screenState);
        assertEquals(0, Host.get(menu, "briefTab"));
        // DOWN scrolls by 10 pixels; a second UP leaves scrollY at 0, so scrolling stops at the
        // top.
        Host.arrow(Canvas.DOWN);
        assertEquals(-10, Host.get(CampaignCanvas.class, "scrollY"));
        Host.arrow(Canvas.UP);
        Host.arrow(Canvas.UP);
        assertEquals(0, Host.get(CampaignCanvas.class, "scrollY"));
        // RIGHT and LEFT switch tabs; LEFT on tab 0 leaves the briefing for the main menu.
        Host.arrow(Canvas.RIGHT);
        assertEquals(1, Host.get(menu, "briefTab"));
        Host.arrow(Canvas.LEFT);
        assertEquals(0, Host.get(menu, "briefTab"));
        assertEquals(7, menu.screenState);
        Host.arrow(Canvas.LEFT);
        assertEquals(1, menu.screenState);
    }
}
