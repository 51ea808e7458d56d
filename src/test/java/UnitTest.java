/*
 * Two JUnit tests play level 1 through Phone and check the static state that GameCanvas and Unit
 * expose: one buys four pieces and expects the wave to finish with no losses, the other sends the
 * train at once and expects losses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitTest {
    @Test
    public void piecesBoughtWithTheKeysHoldTheTrackAndTheTrainGetsAcross() {
        Phone.playLevel(1);
        GameCanvas canvas = GameMidlet.canvas;
        int gold = canvas.gold;
        // Each purchase here costs 50 gold, so four take 200, and the first places a type 1 unit
        // at cell 7,7.
        Phone.buy(1, 0, 7, 7);
        assertEquals(gold - 50, canvas.gold);
        assertNotNull(Unit.unitAt(7, 7));
        assertEquals(1, Unit.unitAt(7, 7).type);
        Phone.buy(1, 0, 8, 7);
        Phone.buy(1, 0, 7, 6);
        Phone.buy(1, 0, 8, 6);
        assertEquals(gold - 200, canvas.gold);
        Phone.sendTrain();
        assertTrue(canvas.waveCompleted);
        assertEquals(0, Unit.lostCount);
        Phone.mainMenu();
    }

    @Test
    public void trackWithNothingUnderItBreaksAndTheTrainFalls() {
        Phone.playLevel(1);
        Phone.sendTrain();
        assertFalse(GameMidlet.canvas.waveCompleted);
        assertTrue(Unit.lostCount > 0);
        // With nothing bought, slot 7 of buildings is expected to be empty after the train runs.
        assertNull(GameCanvas.buildings[7]);
        Phone.mainMenu();
    }
}
