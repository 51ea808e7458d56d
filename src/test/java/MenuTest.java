/*
 * Drives the in-level menu, the saved game, a hidden menu reached with the star key and a sound
 * switch, checking both the menus and what they store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theInLevelMenuContinuesTheGameOrLeadsBackToTheMainMenu() {
        Phone.playLevel(1);
        GameCanvas canvas = GameMidlet.canvas;
        // Right soft opens menu 6 and sets confirming; pressed again, it closes both.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.confirming);
        assertEquals(6, GameMidlet.currentMenu);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameCanvas.confirming);
        assertFalse(GameMidlet.menuActive);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.selectItem(215);
        Phone.waitForState(5);
        assertEquals(0, GameMidlet.currentMenu);
        assertFalse(GameCanvas.confirming);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedGold() {
        Phone.playLevel(3);
        GameCanvas canvas = GameMidlet.canvas;
        int gold = canvas.gold;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.selectItem(215);
        Phone.waitForState(5);
        // Level and gold are spoiled first, so continue must read them back from the save.
        canvas.levelNumber = 0;
        canvas.gold = 0;
        Phone.selectItem(203);
        Phone.waitForState(101);
        assertEquals(3, canvas.levelNumber);
        assertEquals(gold, canvas.gold);
        Phone.mainMenu();
    }

    @Test
    public void theHiddenMenuUnlocksEveryLevelAndTheClosingLevel() throws Exception {
        Phone.playLevel(1);
        GameCanvas canvas = GameMidlet.canvas;
        Phone.buy(1, 0, 7, 7);
        int gold = canvas.gold;
        Phone.press(Phone.RIGHT_SOFT);
        // Star presses switch menu 6 to menu 11; the loop stops once the menu has switched, capped
        // at 10 presses.
        for (int i = 0; i < 10 && GameMidlet.currentMenu == 6; i++) {
            Phone.press(42);
        }
        assertEquals(11, GameMidlet.currentMenu);
        Phone.selectItem(217);
        assertEquals(0, canvas.bestScore);
        assertEquals(gold, canvas.gold);
        assertEquals(1, canvas.levelNumber);
        // The second int of record 2 reads 0 after item 217, while gold and level stay as they
        // were.
        GameMidlet.openRecord(2);
        GameMidlet.recordInput.readInt();
        assertEquals(0, GameMidlet.recordInput.readInt());
        // The star counter is reset so the same presses open the hidden menu again.
        canvas.starPresses = 0;
        for (int i = 0; i < 10 && GameMidlet.currentMenu == 6; i++) {
            Phone.press(42);
        }
        Phone.selectItem(216);
        assertEquals(6, GameMidlet.currentMenu);
        // Item 216 raises maxLevel to 29 and returns to menu 6.
        assertEquals(29, canvas.maxLevel);
        Phone.selectItem(215);
        Phone.waitForState(5);
        Phone.selectItem(205);
        // Item 205 lists 30 levels, and after right soft item 206 sits fifth from the end.
        assertEquals(30, GameMidlet.menuItems.length);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(206, GameMidlet.menuItems[GameMidlet.menuItems.length - 5]);
    }

    @Test
    public void aSoundSwitchIsKeptInItsRecord() throws Exception {
        Phone.mainMenu();
        boolean music = GameMidlet.musicOn;
        Phone.selectItem(207);
        assertEquals(!music, GameMidlet.isSoundOn(1));
        GameMidlet.openRecord(1);
        // The switch is stored as the first boolean of record 1; FIRE on the same item switches it
        // back.
        assertEquals(!music, GameMidlet.recordInput.readBoolean());
        Phone.press(Phone.FIRE);
        assertEquals(music, GameMidlet.isSoundOn(1));
    }
}
