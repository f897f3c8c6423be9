/*
 * Pause and status screen: a banner is shown first, and after a key the page shows the player
 * name, the first wrapped text line as a header and the remaining lines two per row. The OK
 * command and key code -7 replace this screen with a ShopCanvas in mode 3. The back command and -6
 * set GameData.resumed and return to the screen given to the constructor. Up and down scroll by
 * linesPerPage - 1 lines. computePageLayout must be called before the text page is shown, since
 * until then linesPerPage is 0 and no rows are drawn.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two states share the static active flag. While it is false, paint draws a pause banner. The
 * first key then sets it, and paint draws the text page instead.
 */
public final class PauseScreen extends BaseCanvas implements CommandListener {
    /**
     * Commands of the current mode; setupCommands removes both before adding a new pair.
     */
    private Command itemCommand;
    
    private Command backCommand;
    
    /**
     * Size captured once when the canvas is created; the banner in paint asks getWidth and
     * getHeight instead.
     */
    private int screenWidth = getWidth();
    
    private int screenHeight = getHeight();
    
    public String[] lines;
    
    public Font font;
    
    public int textWidth;
    
    public int textX;
    
    public int textY;
    
    public int linesPerPage;
    
    /**
     * Offset of the first shown pair; the first line drawn is topLine + 1 because lines[0] is the
     * header.
     */
    public int topLine;
    
    public Displayable returnScreen;
    
    /**
     * Static, so it is shared by every instance. hideNotify clears it, so each return to this
     * screen starts at the banner.
     */
    public static boolean active = false;
    
    /**
     * Commands start in mode 0, though the first banner paint switches them to mode 1. Text is
     * wrapped to the screen width less 8 pixels.
     */
    public PauseScreen(String text, Displayable targetCanvas) {
        setupCommands(0);
        this.textX = 13;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.textWidth = this.screenWidth - 8;
        this.lines = Tie.wrapText(text, this.font, this.textWidth);
        this.returnScreen = targetCanvas;
        this.setCommandListener(this);
    }
    
    /**
     * Mode 0 gives back and item commands, and mode 1 a continue command and a blank back command.
     * Any other mode only removes the current pair.
     */
    public final void setupCommands(int mode) {
        // drop the commands of the previous mode first
        if (this.itemCommand != null) {
            this.removeCommand(this.itemCommand);
            this.removeCommand(this.backCommand);
            this.itemCommand = null;
            this.backCommand = null;
        }
        if (mode == 0) {
            this.backCommand = new Command("返回", Command.BACK, 1);
            this.itemCommand = new Command("道具", Command.OK, 1);
            this.addCommand(this.backCommand);
            this.addCommand(this.itemCommand);
            return;
        }
        if (mode == 1) {
            this.itemCommand = new Command("继续", Command.OK, 1);
            this.backCommand = new Command(" ", Command.BACK, 1);
            this.addCommand(this.itemCommand);
            this.addCommand(this.backCommand);
        }
    }
    
    /**
     * Commands are turned into key codes so commands and keys share handleKey: OK acts as -7 and
     * BACK as -6.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getCommandType() == Command.OK) {
            this.keyPressed(-7);
            return;
        }
        if (cmd.getCommandType() == Command.BACK) {
            this.keyPressed(-6);
        }
    }
    
    public final void showNotify() {
    }
    
    public final void hideNotify() {
        PauseScreen.active = false;
    }
    
    public final void paint(final Graphics g) {
        if (!PauseScreen.active) {
            final int oldColor = g.getColor();
            g.setFont(this.font);
            g.setColor(0);
            g.fillRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
            g.fillRect(0, this.getHeight() - this.font.getHeight() - 3, this.getWidth(), this.font.getHeight() + 3);
            g.setColor(255, 255, 255);
            g.drawString("暂停", this.getWidth() / 2, (this.getHeight() - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(oldColor);
            // This runs on every banner paint, so the commands are removed and added again on each
            // repaint.
            this.setupCommands(1);
            return;
        }
        g.setColor(113, 26, 24);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(255, 195, 163);
        g.fillRect(11, 8, 154, 150);
        g.setColor(16777215);
        g.drawRect(11, 8, 154, 42);
        g.drawRect(11, 50, 154, 108);
        g.drawRect(11, 8, 14, 7);
        g.drawRect(11, 8, 7, 14);
        g.drawRect(151, 8, 14, 7);
        g.drawRect(158, 8, 7, 14);
        g.setColor(0);
        // The clip spans x 35 to 63 and y 12 to 46 while the sheet is drawn at x 30, so the sheet
        // area from x 5 to 33 and y 12 to 46 shows.
        g.setClip(35, 12, 28, 34);
        g.drawImage(BattleScreen.spriteSheet, 30, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(this.font);
        g.drawString(GameData.playerName, 74, 12, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.lines[0], 74, 12 + this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        int y = this.textY;
        int i = this.topLine + 1;
        // lines after the header are laid out in pairs: left- and right-aligned; a last entry
        // without a partner stands alone on the left
        for (int line = 1; line < this.linesPerPage && i < this.lines.length; line += 2, i += 2) {
            g.drawString(this.lines[i], this.textX, y, Graphics.TOP | Graphics.LEFT);
            if (i + 1 < this.lines.length) {
                g.drawString(this.lines[i + 1], this.screenWidth - this.textX, y, Graphics.TOP | Graphics.RIGHT);
            }
            // With linesPerPage 11, line takes 1, 3, 5, 7 and 9, so a page shows up to five rows,
            // ten lines, one font height apart.
            y += this.font.getHeight();
        }
    }
    
    public final void keyPressed(final int i) {
        handleKey(i);
    }
    
    public final void keyRepeated(final int i) {
        handleKey(i);
    }
    
    private void handleKey(final int keyCode) {
        // The first key of any kind only switches from the banner to the text page and is
        // otherwise ignored.
        if (!PauseScreen.active) {
            PauseScreen.active = true;
            this.setupCommands(0);
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // The player canvas is suspended before the shop canvas, built in mode 3 with shop mode
        // off, becomes current.
        if (keyCode == -7) {
            Tie.player.suspend();
            Tie.shopScreen = new ShopCanvas(Tie.player, 3);
            Tie.shopScreen.inShopMode = false;
            ShopCanvas.active = true;
            Tie.display.setCurrent(Tie.shopScreen);
            return;
        }
        if (keyCode == -6) {
            GameData.resumed = true;
            Tie.display.setCurrent(this.returnScreen);
            return;
        }
        switch (this.getGameAction(keyCode)) {
            case UP: {
                // Moves back linesPerPage - 1 lines, which is 10 with the fixed layout, and stops
                // at 0.
                this.topLine -= this.linesPerPage - 1;
                if (this.topLine < 0) {
                    this.topLine = 0;
                }
                break;
            }
            case DOWN: {
                final int oldTopLine = this.topLine;
                // A step that would start past the last line is undone. Example: with 25 lines, 10
                // goes to 20, but 20 would go to 30 and so stays 20.
                this.topLine += this.linesPerPage - 1;
                if (this.topLine >= this.lines.length) {
                    this.topLine = oldTopLine;
                    break;
                }
                break;
            }
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Sets textY, linesPerPage and topLine for paint and handleKey; topLine returns to 0, so the
     * page starts at the top.
     */
    public final void computePageLayout() {
        final int lineHeight = this.font.getHeight();
        final int pageHeight = this.screenHeight - 0;
        this.linesPerPage = pageHeight / (lineHeight + 0);
        --this.linesPerPage;
        --this.linesPerPage;
        final int totalTextHeight = this.linesPerPage * (lineHeight + 0);
        final int remainingHeight = this.screenHeight - totalTextHeight - 0;
        this.textY = (remainingHeight + 0) / 2 - (lineHeight - 4);
        // the computed layout is replaced by fixed values
        this.textY = 52;
        this.linesPerPage = 11;
        this.topLine = 0;
    }
}
