import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends PlayTest {

    @Test
    public void specialItemFiveRaisesTheNextAttackAndLowersTheEnemysHit() {
        g.newGame();
        // level 20 (45600 exp) with special item 5, against enemy 12 (range 56, attack 76)
        g.load("MapD1,9,8", "9999,200,45600,0,0,0,0,0,0,0,0,5,0,0", "", "");
        g.battle(Game.RIGHT);
        for (int i = 0; i < 5; i++) {
            g.fight(2);
            Game.until("the special attack menu", () -> g.num("gameState") == 7 && g.num("menuInitialized") == 1);
            g.press(Game.SELECT);
            Game.until("the battle", () -> g.num("gameState") == Game.BATTLE);
        }
        assertTrue(g.get("battleMessage").toString().endsWith("力量上升。"));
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
