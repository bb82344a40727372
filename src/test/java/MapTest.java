/*
 * Checks map loading, movement and links by driving the game and sampling screen pixels at fixed
 * points. It also checks offline that TextResource reads a file delivered in pieces. The colour
 * constants are the exact RGB values compared against sampled pixels for the player, grass and
 * water. LINKS lists linked cell pairs for linkCellsLoadTheOtherMapAndLeadBack, and key turns
 * their U, D, L and R letters into key codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class MapTest extends PlayTest {

    static final int PLAYER = 0xe6c828, GROUND = 0x468c3c, WATER = 0x3c78aa;

    @Test
    public void newGameStartsOnMapS1AtColumn8Row22() {
        // The loading bar shows only while a map loads, so it is sampled on every wait tick. The
        // array lets the lambda record the sighting.
        boolean[] bar = {false};
        g.press(Game.SELECT);
        Game.until("the first map", () -> {
            // Pure red at 20,175 is taken as the bar's frame.
            bar[0] |= Game.rgb(g.screen(), 20, 175) == 0xff0000;
            return g.num("mapLoaded") == 1;
        });
        assertTrue("the loading bar's frame", bar[0]);
        int[] s = g.screen();
        assertEquals("the player drawn at his cell", PLAYER, Game.rgb(s, 127, 303));
        assertEquals(GROUND, Game.rgb(s, 127, 100));
        // Saving lets record 1 be read back: it must hold the start place and FRESH's stats.
        g.menu(2, 3);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertTrue(new String(Game.record(1)).startsWith("发仔：,MapS1,8,22,40,20,10,0,0,0,"));
    }

    @Test
    public void heldArrowsTurnThenStepAndStopAtWallsAndEdges() {
        g.newGame();
        // The key is pressed directly rather than through step, so the first tick can be seen
        // turning him without a move.
        g.canvas.keyPressed(Game.DOWN);
        // A moveState of 2 or more marks him as turned.
        Game.until("the player turned down", () -> g.num("moveState") >= 2);
        assertEquals("the first tick only turns", "MapS1,8,22", g.where());
        g.at("MapS1,8,23");
        // The key is held on past the map's edge, and he must stay on row 23.
        Game.sleep(600);
        g.canvas.keyReleased(Game.DOWN);
        assertEquals("the map's edge stops him", "MapS1,8,23", g.where());
        assertEquals(WATER, Game.rgb(g.screen(), 140, 316));
        // Deep water to the right answers with a dialog and blocks him.
        assertTrue(g.bump(Game.RIGHT).startsWith("深水湾"));
        assertEquals("deep water stops him", "MapS1,8,23", g.where());
        g.press(Game.BACK);
        // Twelve steps up from row 23 reach row 11, and the bottom pixel then shows grass.
        g.walk(Game.UP, 12);
        g.at("MapS1,8,11");
        assertEquals("the view has scrolled the water away", GROUND, Game.rgb(g.screen(), 140, 316));
    }

    /** Each link: where the player stands, the key that steps onto the link, and where he lands. */
    static final String[] LINKS = {
        "MapT1,18,1 U MapN1,8,24 D", "MapT1,14,1 U MapN1,2,24 D", "MapT1,1,16 L MapW1,1,12 L",
        "MapT1,34,16 R MapP1,23,22 D", "MapT1,32,31 U MapT2,17,18 D", "MapT1,14,6 U MapT2,1,2 U",
        "MapT1,7,6 U MapT3,12,12 D", "MapT1,2,1 U MapT3,4,4 U", "MapN1,8,1 U MapN2,8,24 D",
        "MapN2,12,1 U MapD1,12,14 D", "MapW1,18,1 U MapW2,8,24 D", "MapD1,4,4 U MapD2,12,4 U",
        "MapD2,7,9 U MapD3,13,11 D", "MapD3,3,4 U MapD4,8,14 -"
    };

    @Test
    public void linkCellsLoadTheOtherMapAndLeadBack() {
        g.newGame();
        g.walk(Game.UP, 22);
        g.at("MapT1,18,34");
        g.step(Game.DOWN);
        g.at("MapS1,8,1");
        for (String link : LINKS) {
            String[] f = link.split(" ");
            // Each link starts from a fresh load at its cell. A "-" in the fourth field means no
            // way back is walked.
            g.load(f[0], Game.FRESH, "", "");
            g.step(key(f[1]));
            g.at(f[2]);
            if (!f[3].equals("-")) {
                g.step(key(f[3]));
                g.at(f[0]);
            }
        }
    }

    @Test
    public void aFileIsReadWholeFromShortReadsAndPast32K() {
        // The file is 40000 bytes, past 32K, and each read returns at most 300 bytes. data matches
        // only if TextResource joins the reads until the stream ends.
        byte[] file = new byte[40000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('0' + i % 10);
        // The anonymous subclass overrides openStream, so no real map file is read.
        TextResource text = new TextResource("MapS1") {
            InputStream openStream(String name) {
                return new ByteArrayInputStream(file) {
                    public int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 300));
                    }
                };
            }
        };
        assertArrayEquals(file, text.data);
    }

    static int key(String k) {
        // indexOf maps U, D, L and R to 0 to 3. Any other letter gives -1, which throws
        // ArrayIndexOutOfBoundsException.
        return new int[]{Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT}["UDLR".indexOf(k)];
    }
}
