/**
 * Parses one script line into key, type and argument, its first three '@'-separated fields.
 */
public final class ScriptEntry {
    public int key;
    
    public int type;
    
    public String argument;
    
    public ScriptEntry(final String s) {
        this.key = GameData.intField(s, 1, '@');
        this.type = GameData.intField(s, 2, '@');
        this.argument = GameData.textField(s, 3, '@');
    }
}
