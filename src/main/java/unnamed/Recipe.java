package unnamed;

/** A unit definition from property.bin; BattleUnit builds party members and monsters from it. */
public final class Recipe {
    /** The unit's name. */
    public String title;
    /** Base values of the twelve stat rows (see BattleUnit). */
    public short[] inputs;
    /** The command list: spell ids, 0 for a plain attack. */
    public short[] outputs;
    /** Portrait id, battle sprite id, level, rank, then (item id, percent) pairs of drops. */
    public short[] ids;
    /** The flat stat flags the unit starts with (see BattleUnit.stats). */
    public short[] flags;

    public Recipe(String title, short[] inputs, short[] outputs, short[] ids, short[] flags) {
        this.title = title;
        this.inputs = inputs;
        this.outputs = outputs;
        this.ids = ids;
        this.flags = flags;
    }
}
