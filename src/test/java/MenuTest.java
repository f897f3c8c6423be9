/*
 * Tests the start sequence, the main menu's movement and pages, and save and load, all on the one
 * MIDlet that Phone starts and keeps for the whole JVM. Each test takes the menu through
 * Phone.menu or Phone.newGame, which reset the menu fields and the script, but Tie.player and the
 * save record store persist between tests. Tests that need a clean slate therefore call reset or
 * delete the "save" store themselves. The level and item tests call GameData directly and need no
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, main menu, save and load, and the hero's figures they rest on. */
public class MenuTest {
    @Test
    public void startShowsLoadingSplashIntroAndBackSkipsToTheMenu() throws Exception {
        Phone.start();
        MenuCanvas menu = Tie.startScreen;
        // Phone.start waits until the state is past 1, so loading has already reached 100 by then.
        assertEquals(100, menu.loadProgress);
        Phone.waitFor("the intro animation", () -> menu.state == 2 || menu.state == 3);
        // Back (-6) during the intro jumps straight to state 3 and marks the assets as loaded.
        menu.keyPressed(-6);
        assertEquals(3, menu.state);
        assertTrue(menu.assetsLoaded);
        // The start menu begins at entry 1, because entry 0 appears only when a game is running.
        assertEquals(1, menu.menuFirst);
        Phone.shows(menu);
    }

    @Test
    public void menuMovesWithoutWrapping() throws Exception {
        MenuCanvas menu = Phone.menu();
        // Up from entry 1 stays at 1, and eight downs stop at 6, so the cursor clamps at both ends
        // and never wraps.
        menu.keyPressed(-1);
        assertEquals(1, menu.menuIndex);
        for (int i = 0; i < 8; i++) {
            menu.keyPressed(-2);
        }
        assertEquals(6, menu.menuIndex);
        // The asserts show that 50 moves up one entry and 56 moves down one.
        menu.keyPressed(50);
        assertEquals(5, menu.menuIndex);
        menu.keyPressed(56);
        assertEquals(6, menu.menuIndex);
    }

    @Test
    public void helpAndCompanyPagesScrollOnlyWhatDoesNotFitAndGoBack() throws Exception {
        MenuCanvas menu = Phone.menu();
        // Entry 4 opens state 5 and entry 5 opens state 6; entry 4 is visited twice so the second
        // visit can have overlong help text.
        int[] pages = {4, 5, 4};
        for (int i = 0; i < pages.length; i++) {
            if (i == 2) {
                for (int line = 0; line < 20; line++) {
                    // Twenty extra lines make the help text taller than the page, the only case in
                    // which a down key scrolls.
                    menu.helpLines.addElement("按键说明");
                }
            }
            menu.menuIndex = pages[i];
            menu.keyPressed(-7);
            assertEquals(pages[i] + 1, menu.state);
            int top = menu.scrollY;
            menu.keyPressed(-2);
            if (i == 2) {
                // Scrolling down moves scrollY to a smaller value, and up returns it to the top
                // without going past it.
                assertTrue(menu.scrollY < top);
            } else {
                assertEquals(top, menu.scrollY);
            }
            menu.keyPressed(-1);
            assertEquals(top, menu.scrollY);
            menu.keyPressed(-6);
            assertEquals(3, menu.state);
        }
    }

    @Test
    public void loadWithoutSaveAndSaveBeforeAGameAreRefused() throws Exception {
        MenuCanvas menu = Phone.menu();
        // Deleting the store and clearing gameStarted set up both refusals: entry 2 (load) finds
        // no save, and entry 3 (save) finds no game.
        RecordStore.deleteRecordStore("save");
        Tie.gameStarted = false;
        menu.menuIndex = 2;
        menu.keyPressed(-7);
        assertEquals("没有已存储的游戏\n按任意键返回", menu.message);
        // Any key dismisses the message before the next choice.
        menu.keyPressed(-7);
        menu.menuIndex = 3;
        menu.keyPressed(-7);
        assertEquals("您现在还没有进行游戏\n按任意键返回", menu.message);
    }

    @Test
    public void newGameShowsTheMapAtTheStart() throws Exception {
        GameData hero = Phone.newGame();
        assertEquals(0, hero.mapId);
        assertEquals(9, hero.heroRow);
        assertEquals(6, hero.heroCol);
        assertEquals(hero.getMaxHp(), hero.hp);
        // A new game starts with one item entry.
        assertEquals(1, hero.items.size());
    }

    @Test
    public void saveAfterANewGameAndLoadBringTheFiguresBack() throws Exception {
        GameData hero = Phone.newGame();
        hero.keyPressed(-7);
        MenuCanvas menu = Tie.startScreen;
        Phone.shows(menu);
        // The menu opened from the game starts at entry 0, so three downs reach entry 3, the save.
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        menu.keyPressed(-7);
        assertEquals("游戏已保存\n按任意键返回", menu.message);
        menu.keyPressed(-7);
        hero.money = 7;
        hero.hp = 1;
        hero.exp = 95;
        hero.weapon = 6;
        hero.armor = 9;
        hero.addItem(2, 3);
        // Up from 3 reaches entry 2, which loads and so undoes every change made after the save.
        menu.keyPressed(-1);
        menu.keyPressed(-7);
        Phone.shows(hero);
        assertEquals(100, hero.money);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(0, hero.exp);
        assertEquals(4, hero.weapon);
        assertEquals(7, hero.armor);
        assertEquals(1, hero.items.size());
    }

    @Test
    public void levelComesFromExperienceAtTheBoundaries() throws Exception {
        GameData hero = Tie.player;
        hero.exp = 19;
        assertEquals(0, hero.getLevel());
        // 19 exp is level 0 with 1 to go, and 20 is level 1 with 30 to the next level, so
        // getExpToLevelUp counts from the current exp.
        assertEquals(1, hero.getExpToLevelUp());
        hero.exp = 20;
        assertEquals(1, hero.getLevel());
        assertEquals(30, hero.getExpToLevelUp());
        // The last threshold gives level maxLevel - 1, and 99999 stays there, so the level never
        // goes past that cap.
        hero.exp = hero.levelExp[hero.maxLevel - 2];
        assertEquals(hero.maxLevel - 1, hero.getLevel());
        hero.exp = 99999;
        assertEquals(hero.maxLevel - 1, hero.getLevel());
        assertTrue(hero.maxLevel >= 17);
    }

    @Test
    public void addItemAppendsAddsAndRemoveItemDropsAtZero() throws Exception {
        GameData hero = Tie.player;
        hero.reset();
        hero.addItem(3, 1);
        hero.addItem(5, 1);
        // Adding an id already held adds to its count rather than appending it, so item 3 sits at
        // index 1 with 1 + 2 = 3.
        hero.addItem(3, 2);
        assertEquals(3, hero.items.size());
        assertEquals(3, ((Integer) hero.itemCounts.elementAt(1)).intValue());
        hero.removeItem(3, 1);
        assertEquals(2, ((Integer) hero.itemCounts.elementAt(1)).intValue());
        // When the count reaches 0 the entry is removed and item 5 moves up to index 1.
        hero.removeItem(3, 2);
        assertEquals(2, hero.items.size());
        assertEquals(5, ((Integer) hero.items.elementAt(1)).intValue());
    }

    @Test
    public void saveAndLoadKeepEveryFigure() throws Exception {
        Phone.start();
        GameData hero = Tie.player;
        hero.prepare();
        hero.reset();
        RecordStore.deleteRecordStore("save");
        assertFalse(hero.hasSave());
        int[] figures = {33, 44, 555, 666, 5, 8, 1, 3, 4, 2};
        hero.hp = 33;
        hero.mp = 44;
        hero.exp = 555;
        hero.money = 666;
        hero.weapon = 5;
        hero.armor = 8;
        hero.mapId = 1;
        hero.heroRow = 3;
        hero.heroCol = 4;
        // Each of the ten figures gets a distinct value, so a field saved or loaded into the wrong
        // slot fails the matching assert.
        hero.cutsceneCount = 2;
        hero.addItem(1, 4);
        hero.skills.addElement(new Integer(1));
        // Records one tile change, which save must store and load must restore as the fourth value
        // of its entry.
        hero.setTile(0, 3, 2, 20);
        assertTrue(hero.save());
        assertTrue(hero.hasSave());
        hero.reset();
        // With loadMode at 1, prepare loads the save instead of starting afresh, and then clears
        // loadMode back to 0.
        hero.loadMode = 1;
        hero.prepare();
        int[] loaded = {hero.hp, hero.mp, hero.exp, hero.money, hero.weapon, hero.armor, hero.mapId, hero.heroRow, hero.heroCol,
                hero.cutsceneCount};
        for (int i = 0; i < figures.length; i++) {
            assertEquals(figures[i], loaded[i]);
        }
        assertEquals(0, hero.loadMode);
        assertEquals("[0, 1]", hero.items.toString());
        assertEquals("[0, 4]", hero.itemCounts.toString());
        assertEquals("[0, 1]", hero.skills.toString());
        assertEquals(1, hero.tileChanges.size());
        assertEquals(20, ((int[]) hero.tileChanges.elementAt(0))[3]);
    }
}
