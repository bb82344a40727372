/*
 * Checks the shop behind the cell left of MapT1,17,32: buying, selling at half price, heavy
 * weapons, and the refusals. enterShop bumps the cell, says yes and waits for gameState SHOP. Shop
 * entry 1 is buy, 2 is sell and 3 is heavy weapons, each followed by a pick from its list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends PlayTest {

    void enterShop() {
        assertEquals("要买东西吗？", g.bump(Game.LEFT));
        g.yes();
        Game.until("the shop", () -> g.num("gameState") == Game.SHOP);
    }

    @Test
    public void buySellForHalfAndBuyAHeavyWeapon() {
        g.newGame();
        g.load("MapT1,17,32", "20,10,0,0,1000,0,0,0,0,0,0,0,0,0", "", "206");
        enterShop();
        g.choose(1);
        // The first item costs 100, so money falls to 900 and item 1 joins the end of the bag.
        g.choose(1);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertEquals("[206, 1]", g.get("items").toString());
        assertTrue(g.stats().contains("金钱：900\n"));
        enterShop();
        g.choose(2);
        // Selling item 206 adds 4000.
        g.choose(1);
        assertEquals("[1]", g.get("items").toString());
        assertTrue(g.stats().contains("金钱：4900\n"));
        g.choose(3);
        // Heavy weapon 1 costs 600, taking money from 4900 to 4300.
        g.choose(1);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        String stats = g.stats();
        assertTrue(stats, stats.contains("金钱：4300\n") && stats.endsWith("重型武器：\n * AK-47步枪\n"));
    }

    @Test
    public void theShopRefusesWithoutMoneyOrGoods() {
        g.newGame();
        // The save has 50 money, heavy weapon 1 already owned, and only a special item in the bag.
        g.load("MapT1,17,32", "20,10,0,0,50,0,0,0,0,0,0,0,0,0", "1", "301");
        enterShop();
        g.choose(1);
        g.choose(1);
        assertEquals("你身上的钱不够了。", g.alert());
        g.press(Game.BACK);
        g.choose(2);
        assertEquals("a special item is worth nothing", "没有东西可以出售", g.alert());
        g.choose(3);
        g.choose(1);
        assertEquals("你已经有这种武器了。", g.alert());
        // The next heavy weapon is not owned, but it costs more than 50.
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        assertEquals("你买不起这种武器。", g.alert());
        assertTrue(g.stats().contains("金钱：50\n"));
        assertEquals("[301]", g.get("items").toString());
    }
}
