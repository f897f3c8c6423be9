/*
 * Drives the running game through its map screen by sending key codes to GameData and the other
 * screens, then reads their public fields and the shared static state held on Tie and GameData.
 * The helpers start a new game through Phone and move the hero along fixed paths, so every test
 * depends on the start position and the map layout. Results that appear on another screen are
 * checked only after Phone.shows or Phone.waitFor sees the display switch, because some switches
 * land after keyPressed returns. GameData.mapTiles is static, so a changed tile stays changed
 * until a new game or a load rebuilds it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map screen and the world: walking, the script's events, status page, menu and resume. */
public class MapTest {
    /** U, D, L, R as the arrows send them. */
    static void walk(GameData hero, String steps) {
        // "UDLR".indexOf maps U, D, L, R to 0 to 3, so the codes sent are -1, -2, -3 and -4; any
        // other letter gives -1 - (-1) = 0.
        for (int i = 0; i < steps.length(); i++) {
            hero.keyPressed(-1 - "UDLR".indexOf(steps.charAt(i)));
        }
    }

    /** From the start to the master's room, beside the money chest, at (3, 3). */
    static GameData toMoneyChest() throws Exception {
        GameData hero = Phone.newGame();
        // Ends at (3, 3) with the chest one step left, at mapTiles[3][2], as the later tests rely
        // on.
        walk(hero, "UUULLLUUU");
        return hero;
    }

    /** From the start to the asker and his question. */
    static GameData toAsker() throws Exception {
        GameData hero = Phone.newGame();
        walk(hero, "UURRRRRR");
        // The path must end on the asker's tile, or no question is pending.
        assertTrue(hero.promptPending);
        return hero;
    }

    @Test
    public void heroWalksFourWaysAndWallsStopHim() throws Exception {
        GameData hero = Phone.newGame();
        walk(hero, "U");
        assertEquals(8, hero.heroRow);
        walk(hero, "L");
        assertEquals(5, hero.heroCol);
        // The asserts show that 54 moves one column right (5 to 6) and 56 one row down (8 to 9),
        // like the arrows.
        hero.keyPressed(54);
        hero.keyPressed(56);
        assertEquals(6, hero.heroCol);
        assertEquals(9, hero.heroRow);
        // Three steps down from row 9 reach only row 10, so a wall stops the hero there.
        walk(hero, "DDD");
        assertEquals(10, hero.heroRow);
    }

    @Test
    public void masterDialogPagesOnThenTheChainedEventFollows() throws Exception {
        GameData hero = Phone.newGame();
        walk(hero, "UUULLLUUUUUL");
        walk(hero, "L");
        String[] first = hero.dialogLines;
        assertNotNull(first);
        int keys = 0;
        // The loop counts the presses until dialogLines points to a new array, which is when the
        // next event's dialog replaces the first one.
        while (hero.dialogLines == first) {
            hero.keyPressed(-5);
            keys++;
        }
        // (length + 2) / 3 rounds up to pages of three lines, so for example 7 lines take 3
        // presses.
        assertEquals((first.length + 2) / 3, keys);
        assertNotNull(hero.dialogLines);
        assertFalse(hero.eventPending);
        hero.keyPressed(-5);
        hero.keyPressed(-5);
        assertNull(hero.dialogLines);
    }

    @Test
    public void chestsGiveOnce() throws Exception {
        GameData hero = toMoneyChest();
        walk(hero, "L");
        assertEquals(150, hero.money);
        assertEquals("发现50两银子", hero.message);
        hero.keyPressed(-5);
        // Walking left bumps the opened chest again and the money stays at 150, so a chest pays
        // only once.
        walk(hero, "LR");
        assertEquals(150, hero.money);
        walk(hero, "DDDRRRRRRUUUR");
        assertEquals("获得物品济命丹.", hero.message);
        hero.keyPressed(-5);
        walk(hero, "RL");
        // A second pickup from this chest would push the count at index 1 past 2.
        assertEquals(2, ((Integer) hero.itemCounts.elementAt(1)).intValue());
    }

    @Test
    public void bedRestoresAndTheLockedDoorSaysSo() throws Exception {
        GameData hero = toMoneyChest();
        walk(hero, "RRR");
        assertEquals("大门紧闭.", hero.notice);
        hero.keyPressed(-5);
        // The figures are lowered first so that the bed's restore shows as a change.
        hero.hp = 1;
        hero.mp = 0;
        walk(hero, "LLDDDRRRRRRUUUUURR");
        walk(hero, "R");
        assertEquals("生命和内力恢复", hero.notice);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(hero.getMaxMp(), hero.mp);
    }

    @Test
    public void shopOpensAndBackReturnsToTheMap() throws Exception {
        GameData hero = Phone.newGame();
        walk(hero, "UULLLLL");
        Phone.shows(Tie.shopScreen);
        assertTrue(Tie.shopScreen.inShopMode);
        Tie.shopScreen.keyPressed(-6);
        Phone.shows(hero);
        // GameData.active turning true is what tells the test that the map has resumed.
        Phone.waitFor("the map without the banner", () -> GameData.active);
    }

    @Test
    public void promptNoLeavesTheGateShutAndYesOpensIt() throws Exception {
        GameData hero = toAsker();
        hero.keyPressed(-6);
        assertFalse(hero.promptPending);
        // After -6 the prompt closes and no script event is left running, so tile 115 still blocks
        // the gate.
        assertFalse(Tie.script.hasCurrent());
        assertEquals(115, GameData.mapTiles[11][6]);
        walk(hero, "LRR");
        hero.keyPressed(-7);
        // The message is set after keyPressed returns, so the test polls for it.
        Phone.waitFor("the message", () -> "后山的大门打开了。".equals(hero.message));
        assertEquals(90001, GameData.mapTiles[11][6]);
    }

    @Test
    public void gateLeadsToTheBackHillAndBackAndStaysOpen() throws Exception {
        GameData hero = toAsker();
        hero.keyPressed(-7);
        Phone.waitFor("the message", () -> hero.messagePending);
        hero.keyPressed(-5);
        // Walks through the opened gate at (11, 6) onto map 1, where the hero arrives at (1, 6).
        walk(hero, "DDDLLLLLD");
        assertEquals(1, hero.mapId);
        assertEquals(1, hero.heroRow);
        assertEquals(6, hero.heroCol);
        walk(hero, "U");
        assertEquals(0, hero.mapId);
        assertEquals(10, hero.heroRow);
        // Leaving map 1 and coming back must keep the gate tile at 90001 rather than reload the
        // closed 115.
        assertEquals(90001, GameData.mapTiles[11][6]);
    }

    @Test
    public void backHillMeetsAnEnemyAndTheMapComesBackAfterTheWin() throws Exception {
        GameData hero = Phone.newGame();
        // Opens the gate by hand and calls prepare, so the walk can reach the back hill without
        // the prompt.
        hero.setTile(0, 11, 6, 90001);
        hero.prepare();
        walk(hero, "DD");
        // Steps down and up, at most 400 times, until a random encounter takes the display away
        // from the map.
        for (int i = 0; i < 400 && Tie.display.getCurrent() == hero; i++) {
            walk(hero, i % 2 == 0 ? "D" : "U");
            Thread.sleep(5);
        }
        Phone.shows(Tie.battle);
        int row = hero.heroRow;
        Tie.battle.enemyHp = 1;
        // Forces a paint before the key so that the battle screen has drawn with enemyHp at 1.
        Tie.battle.repaint();
        Tie.battle.serviceRepaints();
        Tie.battle.keyPressed(-5);
        Phone.shows(hero);
        Phone.waitFor("the map", () -> GameData.active);
        assertEquals(row, hero.heroRow);
        assertEquals(1, hero.mapId);
    }

    @Test
    public void scriptIsReadWholeFromTheCompressedJarAndAMissingOneClosesQuietly() throws Exception {
        byte[] script = new byte[40000];
        // Seed 1 makes the 40000 bytes the same on every run; the entry is deflated by
        // ZipOutputStream, so the read has to handle a compressed stream.
        new java.util.Random(1).nextBytes(script);
        java.io.File jar = java.io.File.createTempFile("tie", ".jar");
        jar.deleteOnExit();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar))) {
            out.putNextEntry(new java.util.zip.ZipEntry("p"));
            out.write(script);
        }
        java.net.URL classes = TextResource.class.getProtectionDomain().getCodeSource().getLocation();
        // A parent of null and the jar listed first make the fresh TextResource find /p inside the
        // jar; being loaded by another loader, it is reached only by reflection.
        Class<?> type = new java.net.URLClassLoader(new java.net.URL[] {jar.toURI().toURL(), classes}, null).loadClass("TextResource");
        Object resource = type.getConstructor(String.class).newInstance("/p");
        assertArrayEquals(script, (byte[]) type.getField("data").get(resource));
        TextResource missing = new TextResource("/none");
        missing.close();
        // Closing twice must not throw, even though the resource was never found.
        missing.close();
    }

    @Test
    public void statusPageShowsTheFiguresAndBackReturnsWithoutBanner() throws Exception {
        GameData hero = Phone.newGame();
        hero.keyPressed(-6);
        Phone.waitFor("the status page", () -> Tie.display.getCurrent() instanceof PauseScreen);
        PauseScreen page = (PauseScreen) Tie.display.getCurrent();
        String text = String.join("|", page.lines);
        // Joining with "|" lets one contains check pin each label next to its figure.
        assertTrue(text, text.contains("|等级|1|生命|120/120|内力|50/50|攻击|70|防御|15|经验|0|金钱|100|武器|碧水|防具|武士服"));
        // A layout and paint of a two-line text on a 176 by 220 image must complete without an
        // exception.
        PauseScreen odd = new PauseScreen("华山派弟子\n等级", hero);
        odd.computePageLayout();
        odd.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
        page.keyPressed(-6);
        Phone.shows(hero);
        Phone.waitFor("the map without the banner", () -> GameData.active);
    }

    @Test
    public void menuResumesAndLoadBringsBackThePlaceAndTheOpenedChest() throws Exception {
        GameData hero = toMoneyChest();
        walk(hero, "L");
        hero.keyPressed(-5);
        hero.keyPressed(-7);
        MenuCanvas menu = Tie.startScreen;
        Phone.shows(menu);
        // Opening the menu from a running game puts it at entry 0, ahead of the entries the start
        // menu shows from 1.
        assertEquals(0, menu.menuFirst);
        assertEquals(0, menu.menuIndex);
        menu.keyPressed(-7);
        Phone.shows(hero);
        Phone.waitFor("the map without the banner", () -> GameData.active);
        assertEquals(3, hero.heroCol);
        hero.keyPressed(-7);
        Phone.shows(menu);
        // Entry 3 saves; the second -7 dismisses the confirmation message.
        menu.menuIndex = 3;
        menu.keyPressed(-7);
        menu.keyPressed(-7);
        // Entry 1 starts a new game, which closes the chest again (tile 23320).
        menu.menuIndex = 1;
        menu.keyPressed(-7);
        Phone.shows(hero);
        assertEquals(23320, GameData.mapTiles[3][2]);
        hero.keyPressed(-7);
        Phone.shows(menu);
        // Entry 2 loads the save, bringing back (3, 3) and the opened chest tile 20.
        menu.menuIndex = 2;
        menu.keyPressed(-7);
        Phone.waitFor("the map", () -> Tie.display.getCurrent() == hero && hero.heroCol == 3);
        assertEquals(3, hero.heroRow);
        assertEquals(20, GameData.mapTiles[3][2]);
        assertSame(hero, Tie.display.getCurrent());
    }
}
