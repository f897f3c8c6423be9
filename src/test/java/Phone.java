/*
 * Starts the real MIDlet in MicroEmulator's Headless only when Tie.instance is still null, so
 * every test in one JVM shares the same Tie, display and screens. Everything else polls: waitFor
 * checks a condition every 20 ms, 300 times, and fails after about six seconds. shows, menu,
 * newGame and fight build on waitFor to bring a known screen to the front before a test sends
 * keys.
 */
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

/** Starts the real MIDlet once per test JVM in MicroEmulator's Headless, and waits on it. */
public final class Phone {
    public static void start() throws Exception {
        if (Tie.instance == null) {
            // An in-memory record store keeps saves from outliving the JVM, and the system class
            // loader lets tests read the MIDlet's static fields directly.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Tie"});
        }
        waitFor("the intro", () -> Tie.startScreen != null && Tie.startScreen.state > 1);
    }

    public static void waitFor(String what, Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (test.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("waited 6 s for " + what);
    }

    public static void shows(Displayable screen) throws Exception {
        waitFor(screen.getClass().getName(), () -> Tie.display.getCurrent() == screen);
    }

    /** The main menu as MenuCanvas comes back to it, with the intro skipped by its Back key. */
    public static MenuCanvas menu() throws Exception {
        start();
        MenuCanvas menu = Tie.startScreen;
        if (menu.state == 2) {
            menu.keyPressed(-6);
        }
        // Sets the menu fields by hand, so whatever state an earlier test left behind is cleared
        // before each use.
        Tie.script.reset();
        menu.loadMenuImages();
        menu.skipIntro();
        menu.message = null;
        menu.menuFirst = 1;
        menu.menuIndex = 1;
        menu.state = 3;
        Tie.display.setCurrent(menu);
        shows(menu);
        return menu;
    }

    /** A new game from the menu, on the map. */
    public static GameData newGame() throws Exception {
        menu().keyPressed(-7);
        shows(Tie.player);
        waitFor("the map", () -> GameData.active);
        return Tie.player;
    }

    /** A fight as the map starts one, against enemy at the hero's tile, ready for keys. */
    public static BattleScreen fight(int enemy) throws Exception {
        GameData hero = newGame();
        BattleScreen battle = Tie.battle;
        // A delay of 10 keeps the battle's timed steps short in tests.
        battle.delayMillis = 10;
        battle.startBattle(enemy, hero.mapId, hero.heroRow, hero.heroCol);
        BattleScreen.started = true;
        Tie.display.setCurrent(battle);
        shows(battle);
        // Paints once before returning, so the first key arrives on a drawn screen.
        battle.repaint();
        battle.serviceRepaints();
        return battle;
    }
}
