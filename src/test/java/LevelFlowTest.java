/*
 * Plays whole levels by key presses: a won level's bonuses and the step to the next level, and the
 * closing level's end screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFlowTest {
    @Test
    public void aWonLevelPaysItsBonusesAndLeadsToTheNextLevel() {
        Phone.playLevel(1);
        GameCanvas canvas = GameMidlet.canvas;
        // Four pieces fill columns 7 and 8 on rows 6 and 7.
        Phone.buy(1, 0, 7, 7);
        Phone.buy(1, 0, 8, 7);
        Phone.buy(1, 0, 7, 6);
        Phone.buy(1, 0, 8, 6);
        int gold = canvas.gold;
        Phone.sendTrain();
        assertTrue(canvas.timeBonus > 0);
        assertEquals(150, canvas.noLossBonus);
        assertEquals(100, canvas.smoothRideBonus);
        Phone.waitForState(113);
        // 250 is the no-loss bonus of 150 plus the smooth-ride bonus of 100.
        assertEquals(gold + canvas.timeBonus + 250, canvas.gold);
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(2, canvas.levelNumber);
        assertEquals(2, canvas.maxLevel);
        Phone.mainMenu();
    }

    @Test
    public void theClosingLevelEndsThroughItsScreensBackAtTheFirstLevel() {
        Phone.mainMenu();
        GameCanvas canvas = GameMidlet.canvas;
        // With flag 0 set, item 206 of menu 0 starts level 30.
        canvas.unlockedFlags[0] = true;
        GameMidlet.openMenu(0);
        Phone.selectItem(206);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameMidlet.canvas.state == 101 && GameMidlet.canvas.screenMode == 4;
            }
        });
        assertEquals(30, canvas.levelNumber);
        Phone.press(Phone.LEFT_SOFT);
        // The train goes with nothing built; from state 120, three FIRE presses reach state 123
        // and one more leads back to level 0.
        Phone.sendTrain();
        assertEquals(120, canvas.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(123, canvas.state);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(0, canvas.levelNumber);
        Phone.mainMenu();
    }
}
