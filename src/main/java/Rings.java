import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Rings extends MIDlet {

    /**
     * Static, so code without a Rings reference can reach it; set on first start only.
     */
    public static Display display; // display we publish
    public GameCanvas canvas = null; // our canvas

    public Rings() {
    } 

    protected void startApp() throws MIDletStateChangeException {
        // startApp also runs after each resume; the canvas is built once and reused.
        if (canvas == null) { // first start-up ?

            canvas = new GameCanvas(this); // create canvas
            display = Display.getDisplay(this); // let Java know that we want to publish something             
            display.setCurrent(canvas); // publish canvas
        } else display.setCurrent(canvas); // publish canvas
    } 

    protected void pauseApp() { notifyPaused(); } 

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {} 

}
