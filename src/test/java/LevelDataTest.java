/*
 * Loads each level through the real loader and checks what it builds, then checks that the level
 * data builder still runs when the level source has no bonus lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class LevelDataTest {
    static void load(final int level) {
        Phone.mainMenu();
        final GameCanvas canvas = GameMidlet.canvas;
        canvas.levelNumber = level;
        GameMidlet.menuActive = false;
        // Waiting on both state 101 and the level number makes sure this load, not an earlier one,
        // has finished.
        canvas.startLoader(101);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.state == 101 && canvas.levelNumber == level;
            }
        });
    }

    @Test
    public void everyLevelLoadsWithItsMapsTrackOnTheBanksAndScripts() {
        // Every level from 0 to 30 shares the same frame: 16 columns, a 13-row upper map,
        // groundRow 5, filler type 0, buildings at both edge columns and terrain in column 0.
        for (int level = 0; level <= 30; level++) {
            load(level);
            GameCanvas canvas = GameMidlet.canvas;
            assertEquals(16, GameCanvas.upperMap.length);
            assertEquals(13, GameCanvas.upperMap[0].length);
            assertEquals(16, GameCanvas.lowerMap.length);
            assertEquals(16, GameCanvas.middleMap.length);
            assertEquals(16, GameCanvas.groundMap.length);
            assertEquals(5, Unit.groundRow);
            assertEquals(0, Unit.fillerType);
            assertNotNull(GameCanvas.buildings[0]);
            assertNotNull(GameCanvas.buildings[15]);
            assertTrue(Unit.isTerrain(0, 6));
            assertEquals(2, canvas.scriptData.length);
            assertTrue(canvas.timeLimit > 0);
            assertNotNull(GameCanvas.waveUnits);
        }
        Phone.mainMenu();
    }

    @Test
    public void aLevelsScriptSetsTheTimeGoldFloorAndTrainItSays() {
        Phone.mainMenu();
        // Gold is zeroed first so the 600 checked below comes from the level itself.
        GameMidlet.canvas.gold = 0;
        load(12);
        GameCanvas canvas = GameMidlet.canvas;
        assertEquals(78000, canvas.timeLimit);
        assertEquals(600, canvas.gold);
        assertEquals(4, GameCanvas.waveUnits.length);
        assertEquals(480, GameCanvas.waveBudget);
        // Row 9 of column 5 is empty while row 10 below it is terrain.
        assertEquals(-1, GameCanvas.upperMap[5][9]);
        assertTrue(Unit.isTerrain(5, 10));
        assertTrue((Unit.types[6][0] & 0x400) != 0);
        assertTrue((Unit.types[7][0] & 0x400) == 0);
        Phone.mainMenu();
    }

    @Test
    public void levelsWithoutBonusLinesStillBuildTheData() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/build/levels.txt"), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("bonus")) {
                lines.remove(i);
            }
        }
        Path source = Files.createTempFile("levels", ".txt");
        Path data = Files.createTempFile("data", "");
        Files.write(source, lines, StandardCharsets.UTF_8);
        // Runs MakeData.java through the running JDK's own java launcher in single-file source
        // mode, writing into a temporary file.
        Process make = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/build/MakeData.java",
                source.toString(), data.toString()).inheritIO().start();
        // Exit status 0 and a non-empty data file show the builder accepts levels without bonus
        // lines.
        assertEquals(0, make.waitFor());
        assertTrue(Files.size(data) > 0);
    }
}
