/*
 * MIDlet entry that builds the shared game objects and exposes them through static fields, so
 * other classes reach the battle screen, script, player data and screens through Tie. The
 * constructor creates the script, player data, start menu and random source. The battle screen and
 * display are created only on the first startApp, which then shows the start menu. The class also
 * offers static helpers for wrapping text to a pixel width, drawing bounded random integers and
 * reordering a 12-digit string.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 入口类，负责应用生命周期管理和游戏全局状态
 */
public class Tie extends MIDlet {

    /** 暂停标志 */
    public static boolean paused = false;

    public static boolean soundEnabled = true;

    // ---- 全局游戏对象 ----
    public static String statusText = "";

    /** 战斗画布 */
    public static BattleScreen battle;

    /** 剧情脚本 */
    public static EventScript script;

    /** 玩家游戏数据 */
    public static GameData player;

    /** 开始画面 */
    public static MenuCanvas startScreen;

    /** 商店画布 */
    public static ShopCanvas shopScreen;

    /** 单例实例引用 */
    public static Tie instance;

    /** 当前显示对象 */
    public static Display display;

    public static boolean gameStarted = false;

    /** 随机数生成器 */
    private static Random random;

    /**
     * 构造函数，初始化全局对象
     */
    public Tie() {
        // instance is stored first so static helpers such as exitGame can reach the running
        // MIDlet.
        instance = this;
        script = new EventScript();
        player = new GameData();
        startScreen = new MenuCanvas();
        random = new Random();
    }

    // ---- 工具方法 ----

    /**
     * 退出游戏，销毁MIDlet
     * @param result  退出结果标志
     */
    public static final void exitGame(boolean result) {
        // The result argument is not read; the MIDlet ends through notifyDestroyed on the stored
        // instance.
        instance.notifyDestroyed();
    }

    /**
     * 将文本按最大宽度换行拆分为字符串数组
     * @param text      待处理的文本
     * @param font      使用的字体
     * @param maxWidth  最大行宽（像素）
     * @return 换行后的字符串数组，无内容时为null
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        // Wrapping is per character: a line is emitted when the next character would exceed
        // maxWidth, and that character starts the new line. For example, "a\nb" gives ["a", "b"],
        // while "a\n" gives only ["a"] because an empty trailing buffer is dropped. Empty text
        // yields null rather than an empty array.
        Vector wrappedLines = new Vector(10, 5);
        StringBuffer lineBuf = new StringBuffer();
        int len = text.length();
        int index = 0;

        // 逐字符遍历文本，根据换行符和最大宽度拆分行
        for (index = 0; index < len; ++index) {
            char ch;
            if ((ch = text.charAt(index)) == '\n') {
                wrappedLines.addElement(lineBuf.toString());
                lineBuf.delete(0, lineBuf.length());
            } else if (font.stringWidth(lineBuf.toString()) + font.charWidth(ch) > maxWidth) {
                wrappedLines.addElement(lineBuf.toString());
                lineBuf.delete(0, lineBuf.length());
                lineBuf.append(ch);
            } else {
                lineBuf.append(ch);
            }
        }

        // 处理剩余文本
        if (index == len && lineBuf.length() > 0) {
            wrappedLines.addElement(lineBuf.toString());
        }

        int lineCount;
        if ((lineCount = wrappedLines.size()) > 0) {
            String[] result = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                result[i] = (String) wrappedLines.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * 在[min, max)范围内生成一个伪随机整数
     * @param min  范围下界（含）
     * @param max  范围上界（不含）
     * @return 随机整数
     */
    public static final int randomInt(int min, int max) {
        if (min == max) {
            return min;
        }
        // The remainder keeps the result in [min, max): for randomInt(3, 7) it adds 0 to 3 to min,
        // giving 3 to 6.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * 重排12位数字字符串的数字序列
     * 按列填入4x3矩阵后按行读出拼接
     * @param data  12位数字字符串
     * @return 重排后的字符串
     */
    public static final String reorderDigits(String data) {
        int[][] arrangement = new int[4][3];
        StringBuffer buf = new StringBuffer();

        // 将输入字符串数字按列优先存入arrangement数组
        // Input must hold at least 12 digit characters. Example: "123456789012" fills columns
        // 1234, 5678 and 9012 and reads back as "159260371482".
        for (int col = 0; col < 3; ++col) {
            for (int row = 0; row < 4; ++row) {
                int startIdx = col * 4 + row;
                // Only the first 12 characters are read, and each must parse as one decimal digit
                // or parseInt throws NumberFormatException; the output always has 12 digits.
                arrangement[row][col] = Integer.parseInt(data.substring(startIdx, startIdx + 1));
            }
        }

        // 按行优先读取数组，拼接为结果字符串
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 3; ++col) {
                buf.append(String.valueOf(arrangement[row][col]));
            }
        }
        return buf.toString();
    }

    // ---- MIDlet 生命周期方法 ----

    /** 启动应用：初始化画面并显示开始画面 */
    public final void startApp() {
        // paused separates a fresh start from a resume: the battle screen and display are built
        // and the start menu shown only when the app was not paused, and a resume after pauseApp
        // keeps the existing objects.
        if (!paused) {
            battle = new BattleScreen(instance);
            display = Display.getDisplay(instance);
            display.setCurrent(startScreen);
            startScreen.prepare();
        }
        paused = false;
    }

    /** 暂停应用 */
    public final void pauseApp() {
        paused = true;
    }

    /** 销毁应用：空实现 */
    public final void destroyApp(boolean unconditional) {
    }
}
