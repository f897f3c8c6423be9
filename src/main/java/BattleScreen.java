/*
 * Runs a turn-based fight against one enemy on a canvas. startBattle picks the enemy, resets the
 * per-fight state and loads images; paint draws the scene, fighters, HUD sprites, menu cursor and
 * bars; keys or soft commands move and trigger a four-entry menu. Attacking, or failing to flee,
 * sets CountdownTask.refreshMode to lock input and schedules a CountdownTask after delayMillis.
 * finishRound either pays out rewards and returns to Tie.player, or lets the enemy strike back and
 * ends the game if the player dies. The static started flag gates it all: while it is false, paint
 * shows a pause overlay and the next key resumes.
 */
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗画面
public final class BattleScreen extends BaseCanvas implements CommandListener {

    /**
     * The OK/BACK pair currently on the canvas; setCommandSet always replaces both together.
     */
    private Command confirmCommand;
    private Command backCommand;

    /**
     * Held only while loadTable reads a table, and set back to null in its finally block.
     */
    public InputStream resourceStream;

    public int screenWidth;
    public int screenHeight;
    public Font font;
    public int enemyCount;
    /**
     * Enemy templates indexed by the enemy number passed to startBattle; their maxHp is read, not
     * lowered, because damage goes to enemyHp.
     */
    public Enemy[] enemies;
    public int enemyIndex;
    /**
     * Map cell of the fight, used only by the flee check to look up GameData.mapTiles.
     */
    public int stageRow;
    public int stageCol;
    public Enemy currentEnemy;

    /**
     * Remaining HP of currentEnemy for this fight, reset from maxHp by startBattle and clamped at
     * 0 by the attack methods.
     */
    public int enemyHp;

    public int[] portraitPos; // 肖像框位置
    /**
     * Each row is {destX, destY, width, height, srcX, srcY}: paint clips to the destination
     * rectangle and draws the whole sheet shifted by the source offset, so only that region of the
     * sheet shows.
     */
    public int[][] hudSpriteRects; // 界面贴图裁剪区域
    /**
     * Same six-column layout as hudSpriteRects, with one row per enemy index, cut from
     * portraitImage into the portrait frame.
     */
    public int[][] portraitRects; // 敌人肖像裁剪区域
    /**
     * Rows are {x, y, fullWidth, height}; paint scales the width by current/max, e.g. 30 of 60 HP
     * on the 52-pixel bar gives 26 pixels.
     */
    public int[][] barRects; // bars
    /**
     * spriteOffsetX, spriteWidths and spriteHeights are parallel to menuYs and indexed by
     * menuIndex, so all four arrays must keep the same length.
     */
    public int[] spriteOffsetX; // 菜单图标在贴图中的横坐标
    public int spriteOffsetY;
    public int spriteX;
    public int spriteY;
    public int[] spriteWidths; // 菜单图标宽度
    public int[] spriteHeights; // 菜单图标高度

    public Image portraitImage; // 敌人肖像图片
    public Image kongfuImage; // 功夫图片

    /**
     * These images are static, so they outlive one battle; releaseImages clears only the portrait
     * and kongfu images, and the rest load once.
     */
    public static Image backgroundImage; // 背景图片
    public static Image groundImage; // 地面图片
    public static Image effectImage; // 效果图片
    /**
     * Loaded by the static initializer; if that fails it stays null and paint skips every HUD
     * sprite.
     */
    public static Image spriteSheet; // 界面贴图
    public static Image overlayImage; // 肖像框

    public int scrollX;
    public int groundX;
    public int groundY;

    // menu
    public int cursorX; // 菜单光标横坐标
    /**
     * One entry per menu item (attack, skill, item, flee, in activateMenuItem's order); its length
     * sets the wrap-around of menuIndex.
     */
    public int[] menuYs; // 菜单光标纵坐标
    public int menuIndex;
    public int cursorWidth; // 光标宽度
    public int cursorHeight;
    /**
     * Rows are {x, y, width, height} of the filled rectangles behind the menu, the lower panel and
     * the top strip.
     */
    public int[][] buttonRects; // 菜单背景区域
    /**
     * Drawn once, centred, then set to null by paint, so it shows only until the next repaint.
     */
    public String message; // 文字
    /**
     * Used both as the delay before the scheduled CountdownTask and as the pause after the enemy's
     * counterattack in finishRound.
     */
    public int delayMillis;
    private Timer roundTimer; // 上一回合的计时器
    /**
     * enemyAttacking and playerAttacking choose the poses and the draw order in paint; each attack
     * method sets one and clears the other.
     */
    public boolean enemyAttacking;

    public boolean playerAttacking; // 玩家攻击动画状态
    public int playerDamage; // 玩家攻击伤害
    public int playerDefense; // 玩家防御力

    /**
     * When true, paint replaces the whole fight view with drawAnimation(animIndex).
     */
    public boolean showingResult;

    /**
     * Rows of (frame number, x, y) triples read by drawAnimation; frame numbers are 1-based into
     * animFrames.
     */
    public int[][] animScript;
    /**
     * Frame table from loadTable: each row is {type, srcX, srcY, width, height}, or {-1, r, g, b}
     * for a full-screen colour fill.
     */
    public int[][] animFrames;
    public int loadedRows;
    public int animIndex;

    /**
     * Table built by the last loadTable call; loadTable returns it and startBattle stores it in
     * animFrames.
     */
    public int[][] loadedTable;

    // static fields
    public static boolean started; // 为 false 时显示暂停画面

    /**
     * Set by loadImages and cleared by releaseImages or a successful flee; while false, paint
     * shows only the loading band.
     */
    private boolean assetsLoaded;
    /**
     * Set by the first full fight frame in paint; keyPressed ignores keys until both this and
     * assetsLoaded are true.
     */
    private boolean fightRunning;
    /**
     * Fills the layout tables, the first three enemy templates and the command set; the screen
     * size is read once here, so later layout uses these values.
     */
    public BattleScreen(Tie tie) {
        resourceStream = null; // 资源流
        portraitPos = new int[]{
                0x5d, 0
        };
        hudSpriteRects = new int[][]{
                {0, 0x7f, 0x6a, 0x39, 0, 0}, { 0x6a, 0x90, 0x46, 0x28, 105, 17}
        };
        portraitRects = new int[][]{
                { 0x63, 3, 23, 23, 19, 11 }, { 0x62, 2, 23, 23, 3, 0}, { 0x61, 3, 23, 23, 44, 0 }
        };

        barRects = new int[][]{ // 血条、法力条、敌方血条
                { 120, 0x97, 52, 7 }, { 120, 0xa5, 52, 7 }, { 125, 4, 48, 7 }
        };
        spriteOffsetX = new int[]{
                105, 124, 140, 157
        };
        spriteOffsetY = 0;
        spriteX = 48;
        spriteY = 146;
        spriteWidths = new int[]{
                18, 16, 16, 17
        };
        spriteHeights = new int[]{
                17, 17, 18, 16
        };
        cursorX = 47;
        menuYs = new int[]{
                0x81, 0x8e, 0x9d, 171
        };
        cursorWidth = 49;
        cursorHeight = 13;
        buttonRects = new int[][]{
                {47, 0x81, 48, 56 }, { 0x77, 0x95, 54, 25 }, { 0x7b, 3, 51, 9 }
        };
        showingResult = false; // 是否显示结果

        animScript = null; // 动画脚本
        animFrames = null; // 动画帧
        loadedRows = 0;
        loadedTable = null;

        delayMillis = 1000; // 延时时间
        screenWidth = getWidth(); // 宽度
        screenHeight = getHeight(); // 高度
        // The fight command pair is installed before setCommandListener, so the first OK or BACK
        // already reaches commandAction.
        setCommandSet(0); // 设置命令
        enemyCount = 6; // 敌方数量
        enemies = new Enemy[enemyCount]; // 敌方

        // 敌方数据
        enemies[0] = new Enemy("\u72fc", 76, 12, 20, 1, 61, 23, 8); /*"狼"*/
        enemies[1] = new Enemy("\u5973\u523a\u5ba2", 260, 28, 40, 3, 155, 80, 11); /*"女刺客"*/
        enemies[2] = new Enemy("\u5c71\u8d3c\u738b", 550, 100, 2000, 2, 180, 128, 12); /*"山贼王"*/
        message = ""; // 消息
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE); // 字体
        assetsLoaded = false; // 资源加载
        setCommandListener(this); // 命令监听

    }

    /**
     * Removes the previous pair first, so repeated calls (paint calls this on every pause frame)
     * never stack duplicate commands; modes other than 0 and 1 leave no commands at all.
     */
    public final void setCommandSet(int mode) { // 设置命令集
        if (confirmCommand != null) {
            removeCommand(confirmCommand);
            removeCommand(backCommand);
            confirmCommand = null;
            backCommand = null;
        }
        switch (mode) { // 按照模式设置
            case 0: // 战斗模式
                backCommand = new Command(" ", Command.BACK, 1);
                confirmCommand = new Command("\u786e\u5b9a", Command.OK, 1); // 确定
                addCommand(backCommand);
                addCommand(confirmCommand);
                break;
            case 1: // 暂停模式
                confirmCommand = new Command("\u7ee7\u7eed", Command.OK, 1); // 继续
                backCommand = new Command(" ", Command.BACK, 1);
                addCommand(confirmCommand);
                addCommand(backCommand);
                break;
        }
    } // 设置命令集

    /**
     * Goes straight to handleKey, so soft commands skip the assetsLoaded/fightRunning gate that
     * keyPressed applies.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // OK and BACK are forwarded as the right (-7) and left (-6) soft-key codes.
        if (command.getCommandType() == Command.OK) { // OK 命令
            handleKey(-7); // 按右软键处理
        } else if (command.getCommandType() == Command.BACK) { // BACK 命令
            handleKey(-6); // 按左软键处理
        }
    }

    /**
     * Runs once per fight; a repeat call, such as from resumeGame, returns at once while
     * assetsLoaded is true.
     */
    public final void loadImages() { // 加载图片
        if (assetsLoaded) {
            return;
        }

        menuIndex = 0; // 菜单索引
        try {
            // The portrait path depends on enemyIndex, so startBattle must set it first; all five
            // loads share one try, so one failure leaves the later ones null.
            if (portraitImage == null) { portraitImage = Image.createImage("/p" + enemyIndex + ".png"); } // 加载敌人肖像
            if (effectImage == null) { effectImage = Image.createImage("/a"); } // 加载效果图片
            if (backgroundImage == null) { backgroundImage = Image.createImage("/e1"); } // 加载背景图片
            if (groundImage == null) { groundImage = Image.createImage("/e2"); } // 加载地面图片
            if (overlayImage == null) { overlayImage = Image.createImage("/mo"); }
        } catch (Exception e) {
        } // 加载图片异常

        try {
            // In its own try, so it still loads when an image above failed.
            if (kongfuImage == null) { kongfuImage = Image.createImage("/kongfu.png"); }
        }  catch (Exception e) {
        } // 加载图片异常
        // Set even after a failed load; paint then shows a grey fill or skips each missing image
        // instead of the loading band.
        assetsLoaded = true; // 加载完成
    }

    // 计时器延迟任务
    public final void scheduleDelayedTask() {
        // The last round's task has run by now (its refreshMode lock let this turn in), so its
        // timer thread is ended instead of left idle.
        if (roundTimer != null) { roundTimer.cancel(); }
        // Each round gets a fresh Timer; the task is created with the arguments 0 and true and
        // fires once after delayMillis.
        roundTimer = new Timer();
        roundTimer.schedule(new CountdownTask(0, true), delayMillis); // 计时器延迟任务
    }

     /**
      * Multiplies attack by the skill's percentage with integer maths, e.g. attack 40 with skill 1
      * gives 40*115/100 = 46, skill 3 gives 56; any other skill number keeps the base attack.
      */
     public final void skillAttack(int skill) { // 攻击技能
        playerDamage = Tie.player.getAttack(); // 玩家攻击力
         switch (skill) {
             case 1:
                 playerDamage = playerDamage * 115 / 100;
                 break;
             case 2:
                 playerDamage = playerDamage * 125 / 100;
                 break;
             case 3:
                 playerDamage = playerDamage * 140 / 100;
                 break;
             case 4:
                 playerDamage = playerDamage * 150 / 100;
                 break;

         }
         int damage = playerDamage - currentEnemy.defense; // 伤害计算
         // Like a plain attack, a skill deals at least 5, so a high defense never heals the enemy.
         if (damage <= 0) { damage = 5; }
         // The cost comes from ShopCanvas.skillCosts by the same skill index; no check on MP is
         // made here.
         Tie.player.mp = Tie.player.mp - ShopCanvas.skillCosts[skill];
         enemyHp = enemyHp - damage;
         // 伤害计算
         if (enemyHp <= 0) { enemyHp = 0; }
    }

    /**
     * Base damage is attack minus enemy defense with a floor of 5: attack 40 against defense 25
     * deals 15, while against defense 50 it deals 5.
     */
    public final void playerAttack() { // 玩家攻击
        playerDamage = Tie.player.getAttack(); // 玩家攻击力
        int damage = playerDamage - currentEnemy.defense; // 伤害计算
        if (damage <= 0) { damage = 5; } // 最小伤害
        enemyHp =  enemyHp - damage;
        if (enemyHp <= 0) { enemyHp = 0; }
        // Makes paint draw the player last, on top, in the attack pose.
        playerAttacking = true;
        enemyAttacking = false;
    }

    /** 攻击状态参数设置
     */
    public final void enemyAttack() { // 敌方攻击
        // Mirrors playerAttack: enemy attack 30 against defense 40 gives -10, raised to 5, taken
        // from the player's HP.
        playerDefense = Tie.player.getDefense(); // 玩家防御力
        int damage = currentEnemy.attack - playerDefense;
        if (damage <= 0) { damage = 5; }
        Tie.player.hp = Tie.player.hp - damage;
        if (Tie.player.hp <= 0) { Tie.player.hp = 0; } // 玩家死亡
        enemyAttacking = true;
        playerAttacking = false;
    }

    public final boolean isPlayerDead() { // 玩家是否死亡
        // HP is clamped at 0 by enemyAttack, so this is true exactly at 0.
        if (Tie.player.hp <= 0) { return true; } else { return false; }
    }

    public final boolean isEnemyDead() {
        if (enemyHp <= 0) { return true; } else { return false; }
  } // 敌方是否死亡

    public final void showNotify() {
    }

    public final void hideNotify() { // 隐藏
        // When the canvas is hidden the fight counts as paused; the next paint draws the pause
        // overlay and the next key resumes.
        started = false; // 隐藏
    }

    public final void paint(Graphics graphics) {
        int color;
        int i;
        // Two black bands, one across the middle third and one at the bottom, then the text; the
        // commands switch to the pause pair.
        if (!started) { // 绘制暂停画面
            color = graphics.getColor();
            graphics.setFont(font);
            graphics.setColor(0x000000);
            graphics.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);
            graphics.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
            graphics.setColor(0xffffff);
            graphics.drawString("\u6682\u505c", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER); // 绘制字符串"暂停"
            graphics.setColor(color);
            setCommandSet(1); // 设置命令集
            return;
        }  try {
            // Before loadImages finishes, only a banner with Tie.statusText is drawn.
            if (!assetsLoaded) {
                graphics.setColor(0x5f2a0f);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x886a17);
                graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                graphics.setColor(0xe25f2b);
                graphics.setFont(font); // 设置字体
                graphics.drawString(Tie.statusText, screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER); // 绘制状态文本
                return;
            } else {
                // The first loaded frame is what lets keyPressed forward keys.
                fightRunning = true;
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (backgroundImage == null || groundImage == null) {
                    color = graphics.getColor();
                    graphics.setColor(0x787878);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(color);

                } else {
                    // Draws the ground row by row upward from the bottom, two copies side by side,
                    // shifting each row by 50 modulo the image width; with width 100 the rows
                    // alternate between x 0 and x -50.
                    scrollX = 0;
                    groundX = 0;
                    groundY = screenHeight;
                    // The count is in pixels, screenHeight minus two thirds of it (208 gives 70
                    // passes), while each pass moves up one image height.
                    for (i = screenHeight; i > screenHeight * 2 / 3; --i) { // 绘制地面
                        graphics.drawImage(groundImage, groundX, groundY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(groundImage, groundX + groundImage.getWidth(), groundY, Graphics.TOP | Graphics.LEFT);
                        scrollX = -groundX;
                        scrollX = scrollX + 50;
                        scrollX = scrollX % groundImage.getWidth();
                        groundX = -scrollX;
                        groundY = groundY - groundImage.getHeight();
                    }

                    // Drawn after the ground, so the background lies on top where they overlap.
                    graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                if (!showingResult) {
                    // Whoever is attacking is drawn second, so the attacker appears in front.
                    if (playerAttacking) {
                        drawEnemy(enemyIndex, enemyAttacking, graphics, 15, 17);
                        drawPlayer(playerAttacking, graphics, 117, 103);
                    } else {
                        drawPlayer(playerAttacking, graphics, 117, 103);
                        drawEnemy(enemyIndex, enemyAttacking, graphics, 15, 17);
                    }

                    graphics.setColor(0xff0000);
                    graphics.setColor(168, 87, 62);
                    graphics.fillRect(buttonRects[0][0], buttonRects[0][1], buttonRects[0][2], buttonRects[0][3]); // 绘制按钮

                    graphics.setColor(0xfffd33);
                    graphics.fillRect(buttonRects[1][0], buttonRects[1][1], buttonRects[1][2], buttonRects[1][3]);

                    graphics.fillRect(buttonRects[2][0], buttonRects[2][1], buttonRects[2][2], buttonRects[2][3]);
                    graphics.setColor(3, 12, 174);
                    // The blue cursor bar sits at the Y of the selected entry in menuYs.
                    graphics.fillRect(cursorX, menuYs[menuIndex], cursorWidth, cursorHeight);

                    int k = graphics.getColor();
                    graphics.setColor(0xff0000);
                    // Integer scaling against the max values; the bars assume getMaxHp, getMaxMp
                    // and maxHp are not zero.
                    graphics.fillRect(barRects[0][0], barRects[0][1], barRects[0][2] * Tie.player.hp / Tie.player.getMaxHp(), barRects[0][3]); // 绘制血条
                    graphics.setColor(0x5aff);
                    graphics.fillRect(barRects[1][0], barRects[1][1], barRects[1][2] * Tie.player.mp / Tie.player.getMaxMp(), barRects[1][3]); // 绘制法力条

                    graphics.setColor(0xff0000);
                    // Reads currentEnemy, so startBattle must have run before the first loaded
                    // frame.
                    graphics.fillRect(barRects[2][0], barRects[2][1], barRects[2][2] * enemyHp / currentEnemy.maxHp, barRects[2][3]); // 绘制敌方血条

                    graphics.setColor(k);
                    if (spriteSheet != null) {
                        graphics.setClip(hudSpriteRects[0][0], hudSpriteRects[0][1], hudSpriteRects[0][2], hudSpriteRects[0][3]);
                        graphics.drawImage(spriteSheet, hudSpriteRects[0][0] - hudSpriteRects[0][4], hudSpriteRects[0][1] - hudSpriteRects[0][5], Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(hudSpriteRects[1][0], hudSpriteRects[1][1], hudSpriteRects[1][2], hudSpriteRects[1][3]);
                        graphics.drawImage(spriteSheet, hudSpriteRects[1][0] - hudSpriteRects[1][4], hudSpriteRects[1][1] - hudSpriteRects[1][5], Graphics.TOP | Graphics.LEFT);

                        // Draws the icon of the selected menu entry from the sheet; spriteOffsetY
                        // is 0, so every icon comes from the sheet's top row.
                        graphics.setClip(spriteX, spriteY, spriteWidths[menuIndex], spriteHeights[menuIndex]);
                        graphics.drawImage(spriteSheet, spriteX - spriteOffsetX[menuIndex], spriteY - spriteOffsetY, Graphics.TOP | Graphics.LEFT);

                        // The clip is reset to the full screen after every sprite cut, so later
                        // drawing is not clipped.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (overlayImage != null) {
                        graphics.drawImage(overlayImage, portraitPos[0], portraitPos[1], Graphics.TOP | Graphics.LEFT);
                        if (portraitImage != null) {
                            // Cuts this enemy's face out of portraitImage into the frame at
                            // portraitPos.
                            graphics.setClip(portraitRects[enemyIndex][0], portraitRects[enemyIndex][1], portraitRects[enemyIndex][2], portraitRects[enemyIndex][3]);
                            graphics.drawImage(portraitImage, portraitRects[enemyIndex][0] - portraitRects[enemyIndex][4], portraitRects[enemyIndex][1] - portraitRects[enemyIndex][5], Graphics.TOP | Graphics.LEFT);

                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } // 绘制肖像

                    graphics.setColor(0xff0000);
                    if (message != null) {
                        // Centres the message with the large font, then clears it so it shows for
                        // one frame.
                        i = (screenWidth - font.stringWidth(message)) / 2;
                        int y = (screenHeight - font.getHeight()) / 2;
                        graphics.drawString(message, i, y, Graphics.TOP | Graphics.LEFT); // 绘制消息
                        message = null;
                    }
                } else {
                    // The result view is drawn over the black fill and the background only; no
                    // fighters, menu or bars.
                    drawAnimation(graphics, animIndex);
                }

            }
        } catch (RuntimeException re) {
        }

    }

    /**
     * mapId is not read here. The frame table loads only once, from the resource named "part", and
     * is kept until a fight ends or the player flees.
     */
    public final void startBattle(int enemy, int mapId, int row, int col) { // 开始战斗
        currentEnemy = enemies[enemy]; // 敌方
        enemyIndex = enemy; // 敌方索引
        stageRow = row; // 地图行
        stageCol = col; // 地图列
        enemyHp = currentEnemy.maxHp; // 敌方血量
        playerDamage = Tie.player.getAttack(); // 玩家攻击力
        playerDefense = Tie.player.getDefense(); // 玩家防御力
        menuIndex = 0; // 菜单索引
        enemyAttacking = false; // 敌方攻击状态
        playerAttacking = false; // 玩家攻击状态
        if (animFrames == null) {
            animFrames = loadTable(0, "part"); // 加载动画分片表
        }
        loadImages(); // 加载图片
    }

    /**
     * On a kill, pays rewards and returns to Tie.player; otherwise the enemy strikes back, waits
     * delayMillis, and either ends the game or clears both attack flags.
     */
    public final void finishRound() {
        if (isEnemyDead()) {
            StringBuffer strBuf = new StringBuffer();
            // Both values are read before exp is added, so the level-up check and the skill grant
            // use the state from before this kill.
            int upgradeExp = Tie.player.getExpToLevelUp();
            int originalLevel = Tie.player.getLevel();

            // At or past the last level threshold, exp is held at that cap and only money and the
            // drop are given.
            if (Tie.player.exp >= Tie.player.levelExp[Tie.player.maxLevel - 1]) {
                Tie.player.exp = Tie.player.levelExp[Tie.player.maxLevel - 1];
                Tie.player.money = Tie.player.money + currentEnemy.money;
                strBuf.append("\u83b7\u5f97" + currentEnemy.money + "\u4e24\u94f6\u5b50");
                if (currentEnemy.dropItem != 0) {
                    Tie.player.addItem(currentEnemy.dropItem, 1);
                    strBuf.append("\uff0c\u5f97\u5230" + ShopCanvas.itemNames[currentEnemy.dropItem]);
                }
            } else {

                Tie.player.exp += currentEnemy.exp;
                Tie.player.money += currentEnemy.money;
                strBuf.append("\u83b7\u5f97" + currentEnemy.exp + "\u70b9\u7ecf\u9a8c\u503c\uff0c" + currentEnemy.money + "\u4e24\u94f6\u5b50");
                if (currentEnemy.dropItem != 0) {
                    Tie.player.addItem(currentEnemy.dropItem, 1);
                    strBuf.append("\uff0c\u5f97\u5230" + ShopCanvas.itemNames[currentEnemy.dropItem]);
                }
                // A level-up is reported when the enemy's exp covers what was still needed, and HP
                // and MP are refilled.
                if (currentEnemy.exp >= upgradeExp) {
                    if (originalLevel < Tie.player.maxLevel - 1) {
                        strBuf.append("\uff0c等级提升\uff01");

                    } else {
                        strBuf.append("\u8fbe\u5230\u672c\u7bc7\u6700\u9ad8\u7ea7\u522b\uff01");

                    }

                    // Skills are keyed to the level held before the kill: at level 3 the kill adds
                    // skill 1, at level 7 skill 2, and so on up to level 15 with skill 4.
                    switch (originalLevel) {
                        case 3:
                            Tie.player.skills.addElement(new Integer(1));
                            strBuf.append("学会新技能：" + ShopCanvas.skillNames[1]);
                            break;
                        case 7:
                            Tie.player.skills.addElement(new Integer(2));
                            strBuf.append("学会新技能：" + ShopCanvas.skillNames[2]);
                            break;
                        case 11:
                            Tie.player.skills.addElement(new Integer(3));
                            strBuf.append("学会新技能：" + ShopCanvas.skillNames[3]);
                            break;
                        case 15:
                            Tie.player.skills.addElement(new Integer(4));
                            strBuf.append("学会新技能：" + ShopCanvas.skillNames[4]);
                            break;
                    }

                    Tie.player.hp = Tie.player.getMaxHp();
                    Tie.player.mp = Tie.player.getMaxMp();

                }

            }
            // The reward text becomes the player's notice only for enemy indices 0 and 1.
            if (enemyIndex < 2) {
                Tie.player.notice = strBuf.toString();
            }
            // Images are released before the switch; repaint and serviceRepaints then draw the
            // loading band with the new status text.
            releaseImages();
            Tie.statusText = "\u6218\u6597\u7ed3\u675f";
            repaint();
            serviceRepaints();
            Tie.player.refresh();
            GameData.needsRedraw = true;
            Tie.display.setCurrent(Tie.player);
            // A pending script step runs after the display is back on the player screen.
            if (Tie.script.hasCurrent()) {
                Tie.script.execute();
            }

            Tie.player.repaint();
            Tie.player.serviceRepaints();

            animFrames = null;
        } else {
            enemyAttack();
            repaint();
            serviceRepaints();
            // Blocks the calling thread, so the counterattack stays on screen before the death
            // check.
            sleepMillis(delayMillis);
            if (isPlayerDead()) {
                // On death the start screen is set to state 9, the script and player are reset, and
                // per-battle images are released before switching.
                Tie.startScreen.state = 9;
                Tie.gameStarted = false;
                Tie.script.reset();

                releaseImages();
                Tie.player.reset();
                Tie.startScreen.loadMenuImages();
                Tie.startScreen.skipIntro();
                Tie.display.setCurrent(Tie.startScreen);

                animFrames = null;
                System.gc();
            } else {
                // Both fighters go back to their idle poses for the player's next choice.
                enemyAttacking = false;
                playerAttacking = false;
                repaint();
                serviceRepaints();
            }
        }

    }

    public final void sleepMillis(int millis) { // 睡眠
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Hardware keys count only once the fight scene has been drawn.
     */
    public final void keyPressed(int key) { // 键盘按下事件
        if (assetsLoaded && fightRunning) { // 如果加载完成并且战斗进行
            handleKey(key);
        }
    }

    public final void handleKey(int key) { // 处理按键
        // While paused, any key or command resumes instead of acting on the menu.
        if (started) {
            // Set by activateMenuItem for an attack or a failed flee; all keys are dropped until
            // it is cleared.
            if (CountdownTask.refreshMode) {
                return;
            }

            // The left soft key does nothing during a fight; the right one acts like FIRE.
            if (key == -6) { // 左软键
                return;
            }
            if (key == -7) { // 右软键
                activateMenuItem();
                return;
            }
            int gameAction;
            // FIRE and the right soft key both activate the highlighted menu entry.
            if ((gameAction = getGameAction(key)) == FIRE) { // 确认键
                activateMenuItem();
                return;
            }
            if (gameAction == DOWN) {  // 下
                // Wraps around: DOWN from the last entry (index 3) gives 4 % 4 = 0, and UP from 0
                // gives -1 + 4 = 3.
                menuIndex++;
                if (menuIndex >= menuYs.length) {
                    menuIndex = menuIndex % menuYs.length;
                }
                repaint();
                serviceRepaints();
                return;
            }
            if (gameAction == UP) {  // 上
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex += menuYs.length;
                }
                repaint();
                serviceRepaints();
                return;
            }

        } else {
            started = true;
            setCommandSet(0);
            repaint();
            serviceRepaints();
            return;
        }

    }

    /**
     * Entry order: 0 attack, 1 skill, 2 item, 3 flee.
     */
    private void activateMenuItem() { // 激活菜单项
        switch (menuIndex) {
            case 0:
                // Input is locked before the damage is applied and the timer is set, so a second
                // key cannot start another round in between.
                CountdownTask.refreshMode = true;

                playerAttack();

                repaint();
                serviceRepaints();
                scheduleDelayedTask();
                break;
            case 1:
                // The skill and item entries create a new ShopCanvas holding this screen, in mode
                // 2 or 3, and hand the display to it.
                Tie.shopScreen = new ShopCanvas(this, 2);
                Tie.shopScreen.inSkillMode = true;
                Tie.shopScreen.inBattle = true;
                ShopCanvas.active = true;
                Tie.display.setCurrent(Tie.shopScreen);
                repaint();
                serviceRepaints();
                break;
            case 2: // 使用药品菜单
                Tie.shopScreen = new ShopCanvas(this, 3);
                Tie.shopScreen.inShopMode = false;
                Tie.shopScreen.inBattle = true;
                ShopCanvas.active = true;
                Tie.display.setCurrent(Tie.shopScreen);
                repaint();
                serviceRepaints();
                break;

            case 3: // 逃跑
                // Flee works only when the tile's value divided by 10000 is neither 117 nor 138,
                // the enemy index is below 2, and Tie.randomInt(0, 10) returns at most 6.
                int terrain = GameData.mapTiles[stageRow][stageCol] / 10000;
                if (!(terrain == 117 || terrain == 138) && (enemyIndex < 2 && Tie.randomInt(0, 10) <= 6)) {
                    Tie.script.reset();

                    Tie.player.notice = "等我回去苦练功夫再和你算帐。";
                    // Cleared so the next fight reloads its images; animFrames is also dropped so
                    // the frame table reloads.
                    assetsLoaded = false;
                    Tie.statusText = "战斗结束";
                    repaint();
                    serviceRepaints();
                    releaseImages();
                    Tie.player.refresh();
                    GameData.needsRedraw = true;
                    Tie.display.setCurrent(Tie.player);
                    animFrames = null;
                } else {
                    // A failed flee costs the turn: it locks input and schedules the same delayed
                    // task as an attack.
                    message = "\u9003\u8dd1\u5931\u8d25"; // 逃跑失败
                    CountdownTask.refreshMode = true;
                    repaint();
                    serviceRepaints();
                    scheduleDelayedTask();
                }
                break;
        }
    }

    /**
     * Drops the shop screen, reloads images only if they were released, and unpauses before
     * showing this canvas again.
     */
    public final void resumeGame() { // 继续游戏
        Tie.shopScreen = null;
        System.gc();
        loadImages();
        started = true;
        Tie.display.setCurrent(this);
    }

    // 绘制敌方
    private void drawEnemy(int enemy, boolean attacking, Graphics graphics, int x, int y) { // 绘制敌方
        if (!attacking) {
            graphics.setClip(x, y, 40, 60);
            if (portraitImage != null) { graphics.drawImage(portraitImage, x, y, Graphics.TOP | Graphics.LEFT); }
        } else {
            graphics.setClip(x + 20, y + 20, 56, 60);
            if (portraitImage != null) { graphics.drawImage(portraitImage, x - 40 + 20, y + 20, Graphics.TOP | Graphics.LEFT); }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());

    }

    /**
     * Both non-attacking branches cut the 45x60 top-left of effectImage at (x-20, y-20). Attacking
     * clips 55x60 at (x-75, y-40) and draws the image 46 further left, so source column 46 onward
     * shows.
     */
    private void drawPlayer(boolean attacking, Graphics graphics, int x, int y) { // 绘制玩家
        if (!attacking) {
            if (!enemyAttacking) {
                graphics.setClip(x - 20, y - 20, 45, 60);
                if (effectImage != null) { graphics.drawImage(effectImage, x - 20, y - 20, Graphics.TOP | Graphics.LEFT); }
            } else {
                graphics.setClip(x - 20, y - 20, 45, 60);
                if (effectImage != null) { graphics.drawImage(effectImage, x - 20, y - 20, Graphics.TOP | Graphics.LEFT); }
            }
        } else {
            graphics.setClip(x - 75, y - 40, 55, 60);
            if (effectImage != null) { graphics.drawImage(effectImage, x - 75 - 46, y - 40, Graphics.TOP | Graphics.LEFT); }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Only the per-enemy portrait and the kongfu image are dropped; the static images stay loaded
     * for the next fight.
     */
    private void releaseImages() { // 释放图片
        portraitImage = null; // 敌人肖像图片
        if (kongfuImage != null) {
            kongfuImage = null; // 功夫图片
        }
        assetsLoaded = false;
        fightRunning = false;
        System.gc();
    }

    /**
     * Each triple is (frame, x, y); a frame value of 999 gives n = 998 and is skipped. For type 1
     * with src (30, 0), script (50, 60) and size 20x20, the clip is (70, 80) and the image sits at
     * (40, 80), so source column 30 lands at x 70.
     */
    private void drawAnimation(Graphics graphics, int animIndex) { // 绘制动画
        int offsetX = 0;
        int offsetY = 0;
        for (int i = 0; i < animScript[animIndex].length; i += 3) { // 动画脚本
            int n = animScript[animIndex][i] - 1; // 动画帧
            if (n != 998) {
                int frameType;
                if ((frameType = animFrames[n][0]) == -1) { // 整屏填色
                    int color = graphics.getColor();
                    graphics.setColor(animFrames[n][1], animFrames[n][2], animFrames[n][3]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(color);
                } else if (frameType == 1) { // 绘制效果
                    graphics.setClip(animScript[animIndex][i + 1] + 20, animScript[animIndex][i + 2] + 20, animFrames[n][3], animFrames[n][4]);
                    if (effectImage != null) {
                        graphics.drawImage(effectImage, animScript[animIndex][i + 1] + 20 - animFrames[n][1], animScript[animIndex][i + 2] + 20 - animFrames[n][2], 0);
                    }
                } else if (frameType == 2) { // 绘制功夫
                    graphics.setClip(animScript[animIndex][i + 1], animScript[animIndex][i + 2], animFrames[n][3], animFrames[n][4]);
                    if (kongfuImage != null) {
                        graphics.drawImage(kongfuImage, animScript[animIndex][i + 1] - animFrames[n][1], animScript[animIndex][i + 2] - animFrames[n][2], 0);
                    }
                } else {
                    graphics.setClip(animScript[animIndex][i + 1] + 10, animScript[animIndex][i + 2] + 20, animFrames[n][3], animFrames[n][4]);
                    if (portraitImage != null) { graphics.drawImage(portraitImage, animScript[animIndex][i + 1] + 10 - animFrames[n][1], animScript[animIndex][i + 2] + 20 - animFrames[n][2], 0); }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Reads "/skill"+skill for a non-zero skill, or the given path otherwise. The file holds
     * comma-separated integers, 44 being ',' and 10 '\n': a header with the row count then the
     * column count, then one row per line, each value ending in a comma, e.g.
     * "2,3,\n1,2,3,\n4,5,6,".
     */
    public final int[][] loadTable(int skill, String path) { // 加载表格：技能帧表或指定资源
        if (skill != 0) { // 技能表
            resourceStream = getClass().getResourceAsStream("/skill" + skill);
        } else { // 按路径读取
            resourceStream = getClass().getResourceAsStream(path);
        }
        StringBuffer strBuf = new StringBuffer();
        int rowCount = 0;
        int colCount = 0;
        loadedTable = null;
        int pos = 0;
        try {
            // 首行：行数,列数,
            for (int c = resourceStream.read(); c != -1 && c != 10; c = resourceStream.read()) {
                if (c != 44) {
                    strBuf.append((char) c);
                } else {
                    if (rowCount == 0) {
                        // The first comma-terminated header value becomes the row count and every
                        // later one the column count.
                        rowCount = Integer.parseInt(strBuf.toString());
                    } else {
                        colCount = Integer.parseInt(strBuf.toString());
                    }
                    strBuf.delete(0, strBuf.length());
                }
            }

            // Rows and columns come from the header alone; a longer data line or extra lines throw
            // inside the try, and the exception is printed and swallowed.
            loadedRows = rowCount;
            loadedTable = new int[rowCount][colCount];
            int row = 0;
            int col = 0;
            int ch = resourceStream.read();
            while (true) {
                if (ch == -1) {
                    break;
                }

                if (ch == 10) { // 换行进入下一行
                    ++row;
                    col = 0;
                    ch = resourceStream.read();
                    continue;
                }

                if (ch != 44) {
                    strBuf.append((char) ch);
                } else {
                    loadedTable[row][col] = Integer.parseInt(strBuf.toString());
                    strBuf.delete(0, strBuf.length());
                    ++col;
                }

                ch = resourceStream.read();
            }
        } catch (Exception e) {
            // On any failure the partly filled table is still returned; if the resource is
            // missing, the first read throws and null is returned.
            System.out.println("readSkillFrameRes error " + e);
        } finally {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        System.gc();
        return loadedTable;
    }
    // static constructor
    static {
        try {
            // Runs once when the class loads; a failure of any kind leaves spriteSheet null.
            spriteSheet = Image.createImage("/d");
        } catch (Throwable e) {
        }
        // Each fight starts paused, so the first paint draws the pause overlay until a key
        // arrives.
        started = false;
    }

}
