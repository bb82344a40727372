/*
 * Checks the title menu's four entries, which LEFT and RIGHT cycle through, and the help and about
 * pages behind two of them. help and about tell the pages apart by pixels. Both have a black
 * top-left corner. Help has something drawn in the bottom 40 rows, while about has text in the top
 * 100 rows and nothing in the bottom 40.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TitleTest extends PlayTest {

    static boolean help(int[] s) {
        return Game.rgb(s, 0, 0) == 0 && Game.drawn(s, 280, 320);
    }

    static boolean about(int[] s) {
        return Game.rgb(s, 0, 0) == 0 && Game.drawn(s, 0, 100) && !Game.drawn(s, 280, 320);
    }

    @Test
    public void leftAndRightCycleTheFourEntries() {
        // One RIGHT from the start entry reaches help and two reach about; two more from about
        // wrap round to the start entry.
        g.press(Game.RIGHT);
        g.press(Game.SELECT);
        assertTrue("帮助 shows the help text", help(g.screen()));
        g.press(Game.BACK);
        g.press(Game.RIGHT);
        g.press(Game.SELECT);
        assertTrue("关于 shows the about text", about(g.screen()));
        g.press(Game.BACK);
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.newGame();
        g.at("MapS1,8,22");
    }

    @Test
    public void helpAndAboutScrollThenGoBack() {
        g.press(Game.RIGHT);
        g.press(Game.SELECT);
        int[] top = g.screen();
        for (int i = 0; i < 5; i++) g.press(Game.DOWN);
        int[] five = g.screen();
        assertFalse(Arrays.equals(top, five));
        // After five lines, the yellow heading in the top 30 rows has gone.
        assertFalse("the heading has scrolled away", Game.shows(five, 0, 30, 0xffff00));
        g.press(Game.DOWN);
        assertFalse("help scrolls on past five lines", Arrays.equals(five, g.screen()));
        for (int i = 0; i < 10; i++) g.press(Game.UP);
        assertTrue("back at the top", Game.shows(g.screen(), 0, 30, 0xffff00));
        // YES leaves help, and the title's background colour shows again at 5,5.
        g.press(Game.YES);
        assertEquals(StartTest.LOGO2, Game.rgb(g.screen(), 5, 5));
        g.press(Game.RIGHT);
        g.press(Game.SELECT);
        for (int i = 0; i < 5; i++) g.press(Game.DOWN);
        five = g.screen();
        g.press(Game.DOWN);
        assertArrayEquals("about stops scrolling at its end", five, g.screen());
        // SELECT also leaves about.
        g.press(Game.SELECT);
        assertEquals(StartTest.LOGO2, Game.rgb(g.screen(), 5, 5));
    }

    @Test
    public void exitOnTheTitleMenuDestroysTheMidlet() {
        // LEFT from the start entry wraps round to exit.
        g.press(Game.LEFT);
        g.press(Game.SELECT);
        Game.until("the MIDlet destroyed", g::destroyed);
    }
}
