/*
 * Tracks placed helpers, each a three-int array of world x, screen y and sprite index, plus a
 * finished flag that is true only while the list is empty. update removes helpers once the train's
 * tail has passed their column, or all of them when waveState is 1, spawning an effect at each;
 * draw renders those within a horizontal range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TowerManager {
    public static boolean finished = true;
    // each helper: {world x, screen y, sprite}
    public static Vector helpers = new Vector();

    public static final void place(int x, int y, boolean anywhere) {
        helpers.addElement(new int[] {x, y, anywhere ? 138 : 137});
        finished = false;
    }

    // A free cell below the track row with something solid right under it
    public static final boolean canPlace(int x, int y) {
        // Rows are 16 pixels, counted from a map top at screenHeight - 246; with screenHeight 320
        // and y 170, the row is (170 - 74) >> 4 = 6.
        int row = (y - (GameCanvas.screenHeight - 54 - 192)) >> 4;
        return x >= 0 && x >> 4 < GameCanvas.upperMap.length && row > Unit.groundRow && !Unit.hitTest(x, y, true)
                && Unit.hitTest(x, y + 16, true);
    }

    public static final boolean holds(int column) {
        for (int i = 0; i < helpers.size(); i++) {
            if (((int[]) helpers.elementAt(i))[0] >> 4 == column) {
                return true;
            }
        }
        return false;
    }

    // A helper goes once the whole train has passed its column, or when a car fell
    public static final void update() {
        int tail = GameCanvas.waveX - (GameCanvas.waveUnits.length - 1) * GameMidlet.spriteTable[1064];
        // Iterating backwards keeps removeElementAt from skipping the next helper.
        for (int i = helpers.size() - 1; i >= 0; i--) {
            int[] helper = (int[]) helpers.elementAt(i);
            // A helper at x 35 sits in column 2, whose right edge is 48.
            if (tail > (helper[0] >> 4) * 16 + 16 || GameCanvas.waveState == 1) {
                helpers.removeElementAt(i);
                GameCanvas.spawnEffect(6, helper[0], helper[1]);
            }
        }
        finished = helpers.size() == 0;
    }

    public static final void draw(Graphics g, int left, int right) {
        for (int i = 0; i < helpers.size(); i++) {
            int[] helper = (int[]) helpers.elementAt(i);
            if (helper[0] >= left && helper[0] <= right) {
                GameMidlet.drawSprite(g, helper[0] - GameMidlet.spriteTable[helper[2] * 10 + 4] / 2,
                        helper[1] - GameMidlet.spriteTable[helper[2] * 10 + 5] / 2, helper[2], 0);
            }
        }
    }

    public static final void clear() {
        helpers.removeAllElements();
        finished = true;
    }
}
