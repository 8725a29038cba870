/*
 * A MIDlet that runs a clicker game on one canvas. Pressing FIRE adds the current power to both a
 * click counter and a coin total. A shop screen spends coins on upgrades whose price doubles after
 * each purchase. A background thread ticks about ten times a second: it credits automatic income
 * once per second, ends the press highlight and requests a repaint. update and keyPressed are
 * synchronized on the canvas. Clearing running, from destroyApp or from key 0, ends the ticker
 * loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet {

    private Display display;
    private ClickerCanvas game;

    public void startApp() {
        display = Display.getDisplay(this);
        // Reuses the existing canvas when startApp runs again after a pause, so the score is kept
        // and no second ticker thread is started.
        if (game == null) game = new ClickerCanvas(this);
        display.setCurrent(game);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Clearing the flag lets the ticker thread leave its loop after its current sleep.
        if (game != null) game.stopGame();
    }

    static class ClickerCanvas extends Canvas {

        private long clicks;
        private long coins;
        private int power;
        private int auto;

        private int powerCost;
        private int autoCost;

        private int screen; // 0 oyun, 1 market

        /**
         * Loop condition for the ticker thread; stopGame and the 0 key set it false.
         */
        boolean running;

        /**
         * Start of the current one-second income window; set at construction and reset on each
         * credit.
         */
        private long lastTime;

        /**
         * Set by a FIRE press and cleared by update, so the panel shows a pressed look for a
         * moment.
         */
        private boolean pressed;
        private long pressTime;
        final MyMidlet midlet;

        public ClickerCanvas(MyMidlet midlet) {
            this.midlet = midlet;

            clicks = 0;
            coins = 0;
            power = 1;
            auto = 0;

            powerCost = 25;
            autoCost = 100;
            screen = 0;

            running = true;
            pressed = false;
            pressTime = 0;

            lastTime = System.currentTimeMillis();

            // Repaints on every pass so the coin display updates even when no key is pressed.
            new Thread() {
                public void run() {
                    while (running) {
                        update();
                        repaint();
                        try { Thread.sleep(100); } catch (Exception e) {}
                    }
                }
            }.start();
        }

        public void stopGame() {
            running = false;
        }

        synchronized void update() {
            long now = System.currentTimeMillis();

            // lastTime jumps to now rather than advancing by 1000, so any overshoot is dropped: a
            // tick 1050 ms after lastTime credits once, and the next window starts at that tick.
            if (now - lastTime >= 1000) {
                if (auto > 0) {
                    coins += auto;
                }
                lastTime = now;
            }

            // Because ticks are 100 ms apart, the highlight lasts somewhat over 120 ms and up to
            // about 220 ms, depending on where the press falls between ticks.
            if (pressed && now - pressTime > 120) {
                pressed = false;
            }
        }

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();

            // The whole screen is cleared each frame because both screens draw over this
            // background.
            g.setColor(15, 15, 20);
            g.fillRect(0, 0, w, h);

            if (screen == 0) {
                drawGame(g, w, h);
            } else {
                drawShop(g, w, h);
            }
        }

        private void drawGame(Graphics g, int w, int h) {
            Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            g.setFont(big);
            g.setColor(255, 255, 255);
            g.drawString("SOCK CLICKER", w / 2, 5, Graphics.TOP | Graphics.HCENTER);

            g.setFont(small);
            g.setColor(190, 190, 190);
            g.drawString("CLICKS: " + clicks, 8, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("COINS: " + coins, 8, 58, Graphics.TOP | Graphics.LEFT);
            g.drawString("POWER: +" + power, w - 8, 40, Graphics.TOP | Graphics.RIGHT);
            g.drawString("AUTO: +" + auto + "/SEC", w - 8, 58, Graphics.TOP | Graphics.RIGHT);

            // Centres the fixed 115 px panel; on a 240x320 screen x is 62 and y is 102.
            int panelSize = 115;
            int x = (w - panelSize) / 2;
            int y = (h - panelSize) / 2;

            // When pressed, the fill is inset by 4 px on each side, while the outline below stays
            // full size, so the panel looks pushed in.
            if (pressed) {
                g.setColor(80, 80, 90);
                g.fillRect(x + 4, y + 4, panelSize - 8, panelSize - 8);
            } else {
                g.setColor(45, 45, 55);
                g.fillRect(x, y, panelSize, panelSize);
            }

            g.setColor(255, 255, 255);
            g.drawRect(x, y, panelSize, panelSize);

            g.setFont(big);
            g.drawString("SOCK", w / 2, y + 28, Graphics.TOP | Graphics.HCENTER);

            g.setFont(small);
            g.drawString("PRESS FIRE", w / 2, y + 72, Graphics.TOP | Graphics.HCENTER);

            g.setColor(40, 40, 45);
            g.fillRect(5, h - 45, w - 10, 35);

            g.setColor(220, 220, 220);
            g.drawString("FIRE = CLICK", w / 2, h - 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString("RIGHT = SHOP", w / 2, h - 23, Graphics.TOP | Graphics.HCENTER);
        }

        private void drawShop(Graphics g, int w, int h) {
            Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            g.setFont(big);
            g.setColor(255, 255, 255);
            g.drawString("SOCK SHOP", w / 2, 5, Graphics.TOP | Graphics.HCENTER);

            g.setFont(small);
            g.setColor(190, 190, 190);
            g.drawString("COINS: " + coins, w / 2, 38, Graphics.TOP | Graphics.HCENTER);

            g.setColor(55, 55, 65);
            // Shop boxes sit at fixed y positions and do not scale with the screen height.
            g.fillRect(8, 65, w - 16, 55);
            g.setColor(255, 255, 255);
            g.drawRect(8, 65, w - 16, 55);
            g.drawString("1 - POWER +1", 18, 73, Graphics.TOP | Graphics.LEFT);
            g.drawString("COST: " + powerCost, 18, 94, Graphics.TOP | Graphics.LEFT);

            g.setColor(55, 55, 65);
            g.fillRect(8, 130, w - 16, 55);
            g.setColor(255, 255, 255);
            g.drawRect(8, 130, w - 16, 55);
            g.drawString("2 - AUTO +1", 18, 138, Graphics.TOP | Graphics.LEFT);
            g.drawString("COST: " + autoCost, 18, 159, Graphics.TOP | Graphics.LEFT);

            g.setColor(160, 160, 160);
            g.drawString("1 = POWER", w / 2, h - 45, Graphics.TOP | Graphics.HCENTER);
            g.drawString("2 = AUTO   LEFT = BACK", w / 2, h - 27, Graphics.TOP | Graphics.HCENTER);
        }

        protected synchronized void keyPressed(int keyCode) {

            // Arrows and FIRE are matched through game actions, while number keys are compared as
            // raw key codes.
            int action = getGameAction(keyCode);

            // Key 0 quits from either screen and stops the ticker before notifying the platform.
            if (keyCode == Canvas.KEY_NUM0) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }

            if (screen == 0) {
                if (action == Canvas.FIRE) {
                    clicks++;
                    // Each click is worth the current power, so after one power upgrade a click
                    // gives 2 coins.
                    coins += power;

                    pressed = true;
                    pressTime = System.currentTimeMillis();

                    repaint();
                } else if (action == Canvas.RIGHT) {
                    screen = 1;
                    repaint();
                }
            } else {
                if (action == Canvas.LEFT) {
                    screen = 0;
                    repaint();
                } else if (keyCode == Canvas.KEY_NUM1) {
                    buyPower();
                    repaint();
                } else if (keyCode == Canvas.KEY_NUM2) {
                    buyAuto();
                    repaint();
                }
            }
        }

        private void buyPower() {
            // A purchase needs coins at least equal to the cost, and the cost doubles after it:
            // 25, 50, 100, and so on.
            if (coins >= powerCost) {
                coins -= powerCost;
                power++;
                powerCost *= 2;
            }
        }

        private void buyAuto() {
            // Costs run 100, 200, 400, and so on; each level adds one coin per second in update.
            if (coins >= autoCost) {
                coins -= autoCost;
                auto++;
                autoCost *= 2;
            }
        }
    }
}
