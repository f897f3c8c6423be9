/*
 * Drives a timed animation sequence on the shared battle screen, or re-runs round finishing on
 * each firing. In non-repeating mode each run advances Tie.battle.animIndex and repaints, and
 * after the last frame it resets the index, clears showingResult and refreshMode, calls
 * finishRound and cancels itself. In repeating mode each firing only calls finishRound, with
 * refreshMode raised around the call.
 */
import java.util.TimerTask;

/**
 * 定时任务类，推进技能动画帧并在结束后进行回合处理；重复模式下直接进行回合处理
 */
public final class CountdownTask extends TimerTask {

    /** 刷新模式标志，指示是否为回合刷新操作 */
    public static boolean refreshMode = false;

    /** 是否为重复执行模式 */
    public boolean repeating = true;

    /** 剩余执行次数 */
    public int remainingTicks;

    /** 总执行次数 */
    public int totalTicks;

    /**
     * 构造函数
     * @param ticks     执行次数
     * @param repeating 是否重复执行
     */
    public CountdownTask(int ticks, boolean repeating) {
        this.remainingTicks = ticks;
        this.repeating = repeating;
        this.totalTicks = ticks;
    }

    /**
     * 定时任务执行体，显示技能效果后进入回合处理
     */
    public final void run() {
        // refreshMode is true only for the duration of the finishRound call, so code reading it
        // during that call sees a refresh.
        if (this.repeating) {
            // 重复模式：直接进行回合处理
            refreshMode = true;
            Tie.battle.finishRound();
            refreshMode = false;
            return;
        }

        // tick() counts up from 1: with 3 ticks, runs return 1, 2, then 3, and the third run ends
        // the sequence.
        Tie.battle.animIndex = this.tick();
        if (Tie.battle.animIndex >= this.totalTicks) {
            // 动画展示完毕，执行回合结算
            Tie.battle.animIndex = 0;
            Tie.battle.showingResult = false;
            Tie.battle.finishRound();
            refreshMode = false;
            this.cancel();
        }
        Tie.battle.repaint();
        Tie.battle.serviceRepaints();
    }

    /**
     * 递减剩余次数计数器
     * @return 当前动画帧索引
     */
    public final int tick() {
        --this.remainingTicks;
        return this.totalTicks - this.remainingTicks;
    }
}
