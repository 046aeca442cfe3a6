package unnamed;

/** A unit definition from property.bin; BattleUnit builds party members and monsters from it. */
public final class Recipe {
    /** The unit's name. */
    public String title;
    /** Base values of the twelve stat rows (see BattleUnit). */
    public short[] baseStats;
    /** The command list: spell ids, 0 for a plain attack. */
    public short[] commands;
    /** Portrait id, battle sprite id, level, rank, then (item id, percent) pairs of drops. */
    public short[] ids;
    /** The flat stat flags the unit starts with (see BattleUnit.stats). */
    public short[] flags;

    /**
     * The arrays are stored as given, not copied, so later changes to them show in the recipe.
     */
    public Recipe(String title, short[] baseStats, short[] commands, short[] ids, short[] flags) {
        this.title = title;
        this.baseStats = baseStats;
        this.commands = commands;
        this.ids = ids;
        this.flags = flags;
    }
}
