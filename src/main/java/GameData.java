/*
 * Holds the hero's figures, inventory, skills and map position, and is also the canvas that draws
 * the map, moves the hero and routes every key. prepare must run before this screen is shown: it
 * loads the map tables and images once, then builds mapTiles through showMap, which newGame and
 * moveToDestination also rely on. keyPressed works through a fixed priority: the pause flag, a
 * cutscene, a dialog, a yes/no prompt, other text, queued script entries, the soft keys, and only
 * then walking. Script entries in Tie.script are started by tile keys and by pending events, and
 * they talk back through the public fields (message, prompt, event, state, caption). The static
 * fields are shared with the other screens, and the game is saved in four records of a
 * RecordStorage named "save".
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's data and the map screen the game is played on. Tile values are key * 10000 + look:
 * the key names a script entry (0: none), a look of 100 or more blocks the way, and look % 100
 * is the tile's picture in the tileset, ten 16x16 pictures a row.
 */
public final class GameData extends BaseCanvas {
    /** The tiles of the map on screen, [row][col]. */
    public static int[][] mapTiles;

    /** While set, paint draws the map layer anew. */
    public static boolean needsRedraw;

    /** The map's pause flag: while false, paint shows the pause banner and a key only sets it. */
    public static boolean active;

    /** Set on coming back to the game in progress, so that showNotify shows no banner. */
    public static boolean resumed;

    public static String playerName = "纳兰逸峰";

    /**
     * The index is the map id; the array's length sets how many tables prepare loads, from the
     * resources /m0, /m1 and so on.
     */
    public static String[] mapNames = {"华山", "后山"};

    /** Attack (weapons 4..6) or defence (armour 7..9) an item adds when worn. */
    public static int[] itemWorth = {0, 0, 0, 0, 10, 40, 70, 5, 20, 35};

    /** levelExp[n] is the exp that leaves level n; the last value is the most exp there is. */
    public int[] levelExp = {20, 50, 90, 140, 200, 270, 350, 440, 540, 650, 770, 900, 1040, 1190, 1350, 1520, 3000};

    /**
     * 17 thresholds, so getLevel stops at 16: levels run from 0 to 16, and levelExp[16] (3000) is
     * never passed.
     */
    public int maxLevel = levelExp.length;

    public int hp;
    public int mp;
    public int exp;
    public int money;
    /**
     * An item id that indexes itemWorth and ShopCanvas.itemNames; reset wears 4 as the weapon and
     * 7 as the armour.
     */
    public int weapon;
    public int armor;

    /** Item ids, their counts and the skill ids; entry 0 of each is a placeholder. */
    public Vector items;
    /**
     * Runs parallel to items: itemCounts.elementAt(i) is the count of items.elementAt(i), and
     * addItem and removeItem always change both together.
     */
    public Vector itemCounts;
    /**
     * Skill ids in the order they were learned, after the placeholder; the tests see [0, 1] after
     * the first skill.
     */
    public Vector skills;

    public int mapId;
    /**
     * heroRow and heroCol are tile coordinates, not pixels; paint multiplies them by 16.
     */
    public int heroRow;
    public int heroCol;
    /**
     * The target of moveToDestination: destX is a column and destY is a row.
     */
    public int destMap;
    public int destX;
    public int destY;

    /** 1 makes prepare load the save. */
    public int loadMode;

    /** 2 asks for the scripted fight. */
    public int state;

    /**
     * Drawn only while messagePending is set; while promptPending is also set, the yes/no line is
     * added to it.
     */
    public String message;
    public boolean messagePending;
    public String notice;
    /**
     * The script key that keyPressed triggers when the player answers yes.
     */
    public int promptValue;
    public boolean promptPending;
    /**
     * The script key that runNext triggers once, after the queue is empty and no text is shown.
     */
    public int pendingEvent;
    public boolean eventPending;
    /**
     * While set, keys are ignored and paint shows only a black screen with the caption.
     */
    public boolean inCutscene;
    public String caption;
    /**
     * Saved as the tenth figure of record 1; the tests expect 2 after the ending.
     */
    public int cutsceneCount;

    /** Lasting tile changes, each {map, row, col, value}. */
    public Vector tileChanges = new Vector();

    /**
     * Wrapped lines of the running dialog, or null when there is none; dialogTop is the first line
     * shown and advances by 3 per key.
     */
    public String[] dialogLines;
    public int dialogTop;
    /**
     * The tables as loaded, never written to: showMap copies from them, and the copy is where tile
     * edits go.
     */
    private int[][][] maps;
    private Image tileset;
    private Image heroImage;
    /**
     * The whole map drawn once; paint rebuilds it only when needsRedraw is set or before it first
     * exists.
     */
    private Image layer;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * reset sets the figures but builds no map, so prepare or newGame must run before the screen
     * is painted.
     */
    public GameData() {
        reset();
    }

    /** Field n (from 1) of s split at sep; "" past the last field. */
    public static String textField(String s, int n, char sep) {
        // Each pass moves start past the next separator. For example, textField("5,7,", 2, ',')
        // finds start 2 and end 3 and gives "7", while field 3 gives substring(4), "".
        int start = 0;
        for (int i = 1; i < n; i++) {
            start = s.indexOf(sep, start) + 1;
            // Start can only be 0 here when indexOf returned -1, because a found separator gives
            // at least 1; so the field is past the last one.
            if (start == 0) {
                return "";
            }
        }
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** Field n as an int; -1 past the last field. */
    public static int intField(String s, int n, char sep) {
        // trim lets a field carry spaces. The trailing comma that save writes makes the field
        // after the last value empty, so reading it gives -1, which ends load's loops. Any other
        // non-number throws NumberFormatException.
        String field = textField(s, n, sep).trim();
        return field.length() == 0 ? -1 : Integer.parseInt(field);
    }

    /**
     * The comma form used by all of the save's text records.
     */
    public static int intValue(String s, int n) {
        return intField(s, n, ',');
    }

    /**
     * Counts the thresholds reached: exp 87 reaches 20 and 50 but not 90, so it is level 2, and
     * exp 99999 stops at 16. The status page shows level + 1.
     */
    public int getLevel() {
        int level = 0;
        while (level < maxLevel - 1 && exp >= levelExp[level]) {
            level++;
        }
        return level;
    }

    /**
     * At level 16 this is 3000 - exp, which is zero or less once exp reaches 3000.
     */
    public int getExpToLevelUp() {
        return levelExp[getLevel()] - exp;
    }

    /**
     * Level 0 gives 120 and level 4 gives 280; getMaxMp gives 50 and 110 for the same levels.
     */
    public int getMaxHp() {
        return 120 + 40 * getLevel();
    }

    public int getMaxMp() {
        return 50 + 15 * getLevel();
    }

    /**
     * A new hero has 60 + 0 + itemWorth[4] = 70; weapon 6 at level 0 gives 130.
     */
    public int getAttack() {
        return 60 + 15 * getLevel() + itemWorth[weapon];
    }

    /**
     * A new hero has 10 + 0 + itemWorth[7] = 15; level 16 with armour 9 gives 10 + 128 + 35 = 173.
     */
    public int getDefense() {
        return 10 + 8 * getLevel() + itemWorth[armor];
    }

    /**
     * The search starts at index 1, so the placeholder at 0 is never matched. Vector.indexOf
     * compares with equals, so a new Integer finds the stored one. An id not held yet is added at
     * the end of both vectors; an id already held has n added to its count.
     */
    public void addItem(int id, int n) {
        int i = items.indexOf(new Integer(id), 1);
        if (i < 0) {
            items.addElement(new Integer(id));
            itemCounts.addElement(new Integer(n));
        } else {
            itemCounts.setElementAt(new Integer(((Integer) itemCounts.elementAt(i)).intValue() + n), i);
        }
    }

    /**
     * An id not held is ignored. A count that reaches zero or less removes the id and its count
     * together, which keeps the two vectors aligned.
     */
    public void removeItem(int id, int n) {
        int i = items.indexOf(new Integer(id), 1);
        if (i < 0) {
            return;
        }
        int count = ((Integer) itemCounts.elementAt(i)).intValue() - n;
        if (count > 0) {
            itemCounts.setElementAt(new Integer(count), i);
        } else {
            items.removeElementAt(i);
            itemCounts.removeElementAt(i);
        }
    }

    /** Drops the game in progress: the figures, items, skills and map of a new game. */
    public void reset() {
        // exp is cleared before hp and mp are set, so getMaxHp and getMaxMp use level 0 and give
        // 120 and 50.
        exp = 0;
        weapon = 4;
        armor = 7;
        hp = getMaxHp();
        mp = getMaxMp();
        money = 100;
        // Each vector is new and gets the placeholder 0 at index 0; addItem, removeItem and the
        // save format all count on that entry.
        items = new Vector();
        itemCounts = new Vector();
        skills = new Vector();
        items.addElement(new Integer(0));
        itemCounts.addElement(new Integer(0));
        skills.addElement(new Integer(0));
        // Emptied in place, since the Vector is created with the field and never replaced.
        tileChanges.removeAllElements();
        // Only the fields change here; mapTiles keeps the old map until showMap runs, which is why
        // newGame calls it.
        mapId = 0;
        heroRow = 9;
        heroCol = 6;
        cutsceneCount = 0;
        state = 0;
        message = null;
        notice = null;
        caption = null;
        dialogLines = null;
        messagePending = false;
        promptPending = false;
        eventPending = false;
        inCutscene = false;
    }

    /**
     * showMap reads maps, so prepare must have run at least once before this.
     */
    public void newGame() {
        reset();
        showMap(0);
    }

    /** Loads the maps and images once, the save when loadMode is 1, and shows mapId. */
    public void prepare() {
        // maps == null marks the first call; later calls reuse the tables and images already
        // loaded.
        if (maps == null) {
            maps = new int[mapNames.length][][];
            for (int i = 0; i < maps.length; i++) {
                maps[i] = Tie.battle.loadTable(0, "/m" + i);
            }
            // If an image fails to load, tileset or heroImage stays null; paint then draws only
            // the colour blocks and a red rectangle for the hero.
            try {
                tileset = Image.createImage("/tiles");
                heroImage = Image.createImage("/hero");
            } catch (IOException e) {
            }
        }
        // loadMode is cleared after one load, so a later prepare keeps the game in progress.
        if (loadMode == 1) {
            load();
            loadMode = 0;
        }
        // mapId comes either from reset or from the save just read.
        showMap(mapId);
    }

    public boolean hasSave() {
        RecordStorage storage = new RecordStorage("save");
        try {
            // A record 1 of "new" counts as no save, and so does any exception; the storage is
            // closed in every case.
            return !"new".equals(storage.getRecordString(1));
        } catch (Exception e) {
            return false;
        } finally {
            storage.close();
        }
    }

    /**
     * Record 1 holds the figures, 2 the items and counts, 3 the skills (all comma lists), 4 the
     * tile changes as ints.
     */
    public boolean save() {
        RecordStorage storage = new RecordStorage("save");
        try {
            // If reopen fails, nothing is written and save returns false.
            if (!storage.reopen()) {
                return false;
            }
            // Ten figures in the order load reads them back, each followed by a comma; for a new
            // game, record 1 reads 120,50,0,100,4,7,0,9,6,0,.
            int[] figures = {hp, mp, exp, money, weapon, armor, mapId, heroRow, heroCol, cutsceneCount};
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < figures.length; i++) {
                text.append(figures[i]).append(',');
            }
            storage.addRecord(text.toString());
            text = new StringBuffer();
            // id,count pairs that include the placeholder; holding three of item 1 gives 0,0,1,3,.
            for (int i = 0; i < items.size(); i++) {
                text.append(items.elementAt(i)).append(',').append(itemCounts.elementAt(i)).append(',');
            }
            storage.addRecord(text.toString());
            text = new StringBuffer();
            for (int i = 0; i < skills.size(); i++) {
                text.append(skills.elementAt(i)).append(',');
            }
            storage.addRecord(text.toString());
            // 16 bytes per change, one four-byte int for each of map, row, col and value. Byte
            // offset i belongs to change i / 16 and to field i / 4 % 4, so offset 20 is the row of
            // change 1.
            byte[] changes = new byte[tileChanges.size() * 16];
            for (int i = 0; i < changes.length; i += 4) {
                RecordStorage.writeInt(((int[]) tileChanges.elementAt(i / 16))[i / 4 % 4], changes, i);
            }
            storage.addRecord(changes);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            storage.close();
        }
    }

    private void load() {
        RecordStorage storage = new RecordStorage("save");
        try {
            // Read in save's order; a missing field gives -1.
            String text = storage.getRecordString(1);
            hp = intValue(text, 1);
            mp = intValue(text, 2);
            exp = intValue(text, 3);
            money = intValue(text, 4);
            weapon = intValue(text, 5);
            armor = intValue(text, 6);
            mapId = intValue(text, 7);
            heroRow = intValue(text, 8);
            heroCol = intValue(text, 9);
            cutsceneCount = intValue(text, 10);
            text = storage.getRecordString(2);
            // Cleared and refilled from the record, placeholder included, because save also wrote
            // index 0.
            items.removeAllElements();
            itemCounts.removeAllElements();
            // n steps by two over the id,count pairs; the empty field after the final comma gives
            // -1 and stops the loop.
            for (int n = 1; intValue(text, n) != -1; n += 2) {
                items.addElement(new Integer(intValue(text, n)));
                itemCounts.addElement(new Integer(intValue(text, n + 1)));
            }
            text = storage.getRecordString(3);
            skills.removeAllElements();
            for (int n = 1; intValue(text, n) != -1; n++) {
                skills.addElement(new Integer(intValue(text, n)));
            }
            tileChanges.removeAllElements();
            byte[] changes = storage.getRecord(4);
            // Each 16-byte block becomes one {map, row, col, value}; a null record leaves no
            // changes.
            for (int i = 0; changes != null && i < changes.length; i += 16) {
                tileChanges.addElement(new int[] {RecordStorage.readInt(changes, i), RecordStorage.readInt(changes, i + 4),
                        RecordStorage.readInt(changes, i + 8), RecordStorage.readInt(changes, i + 12)});
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            storage.close();
        }
    }

    /**
     * -1 for a name not in mapNames.
     */
    public int mapIndex(String name) {
        for (int i = 0; i < mapNames.length; i++) {
            if (mapNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A lasting change: applied whenever that map is loaded, and kept in the save. */
    public void setTile(int map, int row, int col, int value) {
        // An entry for the same map, row and col is overwritten, so the list holds at most one
        // change per tile.
        for (int i = 0; i < tileChanges.size(); i++) {
            int[] change = (int[]) tileChanges.elementAt(i);
            if (change[0] == map && change[1] == row && change[2] == col) {
                change[3] = value;
                needsRedraw = true;
                return;
            }
        }
        // Only the list is changed here; mapTiles takes the change when showMap next loads that
        // map.
        tileChanges.addElement(new int[] {map, row, col, value});
        needsRedraw = true;
    }

    private void showMap(int id) {
        mapId = id;
        // Each row is copied, so edits to mapTiles never reach maps and every load starts from the
        // table as read.
        mapTiles = new int[maps[id].length][];
        for (int row = 0; row < mapTiles.length; row++) {
            mapTiles[row] = new int[maps[id][row].length];
            System.arraycopy(maps[id][row], 0, mapTiles[row], 0, mapTiles[row].length);
        }
        // The lasting changes for this map are then laid over the copy, in the order they were
        // recorded.
        for (int i = 0; i < tileChanges.size(); i++) {
            int[] change = (int[]) tileChanges.elementAt(i);
            if (change[0] == id) {
                mapTiles[change[1]][change[2]] = change[3];
            }
        }
        needsRedraw = true;
    }

    /**
     * The map is swapped in, with its changes applied, before the hero is placed; the position is
     * not checked.
     */
    public void moveToDestination() {
        showMap(destMap);
        heroCol = destX;
        heroRow = destY;
        repaint();
    }

    public void startDialog(String text) {
        // Wraps to the width less 12 pixels, which matches drawBox's 6-pixel text inset;
        // keyPressed then pages through three lines at a time.
        dialogLines = Tie.wrapText(text, font, getWidth() - 12);
        dialogTop = 0;
    }

    /** Before another screen takes over. */
    public void suspend() {
        // While active is false, paint shows the pause banner.
        active = false;
    }

    /** The shop's Back: the map again. */
    public void closeMenu() {
        // refresh flags the return, so showNotify turns the map back on instead of leaving the
        // banner up.
        refresh();
        Tie.display.setCurrent(this);
    }

    /** After a fight: the map comes back without the pause banner. */
    public void refresh() {
        resumed = true;
    }

    public void showNotify() {
        // Only a return flagged by refresh wakes the map. Any other showing keeps active as
        // hideNotify left it, so the banner stays until a key is pressed.
        if (resumed) {
            resumed = false;
            active = true;
        }
    }

    public void hideNotify() {
        active = false;
    }

    private void fight(int enemy, int row, int col) {
        // startBattle gets the enemy index, the map and the tile where the fight began;
        // BattleScreen.started is set before the battle screen becomes current.
        Tie.battle.startBattle(enemy, mapId, row, col);
        BattleScreen.started = true;
        Tie.display.setCurrent(Tie.battle);
    }

    private boolean textShown() {
        // Any one of a dialog, a pending message or a notice counts as text on screen.
        return dialogLines != null || messagePending || notice != null;
    }

    /** Runs the next script entry, or the pending event once the queue is done. */
    private void runNext() {
        // One entry runs per call. Only when the queue is empty and no text waits does the pending
        // event fire, once, at the script's last row and col. A state of 2 then starts fight with
        // enemy 2 at that same tile.
        if (Tie.script.hasCurrent()) {
            Tie.script.execute();
        }
        if (!Tie.script.hasCurrent() && eventPending && !textShown()) {
            eventPending = false;
            if (Tie.script.trigger(pendingEvent, Tie.script.row, Tie.script.col) && Tie.script.hasCurrent()) {
                Tie.script.execute();
            }
        }
        if (state == 2) {
            state = 0;
            fight(2, Tie.script.row, Tie.script.col);
        }
    }

    public void keyPressed(int key) {
        // The first key after a pause only clears the banner; it neither moves the hero nor acts.
        if (!active) {
            active = true;
        } else if (inCutscene) {
            // Keys are ignored during a cutscene, and this return also skips the repaint.
            return;
        } else if (dialogLines != null) {
            // Any key pages on by three lines. With 7 lines the tops go 0, 3, 6, and then 9 closes
            // the dialog and lets the script go on.
            dialogTop += 3;
            if (dialogTop >= dialogLines.length) {
                dialogLines = null;
                runNext();
            }
        } else if (promptPending) {
            // Yes is -7, the 5 key or FIRE. The key != -6 test keeps -6 from counting as yes even
            // if getGameAction maps it to FIRE. Yes triggers promptValue at the script's row and
            // col, -6 only closes the prompt, and any other key leaves it shown.
            if (key == -7 || key == KEY_NUM5 || key != -6 && getGameAction(key) == FIRE) {
                closeText();
                if (Tie.script.trigger(promptValue, Tie.script.row, Tie.script.col) && Tie.script.hasCurrent()) {
                    Tie.script.execute();
                }
            } else if (key == -6) {
                closeText();
            }
        } else if (textShown()) {
            // Other text closes on any key, and the script moves on.
            closeText();
            runNext();
        } else if (Tie.script.hasCurrent() || eventPending) {
            // While entries or an event are waiting, a key only advances them.
            runNext();
        } else if (key == -6) {
            // The status page is built fresh each time, showing the level as getLevel() + 1 and
            // the worn item names from ShopCanvas.itemNames. The return skips repaint because the
            // map is no longer current.
            PauseScreen.active = true;
            PauseScreen page = new PauseScreen("华山派弟子\n等级\n" + (getLevel() + 1) + "\n生命\n" + hp + "/" + getMaxHp()
                    + "\n内力\n" + mp + "/" + getMaxMp() + "\n攻击\n" + getAttack() + "\n防御\n" + getDefense()
                    + "\n经验\n" + exp + "\n金钱\n" + money + "\n武器\n" + ShopCanvas.itemNames[weapon]
                    + "\n防具\n" + ShopCanvas.itemNames[armor], this);
            page.computePageLayout();
            Tie.display.setCurrent(page);
            return;
        } else if (key == -7) {
            // Reuses Tie.startScreen with its list at the top and menuFirst 0; after a death, the
            // tests see menuFirst 1 on that menu.
            MenuCanvas menu = Tie.startScreen;
            menu.menuFirst = 0;
            menu.menuIndex = 0;
            menu.loadMenuImages();
            menu.skipIntro();
            menu.state = 3;
            menu.setCommands(3);
            Tie.display.setCurrent(menu);
            return;
        } else {
            // Any key not used above is offered to walk.
            walk(key);
        }
        // Reached by every branch above except the cutscene and soft-key returns.
        repaint();
    }

    private void closeText() {
        // Leaves dialogLines and eventPending alone, so a waiting event still fires in runNext.
        message = null;
        notice = null;
        messagePending = false;
        promptPending = false;
    }

    private void walk(int key) {
        // The arrow game actions and the number keys 2, 4, 6 and 8 both move; any other key does
        // nothing.
        int action = getGameAction(key);
        int row = heroRow;
        int col = heroCol;
        if (action == UP || key == KEY_NUM2) {
            row--;
        } else if (action == DOWN || key == KEY_NUM8) {
            row++;
        } else if (action == LEFT || key == KEY_NUM4) {
            col--;
        } else if (action == RIGHT || key == KEY_NUM6) {
            col++;
        } else {
            return;
        }
        // A step off the map does nothing, not even a script. Rows may differ in length, hence
        // mapTiles[row].length.
        if (row < 0 || col < 0 || row >= mapTiles.length || col >= mapTiles[row].length) {
            return;
        }
        int tile = mapTiles[row][col];
        // 30105 has key 3 and look 105, so it is blocked; 20012 has key 2 and is walkable.
        boolean blocked = tile % 10000 >= 100;
        // On a blocked tile the hero stays put, but the tile's key still triggers below, so
        // scripts can sit on walls.
        if (!blocked) {
            heroRow = row;
            heroCol = col;
        }
        // A key with a script entry runs it; a step that ran none may meet an enemy off map 0.
        if (tile >= 10000 && Tie.script.trigger(tile / 10000, row, col)) {
            runNext();
        } else if (!blocked && mapId != 0 && Tie.randomInt(0, 8) == 0) {
            fight(Tie.randomInt(0, 2), row, col);
        }
    }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setFont(font);
        // The map is not drawn while paused. On 176x220 the middle band covers y from 73 to 145,
        // which is where the tests find black at (2, 110).
        if (!active) {
            g.setColor(0);
            g.fillRect(0, height / 3, width, height / 3);
            g.fillRect(0, height - font.getHeight() - 3, width, font.getHeight() + 3);
            g.setColor(255, 255, 255);
            g.drawString("暂停", width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (inCutscene) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(255, 255, 255);
            if (caption != null) {
                g.drawString(caption, width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // cols is taken from row 0, so the layer is sized for rows as long as the first one.
        int rows = mapTiles.length;
        int cols = mapTiles[0].length;
        if (needsRedraw || layer == null) {
            // The map layer: a colour for ground, walls and event tiles, then the tile's picture.
            layer = Image.createImage(cols * 16, rows * 16);
            Graphics lg = layer.getGraphics();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int look = mapTiles[row][col] % 10000;
                    // Brown for blocked looks and green for ground; tiles with a script key also
                    // get a gold outline.
                    lg.setColor(look >= 100 ? 0x6b4a2b : 0x7fb05a);
                    lg.fillRect(col * 16, row * 16, 16, 16);
                    if (mapTiles[row][col] >= 10000) {
                        lg.setColor(0xffd700);
                        lg.drawRect(col * 16 + 2, row * 16 + 2, 11, 11);
                    }
                    // The clip lets exactly one 16x16 cell of the tileset through. The sheet is
                    // shifted so that picture look % 100 lands there: look 23 is column 3, row 2,
                    // and is drawn at the cell minus (48, 32).
                    lg.setClip(col * 16, row * 16, 16, 16);
                    if (tileset != null) {
                        lg.drawImage(tileset, col * 16 - look % 10 * 16, row * 16 - look % 100 / 10 * 16, Graphics.TOP | Graphics.LEFT);
                    }
                    // The clip goes back to the whole layer so the next cell's colour fill is not
                    // cut off.
                    lg.setClip(0, 0, cols * 16, rows * 16);
                }
            }
            needsRedraw = false;
        }
        // The view follows the hero and stops at the map's edges.
        int viewX = Math.max(0, Math.min(heroCol * 16 + 8 - width / 2, cols * 16 - width));
        // heroRow 9 on a 220-high screen gives 9 * 16 + 8 - 110 = 42, capped at rows * 16 - 220. A
        // map smaller than the screen gives a negative cap, and the max with 0 wins.
        int viewY = Math.max(0, Math.min(heroRow * 16 + 8 - height / 2, rows * 16 - height));
        g.setColor(0);
        // Clears the screen first, so the area outside a small map stays black.
        g.fillRect(0, 0, width, height);
        g.drawImage(layer, -viewX, -viewY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xc02020);
        // A red rectangle drawn under the hero image, so the hero shows even without the image.
        g.fillRect(heroCol * 16 - viewX + 3, heroRow * 16 - viewY + 2, 10, 13);
        if (heroImage != null) {
            g.drawImage(heroImage, heroCol * 16 - viewX, heroRow * 16 - viewY, Graphics.TOP | Graphics.LEFT);
        }
        // Only one box is drawn at a time: the dialog first, then the notice, then the message.
        if (dialogLines != null) {
            drawBox(g, dialogLines, dialogTop);
        } else if (notice != null) {
            drawBox(g, Tie.wrapText(notice, font, width - 12), 0);
        } else if (messagePending && message != null) {
            // A prompt adds the line telling which keys mean yes and no.
            drawBox(g, Tie.wrapText(promptPending ? message + "\n确定:是  左软键:否" : message, font, width - 12), 0);
        }
    }

    /** Up to three lines from first in a box at the bottom of the screen. */
    private void drawBox(Graphics g, String[] lines, int first) {
        // The box holds three lines plus padding and ends 2 pixels above the bottom: top + 3 *
        // lineHeight + 6 = height - 2.
        int lineHeight = font.getHeight() + 1;
        int top = getHeight() - 3 * lineHeight - 8;
        g.setColor(254, 209, 151);
        g.fillRect(2, top, getWidth() - 4, 3 * lineHeight + 6);
        g.setColor(0);
        g.drawRect(2, top, getWidth() - 5, 3 * lineHeight + 5);
        // A null lines array draws an empty box.
        for (int i = first; lines != null && i < first + 3 && i < lines.length; i++) {
            g.drawString(lines[i], 6, top + 3 + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
