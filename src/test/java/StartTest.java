/*
 * Checks that the first start ends on main menu 0, active, with the English strings loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashLoadingAndSoundQuestionToTheMainMenu() {
        GameCanvas canvas = Phone.start();
        assertEquals(5, canvas.state);
        assertEquals(0, GameMidlet.currentMenu);
        assertTrue(GameMidlet.menuActive);
        assertEquals("Loading...", GameMidlet.getString(196));
    }
}
