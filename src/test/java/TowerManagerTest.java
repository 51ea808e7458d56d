/*
 * Tests TowerManager's props: their placement rules, the cost of one, and that a held track piece
 * loses no hit points while the train passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TowerManagerTest {
    @Test
    public void aPropBoughtWithTheKeysHoldsAnUnsupportedTrackPieceWhileTheTrainPasses() {
        Phone.mainMenu();
        GameCanvas canvas = GameMidlet.canvas;
        // Gold set here carries into the level, and the prop costs 200 of it.
        canvas.gold = 400;
        Phone.playLevel(1);
        Phone.buy(2, 0, 7, 7);
        assertEquals(200, canvas.gold);
        assertFalse(TowerManager.finished);
        Phone.buy(1, 0, 8, 7);
        Phone.buy(1, 0, 8, 6);
        Unit track = GameCanvas.buildings[7];
        int hitPoints = track.hitPoints;
        Phone.sendTrain();
        assertTrue(canvas.waveCompleted);
        assertTrue(TowerManager.finished);
        assertNotNull(GameCanvas.buildings[7]);
        // The track at column 7 kept its hit points because the prop holds its column.
        assertEquals(hitPoints, track.hitPoints);
        Phone.mainMenu();
    }

    @Test
    public void propRulesAndFinishedOnlyOnceTheTrainHasPassedThem() {
        Phone.playLevel(1);
        Phone.press(Phone.RIGHT_SOFT);
        int top = Phone.gridTop();
        // TowerManager.canPlace takes y on screen, so the grid top is added.
        assertTrue(TowerManager.canPlace(7 * 16, top + 7 * 16));
        assertFalse(TowerManager.canPlace(7 * 16, top + 6 * 16));
        assertFalse(TowerManager.canPlace(7 * 16, top + 5 * 16));
        assertFalse(TowerManager.canPlace(3 * 16, top + 7 * 16));
        assertFalse(TowerManager.canPlace(-16, top + 7 * 16));
        TowerManager.place(7 * 16, top + 7 * 16, false);
        TowerManager.place(8 * 16, top + 2 * 16, true);
        GameCanvas.waveUnits = new short[] {16384, 16386};
        GameCanvas.waveState = 0;
        // 8 * 16 + 32 + 10 = 170 puts the fake train where the prop at column 8 holds and the one
        // at column 7 does not.
        GameCanvas.waveX = 8 * 16 + 32 + 10;
        TowerManager.update();
        assertFalse(TowerManager.finished);
        assertTrue(TowerManager.holds(8));
        assertFalse(TowerManager.holds(7));
        GameCanvas.waveState = 1;
        TowerManager.update();
        assertTrue(TowerManager.finished);
        Phone.mainMenu();
    }
}
