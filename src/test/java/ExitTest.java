import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, alone in its JVM: it ends the MIDlet, and no test that needs Mid may follow it. */
public class ExitTest {
    /**
     * LEFT from the first entry wraps to the last, which exits; the canvas stops and lets go of
     * its images, and Mid drops the canvas before the MIDlet ends.
     */
    @Test
    public void exitReleasesTheCanvasesAndEndsTheMidlet() throws Exception {
        CampaignCanvas menu = Host.mainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Mid);
        Host.arrow(Canvas.LEFT);
        Host.key(Canvas.KEY_NUM5);
        assertFalse(menu.running);
        assertNull(menu.splashImage);
        assertNull(Host.get(Mid.class, "mainCanvas"));
        Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Mid));
    }
}
