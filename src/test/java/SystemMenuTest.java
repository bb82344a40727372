import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMenuTest extends PlayTest {

    @Test
    public void newGameBringsBackTheMoneyAlreadyTakenOnTheStartMap() {
        g.newGame();
        g.load("MapS1,8,1", "20,10,0,0,0,0,0,0,0,0,0,0,0,0", "", "");
        g.step(Game.RIGHT);
        Game.until("the money", () -> g.stats().contains("金钱：100\n"));
        g.menu(2, 1);
        g.at("MapS1,8,22");
        assertTrue(g.stats().contains("金钱：0\n"));
        g.walk(Game.UP, 21);
        g.step(Game.RIGHT);
        g.at("MapS1,9,1");
        Game.until("the money again", () -> g.stats().contains("金钱：100\n"));
    }
}
