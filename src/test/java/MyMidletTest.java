/*
 * Runs MyMidlet headless in MicroEmulator and checks what a player would see by pressing keys and
 * recording what the canvas draws. Each test gets a fresh MIDlet from start, which waits for the
 * first screen and keeps it as the ClickerCanvas. Key presses go through the display's event
 * queue, so serve must flush that queue before screen paints into a Graphics that records text.
 * Timed behaviour, such as the sock release and auto income, is checked with sleeps against the
 * game's own update loop.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** What a player does: MyMidlet started by MicroEmulator, keys pressed and the screen read as on a phone. */
public class MyMidletTest {

    private MIDlet midlet;
    private DisplayAccess display;
    private MyMidlet.ClickerCanvas canvas;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Record stores live in memory, so no saved coins carry over between tests, and the system
        // class loader loads MyMidlet so the cast to MyMidlet.ClickerCanvas below matches the
        // test's own class.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MyMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The MIDlet sets its screen asynchronously, so this polls for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && display.getCurrent() == null; i++) Thread.sleep(100);
        canvas = (MyMidlet.ClickerCanvas) display.getCurrent();
    }

    @After
    public void destroy() throws Exception {
        // This is skipped when a test has already stopped the app, as
        // keyZeroExitsAndDestroyStopsTheLoop does, so destroyApp is not called twice.
        if (canvas.running) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Waits until the emulator has served the keys pressed so far. */
    private void serve() throws InterruptedException {
        CountDownLatch served = new CountDownLatch(1);
        // callSerially runs its task only after the events queued before it, so the countdown
        // means every earlier key press has been handled.
        display.getDisplay().callSerially(served::countDown);
        assertTrue(served.await(5, TimeUnit.SECONDS));
    }

    /** The strings the canvas draws, one a line, and "PUSHED" while the sock panel is drawn pushed in. */
    private String screen() throws InterruptedException {
        serve();
        final StringBuffer text = new StringBuffer();
        display.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void fillRect(int x, int y, int w, int h) {
                // Only a fill exactly this wide counts, so the check stops matching if the panel's
                // width changes.
                if (w == 107) text.append("PUSHED\n");
            }

            public void drawRect(int x, int y, int w, int h) {}

            public void setColor(int rgb) {}

            public void setFont(Font font) {}
        });
        return text.toString();
    }

    private void pressKey(int keyCode, int times) {
        for (int i = 0; i < times; i++) display.keyPressed(keyCode);
    }

    private void pressAction(int gameAction, int times) {
        // getKeyCode maps a game action to the emulated device's key code, so the tests don't
        // depend on its key layout.
        pressKey(canvas.getKeyCode(gameAction), times);
    }

    private void assertShows(String... lines) throws InterruptedException {
        String shown = screen();
        // Matching the trailing newline keeps "COINS: 1" from matching a line such as "COINS: 10".
        for (String line : lines) assertTrue(line + " not in\n" + shown, shown.contains(line + "\n"));
    }

    @Test
    public void startsOnTheGameScreenAndResumesItAfterAPause() throws Exception {
        assertShows("SOCK CLICKER", "CLICKS: 0", "COINS: 0", "POWER: +1", "AUTO: +0/SEC", "PRESS FIRE");
        pressAction(Canvas.FIRE, 1);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and restarting must bring back the same canvas instance with its counts kept.
        access.pauseApp();
        access.startApp();
        assertSame(canvas, display.getCurrent());
        assertShows("CLICKS: 1", "COINS: 1");
    }

    @Test
    public void fireClicksTheSockAndTheLoopReleasesIt() throws Exception {
        pressAction(Canvas.FIRE, 2);
        assertShows("CLICKS: 2", "COINS: 2", "PUSHED");
        // The 400 ms gives the update loop time to release the pushed sock.
        Thread.sleep(400);
        assertFalse(screen().contains("PUSHED"));
    }

    @Test
    public void rightOpensTheShopAndLeftGoesBack() throws Exception {
        pressAction(Canvas.FIRE, 1);
        pressAction(Canvas.RIGHT, 1);
        assertShows("SOCK SHOP", "COINS: 1", "COST: 25", "COST: 100");
        pressAction(Canvas.LEFT, 1);
        assertShows("SOCK CLICKER", "CLICKS: 1", "COINS: 1");
    }

    @Test
    public void keyOneBuysPowerOnlyWithEnoughCoins() throws Exception {
        pressAction(Canvas.RIGHT, 1);
        pressKey(Canvas.KEY_NUM1, 1);
        pressAction(Canvas.LEFT, 1);
        assertShows("COINS: 0", "POWER: +1");
        // 25 clicks at +1 give 25 coins, exactly the first power cost, so buying leaves 0 and the
        // next cost is 50; one more click then pays +2.
        pressAction(Canvas.FIRE, 25);
        pressAction(Canvas.RIGHT, 1);
        pressKey(Canvas.KEY_NUM1, 1);
        assertShows("COINS: 0", "COST: 50");
        pressAction(Canvas.LEFT, 1);
        pressAction(Canvas.FIRE, 1);
        assertShows("POWER: +2", "COINS: 2");
    }

    private void buyAuto() {
        // 100 clicks give the 100 coins that the auto upgrade costs, leaving 0 coins and a next
        // cost of 200.
        pressAction(Canvas.FIRE, 100);
        pressAction(Canvas.RIGHT, 1);
        pressKey(Canvas.KEY_NUM2, 1);
    }

    @Test
    public void keyTwoBuysAuto() throws Exception {
        buyAuto();
        assertShows("COST: 200");
        pressAction(Canvas.LEFT, 1);
        assertShows("AUTO: +1/SEC");
    }

    @Test
    public void theUpdateLoopPaysAutoIncomeEachSecond() throws Exception {
        buyAuto();
        // Flushing first makes the purchase take effect before the 1.5 s wait, which spans at
        // least one one-second payout.
        serve();
        Thread.sleep(1500);
        assertFalse(screen().contains("COINS: 0\n"));
    }

    @Test
    public void keyZeroExitsAndDestroyStopsTheLoop() throws Exception {
        destroy();
        assertFalse(canvas.running);

        // start replaces midlet and canvas, so the checks below apply to the second instance.
        start();
        pressAction(Canvas.RIGHT, 1);
        pressKey(Canvas.KEY_NUM0, 1);
        // Exit is asynchronous, so this polls for up to 5 s until the bridge reports a different
        // current MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(100);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(canvas.running);
    }
}
