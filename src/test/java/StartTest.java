/*
 * Checks start-up with a Game built directly rather than through PlayTest. Every change in the
 * centre pixel's colour is recorded until the title menu shows, and the changes must be the three
 * splash colours in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {

    static final int LOGO0 = 0x283c78, LOGO1 = 0x78283c, LOGO2 = 0x1e1e1e;

    @Test
    public void threeSplashScreensThenTheTitleMenu() {
        Game g = new Game();
        List<Integer> seen = new ArrayList<Integer>();
        Game.until("the title menu", () -> {
            int colour = Game.rgb(g.screen(), 120, 160);
            // Only a change is added, so a screen that lasts many ticks counts once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != colour) seen.add(colour);
            return g.num("gameState") == Game.TITLE;
        });
        assertEquals(Arrays.asList(LOGO0, LOGO1, LOGO2), seen);
        assertTrue("the menu entry in red at the bottom", Game.shows(g.screen(), 290, 320, 0xff0000));
        g.stop();
    }
}
