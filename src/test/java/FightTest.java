/*
 * Drives the real screens through the Phone helpers and raw key codes, starting each test from
 * Phone.fight(n), Phone.newGame() or Phone.menu(). A timed battle round is over once
 * CountdownTask.refreshMode clears, so choose and roundOver wait for that before the next key is
 * sent. The expected numbers come from the hero formulas in GameData, for example an attack of 70
 * for a new hero. Several tests set enemyHp, exp or hp directly to reach a win, a level boundary
 * or a death in a single round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights, the shop, the inventory, game over, pause and the ending. */
public class FightTest {
    /** Picks a battle menu entry (0 attack, 1 skill, 2 item, 3 escape) and waits out the round. */
    static void choose(BattleScreen battle, int entry) throws Exception {
        // Waiting until refreshMode is clear and the battle is current makes sure the previous
        // round is finished before key -5 picks the entry.
        Phone.waitFor("the battle menu", () -> !CountdownTask.refreshMode && Tie.display.getCurrent() == battle);
        battle.menuIndex = entry;
        battle.keyPressed(-5);
    }

    static void roundOver(BattleScreen battle) throws Exception {
        Phone.waitFor("the round", () -> !CountdownTask.refreshMode);
    }

    @Test
    public void attackLowersTheEnemyAndTheEnemyStrikesBack() throws Exception {
        BattleScreen battle = Phone.fight(0);
        GameData hero = Tie.player;
        choose(battle, 0);
        // A new hero attacks with 70, so the expected enemyHp is 76 - (70 - 23) = 29.
        assertEquals(76 - (hero.getAttack() - 23), battle.enemyHp);
        roundOver(battle);
        // The enemy's strike takes exactly 5 from a full 120.
        assertEquals(hero.getMaxHp() - 5, hero.hp);
    }

    @Test
    public void skillPlaysItsAnimationCostsMpAndHitsHarder() throws Exception {
        BattleScreen battle = Phone.fight(1);
        GameData hero = Tie.player;
        // Weapon 6 raises the level-0 attack to 60 + 70 = 130.
        hero.weapon = 6;
        hero.skills.addElement(new Integer(1));
        choose(battle, 1);
        ShopCanvas list = Tie.shopScreen;
        Phone.shows(list);
        assertTrue(list.inSkillMode);
        // -7 in the skill list uses skill 1, the only one held.
        list.keyPressed(-7);
        assertTrue(battle.showingResult);
        // Skill 1 costs 15, so mp drops from 50 to 35.
        assertEquals(hero.getMaxMp() - 15, hero.mp);
        // 130 * 115 / 100 = 149, so the expected enemyHp is 260 - (149 - 80) = 191.
        assertEquals(260 - (hero.getAttack() * 115 / 100 - 80), battle.enemyHp);
        Phone.shows(battle);
        Phone.waitFor("the animation", () -> battle.animIndex > 0);
        Phone.waitFor("the end of the animation", () -> !battle.showingResult);
        roundOver(battle);
        assertTrue(hero.hp < hero.getMaxHp());
        // With no mp left, the list refuses the skill and shows a message instead.
        hero.mp = 0;
        choose(battle, 1);
        Phone.shows(Tie.shopScreen);
        Tie.shopScreen.keyPressed(-7);
        assertEquals("内力不足", Tie.shopScreen.message);
    }

    @Test
    public void itemHealsInAFight() throws Exception {
        BattleScreen battle = Phone.fight(0);
        GameData hero = Tie.player;
        hero.addItem(1, 1);
        hero.hp = 10;
        choose(battle, 2);
        Phone.shows(Tie.shopScreen);
        Tie.shopScreen.keyPressed(-7);
        // Item 1 restores 80, from 10 to 90, and using the only one leaves just the placeholder,
        // so the size is 1.
        assertEquals(90, hero.hp);
        assertEquals(1, hero.items.size());
        // -5 closes the message and -6 leaves the list, back to the battle.
        Tie.shopScreen.keyPressed(-5);
        Tie.shopScreen.keyPressed(-6);
        Phone.shows(battle);
    }

    @Test
    public void escapeSucceedsSometimesAgainstAWolf() throws Exception {
        BattleScreen battle = Phone.fight(0);
        GameData hero = Tie.player;
        // 10000 hp keeps the wolf from ending the fight while up to 40 escape attempts are made.
        hero.hp = 10000;
        for (int i = 0; i < 40 && Tie.display.getCurrent() == battle; i++) {
            choose(battle, 3);
            Thread.sleep(30);
        }
        Phone.shows(hero);
        assertEquals("等我回去苦练功夫再和你算帐。", hero.notice);
    }

    @Test
    public void noEscapeOnThePassNorFromTheBoss() throws Exception {
        BattleScreen battle = Phone.fight(2);
        GameData hero = Tie.player;
        // Enemy 2 is tried first, then enemy 0 after moving to map 1 and starting that battle
        // directly; all 12 escapes must fail, and refreshMode being set right after each key shows
        // a round was played.
        for (int enemy = 2; enemy >= 0; enemy -= 2) {
            hero.hp = 10000;
            if (enemy == 0) {
                hero.destMap = 1;
                hero.moveToDestination();
                battle.startBattle(0, 1, 4, 5);
            }
            for (int i = 0; i < 12; i++) {
                choose(battle, 3);
                assertTrue(CountdownTask.refreshMode);
                roundOver(battle);
            }
            assertSame(battle, Tie.display.getCurrent());
        }
    }

    @Test
    public void winGivesMoneyExperienceDropLevelAndTheFirstSkill() throws Exception {
        BattleScreen battle = Phone.fight(0);
        GameData hero = Tie.player;
        // exp is 140 - 20 = 120, and enemy 0's 20 brings it to 140 = levelExp[3], so the level
        // becomes 4. Money goes from 100 + 61 to 161, and hp and mp are refilled on the level-up.
        hero.exp = hero.levelExp[3] - 20;
        hero.hp = 30;
        battle.enemyHp = 1;
        choose(battle, 0);
        Phone.shows(hero);
        assertEquals(4, hero.getLevel());
        assertEquals(161, hero.money);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(hero.getMaxMp(), hero.mp);
        assertEquals(1, ((Integer) hero.items.elementAt(1)).intValue());
        assertEquals("[0, 1]", hero.skills.toString());
        assertEquals("获得20点经验值，61两银子，得到济命丹，等级提升！学会新技能：凤舞九天", hero.notice);
        Phone.waitFor("the map", () -> GameData.active);
    }

    @Test
    public void winBelowTheBoundaryKeepsTheLevelAndTopExperienceIsHeld() throws Exception {
        BattleScreen battle = Phone.fight(0);
        GameData hero = Tie.player;
        // 119 + 20 = 139 stays below 140, so the level stays 3 and no skill is learned.
        hero.exp = hero.levelExp[3] - 21;
        battle.enemyHp = 1;
        choose(battle, 0);
        Phone.shows(hero);
        assertEquals(3, hero.getLevel());
        assertEquals(1, hero.skills.size());
        battle = Phone.fight(1);
        // top is 3000; the second win must not push exp past it, and 255 is the money after both
        // wins.
        int top = hero.levelExp[hero.maxLevel - 1];
        hero.exp = top;
        battle.enemyHp = 1;
        choose(battle, 0);
        Phone.shows(hero);
        assertEquals(top, hero.exp);
        assertEquals(255, hero.money);
    }

    @Test
    public void damageIsAtLeastFiveBothWaysAndSkillsAddTheirShare() throws Exception {
        BattleScreen battle = Phone.fight(2);
        GameData hero = Tie.player;
        // Called directly, with no round or timer.
        battle.playerAttack();
        assertEquals(545, battle.enemyHp);
        hero.armor = 9;
        // At level 16 with armour 9 the defence is 173, far above attack 1, yet the hero still
        // loses 5.
        hero.exp = 99999;
        hero.hp = hero.getMaxHp();
        battle.currentEnemy = new Enemy("", 100, 1, 0, 0, 0, 0, 0);
        battle.enemyAttack();
        assertEquals(hero.getMaxHp() - 5, hero.hp);
        // Percent of the hero's attack for skills 1 to 4; index 0 is only there to line up with
        // the skill ids.
        int[] shares = {100, 115, 125, 140, 150};
        for (int skill = 1; skill <= 4; skill++) {
            battle.enemyHp = 10000;
            hero.mp = 100;
            battle.skillAttack(skill);
            // Level 16 with weapon 4 gives an attack of 310, so skill 2 takes 310 * 125 / 100 =
            // 387 from an enemy with defence 0.
            assertEquals(10000 - hero.getAttack() * shares[skill] / 100, battle.enemyHp);
            assertEquals(100 - ShopCanvas.skillCosts[skill], hero.mp);
        }
        // Even a defence of 10000 lets the skill through for 5.
        battle.currentEnemy = new Enemy("", 100, 1, 0, 0, 0, 10000, 0);
        battle.enemyHp = 100;
        battle.skillAttack(1);
        assertEquals(95, battle.enemyHp);
    }

    @Test
    public void deathShowsGameOverThenTheMenuWithoutResume() throws Exception {
        BattleScreen battle = Phone.fight(1);
        // One strike from enemy 1 kills the hero, which leads to the game-over state 9; -5 then
        // shows menu state 3 with menuFirst 1, and the hero's hp is back at the maximum.
        Tie.player.hp = 1;
        choose(battle, 0);
        MenuCanvas menu = Tie.startScreen;
        Phone.shows(menu);
        assertEquals(9, menu.state);
        menu.keyPressed(-5);
        assertEquals(3, menu.state);
        assertEquals(1, menu.menuFirst);
        assertEquals(Tie.player.getMaxHp(), Tie.player.hp);
    }

    @Test
    public void shopSellsUntilTheMoneyRunsOutAndPagesOn() throws Exception {
        GameData hero = Phone.newGame();
        // From row 9, col 6, two steps up and five left reach the shop.
        MapTest.walk(hero, "UULLLLL");
        ShopCanvas shop = Tie.shopScreen;
        Phone.shows(shop);
        // Ten buys take the money from 100 to 0, so item 1 costs 10 here.
        for (int i = 0; i < 10; i++) {
            shop.keyPressed(-7);
            assertEquals("购入济命丹", shop.message);
            shop.keyPressed(-5);
        }
        assertEquals(0, hero.money);
        assertEquals(10, ((Integer) hero.itemCounts.elementAt(1)).intValue());
        shop.keyPressed(-7);
        assertEquals("没有足够的金钱", shop.message);
        shop.keyPressed(-5);
        hero.money = 1000;
        // Four steps down the list reach the entry whose purchase costs 500.
        for (int i = 0; i < 4; i++) {
            shop.keyPressed(-2);
        }
        shop.keyPressed(-7);
        assertEquals("购入巨阙", shop.message);
        assertEquals(500, hero.money);
    }

    @Test
    public void inventoryHealsAndSwapsWhatIsWorn() throws Exception {
        GameData hero = Phone.newGame();
        // -6 opens the status page, and -7 there opens the bag.
        hero.keyPressed(-6);
        Phone.waitFor("the status page", () -> Tie.display.getCurrent() instanceof PauseScreen);
        ((PauseScreen) Tie.display.getCurrent()).keyPressed(-7);
        ShopCanvas bag = Tie.shopScreen;
        Phone.shows(bag);
        bag.keyPressed(-7);
        // Only the placeholder is held, so there is nothing to use.
        assertEquals("没有物品可以使用", bag.message);
        bag.keyPressed(-5);
        hero.addItem(1, 1);
        hero.addItem(6, 1);
        hero.addItem(9, 1);
        hero.hp = hero.getMaxHp() - 10;
        bag.keyPressed(-7);
        assertEquals(hero.getMaxHp(), hero.hp);
        bag.keyPressed(-5);
        // Wearing weapon 6 puts the old weapon 4 into the bag and takes 6 out: [0, 9, 4]. Armour 9
        // then swaps with 7: [0, 4, 7].
        bag.keyPressed(-7);
        assertEquals("装备啸风", bag.message);
        bag.keyPressed(-5);
        assertEquals(6, hero.weapon);
        assertEquals("[0, 9, 4]", hero.items.toString());
        bag.keyPressed(-7);
        bag.keyPressed(-5);
        assertEquals(9, hero.armor);
        assertEquals("[0, 4, 7]", hero.items.toString());
        bag.keyPressed(-6);
        Phone.shows(hero);
    }

    @Test
    public void hiddenScreensComeBackPausedUntilAKey() throws Exception {
        GameData hero = Phone.newGame();
        // Hiding and showing without refresh leaves the map paused, so the pixel in the banner
        // band is black.
        hero.hideNotify();
        hero.showNotify();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(176, 220);
        int[] pixel = new int[1];
        hero.paint(shot.getGraphics());
        shot.getRGB(pixel, 0, 1, 2, 110, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
        // The first key only wakes the map, so heroCol stays 6.
        hero.keyPressed(-3);
        assertTrue(GameData.active);
        assertEquals(6, hero.heroCol);
        hero.keyPressed(-6);
        Phone.waitFor("the status page", () -> Tie.display.getCurrent() instanceof PauseScreen);
        PauseScreen page = (PauseScreen) Tie.display.getCurrent();
        page.hideNotify();
        // On each screen the first key after hideNotify only wakes it: the page stays current, the
        // bag stays open and the battle keeps enemyHp at 76.
        page.keyPressed(-6);
        assertTrue(PauseScreen.active);
        assertSame(page, Tie.display.getCurrent());
        page.keyPressed(-7);
        ShopCanvas bag = Tie.shopScreen;
        Phone.shows(bag);
        bag.hideNotify();
        bag.keyPressed(-6);
        assertTrue(ShopCanvas.active);
        BattleScreen battle = Phone.fight(0);
        battle.hideNotify();
        battle.keyPressed(-5);
        assertTrue(BattleScreen.started);
        assertEquals(76, battle.enemyHp);
    }

    @Test
    public void bossWinRunsTheStoryToTheEndingAndTheRecordCode() throws Exception {
        GameData hero = Phone.newGame();
        // Placed on map 1 at col 6, row 9; one step down starts the boss dialog, and keys then
        // page on until the battle takes over.
        hero.destMap = 1;
        hero.destX = 6;
        hero.destY = 9;
        hero.moveToDestination();
        MapTest.walk(hero, "D");
        assertNotNull(hero.dialogLines);
        while (Tie.display.getCurrent() == hero) {
            hero.keyPressed(-5);
            Thread.sleep(20);
        }
        BattleScreen battle = Tie.battle;
        Phone.shows(battle);
        // A shorter delay speeds up the battle's timed steps for the test.
        battle.delayMillis = 10;
        battle.repaint();
        battle.serviceRepaints();
        battle.enemyHp = 1;
        choose(battle, 0);
        Phone.shows(hero);
        // the won fight goes on with the script on its own thread; a key before that would race it
        Phone.waitFor("the dialog after the fight", () -> hero.dialogLines != null);
        MenuCanvas menu = Tie.startScreen;
        for (int i = 0; i < 500 && Tie.display.getCurrent() != menu; i++) {
            hero.keyPressed(-5);
            Thread.sleep(20);
        }
        Phone.shows(menu);
        // After the ending the menu shows state 7; -7 shows the 12-digit record code in state 11,
        // and -6 returns to the menu without a resume entry.
        assertEquals(7, menu.state);
        assertEquals(2, hero.cutsceneCount);
        menu.keyPressed(-7);
        assertEquals(11, menu.state);
        assertEquals(12, menu.recordString.length());
        menu.keyPressed(-6);
        assertEquals(3, menu.state);
        assertEquals(1, menu.menuFirst);
        // -7 starts a new game, back on map 0.
        menu.keyPressed(-7);
        Phone.shows(hero);
        assertEquals(0, hero.mapId);
    }

    @Test
    public void recordCodeHoldsTheStateInTwelveDigits() throws Exception {
        MenuCanvas menu = Phone.menu();
        GameData hero = Tie.player;
        hero.reset();
        // The two figure sets each give the fixed code asserted below, through -7 pressed in state
        // 7.
        hero.exp = 87;
        hero.addItem(1, 1);
        hero.addItem(2, 1);
        hero.addItem(3, 1);
        hero.mapId = 1;
        hero.cutsceneCount = 5;
        menu.state = 7;
        menu.keyPressed(-7);
        assertEquals("025030810700", menu.recordString);
        hero.exp = 99999;
        menu.state = 7;
        menu.keyPressed(-7);
        assertEquals("110565030010", menu.recordString);
    }
}
