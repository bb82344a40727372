/*
 * Plays battles in a running MIDlet through Game's helpers. Each test starts a new game, often
 * loads a prepared save so the player stands beside a chosen enemy, then bumps into it and answers
 * yes. It then drives the battle cursor with fight or attack and checks canvas fields, alerts and
 * the stats text. specialAttackMenu and fightUntilTheEnd are shared steps. The second works
 * because attack returns only after a round has ended, so gameState is read between rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends PlayTest {

    /**
     * Choice 2 is the special attack. State 7 with menuInitialized set means the heavy-weapon list
     * is built, so the caller's next SELECT lands on that list.
     */
    void specialAttackMenu() {
        g.fight(2);
        Game.until("the special attack menu", () -> g.num("gameState") == 7 && g.num("menuInitialized") == 1);
    }

    /**
     * A win and a loss both take gameState out of BATTLE, so this loop serves either outcome.
     */
    void fightUntilTheEnd() {
        while (g.num("gameState") == Game.BATTLE) g.attack();
    }

    @Test
    public void winningAFightGivesExpAndMoneyAndClearsTheEnemysCell() {
        g.newGame();
        // This step leaves the enemy one cell to the right.
        g.step(Game.RIGHT);
        assertTrue(g.battle(Game.RIGHT).startsWith("要和小混混"));
        int[] round = g.attack();
        assertTrue(round[0] > 0);
        fightUntilTheEnd();
        assertEquals("小混混被击败。经验值：+50，金钱：+50", g.get("dialogText"));
        String stats = g.stats();
        // From a fresh 0 exp, the 50 gained leaves 550 still to go.
        assertTrue(stats, stats.contains("升级剩余经验值：550\n") && stats.contains("金钱：50\n"));
        // Once the dialog is closed the beaten enemy's cell can be walked on, so the step right
        // lands on column 10.
        g.press(Game.BACK);
        g.step(Game.RIGHT);
        g.at("MapS1,10,22");
    }

    @Test
    public void losingReturnsToTheMapAndFleeingLeavesTheEnemy() {
        g.newGame();
        g.load("MapT1,19,26", Game.FRESH, "", "");
        g.battle(Game.RIGHT);
        // Choice 3 flees, and the map must come back before the next bump.
        g.fight(3);
        Game.until("the map", () -> g.num("gameState") == Game.MAP);
        // Fleeing leaves the enemy in its cell, so the same fight starts again.
        assertTrue("the enemy is still there", g.battle(Game.RIGHT).startsWith("要和印度阿三"));
        fightUntilTheEnd();
        // The FRESH player loses here: hp ends at 0 and he stays on the cell he fought from.
        assertTrue(g.stats().contains("生命：0/20\n"));
        assertEquals("MapT1,19,26", g.where());
    }

    @Test
    public void anItemUsedInBattleIsUsedUpAndHeals() {
        g.newGame();
        // The save has hp 5 of 20 and one item 1 in the bag; the battle message names that item.
        g.load("MapS1,9,22", "5,10,0,0,0,0,0,0,0,0,0,0,0,0", "", "1");
        g.battle(Game.RIGHT);
        g.fight(1);
        // Choice 1 opens the item menu, seen as state 6.
        Game.until("the item menu", () -> g.num("gameState") == 6 && g.num("menuInitialized") == 1);
        g.press(Game.SELECT);
        Game.until("the battle", () -> g.num("gameState") == Game.BATTLE);
        assertEquals("发仔：使用急救包。", g.get("battleMessage"));
        // Healing takes hp from 5 to the full 20.
        assertTrue(g.stats().contains("生命：20/20\n"));
        g.fight(1);
        // The only item has been used up, so choice 1 now brings an alert instead of a menu.
        assertEquals("没有可以使用的物品。", g.alert());
    }

    @Test
    public void aHeavyWeaponCostsStaminaAndHitsTheEnemy() {
        g.newGame();
        g.load("MapT1,19,26", Game.FRESH, "1", "");
        g.battle(Game.RIGHT);
        specialAttackMenu();
        g.press(Game.SELECT);
        // attack 10 + 12 against range 16 less 20% (health 120): 22 - 19 = 3
        assertEquals("发仔：使用AK-47步枪：3损害", g.get("battleMessage"));
        // The enemy starts with 20 hp and loses the 3 dealt.
        assertEquals(17, g.num("enemyHp"));
        // The weapon costs 3 stamina, taking it from 10 to 7.
        assertTrue(g.stats().contains("体力： 7/10\n"));
    }

    @Test
    public void specialAttackRefusedWithoutAWeaponOrStamina() {
        g.newGame();
        g.load("MapT1,19,26", Game.FRESH, "", "");
        g.battle(Game.RIGHT);
        g.fight(2);
        // With no heavy weapon, choice 2 only brings an alert.
        assertEquals("你没有购买任何重型武器。", g.alert());
        // The player flees so that the next save can be loaded from the map.
        g.fight(3);
        // This save has stamina 2 and heavy weapon 1, so the menu opens but the weapon cannot be
        // used.
        g.load("MapT1,19,26", "20,2,0,0,0,0,0,0,0,0,0,0,0,0", "1", "");
        g.battle(Game.RIGHT);
        specialAttackMenu();
        g.press(Game.SELECT);
        assertEquals("没有足够的体力值。", g.alert());
        // A refused attack leaves the enemy's 20 hp untouched.
        assertEquals(20, g.num("enemyHp"));
    }

    @Test
    public void beatingTheLastEnemyEndsTheGame() {
        g.newGame();
        // Hp 9999 and a second strength bonus of 500 let one attack end the fight.
        g.load("MapD4,5,3", "9999,10,0,0,0,0,500,0,0,0,0,0,0,0", "", "");
        assertTrue(g.battle(Game.RIGHT).startsWith("要和阿飞"));
        g.attack();
        // mapMode 2 is the game-over screen; the pixel check below finds its yellow text in rows
        // 160 to 190.
        Game.until("game over", () -> g.num("gameState") == Game.MAP && g.num("mapMode") == 2);
        assertTrue("游戏结束", Game.shows(g.screen(), 160, 190, 0xffff00));
    }

    @Test
    public void specialItemFiveRaisesTheNextAttackAndLowersTheEnemysHit() {
        g.newGame();
        // level 20 (45600 exp) with special item 5, against enemy 12 (range 56, attack 76)
        g.load("MapD1,9,8", "9999,200,45600,0,0,0,0,0,0,0,0,5,0,0", "", "");
        g.battle(Game.RIGHT);
        // Each pass opens the special menu, picks its first entry and waits for BATTLE again, so
        // the next pass finds a newly built menu.
        for (int i = 0; i < 5; i++) {
            specialAttackMenu();
            g.press(Game.SELECT);
            Game.until("the battle", () -> g.num("gameState") == Game.BATTLE);
        }
        assertTrue(g.get("battleMessage").toString().endsWith("力量上升。"));
        // Keeping the best hit dealt and the least taken over three rounds means one roll is
        // enough to show the bonus.
        int dealt = 0, taken = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            int[] round = g.attack();
            dealt = Math.max(dealt, round[0]);
            taken = Math.min(taken, round[1]);
        }
        // without the bonus a hit deals at most 2 here, and the enemy's takes at least 14
        assertTrue("the bonus raises the attack: " + dealt, dealt > 2);
        assertTrue("the bonus lowers the enemy's hit: " + taken, taken < 14);
    }
}
