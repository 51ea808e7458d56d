/*
 * Calls Unit's static rules directly and checks their results on the open level; canPlace takes
 * grid pixel positions and hitTest takes screen positions, hence top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules, on level 2's map (banks up to column 6 and from column 9, gap floor at row 8, track on row 5),
// with the in-level menu open so that the world stands still.
public class UnitRulesTest {
    static int top;

    @BeforeClass
    public static void openLevel() {
        Phone.playLevel(1);
        // Waits for the track pieces at columns 7 and 8 before the world is frozen.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.buildings[7] != null && GameCanvas.buildings[8] != null;
            }
        });
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.confirming);
        top = Phone.gridTop();
    }

    @AfterClass
    public static void leave() {
        Phone.mainMenu();
    }

    /**
     * Spawns a unit of the type at a cell, given in cells, with no placement check.
     */
    static Unit put(int type, int column, int row) {
        Unit unit = new Unit(type, column * 16, row * 16, true);
        unit.spawn();
        return unit;
    }

    @Test
    public void canPlaceRefusesOutsideOverlapTerrainTrackRowAndNothingUnder() {
        assertTrue(Unit.canPlace(1, 7 * 16, 7 * 16));
        assertFalse(Unit.canPlace(1, -16, 7 * 16));
        assertFalse(Unit.canPlace(1, 7 * 16, 12 * 16));
        assertFalse(Unit.canPlace(1, 3 * 16, 7 * 16));
        // Row 5 is the track row, and row 6 has nothing under it.
        assertFalse(Unit.canPlace(1, 7 * 16, 5 * 16));
        assertFalse(Unit.canPlace(1, 7 * 16, 6 * 16));
        assertFalse(Unit.canPlace(4, 7 * 16, 7 * 16));
        Unit crate = put(1, 7, 7);
        assertTrue(Unit.canPlace(1, 7 * 16, 6 * 16));
        // Type 2 overlaps the crate at 7, 7, so the crate is marked.
        assertFalse(Unit.canPlace(2, 7 * 16, 7 * 16));
        assertTrue(crate.highlighted);
        Unit.clearHighlight();
        assertFalse(crate.highlighted);
    }

    @Test
    public void theTrainsWeightPassesDownAndBreaksWhatRestsOnNothing() {
        Unit column = put(1, 7, 7);
        Unit upper = put(1, 7, 6);
        // The track at 7 rests on upper, upper on column and column on the gap floor, so the floor
        // absorbs all 500.
        GameCanvas.buildings[7].hit(500);
        assertEquals(200, upper.hitPoints);
        assertEquals(200, column.hitPoints);
        Unit floating = put(1, 8, 6);
        int lost = Unit.lostCount;
        // The track at 8 rests on floating, which has nothing under it and takes the damage
        // itself: 200 less 50 is 150.
        GameCanvas.buildings[8].hit(50);
        assertEquals(150, floating.hitPoints);
        GameCanvas.buildings[8].hit(150);
        assertNull(Unit.unitAt(8, 6));
        assertFalse(Unit.world.contains(floating));
        assertEquals(lost + 1, Unit.lostCount);
        Unit track = GameCanvas.buildings[8];
        // With floating gone, the track has nothing under it and is destroyed by 100.
        track.hit(100);
        assertNull(GameCanvas.buildings[8]);
        assertEquals(lost + 2, Unit.lostCount);
        assertSame(column, Unit.unitAt(7, 7));
    }

    @Test
    public void nextTypeCyclesThroughTheEnabledRotationsOfAGroup() {
        // 2 and 3 are the enabled members of one group; 1 and 4 have no other member and map to
        // themselves.
        assertEquals(3, Unit.nextType(2, true));
        assertEquals(2, Unit.nextType(3, true));
        assertEquals(3, Unit.nextType(2, false));
        assertEquals(1, Unit.nextType(1, true));
        assertEquals(4, Unit.nextType(4, true));
    }

    @Test
    public void hitTestFindsTerrainTheBottomAndUnitsWhenAsked() {
        assertTrue(Unit.hitTest(3 * 16 + 8, top + 7 * 16 + 8, false));
        assertFalse(Unit.hitTest(8 * 16 + 8, top + 7 * 16 + 8, true));
        // Row 14 lies below the grid and counts as terrain.
        assertTrue(Unit.hitTest(7 * 16 + 8, top + 14 * 16, false));
        assertTrue(Unit.hitTest(7 * 16 + 8, top + 5 * 16 + 8, true));
        assertFalse(Unit.hitTest(7 * 16 + 8, top + 5 * 16 + 8, false));
    }
}
