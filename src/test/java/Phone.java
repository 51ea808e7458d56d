/*
 * Keeps a single running game for all tests in the JVM and reaches its screens through key presses
 * alone. The navigation helpers build on press and waitFor: mainMenu is the common starting point,
 * and playLevel, selectItem, buy and sendTrain each wait for or check a known state before
 * returning.
 */
import org.microemu.app.Headless;

// Starts the game once in MicroEmulator's headless mode and presses its keys as a player would.
public final class Phone {
    /**
     * Key codes passed to keyPressed for the soft keys, the arrows and fire.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    private static GameCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    /**
     * Synchronized so two callers cannot boot the emulator twice; record stores are kept in memory
     * only.
     */
    public static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    return GameMidlet.canvas != null && GameMidlet.canvas.state == 2;
                }
            });
            canvas = GameMidlet.canvas;
            // The first screen waits for FIRE before it reaches main menu 0.
            press(FIRE);
            waitFor(new Condition() {
                public boolean holds() {
                    return canvas.state == 5 && GameMidlet.currentMenu == 0;
                }
            });
        }
        return canvas;
    }

    public static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        // The pause gives the game loop time to handle the key before the next one.
        sleep(160);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    private static GameCanvas canvas() {
        // Falls back to the midlet's canvas while start has not yet stored it.
        return canvas != null ? canvas : GameMidlet.canvas;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(Condition condition) {
        // Polls every 50 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    public static void mainMenu() {
        start();
        if (canvas.state != 5) {
            // Clears a pending confirmation before loading the main menu.
            GameCanvas.confirming = false;
            canvas.startLoader(5);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.state == 5 && GameMidlet.menuActive;
            }
        });
    }

    // From the main menu to the given level, its opening message closed: the cursor is free.
    public static void playLevel(final int level) {
        mainMenu();
        // maxLevel is raised so the level is listed; then DOWN is pressed level times in the list,
        // and the opening message is closed with left soft.
        canvas.maxLevel = Math.max(canvas.maxLevel, level);
        selectItem(205);
        press(DOWN, level);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.state == 101 && canvas.levelNumber == level && canvas.screenMode == 4;
            }
        });
        press(LEFT_SOFT);
    }

    public static void selectItem(int item) {
        int i = 0;
        while (GameMidlet.menuItems[GameMidlet.selectedItem] != item) {
            press(DOWN);
            // Fails once more DOWN presses have been made than there are items.
            if (++i > GameMidlet.menuItems.length) {
                throw new AssertionError("no item " + item);
            }
        }
        press(FIRE);
    }

    public static int gridTop() {
        return GameCanvas.screenHeight - 54 - 192;
    }

    // Moves the cursor with the arrow keys to the world point x, y (y from the grid's top)
    public static void moveCursorTo(int x, int y) {
        // cursorX is on screen, so scrollX is added to compare world x; presses are capped at 40
        // across and 20 down, and then a miss fails.
        for (int i = 0; i < 40 && canvas.cursorX + GameCanvas.scrollX != x; i++) {
            press(canvas.cursorX + GameCanvas.scrollX < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 20 && canvas.cursorY - gridTop() != y; i++) {
            press(canvas.cursorY - gridTop() < y ? DOWN : UP);
        }
        if (canvas.cursorX + GameCanvas.scrollX != x || canvas.cursorY - gridTop() != y) {
            throw new AssertionError("cursor not at " + x + "," + y);
        }
    }

    // Takes slot n of the list of the given kind (1 pieces, 2 props) and places it at column, row
    public static void buy(int kind, int slot, int column, int row) {
        if (kind == 2) {
            // For props, left soft is pressed before the list is reached.
            press(LEFT_SOFT);
        }
        while (canvas.screenMode != 1) {
            press(DOWN);
        }
        while (canvas.selectedSlot != slot) {
            press(canvas.selectedSlot < slot ? RIGHT : LEFT);
        }
        press(FIRE);
        // e.g. column 7, row 7 is the point 112, 112.
        moveCursorTo(column * 16, row * 16);
        press(FIRE);
    }

    public static void sendTrain() {
        press(42);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                // Waits for state 102 or, on the closing level, state 120.
                return canvas.state == 102 || canvas.state == 120;
            }
        });
    }

    public static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.state == state;
            }
        });
    }
}
