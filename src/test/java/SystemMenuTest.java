/*
 * Checks the system menu's new game (entry 1), load (entry 2) and save (entry 3), and the bytes
 * that saving writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMenuTest extends PlayTest {

    @Test
    public void saveThenLoadBringsBackThePlayerAndTheMapChanges() {
        g.newGame();
        g.menu(2, 2);
        // Load with no save yet brings an alert.
        assertEquals(" 没有找到旧的存档。", g.alert());
        g.press(Game.BACK);
        g.press(Game.BACK);
        g.step(Game.UP);
        // Bumping the chest left of 8,21 adds 2 strength and empties the chest, a change that
        // record 3 keeps.
        g.bump(Game.LEFT);
        g.menu(2, 3);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertEquals("发仔：,MapS1,8,21,40,20,10,0,0,0,1,0,0,0,0,0,0,0,0", new String(Game.record(1)));
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", new String(Game.record(2)));
        assertArrayEquals("one change: MapS1, column 7, row 21, an empty chest", new byte[]{0, 0, 0, 1, 0, 7, 21, 0, 0, 0, 23}, Game.record(3));
        // New game puts him back at 8,22 with strength 10.
        g.menu(2, 1);
        g.at("MapS1,8,22");
        assertTrue(g.stats().contains("力量：10\n"));
        // Loading brings back the place, the strength, and the emptied chest, which stays silent.
        g.menu(2, 2);
        g.at("MapS1,8,21");
        assertTrue(g.stats().contains("力量：12\n"));
        g.still(Game.LEFT);
    }

    @Test
    public void newGameBringsBackTheMoneyAlreadyTakenOnTheStartMap() {
        g.newGame();
        g.load("MapS1,8,1", Game.FRESH, "", "");
        g.step(Game.RIGHT);
        Game.until("the money", () -> g.stats().contains("金钱：100\n"));
        // New game must bring back the money already taken, so walking back to 9,1 gives 100
        // again.
        g.menu(2, 1);
        g.at("MapS1,8,22");
        assertTrue(g.stats().contains("金钱：0\n"));
        g.walk(Game.UP, 21);
        g.step(Game.RIGHT);
        g.at("MapS1,9,1");
        Game.until("the money again", () -> g.stats().contains("金钱：100\n"));
    }
}
