/*
 * Checks the in-game menu that BACK opens on the map: its two submenus, the status alert, using,
 * equipping and dropping items, the empty-list alerts, and help and about in the system menu.
 * inMenu waits for gameState MENU together with an itemMenu number, which tells which submenu or
 * page is showing. Most tests first load a save with chosen stats, weapons and items, then reach
 * entries through Game.menu and choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest extends PlayTest {

    void inMenu(int itemMenu) {
        Game.until("menu " + itemMenu, () -> g.num("gameState") == Game.MENU && g.num("itemMenu") == itemMenu);
    }

    @Test
    public void theGameMenuOpensItsTwoSubmenusAndExits() {
        g.newGame();
        // BACK on the map opens the main menu as itemMenu 0, and BACK there closes it again.
        g.press(Game.BACK);
        inMenu(0);
        assertTrue("主菜单 in red", Game.shows(g.screen(), 10, 40, 0xff0000));
        g.press(Game.BACK);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        g.press(Game.BACK);
        // Entries 1 and 2 open itemMenu 1 and 2, and entry 3 exits.
        g.choose(1);
        inMenu(1);
        g.press(Game.BACK);
        g.choose(2);
        inMenu(2);
        g.press(Game.BACK);
        g.choose(3);
        Game.until("the MIDlet destroyed", g::destroyed);
    }

    @Test
    public void playerStatusShowsLevelHealthMoneyAndGear() {
        g.newGame();
        // The save has exp 700, money 321, weapon 1, armor 2, special item 3, one pass, and heavy
        // weapons 1 and 6.
        g.load("MapS1,8,22", "15,9,700,0,321,0,0,0,0,1,2,3,1,0", "1,6", "");
        g.menu(1, 1);
        String text = g.alert();
        assertEquals("等级：2\n升级剩余经验值：700\n生命：15/24\n体力： 9/12\n力量：11\n攻击力： 13\n防御力： 18\n"
                + "金钱：321\n通行证：1\n特殊道具：尖头皮靴\n武器装备：匕首\n防护装备：皮衣\n重型武器：\n * AK-47步枪\n * M249重型机枪\n", text);
    }

    @Test
    public void useEquipAndDropItems() {
        g.newGame();
        // The bag holds items 1, 101 and 201, with weapon 2 equipped.
        g.load("MapS1,8,22", "5,10,0,0,0,0,0,0,0,2,0,0,0,0", "", "1,101,201");
        g.menu(1, 2);
        // Using the first entry heals and removes item 1.
        g.choose(1);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertTrue(g.stats().contains("生命：20/20\n"));
        assertEquals("[101, 201]", g.get("items").toString());
        g.menu(1, 3);
        // Equipping 101 puts the old weapon back at the end of the bag, as 102.
        g.choose(1);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertTrue(g.stats().contains("武器装备：匕首\n"));
        assertEquals("the old weapon back in the bag", "[201, 102]", g.get("items").toString());
        g.menu(1, 4);
        // The drop list shows the bag in order, so entry 2 is 102.
        g.choose(2);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertEquals("[201]", g.get("items").toString());
    }

    @Test
    public void emptyListsSaySo() {
        g.newGame();
        // Item 301 is left out of the use list, so use reports that list as empty.
        g.load("MapS1,8,22", Game.FRESH, "", "301");
        g.menu(1, 2);
        assertEquals("没有可以使用的物品。", g.alert());
        // choose presses DOWN from wherever the cursor was left, not from the top, and the bag
        // ends up empty.
        g.choose(3);
        g.choose(1);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        assertEquals("[]", g.get("items").toString());
        g.menu(1, 3);
        assertEquals("没有可装备的武器。", g.alert());
        g.choose(4);
        assertEquals("没有东西可以扔掉。", g.alert());
    }

    @Test
    public void helpAndAboutFromTheSystemMenu() {
        g.newGame();
        // System entry 4 opens help as itemMenu 7, and entry 5 opens about as itemMenu 8.
        g.menu(2, 4);
        inMenu(7);
        int[] top = g.screen();
        assertTrue(TitleTest.help(top));
        g.press(Game.DOWN);
        // DOWN scrolls the help text.
        assertFalse(Arrays.equals(top, g.screen()));
        g.press(Game.BACK);
        inMenu(2);
        g.choose(5);
        inMenu(8);
        assertTrue(TitleTest.about(g.screen()));
        g.press(Game.SELECT);
        inMenu(2);
    }
}
