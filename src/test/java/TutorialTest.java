/*
 * Follows the tutorial on level 0, closing each popup with left soft and taking the steps it asks
 * for, up to a train that completes its run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /**
     * Waits until a popup shows, screen mode 4, then closes it.
     */
    static void closePopup() {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameMidlet.canvas.screenMode == 4;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void theTutorialWalksANewPlayerFromTheFirstPieceToTheTrain() {
        Phone.mainMenu();
        Phone.selectItem(204);
        Phone.waitForState(101);
        GameCanvas canvas = GameMidlet.canvas;
        assertEquals(0, canvas.levelNumber);
        closePopup();
        closePopup();
        closePopup();
        while (canvas.screenMode != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        closePopup();
        assertEquals(3, canvas.screenMode);
        Phone.moveCursorTo(7 * 16, 7 * 16);
        Phone.press(Phone.FIRE);
        closePopup();
        closePopup();
        // The script flag shows the step the tutorial has reached: 52 after the first piece, 54
        // after the prop.
        assertEquals(52, canvas.scriptFlag);
        Phone.buy(2, 0, 8, 7);
        closePopup();
        closePopup();
        assertEquals(54, canvas.scriptFlag);
        Phone.buy(1, 0, 7, 6);
        Phone.sendTrain();
        assertTrue(canvas.waveCompleted);
        Phone.mainMenu();
    }
}
