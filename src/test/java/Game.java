import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real Rings MIDlet, started headless in MicroEmulator inside the test's JVM, and driven by key
 * codes on the canvas that Rings.display shows, as a player's keys reach it.
 */
class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, YES = -6, BACK = -7;
    static final int TITLE = 0, SHOP = 2, MAP = 3, MENU = 4, BATTLE = 5;
    /** A new game's numbers, as load takes them. */
    static final String FRESH = "20,10,0,0,0,0,0,0,0,0,0,0,0,0";
    private static GameCanvas last;
    final GameCanvas canvas;

    /** Starts the MIDlet and waits for its canvas on the display. */
    Game() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Rings"});
        until("the canvas", () -> Rings.display != null && Rings.display.getCurrent() instanceof GameCanvas && Rings.display.getCurrent() != last);
        canvas = last = (GameCanvas) Rings.display.getCurrent();
    }

    /** Waits through the splash screens for the title menu. */
    void title() {
        until("the title menu", () -> num("gameState") == TITLE);
    }

    /** Ends the game thread of this MIDlet, so it does not run on beside the next test's. */
    void stop() {
        set("running", Boolean.FALSE);
    }

    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
    }

    /** A key pressed and let go at once. */
    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** A key held down until the game has done what is expected of it. */
    void hold(int key, String what, BooleanSupplier done) {
        canvas.keyPressed(key);
        try {
            until(what, done);
        } finally {
            canvas.keyReleased(key);
        }
    }

    boolean destroyed() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof Rings);
    }

    /** What the screen shows now: the canvas painted into a 240x320 image, as ARGB pixels. */
    int[] screen() {
        Image img = Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    static int rgb(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }

    /** Whether a pixel in rows y0..y1 shows about this colour (text is drawn smoothed). */
    static boolean shows(int[] screen, int y0, int y1, int rgb) {
        for (int i = y0 * 240; i < y1 * 240; i++) {
            int c = screen[i];
            if (Math.abs((c >> 16 & 255) - (rgb >> 16 & 255)) < 64 && Math.abs((c >> 8 & 255) - (rgb >> 8 & 255)) < 64
                    && Math.abs((c & 255) - (rgb & 255)) < 64) return true;
        }
        return false;
    }

    /** Whether any pixel in rows y0..y1 is not black. */
    static boolean drawn(int[] screen, int y0, int y1) {
        for (int i = y0 * 240; i < y1 * 240; i++) {
            if ((screen[i] & 0xffffff) != 0) return true;
        }
        return false;
    }

    /** 开始 on the title menu: waits for the loading bar to end on the first map. */
    void newGame() {
        press(SELECT);
        until("the first map", () -> num("mapLoaded") == 1 && num("gameState") == MAP);
    }

    String where() {
        return get("mapName") + "," + num("playerCol") + "," + num("playerRow");
    }

    void at(String place) {
        until("the player at " + place + " (now " + where() + ")", () -> where().equals(place));
    }

    /** One step: the key is held until the player has moved (a first tick may only turn him). */
    void step(int key) {
        String from = where();
        hold(key, "a step from " + from, () -> !where().equals(from));
    }

    void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) step(key);
    }

    /** Holds a key for a few ticks and checks that nothing fires and the player stays. */
    void still(int key) {
        String from = where();
        canvas.keyPressed(key);
        sleep(500);
        canvas.keyReleased(key);
        Assert.assertEquals(0, num("dialogType"));
        Assert.assertEquals(from, where());
    }

    /** Walks into a cell that does not let the player in and waits for what it says. */
    String bump(int key) {
        hold(key, "a dialog", () -> num("dialogType") != 0);
        return (String) get("dialogText");
    }

    /** Answers a painted yes/no dialog with the left soft key. */
    void yes() {
        until("the dialog on screen", () -> num("dialogType") > 100);
        press(YES);
    }

    /** Picks entry n (from 1) of the menu on screen, once the game has built it. */
    void choose(int n) {
        until("the menu", () -> num("menuInitialized") == 1);
        for (int i = 1; i < n; i++) press(DOWN);
        press(SELECT);
    }

    /** The right soft key on the map closes a dialog, then opens the game menu; then entry a, then entry b. */
    void menu(int a, int b) {
        if (num("dialogType") > 0) press(BACK);
        press(BACK);
        until("the game menu", () -> num("gameState") == MENU);
        choose(a);
        choose(b);
    }

    /** Yes to the dialog that a bump into an enemy's cell brings up: the battle starts. */
    String battle(int key) {
        String text = bump(key);
        yes();
        until("the battle", () -> num("gameState") == BATTLE);
        return text;
    }

    /** In battle, moves the cursor to choice c (0 attack, 1 item, 2 special attack, 3 flee) and takes it. */
    void fight(int choice) {
        while (num("battleCursor") != choice) {
            int from = num("battleCursor");
            hold(RIGHT, "the battle cursor", () -> num("battleCursor") != from);
        }
        hold(SELECT, "the choice taken", () -> num("keyFire") == 0);
    }

    /** One attack and the enemy's reply, if it lives: gives the damage dealt and taken. */
    int[] attack() {
        int enemy = num("enemyHp"), hp = num("hp");
        fight(0);
        until("the hit", () -> num("enemyHp") != enemy);
        until("the end of the round", () -> num("battleBusy") == 0 || num("gameState") != BATTLE);
        return new int[]{enemy - num("enemyHp"), hp - num("hp")};
    }

    /**
     * Waits for an alert, dismisses it as its Done command does, and gives its text. The game may
     * still be finishing the step that showed it, so a short pause lets it settle first.
     */
    String alert() {
        Displayable[] shown = new Displayable[1];
        until("an alert", () -> (shown[0] = Rings.display.getCurrent()) instanceof Alert);
        sleep(200);
        Rings.display.setCurrent(canvas);
        until("the game back on the display", () -> Rings.display.getCurrent() == canvas);
        return ((Alert) shown[0]).getString();
    }

    String stats() {
        return canvas.describeStats();
    }

    static byte[] record(int index) {
        Storage rms = new Storage("game");
        byte[] b = rms.readRecord(index);
        rms.close();
        return b;
    }

    /**
     * Writes a save in the form saveGame writes it and loads it with 载入游戏. place is
     * "map,col,row"; numbers are record 1's fields from hp on: hp, stamina, exp, tonics, money,
     * strength bonuses (2), life bonus, body bonus, weapon, armor, special item, passes, dummy.
     */
    void load(String place, String numbers, String heavy, String items) {
        Storage rms = new Storage("game");
        rms.writeString(1, "发仔：," + place + ",40," + numbers);
        rms.writeString(2, pad(heavy, 8) + "," + pad(items, 12));
        rms.writeRecord(3, Storage.intToBytes(0));
        rms.close();
        menu(2, 2);
        until("the loaded game", () -> num("gameState") == MAP);
        at(place);
    }

    private static String pad(String ids, int n) {
        int count = ids.length() == 0 ? 0 : ids.split(",").length;
        StringBuilder s = new StringBuilder(ids);
        for (int i = count; i < n; i++) s.append(s.length() == 0 ? "0" : ",0");
        return s.toString();
    }
}
