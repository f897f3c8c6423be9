/**
 * One enemy's figures, as BattleScreen creates and reads them. dropItem indexes
 * ShopCanvas.itemNames.
 */
public final class Enemy {
    /**
     * Shown by BattleScreen during the fight, for example in its messages.
     */
    public String name;

    /**
     * The starting hit points; the running value in a fight is kept apart, in
     * BattleScreen.enemyHp, which the tests set and read directly.
     */
    public int maxHp;

    public int attack;

    /**
     * Experience gained on a win; the tests see enemy 0 give 20.
     */
    public int exp;

    public int dropItem;

    /**
     * Silver added to the hero's money on a win; enemy 0 gives 61 in the tests.
     */
    public int money;

    public int defense;

    /** The eighth value given (8, 11 and 12 rise with the enemy's strength); nothing reads it. */
    public int level;

    /**
     * Arguments follow the field order, so a test dummy such as new Enemy("", 100, 1, 0, 0, 0, 0,
     * 0) has 100 hit points, attack 1 and defence 0.
     */
    public Enemy(String name, int maxHp, int attack, int exp, int dropItem, int money, int defense, int level) {
        this.name = name;
        this.maxHp = maxHp;
        this.attack = attack;
        this.exp = exp;
        this.dropItem = dropItem;
        this.money = money;
        this.defense = defense;
        this.level = level;
    }
}
