/*
 * Runs the start-up sequence and main menu on one MIDP canvas, with the integer field state
 * choosing what paint draws and how keyPressed reacts. The constructor starts a thread whose loop
 * repaints the animated states every 100 ms. Several paint paths change state themselves: the
 * splash moves on after two seconds, and drawBanner reaches the menu when the banner finishes
 * opening. The intro is a chain of calls: drawAnimation plays the sprite frames, then hands off to
 * drawPrologue, which hands off to drawLogoAnim, which calls drawBanner, which finally calls
 * drawMenu. commandAction feeds soft-key commands into keyPressed as key codes -7 and -6, and
 * setCommands replaces the command pair to match each screen. Images live in static fields, so
 * every instance shares them, and reset frees some of them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements the splash screen and main menu.
 */
public final class MenuCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Guards the one-time move from the intro to the menu. Both the skip key and drawBanner set
     * it, so whichever runs first does the switch and the other does nothing.
     */
    private boolean introSkipped = false;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Stays false until loadMenuImages runs, and while it is false the menu ignores every key. It
     * is set even if an image failed to load, and reset clears it again.
     */
    public boolean assetsLoaded;
    public boolean animDone;
    /**
     * The intro is a chain of stages, and these three flags mark which stages are finished.
     * animStopped ends the sprite frames, prologueDone ends the scrolling text and animDone ends
     * the logo reveal. skipIntro sets all three together.
     */
    public boolean animStopped;
    public boolean prologueDone;
    public String[] menuItems = {"继续游戏", "开始游戏", "读取进度", "存储进度", "帮助信息", "公司信息", "退出游戏"};
    /**
     * This is the lowest menu index that can be selected and drawn. At 1 the resume item at index
     * 0 is hidden, and UP stops at row 1.
     */
    public int menuFirst = 1;
    /**
     * This is an index into menuItems. selectMenuItem maps it to an action: 0 resume, 1 new game,
     * 2 load, 3 save, 4 help, 5 company info, and the last index exits.
     */
    public int menuIndex = 1;
    public Image logoImage;
    public Image splashImage;
    public static Image birdImage;      // Main sprite sheet (/bird)
    public static Image cursorImage;
    public static Image spriteSheet;      // Animation sprites (/n1)
    public static Image bgImage;
    public static Image cloudImage;       // Sprite (/n3)
    public String helpText = "游戏帮助\n江湖风云多变幻，赫赫有名的峨嵋派，丐帮数月内被神秘门派倾覆。武林浩劫仿佛就在眼前，但华山派依然如世外桃源般平和、安逸，但背后的真相又如何呢？也许这要从他开始说起.....\n\n按键说明\n在游戏中，使用方向键或2，4，6，8键控制主角移动，按确定键或5键确定，右软键返回主选单，左软键显示主角状态。\n \n";
    public String[] wrappedTextLines;  // Word-wrapped company info lines
    public String[] prologueLines = null; // Word-wrapped prologue lines
    public String companyInfo = "示例网络集团\n明日在线 今日再现\nwww.publisher.example\n客服电话：010-00000000\nservice@publisher.example\n内容提供：\nExample Games inc.\n示例游戏工作室\nwww.developer.example\n";
    public String endingText = "\n纳兰逸峰终于明白师傅的死因，但赵师叔勾结魔教，势力庞大。纳兰逸峰能否为师复仇，与小师妹会如何发展。江湖还将延续,故事还没有完结。敬请期待铁血艳情录第二部。\n\n游戏结束";
    // Prologue text
    public String prologueText = "    江湖风云多变幻，赫赫有名的峨嵋派，丐帮数月内被神秘门派倾覆。\n\n武林浩劫仿佛就在眼前，华山派却依然如世外桃源般平和、安逸，背后的真相又如何呢？\n\n也许这要从他开始说起.....";
    public String gameOverText = "胜负不过一线之差，不要放弃，更多精彩还在等你去发现。";
    public String bloodRecordText = "    铁血艳情录第一部完结，请记录下面的数字串，在铁血艳情录第二部中输入此数字串您将会继续现有的状态。\n\n";
    public String recordString;
    /**
     * When this is non-null, the menu paints it in a dialog box, and the next key press clears it
     * instead of acting on the menu.
     */
    public String message;
    public Font font;
    public Vector helpLines;
    /**
     * This is the y position of the first text row on the help and company screens. It is kept
     * between scrollMin (fully scrolled down, usually negative) and scrollMax (half a line below
     * the top).
     */
    public int scrollY = 0;
    public int lineGap = 3;
    public int scrollMin = 0;
    public int scrollMax = 0;
    public int screenWidth;
    public int screenHeight;
    /**
     * Holds loading progress as a percentage from 0 to 100, which state 1 draws as a bar.
     */
    public int loadProgress;
    /**
     * Screen codes as used here: 0 splash, 1 load bar, 2 intro, 3 menu, 4 sound, 5 help, 6 company
     * info, 7 ending, 8 set by reset, 9 game over, 10 wait text, 11 record code.
     */
    public int state;
    /**
     * Sets how many pixels of the logo strip drawLogoAnim reveals. It grows by 30 on each paint
     * until it reaches 150.
     */
    public int animHeight;
    /**
     * These two values drive the prologue scroll. prologueY is the running row offset inside one
     * paint, and prologueScroll is the starting offset, which drops by 2 on each paint.
     */
    public int prologueY;
    public int prologueScroll;
    public int bannerX = 61; // Logo sprite parameters (top banner)
    public int bannerY = 80;
    public int bannerX2 = 61; // Logo sprite parameters (bottom banner)
    public int bannerY2 = 92;
    public int[][] buttonRects = {{73, 81}, {77, 73}, {80, 67}}; // {x, width} of the menu background strips
    /**
     * Selects a row, 0 to 7, in each of the three sprite tables. drawAnimation advances it once
     * every three paints.
     */
    public int frameIndex;
    /**
     * Counts up by 100 on each paint, so frameTick / 100 reaching 3 means three paints have passed
     * on the current frame.
     */
    public int frameTick;
    // 8-frame sprite tables for the intro animation (frameIndex: 0-7)
    // Each entry: {x_screen, y_screen, width, height, srcX, srcY, unused}
    // x,y = destination rect on screen; srcX,srcY = source position in sprite sheet
    public int[][] spriteRectsA = {
            {69, 72, 39, 24, 342, 20, 3},
            {91, 79, 30, 31, 343, 44, 3},
            {70, 62, 39, 24, 342, 20, 3},
            {60, 71, 30, 31, 343, 44, 3},
            {76, 55, 39, 24, 342, 20, 3},
            {85, 76, 30, 31, 343, 44, 3},
            {85, 65, 39, 24, 342, 20, 3},
            {65, 107, 30, 31, 395, 21, 3}
    };
    /**
     * Uses the same column layout as spriteRectsA: destination x, y, width and height, then the
     * source x and y in the sprite image.
     */
    public int[][] spriteRectsB = {
            {93, 91, 37, 20, 395, 21, 3},
            {77, 100, 40, 12, 383, 52, 3},
            {120, 68, 37, 20, 395, 21, 3},
            {85, 81, 40, 12, 383, 52, 3},
            {138, 99, 37, 20, 395, 21, 3},
            {138, 86, 40, 12, 383, 52, 3},
            {92, 88, 37, 20, 395, 21, 3},
            {46, 96, 40, 12, 383, 52, 3}
    };
    public int[][] spriteRectsC = {
            {-100, -100, 176, 79, 0, 0, 3},
            {0, 100, 176, 79, 0, 0, 3},
            {10, 76, 165, 68, 176, 0, 3},
            {52, 96, 86, 20, 342, 0, 3},
            {63, 69, 48, 19, 429, 0, 3},
            {77, 50, 36, 17, 442, 23, 3},
            {48, 101, 33, 15, 444, 44, 3},
            {119, 89, 36, 17, 343, 44, 3}
    };
    /**
     * Set when progress reaches 100. The splash in state 0 waits until more than 2000 ms have
     * passed since then.
     */
    private long loadStartTime;
    private long nowTime;
    public Thread thread;
    /**
     * Scratch values that drawMenu recomputes on every paint. They first place the item rows and
     * are then reused for the cursor position.
     */
    public int menuX;
    public int menuY;
    public int menuStartY;
    public int menuLineHeight;

    /**
     * Starts in state 1, the progress bar. The repaint thread is already running before the splash
     * and logo images and the font are assigned below.
     */
    public MenuCanvas() {
        state = 1;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // From here on, run repaints on its own schedule. State 1 is not in its list, so the bar
        // only redraws through setProgress.
        thread = new Thread(this);
        thread.start();
        // If either image fails to load, the exception is swallowed and that field stays null.
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/spl");
            }
            if (logoImage == null) {
                logoImage = Image.createImage("/i");
            }
        } catch (Exception e) {
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        message = null;
        // Routes the soft-key commands added by setCommands to commandAction, and from there into
        // keyPressed.
        this.setCommandListener(this);
    }

    /**
     * Turns command presses into the key codes keyPressed expects: an OK command becomes -7 and a
     * BACK command becomes -6. This holds whatever label setCommands gave the command, including a
     * blank one.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getCommandType() == Command.OK) {
            keyPressed(-7);
        } else if (cmd.getCommandType() == Command.BACK) {
            keyPressed(-6);
        }
    }

    /**
     * Dispatches on state. Each screen's block either returns or changes state, then later blocks
     * test the new state in the same call. For example, after Back in state 5 or 4 the state is 3,
     * which none of the following blocks handle.
     */
    public final void keyPressed(int keyCode) {
        if (state == 2) {
            // During the intro only -6 does anything: it jumps straight to the menu, once.
            // skipIntro sets the flags so the next paint goes directly to the finished banner.
            if (keyCode == -6 && !introSkipped) {
                state = 3;
                setCommands(3);
                skipIntro();
                this.repaint();
                this.serviceRepaints();
                // The splash logo is no longer drawn after the intro, so it is released before the
                // garbage collector is called.
                logoImage = null;
                introSkipped = true;
                System.gc();
            }
            return;
        }
        if (state == 3) {
            // Keys are ignored until the menu images have been loaded.
            if (!assetsLoaded) {
                return;
            }
            // A visible message takes the whole key press: any key only dismisses the dialog.
            if (message != null) {
                message = null;
                this.repaint();
                this.serviceRepaints();
                return;
            }
            // -7 arrives both from the OK command and as a raw soft-key code. -6 has no menu
            // action, so it is swallowed here rather than reaching the direction checks below.
            if (keyCode == -7) { // OK
                selectMenuItem();
                return;
            } else if (keyCode == -6) {
                return;
            }
            int gameAction;
            // UP and KEY_NUM2 both move the selection up, and it stops at menuFirst. DOWN and
            // KEY_NUM8 move it down, and it stops at the last item. There is no wrap-around.
            if ((gameAction = this.getGameAction(keyCode)) == UP || keyCode == KEY_NUM2) {
                if (menuIndex > menuFirst) {
                    menuIndex--;
                }
                this.repaint();
                this.serviceRepaints();
                return;
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
                this.repaint();
                this.serviceRepaints();
                return;
            } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
                selectMenuItem();
                return;
            }
            return;
        }
        if (state == 5) {
            if (keyCode == -7) { // OK = no-op
                return;
            }
            if (keyCode == -6) { // Back
                state = 3;
                setCommands(3);
                this.repaint();
                this.serviceRepaints();
            } else {
                int gameAction;
                if ((gameAction = this.getGameAction(keyCode)) == DOWN || keyCode == KEY_NUM8) {
                    // Down moves the text up by one row pitch (font height plus lineGap) and stops
                    // at scrollMin. Up below moves it back and stops at scrollMax.
                    scrollY -= font.getHeight() + lineGap;
                    if (scrollY < scrollMin) {
                        scrollY = scrollMin;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    return;
                } else if (gameAction == UP || keyCode == KEY_NUM2) {
                    scrollY += font.getHeight() + lineGap;
                    if (scrollY > scrollMax) {
                        scrollY = scrollMax;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
            }
        }
        if (state == 4) {
            // Tie.soundEnabled is flipped on OK or 5, and the screen is repainted after every key, not
            // only the handled ones.
            if (keyCode == -7 || keyCode == KEY_NUM5) { // Toggle sound
                Tie.soundEnabled = !Tie.soundEnabled;
            } else if (keyCode == -6) { // Back
                state = 3;
                setCommands(3);
            }
            this.repaint();
            this.serviceRepaints();
        }
        if (state == 6) {
            if (keyCode == -7) { // OK = no-op
                return;
            }
            if (keyCode == -6) { // Back
                state = 3;
                setCommands(3);
                // Clearing the wrapped lines makes selectMenuItem wrap the company text again the
                // next time that screen opens.
                wrappedTextLines = null;
                this.repaint();
                this.serviceRepaints();
            } else {
                int gameAction;
                if ((gameAction = this.getGameAction(keyCode)) == DOWN || keyCode == KEY_NUM8) {
                    scrollY -= font.getHeight() + lineGap;
                    if (scrollY < scrollMin) {
                        scrollY = scrollMin;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    return;
                } else if (gameAction == UP || keyCode == KEY_NUM2) {
                    scrollY += font.getHeight() + lineGap;
                    if (scrollY > scrollMax) {
                        scrollY = scrollMax;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
            }
        }
        if (state == 7 || state == 9) {
            // Ending (state 7) or game-over (state 9) screen — any key shows the record code or returns to menu
            if (state == 7) {
                // Builds the digit string shown on the record screen: points clamped to 1500 and
                // zero-padded to four digits, then rank, item count minus one, stage, and progress
                // padded to two digits. For example points 87, rank 2, four items, stage 1 and
                // progress 5 give "0087" + "2" + "3" + "1" + "05" = "008723105", padded with zeros
                // to the twelve digits Tie.reorderDigits reads: "008723105000". Negative points add
                // no digits, progress of 100 or more adds three, and rank, stage or item counts
                // above 9 add more than one.
                StringBuffer code = new StringBuffer();
                // Experience points are clamped to 1500 here, so the padded part is always four
                // digits for values from 0 to 1500.
                int points = Tie.player.exp;
                if (points > 1500) {
                    points = 1500;
                }
                if (points <= 1500 && points >= 1000) {
                    code.append(points);
                } else if (points < 1000 && points >= 100) {
                    code.append("0").append(points);
                } else if (points < 100 && points >= 10) {
                    code.append("00").append(points);
                } else if (points < 10 && points >= 0) {
                    code.append("000").append(points);
                }
                code.append(Tie.player.getLevel());
                code.append(Tie.player.items.size() - 1);
                code.append(Tie.player.mapId);
                int progress = Tie.player.cutsceneCount;
                if (progress < 10) {
                    code.append("0").append(progress);
                } else if (progress >= 10) {
                    code.append(progress);
                }
                while (code.length() < 12) {
                    code.append('0');
                }
                // The twelve-digit string is rearranged by Tie.reorderDigits, and the result is
                // what state 11 shows under bloodRecordText.
                recordString = Tie.reorderDigits(code.toString().trim());
                state = 11;
                setCommands(11);
            } else if (state == 9) {
                // A key on the game-over screen resets the player, makes sure the menu images are
                // loaded, and goes straight to the finished menu with the selection on "开始游戏".
                Tie.player.reset();
                loadMenuImages();
                skipIntro();
                menuFirst = 1;
                menuIndex = 1;
                state = 3;
            }
            this.repaint();
            this.serviceRepaints();
        }
        // Back on the record screen resets the player, restores the menu images that reset may
        // have freed, and puts the start-game item back in place as the selection.
        if (state == 11 && keyCode == -6) { // Blood record → back to menu
            Tie.player.reset();
            loadMenuImages();
            skipIntro();
            menuFirst = 1;
            menuIndex = 1;
            state = 3;
            setCommands(3);
            this.repaint();
            this.serviceRepaints();
            return;
        }
    }

    /**
     * Acts on menuIndex. Resume, new game and load hand the display to Tie.player. Help and
     * company info change state. Save and a failed load only set message.
     */
    private void selectMenuItem() {
        if (menuIndex == menuItems.length - 1) { // Exit
            Tie.exitGame(true);
            return;
        }
        if (menuIndex == 4) { // Help
            state = 5;
            setCommands(5);
            scrollY = font.getHeight() / 2;
            scrollMax = scrollY;
            // The first row starts half a line down, and that start is also the highest scroll
            // position. At scrollMin the last row ends above the bottom edge: with a 12 px font,
            // gap 3, 20 lines and a 208 px screen, scrollMin = 208 - 21 * 15 = -107 and the last
            // row's top is -107 + 19 * 15 = 178. Text that fits the screen keeps scrollMin at
            // scrollMax, so it stays put.
            scrollMin = Math.min(scrollMax, screenHeight - (helpLines.size() + 1) * (font.getHeight() + lineGap));
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (menuIndex == 5) { // About / Company info
            state = 6;
            setCommands(6);
            // The company text is wrapped only once and cached. Back in state 6 clears the cache.
            if (wrappedTextLines == null) {
                wrappedTextLines = Tie.wrapText(companyInfo, font, screenWidth - 2);
            }
            scrollY = font.getHeight() / 2;
            scrollMax = scrollY;
            scrollMin = Math.min(scrollMax, screenHeight - (wrappedTextLines.length + 1) * (font.getHeight() + lineGap));
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (menuIndex == 0) { // Resume (go to game view)
            // reset runs before the display switch. It moves this canvas to state 8, so the run
            // loop stops repainting it, and it frees the cursor, bird and sprite images.
            reset();
            Tie.player.prepare();
            Tie.player.resumed = true;
            GameData.active = true;
            Tie.display.setCurrent(Tie.player);
            return;
        }
        if (menuIndex == 1) { // Start new game
            // The wait screen is painted synchronously first, so it stays visible while prepare
            // and newGame run on this thread.
            state = 10;
            this.repaint();
            this.serviceRepaints();
            Tie.player.prepare();
            Tie.player.newGame();
            GameData.active = true;
            Tie.display.setCurrent(Tie.player);
            Tie.gameStarted = true;
            reset();
            return;
        }
        if (menuIndex == 2) { // Load
            // Without a save, only a message is shown and the menu stays as it is.
            if (!Tie.player.hasSave()) {
                message = "没有已存储的游戏\n按任意键返回";
                this.repaint();
                this.serviceRepaints();
                return;
            }
            state = 10;
            this.repaint();
            this.serviceRepaints();
            // loadMode 1 is set before prepare, so that call sees the load request.
            Tie.player.loadMode = 1;
            Tie.player.prepare();
            GameData.active = true;
            Tie.display.setCurrent(Tie.player);
            Tie.gameStarted = true;
            reset();
            return;
        }
        if (menuIndex == 3) { // Save
            // Saving is refused until a game has been started or loaded from this menu, which sets
            // Tie.gameStarted.
            if (!Tie.gameStarted) {
                message = "您现在还没有进行游戏\n按任意键返回";
            } else if (Tie.player.save()) {
                message = "游戏已保存\n按任意键返回";
            } else {
                message = "保存失败，请检查手机存储空间。";
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Each state draws a full screen and returns. States 2, 3 and 4 go through drawAnimation,
     * which in turn reaches drawMenu once the intro flags are set. States 0 and 2 can also change
     * state from inside paint.
     */
    public final void paint(Graphics g) {
        int cursorX;
        int cursorY;
        if (state == 1) {
            int savedColor = g.getColor();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(savedColor);
            int centerX = screenWidth / 2;
            int logoY = screenHeight / 3 + 20;
            g.drawImage(logoImage, centerX, logoY, Graphics.HCENTER | Graphics.VCENTER);
            int barWidth = screenWidth - 30;
            int barX = 0;
            int barY = screenHeight - screenHeight / 4 + 15;
            g.drawRect(15, barY, barWidth, 10);
            g.setColor(0, 0, 0);
            // The bar fills in proportion to loadProgress. For example, on a 176 px screen
            // barWidth is 146, so at 50 % the filled part is 146 * 50 / 100 = 73 px.
            g.fillRect(15, barY, barWidth * this.loadProgress / 100, 10);
            g.setColor(savedColor);
            return;
        }
        if (state == 0) { // Splash — wait at least 2 seconds before transitioning
            nowTime = System.currentTimeMillis();
            // The first paint after two seconds loads the intro images, moves Tie.startScreen to
            // state 2 with the skip command, and returns without drawing anything this time.
            if (nowTime - loadStartTime > 2000L) {
                loadBirdImages();
                loadMenuImages();
                Tie.startScreen.state = 2;
                setCommands(2);
                Tie.startScreen.repaint();
                Tie.startScreen.serviceRepaints();
                logoImage = null;
                System.gc();
                return;
            }
            if (splashImage != null) {
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (state == 2) { // Intro animation
            int savedColor = g.getColor();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(savedColor);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (bgImage != null) {
                g.drawImage(bgImage, 0, 0, 0);
            }
            drawAnimation(g);
            g.setFont(font);
            return;
        }
        if (state == 3) { // Main menu
            g.setClip(0, 0, screenWidth, screenHeight);
            if (bgImage != null) {
                g.drawImage(bgImage, 0, 0, 0);
            }
            // The solid fill covers bgImage completely. The menu is then drawn by the
            // drawAnimation chain: with all intro flags set, it ends in drawBanner and drawMenu.
            g.setColor(7995430);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            drawAnimation(g);
            g.setFont(font);
            if (message != null) {
                Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int dialogY = screenHeight / 2;
                int dialogW = screenWidth - 4;
                String[] lines = Tie.wrapText(message, menuFont, dialogW - 4);
                // The dialog height is one font height plus 1 per wrapped line, plus 3. For
                // example, two lines in a 12 px font give 13 * 2 + 3 = 29 px, starting at
                // mid-screen.
                int dialogH = (menuFont.getHeight() + 1) * lines.length + 3;
                g.setClip(2, dialogY, dialogW, dialogH);
                g.setColor(254, 209, 151);
                g.fillRect(2, dialogY, dialogW, dialogH);
                g.setColor(0);
                g.drawRect(2, dialogY, dialogW, dialogH);
                g.setFont(menuFont);
                int linX = screenWidth / 2;
                int linY = screenHeight / 2 + 2;
                for (int j = 0; j < lines.length; j++) {
                    g.drawString(lines[j], linX, linY, Graphics.TOP | Graphics.HCENTER);
                    linY += menuFont.getHeight() + 1;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (state == 4) { // Sound toggle
            if (bgImage != null) {
                g.drawImage(bgImage, 0, 0, 0);
            }
            drawAnimation(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            int savedColor = g.getColor();
            g.setColor(255, 246, 191);
            // The third strip in buttonRects, at x 80 and 67 wide, is refilled as the sound box.
            // With the final banner values bannerY 7 and bannerY2 164, it spans y 22 with height
            // 144, and the label sits at 7 + (157 - 15) / 2 = 78.
            g.fillRect(buttonRects[2][0], bannerY + 15, buttonRects[2][1], bannerY2 - bannerY - 13);
            g.setColor(savedColor);
            g.drawString("声音开关", buttonRects[2][0] + 2, bannerY + (bannerY2 - bannerY - 15) / 2, 0);
            if (Tie.soundEnabled) {
                g.drawString("开", buttonRects[2][0] + buttonRects[2][1] / 2 - font.stringWidth("开") / 2, bannerY + (bannerY2 - bannerY - 15) / 2 + font.getHeight() + 5, 0);
            } else {
                g.drawString("关", buttonRects[2][0] + buttonRects[2][1] / 2 - font.stringWidth("关") / 2, bannerY + (bannerY2 - bannerY - 15) / 2 + font.getHeight() + 5, 0);
            }
            if (state == 4) {
                cursorX = buttonRects[2][0] + buttonRects[2][1] / 2 - font.stringWidth("关") / 2 - 2;
                cursorY = bannerY + (bannerY2 - bannerY - 15) / 2 + 3 * font.getHeight() / 2 + 6;
                if (cursorImage != null) {
                    g.drawImage(cursorImage, cursorX, cursorY, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            return;
        }
        if (state == 5) { // Help text
            g.setColor(7995430);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(font);
            int lineCount = helpLines.size();
            int lineHeight = font.getHeight();
            // Rows are placed at scrollY plus the row pitch times the row index. Rows that fall
            // outside the screen are simply clipped.
            for (int i = 0; i < lineCount; i++) {
                g.drawString((String) helpLines.elementAt(i), 4, scrollY + (lineHeight + lineGap) * i, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (state == 6) { // Company info
            g.setColor(7995430);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(font);
            int lineHeight = font.getHeight();
            int lineCount = wrappedTextLines.length;
            for (int i = 0; i < lineCount; i++) {
                g.drawString(wrappedTextLines[i], 4, scrollY + (lineHeight + lineGap) * i, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (state == 7 || state == 9) { // Ending/game-over text
            String[] lines;
            if (state == 7) {
                lines = Tie.wrapText(endingText, font, screenWidth - 10);
            } else if (state == 8) {
                lines = Tie.wrapText(prologueText, font, screenWidth - 4);
            } else {
                lines = Tie.wrapText(gameOverText, font, screenWidth - 10);
            }
            int lineHeight = font.getHeight();
            g.setColor(7995430);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(12108160);
            g.setFont(font);
            // The text block is centred vertically. For example, 5 lines with a 12 px font and gap
            // 3 make a block 5 * 15 + 3 = 78 px high; on a 208 px screen, top = 104 - 39 = 65.
            int blockHeight = lines.length * (lineHeight + lineGap) + lineGap;
            int top = screenHeight / 2 - blockHeight / 2;
            if (state == 7) {
                // The ending text starts 14 px lower than the centred position. The game-over text
                // stays centred.
                top += 14;
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 10, top + (lineHeight + lineGap) * i, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (state == 11) { // Blood record display
            // The record code is appended to the fixed text and wrapped together with it, so it
            // may break across lines.
            String[] lines = Tie.wrapText(bloodRecordText + recordString, font, screenWidth - 10);
            int lineHeight = font.getHeight();
            g.setColor(7995430);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(12108160);
            g.setFont(font);
            int blockHeight = lines.length * (lineHeight + lineGap) + lineGap;
            int top = screenHeight / 2 - blockHeight / 2;
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 10, top + (lineHeight + lineGap) * i, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (state == 10) { // Loading game
            g.setColor(95, 42, 15);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(136, 106, 23);
            // Draws a 20 px band through the middle of the screen, with the wait text centred
            // vertically on it.
            g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
            g.setColor(226, 95, 43);
            g.setFont(font);
            g.drawString("请等待......", screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
    }

    /**
     * Advances the progress bar in stages while the text is being prepared: 25 %, then 50 % after
     * the prologue is wrapped, plus 4 % per wrapped help line while still under 90 %, then 100 %
     * after a one-second pause. Reaching 100 % starts the splash timer through setProgress.
     */
    public final void prepare() {
        try {
            setProgress(25);
            // Prologue lines are wrapped to four fifths of the screen width for drawPrologue.
            prologueLines = Tie.wrapText(prologueText, font, screenWidth * 4 / 5);
            Thread.sleep(100L);
            setProgress(50);
            int maxWidth = screenWidth - 8;
            // The help text is split on '\n' and then wrapped by character width. Any characters
            // after the last newline would never be added, but helpText ends with one.
            helpLines = new Vector(10, 5);
            int lineWidth = 0;
            char c = 0;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < helpText.length(); i++) {
                if ((c = helpText.charAt(i)) == '\n') {
                    helpLines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                } else {
                    // The buffer is flushed as a line before the next character would push its
                    // width past screenWidth - 8. The character that did not fit then starts the
                    // new line.
                    lineWidth = font.stringWidth(buffer.toString());
                    if (lineWidth + font.charWidth(c) > maxWidth) {
                        helpLines.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                        if (loadProgress < 90) {
                            setProgress(loadProgress + 4);
                        }
                    }
                    buffer.append(c);
                }
            }
            System.gc();
            Thread.sleep(1000L);
            setProgress(100);
        } catch (Exception e) {
            System.out.println("prepare() error" + e);
        }
    }

    /**
     * Any value of 100 or more is stored as 100, and it also moves Tie.startScreen into the splash
     * state with a fresh start time. Every call repaints this canvas synchronously.
     */
    public final void setProgress(int progress) {
        if (progress >= 100) {
            loadProgress = 100;
            loadStartTime = System.currentTimeMillis();
            Tie.startScreen.state = 0;
            Tie.startScreen.repaint();
            Tie.startScreen.serviceRepaints();
        } else {
            loadProgress = progress;
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Skip the intro animations and load the menu cursor image.
     */
    public final void skipIntro() {
        // These flags make drawAnimation skip the frames, the prologue and the logo reveal, and go
        // straight to the full banner.
        animStopped = true;
        prologueDone = true;
        animDone = true;
        // These are the final banner values drawBanner settles on. bannerY below 8 sends
        // drawBanner straight to its final branch and to drawMenu.
        bannerY = 7;
        bannerY2 = 164;
        try {
            if (cursorImage == null) {
                cursorImage = Image.createImage("/f");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Load animation sprites (frame: /n1, n3).
     */
    public final void loadMenuImages() {
        // assetsLoaded makes repeated calls do nothing until reset clears it.
        if (assetsLoaded) {
            return;
        }
        try {
            if (spriteSheet == null) {
                spriteSheet = Image.createImage("/n1");
            }
            if (cloudImage == null) {
                cloudImage = Image.createImage("/n3");
            }
        } catch (IOException e) {
        }
        // This is set even when loading throws, so the menu accepts keys whether or not the
        // sprites are present. Each draw already checks for null.
        assetsLoaded = true;
    }

    /**
     * Loads the bird sprite sheet and the background image. Each load runs only if its field is
     * still null, and a load failure leaves that field null.
     */
    private void loadBirdImages() {
        try {
            if (birdImage == null) {
                birdImage = Image.createImage("/bird");
            }
            if (bgImage == null) {
                bgImage = Image.createImage("/n2");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Release menu images and leave the menu state.
     */
    public final void reset() {
        assetsLoaded = false;
        state = 8;
        // cloudImage and bgImage are left loaded. The three cleared images are loaded again by
        // loadBirdImages and loadMenuImages.
        cursorImage = null;
        birdImage = null;
        spriteSheet = null;
        System.gc();
    }

    /**
     * The previous pair of commands is always removed first. States without a case, such as 7, 9
     * and 10, are therefore left with no soft keys.
     */
    public final void setCommands(int screenState) {
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
            this.removeCommand(rightCommand);
            leftCommand = null;
            rightCommand = null;
        }
        // Every case adds one OK command and one BACK command, because commandAction turns those
        // into -7 and -6. Commands with a blank label still fire.
        switch (screenState) {
            case 2: // Intro animation
                leftCommand = new Command(" ", Command.OK, 1);
                rightCommand = new Command("跳过", Command.BACK, 1);
                this.addCommand(leftCommand);
                this.addCommand(rightCommand);
                break;
            case 3: // Main menu
                leftCommand = new Command("确定", Command.OK, 1);
                rightCommand = new Command(" ", Command.BACK, 1);
                this.addCommand(leftCommand);
                this.addCommand(rightCommand);
                break;
            case 4: // Sound toggle
                leftCommand = new Command("更改", Command.OK, 1);
                rightCommand = new Command("返回", Command.BACK, 1);
                this.addCommand(leftCommand);
                this.addCommand(rightCommand);
                break;
            case 5: // Help text
            case 6: // Company info
            case 11: // Blood record
                leftCommand = new Command(" ", Command.OK, 1);
                rightCommand = new Command("返回", Command.BACK, 1);
                this.addCommand(leftCommand);
                this.addCommand(rightCommand);
                break;
            case 8: // Ending/prologue
                leftCommand = new Command(" ", Command.OK, 1);
                rightCommand = new Command("确定", Command.BACK, 1);
                this.addCommand(leftCommand);
                this.addCommand(rightCommand);
                break;
        }
    }

    /**
     * Ends only when the thread dies. While in any other state it keeps waking every 100 ms
     * without painting.
     */
    public final void run() {
        // Loops for the life of the thread. Animated states get a repaint every 100 ms, which
        // paces the intro, since drawAnimation, drawBanner and drawPrologue advance once per paint.
        while (true) {
            // Keep repainting during states that need animation
            if (state == 0 || state == 2 || state == 3 || state == 4) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Reveals the logo strip from the sprite sheet over five paints (clip heights 0, 30, 60, 90
     * and 120) and then sets animDone. After that it draws the full strip, the cloud and the
     * banner every paint. The two banner copies are drawn on every paint either way.
     */
    private void drawLogoAnim(Graphics g) {
        if (!animDone) {
            // The clip height is read before the increment below, so the very first reveal paint
            // shows nothing.
            g.setClip(7, 15, 29, animHeight);
            if (spriteSheet != null) {
                g.drawImage(spriteSheet, 7, 15, 0);
            }
            try {
                // This sleep runs inside paint, so each reveal paint holds the painting thread for
                // an extra 100 ms.
                Thread.sleep(100L);
            } catch (Exception e) {
                System.out.println(e);
            }
            animHeight += 30;
            if (animHeight >= 150) {
                animDone = true;
            }
        } else {
            // Once the reveal is done, the full 154 px strip is shown, the 25 px cloud is drawn
            // below it, and the opening banner strips are drawn.
            g.setClip(7, 15, 29, 154);
            if (spriteSheet != null) {
                g.drawImage(spriteSheet, 7, 15, 0);
            }
            g.setClip(30, 153, 25, 25);
            if (cloudImage != null) {
                g.drawImage(cloudImage, 30, 153, 0);
            }
            drawBanner(g);
        }
        // Draw the top logo banner at bannerX/bannerY
        g.setClip(bannerX, bannerY, 29, 17);
        if (spriteSheet != null) {
            // Offsetting the whole sheet by -171 puts source row 171 at bannerY, so the clip shows
            // a 29 by 17 cut from that row. The pieces below cut rows 157 and 189 the same way.
            // The last 31 px piece starts at +73, so it overlaps the end of the third piece and is
            // drawn over it.
            g.drawImage(spriteSheet, bannerX - 0, bannerY - 171, 0);
        }
        g.setClip(bannerX + 29, bannerY + 2, 30, 13);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX + 29 - 0, bannerY + 2 - 157, 0);
        }
        g.setClip(bannerX + 59, bannerY + 2, 30, 13);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX + 59 - 0, bannerY + 2 - 157, 0);
        }
        // The end piece is drawn last, so where it overlaps the third piece it is the one that
        // shows.
        g.setClip(bannerX + 73, bannerY, 31, 17);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX + 73 - 0, bannerY - 189, 0);
        }
        // Draw the same logo banner at bannerX2/bannerY2 (second copy)
        g.setClip(bannerX2, bannerY2, 29, 17);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX2 - 0, bannerY2 - 171, 0);
        }
        g.setClip(bannerX2 + 29, bannerY2 + 2, 30, 13);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX2 + 29 - 0, bannerY2 + 2 - 157, 0);
        }
        g.setClip(bannerX2 + 59, bannerY2 + 2, 30, 13);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX2 + 59 - 0, bannerY2 + 2 - 157, 0);
        }
        g.setClip(bannerX2 + 73, bannerY2, 31, 17);
        if (spriteSheet != null) {
            g.drawImage(spriteSheet, bannerX2 + 73 - 0, bannerY2 - 189, 0);
        }
    }

    /**
     * Scrolls the wrapped prologue upward 2 px per paint until prologueScroll drops below -200.
     * After that every paint passes straight on to drawLogoAnim.
     */
    private void drawPrologue(Graphics g) {
        if (!prologueDone) {
            // Draw the scrolling prologue text
            int credX = screenWidth / 6 - 12;
            int credY = screenHeight * 1 / 6;
            // The clip width is derived from screenHeight rather than screenWidth, and the clip
            // starts one sixth of the way down the screen.
            g.setClip(credX, credY, screenHeight * 2 / 3 + 17, screenHeight * 2 / 3);
            g.setColor(255, 97, 1);
            g.setFont(font);
            int lineH = font.getHeight();
            for (int i = 0; i < prologueLines.length; i++) {
                // prologueY is reset to prologueScroll - 1 after each pass and grows by one line
                // height plus 2 per line, so the whole block rises 2 px per paint. It ends once
                // prologueScroll drops below -200, after about 100 paints.
                g.drawString(prologueLines[i], screenWidth / 6 - 7, screenHeight * 4 / 5 + prologueY, 0);
                prologueY += lineH + 2;
            }
            prologueY = prologueScroll - 1;
            prologueScroll -= 2;
            if (prologueScroll < -200) {
                prologueDone = true;
            }
        } else {
            g.setColor(0, 0, 0);
            // This empty clip hides nothing that comes later, because drawLogoAnim sets its own
            // clip before each draw.
            g.setClip(0, 0, 0, 0);
            drawLogoAnim(g);
        }
    }

    /**
     * Opens the three coloured strips 5 px further up and down on each paint, starting from the 12
     * px gap between 80 and 92. The check runs before the step, so the sequence is 80, 75, …, 10,
     * 5; at 5 the final branch fixes the values and draws the menu.
     */
    private void drawBanner(Graphics g) {
        // Draw horizontal text banner bars (grows each tick)
        g.setClip(buttonRects[0][0], bannerY + 10, 81, bannerY2 - bannerY);
        for (int i = 0; i < buttonRects.length; i++) {
            switch (i) {
                case 0:
                    g.setColor(147, 106, 41);
                    break;
                case 1:
                    g.setColor(254, 209, 151);
                    break;
                case 2:
                    g.setColor(255, 246, 191);
                    break;
            }
            // The strip height is bannerY2 - bannerY, which grows by 10 on each paint.
            g.fillRect(buttonRects[i][0], bannerY + 10, buttonRects[i][1], bannerY2 - bannerY);
        }
        // This branch runs on every later menu paint too, because skipIntro and this branch both
        // leave bannerY at 7.
        if (bannerY < 8) {
            // Animation complete: draw final banners and show menu
            bannerY = 7;
            bannerY2 = 164;
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < buttonRects.length; i++) {
                switch (i) {
                    case 0:
                        g.setColor(147, 106, 41);
                        break;
                    case 1:
                        g.setColor(254, 209, 151);
                        break;
                    case 2:
                        g.setColor(255, 246, 191);
                        break;
                }
                g.fillRect(buttonRects[i][0], bannerY + 10, buttonRects[i][1], bannerY2 - bannerY);
            }
            drawMenu(g);
            // Only the first time through, this moves the screen to the menu with its commands. A
            // skip key press already sets introSkipped, which prevents this from running twice.
            if (!introSkipped) {
                introSkipped = true;
                skipIntro();
                setCommands(3);
                state = 3;
                this.repaint();
                this.serviceRepaints();
                logoImage = null;
                System.gc();
            }
            return;
        }
        // These steps run only while the banner is still opening.
        bannerY -= 5;
        bannerY2 += 5;
    }

    /**
     * Draws the items from menuFirst downward, centred on x 114, with a row pitch of one font
     * height plus 1. The list starts at y 35 when the resume item is hidden and at y 24 when it is
     * shown.
     */
    private void drawMenu(Graphics g) {
        g.setFont(font);
        menuX = 114;
        menuStartY = 0;
        if (menuFirst == 1) {
            menuStartY = 35;
        } else if (menuFirst == 0) {
            menuStartY = 24;
        }
        menuY = menuStartY;
        menuLineHeight = font.getHeight();
        g.setColor(0, 0, 0);
        for (int i = menuFirst; i < menuItems.length; i++) {
            g.drawString(menuItems[i], menuX, menuY, Graphics.TOP | Graphics.HCENTER);
            menuY += menuLineHeight + 1;
        }
        if (state != 4) {
            // The cursor is centred vertically on the selected row: its y is the list start plus
            // the row number times the pitch, plus half a font height.
            int selIdx = menuIndex - menuFirst;
            menuY = menuStartY + selIdx * (menuLineHeight + 1) + menuLineHeight / 2;
            // 114 is half of 228, so this is the left edge of the centred text minus 1. Drawn
            // right-anchored there, the cursor sits just left of the item. For example, text 48 px
            // wide gives (228 - 48) / 2 - 1 = 89.
            menuX = (228 - font.stringWidth(menuItems[menuIndex])) / 2 - 1;
            if (cursorImage != null) {
                g.drawImage(cursorImage, menuX, menuY, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws frameIndex's rectangles from all three tables, keeping each frame for three paints,
     * and stops after frame 7 has been drawn once. After that every call goes to drawPrologue. All
     * states that use this method rely on that hand-off to reach the menu.
     */
    private void drawAnimation(Graphics g) {
        // Keyframe cycling: advance to next frame every 3 ticks
        if (frameTick / 100 == 3) {
            if (!animStopped) {
                frameIndex++;
            }
            frameTick = 0;
        }
        if (!animStopped) {
            // First layer: sprite from /bird at fixed rect position
            g.setClip(spriteRectsA[frameIndex][0], spriteRectsA[frameIndex][1], spriteRectsA[frameIndex][2], spriteRectsA[frameIndex][3]);
            if (birdImage != null) {
                // The clip is set to the destination rectangle, and the image is shifted by the
                // source offset, so source (srcX, srcY) lands at the destination corner. For
                // example, frame 0 of spriteRectsA draws the image at (69 - 342, 72 - 20).
                g.drawImage(birdImage, spriteRectsA[frameIndex][0] - spriteRectsA[frameIndex][4], spriteRectsA[frameIndex][1] - spriteRectsA[frameIndex][5], 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Second layer: sprite from /bird at fixed rect position
            g.setClip(spriteRectsB[frameIndex][0], spriteRectsB[frameIndex][1], spriteRectsB[frameIndex][2], spriteRectsB[frameIndex][3]);
            if (birdImage != null) {
                g.drawImage(birdImage, spriteRectsB[frameIndex][0] - spriteRectsB[frameIndex][4], spriteRectsB[frameIndex][1] - spriteRectsB[frameIndex][5], 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Third layer: sprite from /bird at fixed rect position
            g.setClip(spriteRectsC[frameIndex][0], spriteRectsC[frameIndex][1], spriteRectsC[frameIndex][2], spriteRectsC[frameIndex][3]);
            if (birdImage != null) {
                g.drawImage(birdImage, spriteRectsC[frameIndex][0] - spriteRectsC[frameIndex][4], spriteRectsC[frameIndex][1] - spriteRectsC[frameIndex][5], 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Frame 7 is shown for a single paint only: the frame counter never reaches it a
            // second time, because this flag stops the frames.
            if (frameIndex == 7) { // After last frame, switch to the prologue
                animStopped = true;
            }
            frameTick += 100;  // one tick per paint, 3 ticks per frame
        } else {
            drawPrologue(g);
        }
    }
}
