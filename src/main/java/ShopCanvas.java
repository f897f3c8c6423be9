/*
 * One canvas serves three list screens: the shop, the player's inventory, and the skill list,
 * chosen by inShopMode and inSkillMode (neither set means inventory). paint draws the frame, a
 * header with portrait and name, a highlighted cursor row, one page of entries, the selected
 * entry's wrapped description and an optional message box, and it resets the soft-key commands
 * every time. keyPressed pages the cursor through rowsPerPage-sized pages, and OK or FIRE runs
 * useSelected, which buys, uses or equips, or casts through Tie.player and Tie.battle. The static
 * active flag makes paint show a pause screen until the next key press.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 商店/物品栏/技能画布，提供道具购买、物品使用和技能施放功能
 */
public final class ShopCanvas extends BaseCanvas implements javax.microedition.lcdui.CommandListener {

    /** 物品名称列表 */
    public static String[] itemNames = {
        "",
        "济命丹",
        "回天散",
        "小还丹",
        "碧水",
        "巨阙",
        "啸风",
        "武士服",
        "龙王甲",
        "十界袍"
    };
    /** 物品价格列表 */
    public static int[] itemPrices = {0, 10, 30, 30, 200, 500, 730, 200, 360, 450};
    /** 物品详细描述列表 */
    public static String[] itemDescriptions = {
        "",
        "聚天地五行之精华短时间内回复气力。",
        "华佗秘方炼制，有起死回生之功效。",
        "道家以元气修炼而成，使人精足气满。",
        "华山弟子佩剑，色似山泉，故曰碧水。",
        "天下名剑，因其杀气太重，封于后山。",
        "辽东万马堂至宝，不知因何流入民间。",
        "普通侠客装束，使人显得高大挺拔。",
        "牛皮薄铁以鳞片状嵌于衣内。",
        "天蚕丝编制，因其坚韧，为侠客欢迎。"
    };

    /** 技能名称列表 */
    public static String[] skillNames = { "", "凤舞九天", "迅雷刃杀", "纵横天下", "风雷九州" };
    /** 技能所需内力消耗列表 */
    public static int[] skillCosts = { 0, 15, 25, 45, 55 };
    /** 技能描述列表 */
    public static String[] skillDescriptions = {
        "",
        "华山派入门剑法，取苍鹰回翔之剑意。",
        "华山剑宗绝技，对决之间，瞬间杀敌。",
        "梅花点点，却暗藏无限杀机。",
        "华山失传绝技，风雷之势，威震江湖。"
    };

    /** 每页显示行数 */
    private int rowsPerPage;

    /** 描述区域最大行数 */
    private int descLines;

    /** 左侧功能键命令 */
    private javax.microedition.lcdui.Command actionCommand;

    /** 右侧功能键命令 */
    private javax.microedition.lcdui.Command backCommand;

    /** 描述区域字体 */
    private Font font;

    /** 屏幕宽度 */
    public int screenWidth;

    /** 屏幕高度 */
    public int screenHeight;

    /** 列表左上角X坐标 */
    public int listX;

    /** 描述区域边距 */
    public int padding;

    /** 描述区域顶部Y坐标 */
    public int panelTop;

    /** 列表区域边距 */
    public int margin;

    /** 列表区域高度 */
    public int listHeight;

    /** 面板宽度（光标填充宽度） */
    public final int panelWidth;

    /** 名称文本起始X */
    private int nameX;

    /** 列表文本起始Y坐标 */
    private int listY;

    /** 描述文本X坐标 */
    private int descX;

    /** 描述文本Y坐标 */
    private int descY;

    /** 当前显示的消息文本 */
    public String message;

    /** 为false时绘制暂停画面 */
    public static boolean active = false;

    /** 列表滚动偏移量 */
    private int scrollOffset = 1;

    /** 当前光标选择索引 */
    private int cursorIndex = 0;

    /** 是否在战斗中 */
    public boolean inBattle = false;

    /** 是否处于物品商店模式 */
    public boolean inShopMode;

    /** 是否处于技能列表模式 */
    public boolean inSkillMode;

    /**
     * 构造函数，初始化画布布局
     * @param prevScreen 来源画布
     * @param menuMode   初始命令模式
     */
    public ShopCanvas(Displayable prevScreen, int menuMode) {
        // setMenuMode runs before the layout is set up so the canvas has soft-key commands from
        // the start; the listener is registered last so those commands reach commandAction.
        this.inBattle = false;
        this.setMenuMode(menuMode);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontH = this.font.getHeight();
        // The box holds five font lines plus spacing: with a 12-pixel font boxH is 65, so panelTop
        // is screenHeight - 65.
        int boxH = 5 * fontH + 5;
        this.padding = 2;
        this.panelTop = this.screenHeight - boxH;
        this.margin = 2;
        this.listHeight = this.panelTop - this.margin - 2;
        this.descLines = 3;
        this.rowsPerPage = this.listHeight / (fontH + 1);
        this.nameX = this.listX + 1;
        this.listY = this.margin + (this.listHeight - this.rowsPerPage * (fontH + 1));
        this.descX = this.padding + 1;
        this.descY = this.panelTop + 1;
        // These fixed values replace the font-based positions computed above, so the list always
        // starts at y 52 with 4 rows and the description at y 141, just below the divider
        // drawFrame draws at y 140.
        this.listX = 8;
        // 161 pixels from x 7 puts the panel's right edge at 168, the same edge drawFrame's corner
        // ornaments reach.
        this.panelWidth = 161;
        this.nameX = 10;
        this.listY = 52;
        this.descX = 10;
        this.descY = 141;
        this.rowsPerPage = 4;
        this.setCommandListener(this);
    }

    public final void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
        // Commands are turned into the raw key codes -7 (OK) and -6 (BACK), so soft-key commands
        // and key presses share the logic in keyPressed.
        if (command.getCommandType() == javax.microedition.lcdui.Command.OK) {
            this.keyPressed(-7);
        } else if (command.getCommandType() == javax.microedition.lcdui.Command.BACK) {
            this.keyPressed(-6);
        }
    }

    /**
     * 当画布显示时调用
     */
    public final void showNotify() {
    }

    /**
     * 当画布隐藏时调用，清除标志以显示暂停画面
     */
    public final void hideNotify() {
        // active is static, so hiding any ShopCanvas makes the next paint of any instance show the
        // pause screen.
        active = false;
    }

    /**
     * 绘制画布内容
     * @param g 画笔对象
     */
    public final void paint(Graphics g) {
        // While paused only the overlay is drawn, and the commands switch to mode 4 ("继续"); the
        // next key press sets active again without acting on the key.
        if (!active) {
            int originalColor = g.getColor();
            g.setFont(this.font);
            g.setColor(0);
            g.fillRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
            g.fillRect(0, this.getHeight() - this.font.getHeight() - 3, this.getWidth(), this.font.getHeight() + 3);
            g.setColor(255, 255, 255);
            g.drawString("暂停", this.getWidth() / 2, (this.getHeight() - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(originalColor);
            this.setMenuMode(4);
            return;
        }
        int lineH = this.font.getHeight();
        g.setFont(this.font);
        this.drawFrame(g);
        
        // 绘制角色头像和姓名
        g.setClip(35, 12, 28, 34);
        g.drawImage(BattleScreen.spriteSheet, 30, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(this.font);
        g.drawString(GameData.playerName, 74, 12, Graphics.TOP | Graphics.LEFT);
        
        // 根据子画布类型显示不同信息
        if (this.inSkillMode) {
            // 技能画布显示等级
            int level = Tie.player.getLevel() + 1;
            g.drawString("级别:" + level, 74, 11 + this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (this.inShopMode) {
            // 商店显示金钱
            g.drawString("金钱:" + Tie.player.money, 74, 11 + this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            // 物品栏显示金钱
            g.drawString("金钱:" + Tie.player.money, 74, 11 + this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        
        // 绘制列表
        if (this.inShopMode || !this.inShopMode && !this.inSkillMode && Tie.player.items.size() > 1 || this.inSkillMode && Tie.player.skills.size() > 1) {
            g.setColor(255, 222, 89);
            // The highlight row is cursorIndex line heights below listY: with a 12-pixel font and
            // cursor 2 it is drawn from y 75 (52 + 24, less one pixel).
            int yOffset = this.listY + (lineH + 0) * this.cursorIndex;
            g.fillRect(this.listX, yOffset - 1, this.panelWidth, lineH);
        }
        int drawY = this.listY;
        g.setColor(0);
        if (this.inShopMode) {
            // Screen row i shows table entry scrollOffset + i. With 10 shop entries and 4 rows per
            // page, pages start at entries 1, 5 and 9, and the last page shows a single row.
            int totalCount = this.itemNames.length;
            for (int i = 0; i < this.rowsPerPage && this.scrollOffset + i < totalCount; ++i, drawY += lineH + 0) {
                g.drawString(this.itemNames[this.scrollOffset + i], this.nameX, drawY, Graphics.TOP | Graphics.LEFT);
                // Prices are right-aligned at the panel's inner edge.
                g.drawString(String.valueOf(this.itemPrices[this.scrollOffset + i]) + "两", this.listX + this.panelWidth - 1, drawY, Graphics.TOP | Graphics.RIGHT);
            }
            String[] descLines;
            // The local descLines array hides the field of the same name; the loop below limits
            // drawing to the field's 3 lines, so longer descriptions are cut off.
            int totalDescLines = (descLines = Tie.wrapText(this.itemDescriptions[this.scrollOffset + this.cursorIndex], this.font, this.panelWidth - 2)).length;
            int dy = this.descY;
            for (int j = 0; j < this.descLines && j < totalDescLines; ++j, dy += lineH + 0) {
                g.drawString(descLines[j], this.descX, dy, Graphics.TOP | Graphics.LEFT);
            }
            // The command pair is rebuilt on each paint; setMenuMode removes the previous pair
            // first, so they do not pile up.
            this.setMenuMode(1);
        } else if (this.inSkillMode) {
            Vector skills = Tie.player.skills;
            int skillCount = skills.size();
            for (int i = 0; i < this.rowsPerPage && this.scrollOffset + i < skillCount; ++i, drawY += lineH + 0) {
                // The skills vector holds Integer ids that index skillNames, skillCosts and
                // skillDescriptions.
                int skillId = ((Integer) skills.elementAt(this.scrollOffset + i)).intValue();
                g.drawString(this.skillNames[skillId], this.nameX, drawY, Graphics.TOP | Graphics.LEFT);
                // Skill costs are right-aligned at x 166, two pixels left of the column edge used
                // for prices and counts (listX + panelWidth - 1 = 168).
                g.drawString(String.valueOf(this.skillCosts[skillId]), 166, drawY, Graphics.TOP | Graphics.RIGHT);
            }
            // Without a skill beyond element 0 no description is drawn, since the selected
            // position would not exist.
            if (skillCount > 1) {
                String[] descLines;
                int totalDescLines = (descLines = Tie.wrapText(this.skillDescriptions[((Integer) skills.elementAt(this.scrollOffset + this.cursorIndex)).intValue()], this.font, this.panelWidth - 2)).length;
                int dy = this.descY;
                for (int j = 0; j < this.descLines && j < totalDescLines; ++j, dy += lineH + 0) {
                    g.drawString(descLines[j], this.descX, dy, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.setMenuMode(2);
        } else {
            // items and itemCounts are parallel vectors: the same index gives an item id and how
            // many of it the player holds.
            Vector items = Tie.player.items;
            Vector counts = Tie.player.itemCounts;
            int itemCount = items.size();
            for (int i = 0; i < this.rowsPerPage && this.scrollOffset + i < itemCount; ++i, drawY += lineH + 0) {
                int j = ((Integer) items.elementAt(this.scrollOffset + i)).intValue();
                g.drawString(this.itemNames[j], this.nameX, drawY, Graphics.TOP | Graphics.LEFT);
                g.drawString(((Integer) counts.elementAt(this.scrollOffset + i)).intValue() + "个", this.listX + this.panelWidth - 1, drawY, Graphics.TOP | Graphics.RIGHT);
            }
            if (itemCount > 1) {
                String[] descLines;
                int totalDescLines = (descLines = Tie.wrapText(this.itemDescriptions[((Integer) items.elementAt(this.scrollOffset + this.cursorIndex)).intValue()], this.font, this.panelWidth - 2)).length;
                int dy = this.descY;
                for (int j = 0; j < this.descLines && j < totalDescLines; ++j, dy += lineH + 0) {
                    g.drawString(descLines[j], this.descX, dy, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.setMenuMode(3);
        }
        // The message box is drawn last, over the list. For example, on a 208-pixel-high screen
        // with a 12-pixel font it starts at y 91 and is 27 pixels tall, holding the message and a
        // prompt line.
        if (this.message != null) {
            int msgY = this.screenHeight / 2 - lineH - 1;
            int msgH = lineH * 2 + 3;
            int msgW = this.screenWidth - 10;
            g.setColor(16777215);
            g.fillRect(5, msgY, msgW, msgH);
            g.setColor(0);
            g.drawRect(5, msgY, msgW, msgH);
            g.drawString(this.message, 6, msgY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("按任意键继续", 6, msgY + lineH + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 处理按键事件
     * @param key 按键码
     */
    public final void keyPressed(int key) {
        // The first key after a pause only resumes drawing; it is not handled as a command.
        if (!active) {
            active = true;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // While a message is shown, any key just dismisses it.
        if (this.message != null) {
            this.message = null;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // Key -6 (BACK) returns to the battle when opened from battle; the shop and the inventory
        // both close through closeMenu.
        if (key == -6) {
            if (this.inBattle) {
                Tie.battle.resumeGame();
            } else if (this.inShopMode) {
                Tie.player.closeMenu();
            } else {
                Tie.player.closeMenu();
            }
            return;
        }
        // Key -7 (OK) does the same as the FIRE game action handled below.
        if (key == -7) {
            this.useSelected();
            return;
        }
        int gameAction;
        // On the first page the cursor stops at row 0; on later pages it
        // wraps to the last row of the previous page.
        if ((gameAction = this.getGameAction(key)) == UP) {
            // scrollOffset 1 marks the first page, where UP stops at row 0 instead of paging back.
            if (this.scrollOffset == 1) {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                }
            } else {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = this.rowsPerPage - 1;
                    // Example: at scrollOffset 5, cursor 0, UP gives cursor 3 at scrollOffset 1,
                    // the last row of the first page.
                    this.scrollOffset -= this.rowsPerPage;
                }
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // Actions other than DOWN and FIRE are ignored.
        if (gameAction != DOWN) {
            if (gameAction == FIRE) {
                this.useSelected();
            }
            return;
        }
        // nextIndex is where the next page would start. If that is past the end, the cursor moves
        // within this last page and steps back when it would pass the final entry. For example, in
        // the shop at scrollOffset 9 a DOWN gives 9 + 1 = 10 = length, so the cursor stays at 0.
        int nextIndex = this.scrollOffset + this.rowsPerPage;
        if (this.inShopMode && nextIndex >= this.itemNames.length) {
            ++this.cursorIndex;
            int count = this.itemNames.length;
            if (this.scrollOffset + this.cursorIndex == count) {
                --this.cursorIndex;
            }
        } else if (!this.inShopMode && nextIndex >= Tie.player.items.size() && !this.inSkillMode) {
            ++this.cursorIndex;
            int count = Tie.player.items.size();
            if (this.scrollOffset + this.cursorIndex == count) {
                --this.cursorIndex;
            }
        } else if (this.inSkillMode && nextIndex >= Tie.player.skills.size()) {
            ++this.cursorIndex;
            int count = Tie.player.skills.size();
            if (this.scrollOffset + this.cursorIndex == count) {
                --this.cursorIndex;
            }
        } else {
            // A full page follows, so moving off the last row wraps the cursor to 0 and advances
            // scrollOffset by one page (1 to 5).
            ++this.cursorIndex;
            if (this.cursorIndex == this.rowsPerPage) {
                this.cursorIndex = 0;
                this.scrollOffset += this.rowsPerPage;
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * 购买或使用当前选中的物品，或施放选中的技能
     */
    private void useSelected() {
        // selectedIndex is the absolute position in the table or vector, not the on-screen row.
        int selectedIndex = this.scrollOffset + this.cursorIndex;
        if (this.inShopMode) {
            // In the shop the position is itself the item id. The price check keeps money from
            // going negative, and each purchase adds exactly one item.
            if (Tie.player.money >= this.itemPrices[selectedIndex]) {
                Tie.player.money -= this.itemPrices[selectedIndex];
                Tie.player.addItem(selectedIndex, 1);
                this.message = "购入" + this.itemNames[selectedIndex];
            } else {
                this.message = "没有足够的金钱";
            }
        } else if (this.inSkillMode) {
            // A skills vector holding only element 0 has nothing to cast.
            if (Tie.player.skills.size() <= 1) {
                this.message = "没有技能可以使用";
            } else {
                int skillId = ((Integer) Tie.player.skills.elementAt(selectedIndex)).intValue();
                // An exact match is enough: with 15 mp, skill 1 (cost 15) can be cast.
                if (Tie.player.mp >= this.skillCosts[skillId]) {
                    // refreshMode stays raised while the skill animation runs; the CountdownTask
                    // scheduled below lowers it after its last frame.
                    CountdownTask.refreshMode = true;
                    Tie.battle.showingResult = true;
                    Tie.battle.skillAttack(skillId);
                    Tie.battle.animScript = null;
                    Tie.battle.animScript = Tie.battle.loadTable(skillId, "s");
                    if (Tie.battle.animScript != null) {
                        // Each cast gets its own Timer: the first frame fires after 100 ms, then
                        // one every 300 ms, for loadedRows firings, and the task cancels itself
                        // when done. No timer is started when no animation table loads.
                        java.util.Timer timer = new java.util.Timer();
                        CountdownTask task = new CountdownTask(Tie.battle.loadedRows, false);
                        timer.schedule(task, 100L, 300L);
                    }
                    // The battle resumes right away, while the timer task runs the animation.
                    Tie.battle.resumeGame();
                } else {
                    this.message = "内力不足";
                }
            }
        } else if (Tie.player.items.size() <= 1) {
            this.message = "没有物品可以使用";
        } else {
            int itemId;
            // Ids 1 to 3 restore stats: 1 adds 80 hp, 2 adds 180 hp, 3 adds 80 mp, and the result
            // is capped at the maximum, e.g. 150 hp with a 200 maximum after item 2 gives 330,
            // capped to 200.
            if ((itemId = ((Integer) Tie.player.items.elementAt(selectedIndex)).intValue()) < 4) {
                int maxHp = Tie.player.getMaxHp();
                int maxMp = Tie.player.getMaxMp();
                if (itemId < 5) {
                    if (itemId == 1) {
                        Tie.player.hp += 80;
                        this.message = "生命值增加";
                    } else if (itemId == 2) {
                        Tie.player.hp += 180;
                        this.message = "生命值增加";
                    } else if (itemId == 3) {
                        Tie.player.mp += 80;
                        this.message = "内力值增加";
                    }
                    if (Tie.player.hp > maxHp) {
                        Tie.player.hp = maxHp;
                    }
                    if (Tie.player.mp > maxMp) {
                        Tie.player.mp = maxMp;
                    }
                }
            } else if (itemId < 7) {
                int oldWeapon = Tie.player.weapon;
                Tie.player.weapon = itemId;
                Tie.player.addItem(oldWeapon, 1);
                this.message = "装备" + this.itemNames[itemId];
            } else if (itemId < 10) {
                int oldArmor = Tie.player.armor;
                Tie.player.armor = itemId;
                Tie.player.addItem(oldArmor, 1);
                this.message = "装备" + this.itemNames[itemId];
            }
            // One of the used id is removed in every branch, both for consumed items and for
            // equipped ones.
            Tie.player.removeItem(itemId, 1);
            // If selectedIndex now equals the vector size, the selected row was the last one and
            // is gone, so the cursor steps back one row. It pages back when it leaves the top row,
            // and is held at the first row of the first page.
            if (selectedIndex == Tie.player.items.size()) {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = this.rowsPerPage - 1;
                    this.scrollOffset -= this.rowsPerPage;
                    if (this.scrollOffset < 1) {
                        this.scrollOffset = 1;
                        this.cursorIndex = 0;
                    }
                }
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills the background, then a panel at (7,7) that is panelWidth wide and 172 tall. It
     * outlines a 42-pixel header box ending just above the list at y 52 and adds corner ornaments.
     * The divider at y 140 sits above the description text. It leaves the colour black for the
     * text drawn next.
     */
    private void drawFrame(Graphics g) {
        g.setColor(176, 118, 35);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 190, 50);
        g.fillRect(7, 7, this.panelWidth, 172);
        g.setColor(16777215);
        g.drawRect(7, 7, this.panelWidth, 172);
        g.drawRect(7, 7, this.panelWidth, 42);
        g.drawRect(7, 7, 7, 7);
        g.drawRect(162, 7, 6, 6);
        g.drawLine(9, 9, 9, 20);
        g.drawLine(9, 9, 20, 9);
        g.drawLine(7, 140, 168, 140);
        g.drawLine(156, 9, 166, 9);
        g.drawLine(166, 9, 166, 20);
        g.setColor(0);
    }

    /**
     * 设置当前命令模式
     * @param mode 命令模式（1=购买/返回, 2、3=使用/返回, 4=继续）
     */
    public final void setMenuMode(int mode) {
        // The previous pair is removed first because paint calls this on every frame. An unknown
        // mode leaves the canvas with no commands. Mode 4 gives the back command a blank label.
        if (this.actionCommand != null) {
            this.removeCommand(this.actionCommand);
            this.removeCommand(this.backCommand);
            this.actionCommand = null;
            this.backCommand = null;
        }
        switch (mode) {
            case 1:
                this.backCommand = new javax.microedition.lcdui.Command("返回", javax.microedition.lcdui.Command.BACK, 1);
                this.actionCommand = new javax.microedition.lcdui.Command("购买", javax.microedition.lcdui.Command.OK, 1);
                this.addCommand(this.actionCommand);
                this.addCommand(this.backCommand);
                return;
            case 2:
            case 3:
                this.backCommand = new javax.microedition.lcdui.Command("返回", javax.microedition.lcdui.Command.BACK, 1);
                this.actionCommand = new javax.microedition.lcdui.Command("使用", javax.microedition.lcdui.Command.OK, 1);
                this.addCommand(this.actionCommand);
                this.addCommand(this.backCommand);
                return;
            case 4:
                this.backCommand = new javax.microedition.lcdui.Command(" ", javax.microedition.lcdui.Command.BACK, 1);
                this.actionCommand = new javax.microedition.lcdui.Command("继续", javax.microedition.lcdui.Command.OK, 1);
                this.addCommand(this.actionCommand);
                this.addCommand(this.backCommand);
                return;
            default:
                return;
        }
    }
}
