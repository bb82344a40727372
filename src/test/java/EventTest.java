/*
 * Checks what map cells do when the player walks into them. Signs and people speak, and chests and
 * money change the stats or the bag. The inn, a door, the police, the bar and the hostage each run
 * a yes/no dialog, and some cells end the game or open a hidden passage. Most tests load a save
 * with Game.load to stand beside the cell, bump it, and read dialogText, alerts, stats and the
 * items list through Game's reflective getters. Several tests walk away and back to show that an
 * effect lasts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends PlayTest {

    @Test
    public void signsAndPeopleSpeakAndAComputerFallsSilent() {
        g.newGame();
        g.step(Game.LEFT);
        // A bump shows the sign's dialog, and BACK closes it before the next move.
        assertEquals("浅水湾：这里没有东西。", g.bump(Game.LEFT));
        g.press(Game.BACK);
        g.step(Game.DOWN);
        g.at("MapS1,7,23");
        // The shallow water speaks when he steps onto it rather than on a bump, so its text is
        // polled.
        Game.until("the shallow water speaks", () -> "这里水不深，看起来能过去。".equals(g.get("dialogText")));
        g.load("MapD2,8,13", Game.FRESH, "", "");
        assertEquals("这是一部电脑……它的运算还没有停止。", g.bump(Game.DOWN));
        g.press(Game.BACK);
        // After its message the computer falls silent: holding DOWN again brings no dialog, and
        // the player stays put.
        g.still(Game.DOWN);
    }

    @Test
    public void moneyIsTakenOnceAndStaysTakenAfterTheMapLoadsAgain() {
        g.newGame();
        g.load("MapS1,8,1", Game.FRESH, "", "");
        g.step(Game.RIGHT);
        // The money is given on stepping right, seen as stats rising from FRESH's 0 to 100.
        Game.until("the money", () -> g.stats().contains("金钱：100\n"));
        assertEquals("发现100元钱。", g.get("dialogText"));
        g.press(Game.BACK);
        // Going up by the link to MapT1 and back down loads MapS1 again.
        g.step(Game.LEFT);
        g.step(Game.UP);
        g.at("MapT1,18,34");
        g.step(Game.DOWN);
        g.at("MapS1,8,1");
        g.step(Game.RIGHT);
        // The pause gives any event time to fire. dialogType 0 and unchanged money then show the
        // cell stays emptied.
        Game.sleep(300);
        assertEquals(0, g.num("dialogType"));
        assertTrue(g.stats().contains("金钱：100\n"));
    }

    @Test
    public void chestsGiveABonusOrAnItemToCarry() {
        g.newGame();
        g.step(Game.UP);
        // A bonus chest adds 2 straight to strength, taking it from 10 to 12.
        assertEquals("发现牛肉汉堡。力量 + 2", g.bump(Game.LEFT));
        assertTrue(g.stats().contains("力量：12\n"));
        g.press(Game.BACK);
        assertEquals("发现急救包。", g.bump(Game.RIGHT));
        // An item chest puts item 1 into the bag instead.
        assertEquals("[1]", g.get("items").toString());
        g.press(Game.BACK);
        // Both chests still block the player, but now without a dialog.
        g.still(Game.RIGHT);
    }

    @Test
    public void aFullBagRefusesChestsAndTheShop() {
        g.newGame();
        // The items are padded to 12 slots, and all twelve hold item 1, so the bag is full.
        g.load("MapS1,8,21", "20,10,0,0,500,0,0,0,0,0,0,0,0,0", "", "1,1,1,1,1,1,1,1,1,1,1,1");
        assertEquals("你身上已经放不下别的东西了急救包。", g.bump(Game.RIGHT));
        g.press(Game.BACK);
        // A refused chest keeps its item, so a second bump gives the same text.
        assertEquals("the chest stays", "你身上已经放不下别的东西了急救包。", g.bump(Game.RIGHT));
        g.load("MapT1,17,32", "20,10,0,0,500,0,0,0,0,0,0,0,0,0", "", "1,1,1,1,1,1,1,1,1,1,1,1");
        g.bump(Game.LEFT);
        g.yes();
        // Picking buy with a full bag brings the alert at once, and the 500 money is kept.
        g.choose(1);
        assertEquals("物品已满。", g.alert());
        assertTrue(g.stats().contains("金钱：500\n"));
    }

    @Test
    public void theInnTakes100ForFullHealthAndMovesThePlayer() {
        g.newGame();
        g.load("MapT2,7,10", "5,1,0,0,150,0,0,0,0,0,0,0,0,0", "", "");
        assertEquals("要休息吗？一晚上100块。", g.bump(Game.RIGHT));
        g.yes();
        // Saying yes moves him to 4,13 on the same map.
        g.at("MapT2,4,13");
        String stats = g.stats();
        // Hp and stamina are both filled, and 150 less the 100 fee leaves 50.
        assertTrue(stats, stats.contains("生命：20/20\n") && stats.contains("体力： 10/10\n") && stats.contains("金钱：50\n"));
    }

    @Test
    public void theInnRefusesTooLittleMoney() {
        g.newGame();
        // 99 is one short of the fee.
        g.load("MapT2,7,10", "5,1,0,0,99,0,0,0,0,0,0,0,0,0", "", "");
        g.bump(Game.RIGHT);
        g.yes();
        Game.until("the refusal", () -> "对不起，你的钱不够了。".equals(g.get("dialogText")));
        // A refusal neither moves nor heals him.
        assertEquals("MapT2,7,10", g.where());
        assertTrue(g.stats().contains("生命：5/20\n"));
    }

    @Test
    public void aDoorNeedsAPassAndUsesItUp() {
        g.newGame();
        g.load("MapT1,19,30", Game.FRESH, "", "");
        assertEquals("没有通行证不能打开这扇门。", g.bump(Game.RIGHT));
        g.press(Game.BACK);
        // A bump into the cell eight rows up hands over a pass, which stats count.
        g.walk(Game.UP, 8);
        g.bump(Game.RIGHT);
        assertTrue(g.stats().contains("通行证：1\n"));
        g.press(Game.BACK);
        g.walk(Game.DOWN, 8);
        // With a pass the door asks first, and going through uses the pass up.
        assertEquals("你要进这扇门吗？", g.bump(Game.RIGHT));
        g.yes();
        g.step(Game.RIGHT);
        g.at("MapT1,20,30");
        assertTrue(g.stats().contains("通行证：0\n"));
    }

    @Test
    public void policeGiveAPassTheHostageIsFreedAndTheBarmanHints() {
        g.newGame();
        g.load("MapT1,17,30", Game.FRESH, "", "");
        g.bump(Game.LEFT);
        g.yes();
        // Saying yes to the police brings an alert and one pass.
        assertTrue(g.alert().startsWith("您就是周先生吗？"));
        assertTrue(g.stats().contains("通行证：1\n"));
        // A second bump only speaks.
        assertEquals("请你协助我侦破这个案子。", g.bump(Game.LEFT));
        g.press(Game.BACK);
        g.step(Game.RIGHT);
        g.walk(Game.DOWN, 2);
        assertEquals("想喝点东西吗？", g.bump(Game.RIGHT));
        g.yes();
        Game.until("a hint", () -> ((String) g.get("dialogText")).startsWith("酒保：你想去混黑道？"));
        g.press(Game.BACK);
        g.bump(Game.RIGHT);
        g.yes();
        // The second drink gives a different hint from the first, so the hints move on.
        Game.until("the next hint", () -> ((String) g.get("dialogText")).startsWith("酒保：有时候机会只有1次"));
        g.load("MapW2,8,6", Game.FRESH, "", "");
        assertEquals("人质被绑起来了，要救她么？", g.bump(Game.UP));
        g.yes();
        assertTrue(g.alert().startsWith("哦，亲爱的你怎么来了"));
        // After the rescue, the same cell acts as a chest and puts item 305 into the empty bag.
        assertEquals("her cell holds item 305", "发现火焰发射器。", g.bump(Game.UP));
        assertEquals("[305]", g.get("items").toString());
    }

    @Test
    public void theGameEndCellShowsGameOverAndTheRightSoftKeyExits() {
        g.newGame();
        // One step up from here lands on the game-end cell.
        g.load("MapD4,6,5", Game.FRESH, "", "");
        g.step(Game.UP);
        Game.until("game over", () -> g.num("mapMode") == 2);
        int[] s = g.screen();
        // The game-over screen is black at 5,5.
        assertEquals(0, Game.rgb(s, 5, 5));
        assertTrue("游戏结束 in yellow", Game.shows(s, 160, 190, 0xffff00));
        // BACK, the right soft key, now destroys the MIDlet.
        g.press(Game.BACK);
        Game.until("the MIDlet destroyed", g::destroyed);
    }

    @Test
    public void theHiddenPassageOpensTheWallForGood() {
        g.newGame();
        g.load("MapD3,7,16", Game.FRESH, "", "");
        // Straight up from 7,16 is blocked.
        g.still(Game.UP);
        g.step(Game.RIGHT);
        g.step(Game.UP);
        g.at("MapD3,8,15");
        // Cell 7,15 can still be reached from the side, by way of 8,15.
        g.step(Game.LEFT);
        g.at("MapD3,7,15");
        g.walk(Game.RIGHT, 5);
        g.walk(Game.UP, 3);
        g.step(Game.RIGHT);
        g.at("MapD2,7,9");
        g.step(Game.UP);
        // The test leaves by the link to MapD2 and comes back, so MapD3 is loaded again. The walk
        // back to 7,15 shows the way is still open.
        g.at("MapD3,13,11");
        g.step(Game.LEFT);
        g.walk(Game.DOWN, 4);
        g.walk(Game.LEFT, 5);
        g.at("MapD3,7,15");
    }
}
