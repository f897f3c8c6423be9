/*
 * Runs scripted map events. Each usable line of a text resource becomes a ScriptEntry kept in
 * entries. trigger looks up an entry by key, expands type-99 key lists, appends the results to
 * queue and sets index to 0. execute then performs the entry at index and steps forward. Types 16
 * and 98 schedule a one-shot timer that runs the next queued entry by itself; the other types do
 * not call execute again. The row and col stored by trigger pick the map tile that types 2 and 3
 * change.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class EventScript {
    /**
     * Every entry parsed by load, searched in order by findEntry; loading again appends to it
     * rather than replacing it.
     */
    public Vector entries = new Vector(20, 10);
    
    /**
     * Entries of the run in progress, replaced by a new empty vector at the end of each load.
     */
    public Vector queue;
    
    /**
     * Position in queue of the next entry to execute, or -1 when no run is active.
     */
    public int index;
    
    /**
     * Tile row and column passed to the last trigger call.
     */
    public int row;
    
    public int col;
    
    /**
     * The index is set after load because load only builds the queue; -1 keeps hasCurrent false
     * until a trigger succeeds.
     */
    public EventScript() {
        this.load("/p");
        this.index = -1;
    }
    
    /**
     * Empties the queue in place and returns index to -1; execute calls this once the last queued
     * entry has run.
     */
    public final void reset() {
        if (this.queue != null && this.queue.size() > 0) {
            this.queue.removeAllElements();
        }
        this.index = -1;
    }
    
    /**
     * True when index points inside queue, which is the condition execute needs.
     */
    public final boolean hasCurrent() {
        if (this.index < 0 || this.index >= this.queue.size()) {
            return false;
        }
        return true;
    }
    
    /**
     * Lines are trimmed first, so indented lines starting with '#' are skipped too. If the
     * resource cannot be read, readLine returns null at once and no entries are added.
     */
    public final void load(final String s) {
        final TextResource textFile = new TextResource(s);
        while (true) {
            final String line;
            if ((line = textFile.readLine()) == null) {
                break;
            }
            final String trim;
            if ((trim = line.trim()).length() == 0 || trim.startsWith("#")) {
                continue;
            }
            this.entries.addElement(new ScriptEntry(trim));
        }
        textFile.close();
        // The new queue drops any entries that were queued before this call.
        this.queue = new Vector(10, 5);
    }
    
    /**
     * Precondition: hasCurrent is true, otherwise elementAt throws. Types not listed in the switch
     * do nothing but still advance the index.
     */
    public final void execute() {
        final ScriptEntry scriptEntry = (ScriptEntry)this.queue.elementAt(this.index);
        switch (scriptEntry.type) {
            case 0: {
                Tie.player.startDialog(scriptEntry.argument);
                break;
            }
            case 1: {
                Tie.player.message = scriptEntry.argument;
                Tie.player.messagePending = true;
                break;
            }
            case 2: {
                // tile values of the form 33xx are reduced to their low two digits
                int tileValue = GameData.mapTiles[this.row][this.col] % 10000;
                if (tileValue / 100 == 33) {
                    tileValue %= 100;
                }
                Tie.player.setTile(Tie.player.mapId, this.row, this.col, tileValue);
                GameData.mapTiles[this.row][this.col] = tileValue;
                // Field 1 of the argument is the amount added to the player's money and named in
                // the message.
                final int amount = GameData.intValue(scriptEntry.argument, 1);
                Tie.player.money += amount;
                Tie.player.message = "发现" + amount + "两银子";
                Tie.player.messagePending = true;
                break;
            }
            case 3: {
                // Field 1 is the item id, also used as the index into ShopCanvas.itemNames, and
                // field 2 is the count.
                final int itemId = GameData.intValue(scriptEntry.argument, 1);
                final int count = GameData.intValue(scriptEntry.argument, 2);
                Tie.player.addItem(itemId, count);
                final String itemName = ShopCanvas.itemNames[itemId];
                Tie.player.message = "获得物品" + itemName + ".";
                Tie.player.messagePending = true;
                // Same tile reduction as type 2, done after the message is set.
                int tileValue = GameData.mapTiles[this.row][this.col] % 10000;
                if (tileValue / 100 == 33) {
                    tileValue %= 100;
                }
                Tie.player.setTile(Tie.player.mapId, this.row, this.col, tileValue);
                GameData.mapTiles[this.row][this.col] = tileValue;
                break;
            }
            case 4: {
                Tie.player.state = 2;
                break;
            }
            case 5: {
                // The player canvas is suspended before the shop canvas, built in mode 1 with shop
                // mode on, becomes current.
                Tie.player.suspend();
                Tie.shopScreen = new ShopCanvas(Tie.player, 1);
                Tie.shopScreen.inShopMode = true;
                ShopCanvas.active = true;
                Tie.display.setCurrent(Tie.shopScreen);
                break;
            }
            case 6: {
                Tie.player.notice = "大门紧闭.";
                Tie.player.messagePending = true;
                break;
            }
            case 7: {
                // Field 1 becomes the pending event number, flagged by eventPending.
                Tie.player.pendingEvent = GameData.intValue(scriptEntry.argument, 1);
                Tie.player.eventPending = true;
                break;
            }
            case 8: {
                // Field 1 is kept as promptValue, and field 2, split on commas, is the message
                // shown with the prompt.
                Tie.player.promptValue = GameData.intValue(scriptEntry.argument, 1);
                Tie.player.message = GameData.textField(scriptEntry.argument, 2, ',');
                Tie.player.messagePending = true;
                Tie.player.promptPending = true;
                break;
            }
            case 12: {
                // Refills hp and mp to the maxima the player computes, and sets notice without
                // setting messagePending.
                Tie.player.hp = Tie.player.getMaxHp();
                Tie.player.mp = Tie.player.getMaxMp();
                Tie.player.notice = "生命和内力恢复";
                break;
            }
            case 16: {
                // Fields 1 to 3 give the destination map, x and y, as in type 17, but inCutscene
                // stays true until the timer task ends.
                Tie.player.inCutscene = true;
                Tie.player.destMap = GameData.intValue(scriptEntry.argument, 1);
                Tie.player.destX = GameData.intValue(scriptEntry.argument, 2);
                Tie.player.destY = GameData.intValue(scriptEntry.argument, 3);
                Tie.player.moveToDestination();
                // Only counts 0 and 1 set a caption; later cutscenes keep the caption as it is,
                // and the count still grows.
                switch (Tie.player.cutsceneCount) {
                    case 0: {
                        Tie.player.caption = "当天晚上－";
                        break;
                    }
                    case 1: {
                        Tie.player.caption = "忽然间，赵师叔闯了进来－";
                        break;
                    }
                }
                ++Tie.player.cutsceneCount;
                // continue the script after the caption has been shown
                final Timer timer = new Timer();
                final TimerTask task = new TimerTask() {
                    public final void run() {
                        // one task a timer: ending the timer here ends its thread too
                        timer.cancel();
                        // execute had already advanced the index before this task runs, so this
                        // runs the entry after the cutscene. If the queue has been reset,
                        // hasCurrent is false and nothing runs.
                        if (EventScript.this.hasCurrent()) {
                            EventScript.this.execute();
                        }
                        // Caption and cutscene flag are cleared only after the next entry has run,
                        // and then the canvas is repainted at once.
                        Tie.player.inCutscene = false;
                        Tie.player.caption = null;
                        Tie.player.repaint();
                        Tie.player.serviceRepaints();
                    }
                };
                timer.schedule(task, 2500L);
                break;
            }
            case 17: {
                Tie.player.destMap = GameData.intValue(scriptEntry.argument, 1);
                Tie.player.destX = GameData.intValue(scriptEntry.argument, 2);
                Tie.player.destY = GameData.intValue(scriptEntry.argument, 3);
                Tie.player.moveToDestination();
                break;
            }
            case 97: {
                Tie.gameStarted = false;
                Tie.player.suspend();
                Tie.startScreen.reset();
                Tie.startScreen.state = 7;
                Tie.startScreen.loadMenuImages();
                Tie.display.setCurrent(Tie.startScreen);
                break;
            }
            case 98: {
                String s = null;
                int part = 1;
                // each '|' separated part: map name, row, column, tile value, redraw flag
                for (s = GameData.textField(scriptEntry.argument, 1, '|'); s != null && !s.equals(""); s = GameData.textField(scriptEntry.argument, ++part, '|')) {
                    final String mapName = GameData.textField(s, 1, ',');
                    final int map = Tie.player.mapIndex(mapName);
                    final int tileRow = GameData.intField(s, 2, ',');
                    final int tileCol = GameData.intField(s, 3, ',');
                    final int tileValue = GameData.intField(s, 4, ',');
                    final int redraw = GameData.intField(s, 5, ',');
                    // Only a redraw flag of 1 calls setTile, and GameData.mapTiles is written only
                    // when the named map is the current one, whatever the flag.
                    if (redraw == 1) {
                        Tie.player.setTile(map, tileRow, tileCol, tileValue);
                    }
                    if (map == Tie.player.mapId) {
                        GameData.mapTiles[tileRow][tileCol] = tileValue;
                    }
                }
                final Timer timer = new Timer();
                final TimerTask task = new TimerTask() {
                    public final void run() {
                        timer.cancel();
                        // The run continues only while no notice is set; otherwise the remaining
                        // entries stay queued and this task does not repaint.
                        if (Tie.player.notice == null) {
                            if (EventScript.this.hasCurrent()) {
                                EventScript.this.execute();
                            }
                            Tie.player.repaint();
                            Tie.player.serviceRepaints();
                        }
                    }
                };
                timer.schedule(task, 20L);
                break;
            }
        }
        // Advancing here, before any timer task fires, lets those tasks see the next entry. After
        // the last entry the queue is cleared.
        ++this.index;
        if (this.index >= this.queue.size()) {
            this.reset();
        }
    }
    
    /**
     * row and col are stored even when the key is unknown and false is returned.
     */
    public final boolean trigger(final int key, final int row, final int col) {
        this.row = row;
        this.col = col;
        final ScriptEntry entry;
        if ((entry = this.findEntry(key)) != null) {
            // type 99 is a list of keys of further entries
            if (entry.type == 99) {
                int subKey = 0;
                // A value of -1 from GameData.intValue ends the list, and keys with no entry are
                // skipped. Example: a list of keys 7 and 8, where 8 is itself a type-99 list,
                // queues entry 7 followed by the entries of 8's list.
                for (int field = 1; (subKey = GameData.intValue(entry.argument, field)) != -1; ++field) {
                    final ScriptEntry subEntry;
                    if ((subEntry = this.findEntry(subKey)) != null) {
                        if (subEntry.type == 99) {
                            // The recursive call stores the same row and col and sets index to 0,
                            // which this call does again afterwards.
                            this.trigger(subEntry.key, row, col);
                        }
                        else {
                            this.queue.addElement(subEntry);
                        }
                    }
                }
            }
            else {
                this.queue.addElement(entry);
            }
            // Entries are appended to anything already queued, and index 0 restarts the run from
            // the first of them. True is returned whenever the key exists, even if a list queued
            // nothing.
            this.index = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Linear search. With duplicate keys the first loaded entry wins, and null means no entry has
     * key n.
     */
    public final ScriptEntry findEntry(final int n) {
        final int size = this.entries.size();
        ScriptEntry entry = null;
        for (int i = 0; i < size; ++i) {
            if ((entry = (ScriptEntry)this.entries.elementAt(i)).key == n) {
                return entry;
            }
        }
        return null;
    }
}
