import org.junit.After;
import org.junit.Before;

/** Each test starts its own Rings MIDlet at the title menu. */
abstract class PlayTest {

    Game g;

    @Before
    public void start() {
        g = new Game();
        g.title();
    }

    @After
    public void end() {
        g.stop();
    }
}
