package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or a monster, built from the Recipe of its id. BattleScene moves monsters itself
 * and gives the party the command menu.
 *
 * Stat rows, each {base, bonus, percent, total} with total = (base + bonus) * percent / 100:
 * 0 level, 1 experience, 2 most HP, 3 HP, 4 most MP, 5 MP, 6 attack, 7 defence, 8 magic,
 * 9 magic defence, 10 agility, 11 money a defeated monster gives. HP and MP are read from the
 * base column.
 */
public final class BattleUnit {
    /**
     * Rows 0 to 11 are the stat rows; addBonus sends any row number from 12 up to the flat stats
     * flags instead.
     */
    private static final int ROWS = 12;

    public int id;
    public String name;
    public boolean monster;
    /** The battle sprite: seven poses for a party member, one picture for a monster. */
    public String spriteKey;
    /** The effect sprite playing over the unit while it is hit. */
    public String imageKey;
    /** The class, 1 to 3: its level icon and the equipment it may wear. */
    public int level;
    /** The row of DataUtil.growthTable its level-ups follow. */
    public int rank;
    /**
     * Each element is a short[4] of {base, bonus, percent, total}, and getStat casts it back.
     */
    public Object[] statRows;
    /**
     * Flat stat flags, from the recipe and from equipment: 11 below 0 loses every turn, 12 below 0
     * cannot cast, 50 and 51 above 0 double the experience and the money of a won battle.
     */
    public short[] stats = new short[64];
    /** Spells of the battle menu (a 0 ends the list); for a monster, the commands it takes in turn. */
    public short[] commands;
    public int commandIndex;
    /** (item id, percent chance) pairs a defeated monster drops. */
    public short[] drops;
    /** The item worn in each of the five equipment slots, 0 for none. */
    public short[] itemIds = new short[5];
    /** The menu list MenuBrowser opens when this unit is chosen. */
    public int subList;
    public boolean hidden;
    public boolean levelUp;

    // Battle state; BattleScene sets index, posX and posY (the middle of the unit's feet).
    public int index;
    public int posX;
    public int posY;
    public boolean listed;
    /** Knocked out: HP 0. */
    public boolean knockedOut;
    /** Gone from the battle: fled. */
    public boolean escaped;
    public boolean acting;
    public boolean highlighted;
    public boolean onField = true;
    public boolean animating;
    /** Counts frames, for the blinking of the highlight. */
    public int actionCount;
    public int fadeTimer;
    private int action;
    private int poseTimer;
    private int hitTimer;
    private int shownValue;

    public BattleUnit(int id, boolean monster) {
        Recipe recipe = ResourceCache.getRecipe(id);
        this.id = id;
        this.monster = monster;
        this.name = recipe.title;
        this.statRows = new Object[ROWS];
        for (int i = 0; i < ROWS; i++) {
            // A new unit has no bonus, a 100 percent factor and a total equal to its base, so a
            // recipe value of 30 gives {30, 0, 100, 30}.
            this.statRows[i] = new short[]{recipe.baseStats[i], 0, 100, recipe.baseStats[i]};
        }
        // The list is copied, so changing the unit's commands leaves the recipe alone. A recipe
        // with no commands gives an empty list, never null, which writeTo relies on.
        this.commands = recipe.commands == null ? new short[0] : copy(recipe.commands, 0, recipe.commands.length);
        this.spriteKey = "system_" + recipe.ids[1];
        this.level = recipe.ids[2];
        this.rank = recipe.ids[3];
        // The drop pairs are ids[4] onward; a recipe with exactly four ids gives an empty drop
        // list.
        this.drops = copy(recipe.ids, 4, recipe.ids.length - 4);
        if (recipe.flags != null) {
            // recipe.flags may hold at most 64 values, the length of stats.
            System.arraycopy(recipe.flags, 0, this.stats, 0, recipe.flags.length);
        }
        // A recipe HP of 0 or less starts the unit knocked out.
        this.knockedOut = this.getStat(3, 0) <= 0;
    }

    private static short[] copy(short[] values, int from, int count) {
        short[] result = new short[count];
        System.arraycopy(values, from, result, 0, count);
        return result;
    }

    public final int getStat(int row, int column) {
        return ((short[]) this.statRows[row])[column];
    }

    /** Sets one stat (absolute true) or adds to it. */
    public final void setStat(int row, int column, int value, boolean absolute) {
        short[] values = (short[]) this.statRows[row];
        // The cast keeps only 16 bits, so a result past 32767 wraps to a negative number.
        values[column] = (short) (absolute ? value : values[column] + value);
        // This runs after every write, whichever row changed, so the flag always follows the base
        // HP.
        this.knockedOut = this.getStat(3, 0) <= 0;
    }

    /** Adds to a stat row's bonus and works out its total again, or, from 12 up, to a flat flag. */
    private void addBonus(int row, int amount) {
        if (row >= ROWS) {
            this.stats[row] += amount;
            return;
        }
        short[] values = (short[]) this.statRows[row];
        values[1] += amount;
        // The division truncates: base 40, bonus 10 and percent 150 give (40 + 10) * 150 / 100 =
        // 75.
        values[3] = (short) ((values[0] + values[1]) * values[2] / 100);
    }

    /**
     * Wears goods (on true) in the slot its category names, 10 to 14 for slots 0 to 4, taking off
     * what that slot held; or takes it off. goods.equipped counts the pieces worn, and each (stat,
     * amount) pair of goods.attrs from index 3 on is added to the unit while it is worn.
     */
    public final void equip(Goods goods, boolean on) {
        if (goods == null) {
            return;
        }
        // Categories 10 to 14 give slots 0 to 4; any other category indexes outside itemIds and
        // throws.
        int equipSlot = goods.category - 10;
        if (on) {
            // The old piece comes off first, so its bonuses are taken back before the new ones are
            // added. A null definition returns at once.
            this.equip(ResourceCache.getItemDef(this.itemIds[equipSlot]), false);
            this.itemIds[equipSlot] = (short) goods.itemId;
            ++goods.equipped;
        } else {
            // Goods that are not worn in their slot change nothing, so their bonuses are never
            // taken away twice.
            if (this.itemIds[equipSlot] != goods.itemId) {
                return;
            }
            this.itemIds[equipSlot] = 0;
            --goods.equipped;
        }
        // attrs[0] to attrs[2] are not stat pairs. The i + 1 bound skips an odd value left over at
        // the end.
        for (int i = 3; i + 1 < goods.attrs.length; i += 2) {
            this.addBonus(goods.attrs[i], on ? goods.attrs[i + 1] : -goods.attrs[i + 1]);
        }
    }

    /**
     * Uses goods (an item, or a healing spell) on the unit: HP rises by attrs[0] and each (stat,
     * amount) pair from attrs[3] on adds to that stat, none above its most. A knocked-out unit
     * takes only reviving goods, whose category modulo 4 is 2 or 3.
     */
    public final void use(Goods goods) {
        // A category of 5 gives 1 and is refused on a knocked-out unit; 6 gives 2 and is taken.
        if (this.knockedOut && goods.category % 4 < 2) {
            return;
        }
        // Healing row 3 (HP) above 0 clears knockedOut through setStat.
        this.heal(3, goods.attrs[0]);
        for (int i = 3; i + 1 < goods.attrs.length; i += 2) {
            this.heal(goods.attrs[i], goods.attrs[i + 1]);
        }
    }

    private void heal(int row, int amount) {
        // HP and MP are capped by the total of the row before them (2 most HP, 4 most MP); other
        // rows are capped only by Short.MAX_VALUE.
        int most = row == 3 || row == 5 ? this.getStat(row - 1, 3) : Short.MAX_VALUE;
        this.setStat(row, 0, Math.min(most, this.getStat(row, 0) + amount), true);
    }

    private void hurt(int damage, String effect) {
        // Every hit does at least 1. HP stops at 0, which sets knockedOut.
        damage = Math.max(1, damage);
        this.setStat(3, 0, Math.max(0, this.getStat(3, 0) - damage), true);
        this.showHit(effect, damage);
    }

    private void showHit(String effect, int value) {
        this.imageKey = effect;
        this.shownValue = value;
        // Over 12 frames, paint shows effect frames 0 to 11 while hitTimer counts down from 12 to
        // 1.
        this.hitTimer = 12;
        this.animating = true;
    }

    /** Marks the unit as one of the battle's units again (true): its cursor and highlight go. */
    public final void setInBattle(boolean on) {
        if (on) {
            this.acting = false;
            this.highlighted = false;
        }
    }

    /**
     * The action the next beginTurn starts: 1 attack, 2 spell, 3 item, 8 retreat. Only its type
     * matters there; performAction reaches the target and the item itself.
     */
    public final void setAction(int type, int target, int targetsOut, int itemId) {
        this.action = type;
    }

    /** Starts the set action: the unit takes its pose for a moment; a retreat takes it out of the battle. */
    public final void beginTurn() {
        this.poseTimer = 10;
        this.animating = true;
        // An escaped unit is skipped as a target by performAction and drawn in the fleeing pose.
        if (this.action == 8) {
            this.escaped = true;
        }
    }

    /**
     * Acts on the units: target is a unit index, -1 every party member, -2 every monster; only
     * units whose knocked-out flag equals out are touched. An attack (1) hurts by the attack less
     * half the defence; a spell (2) costs its MP (attrs[2]) and an item (3) is used up; both heal
     * units of the actor's own side and hurt the other side by their power (attrs[0]) and the magic
     * less half the magic defence.
     */
    public final void performAction(int type, RingBuffer units, int target, boolean out, int itemId) {
        this.setAction(type, target, out ? 1 : 0, itemId);
        Goods goods = ResourceCache.getItemDef(itemId);
        if (type == 2) {
            // The MP cost is paid once, before the targets are walked, whether or not any target
            // is reached.
            this.setStat(5, 0, -goods.attrs[2], false);
        }
        if (type == 3) {
            ResourceCache.addToInventory(itemId, -1);
        }
        for (int i = 0; i < units.count; ++i) {
            BattleUnit unit = (BattleUnit) units.peekAt(i);
            boolean aimed = target == -1 ? !unit.monster : (target == -2 ? unit.monster : unit.index == target);
            // With out true, only knocked-out units are reached, so reviving goods can find them;
            // with out false, they are passed over.
            if (!aimed || unit.escaped || unit.knockedOut != out) {
                continue;
            }
            if (type == 1) {
                int attack = this.getStat(6, 3);
                // With attack 40 and a target defence of 20, the hit is 40 - 10 plus a random 0 to
                // 10, so 30 to 40.
                unit.hurt(attack - unit.getStat(7, 3) / 2 + DataUtil.randomInt(attack / 4 + 1), "system_6");
            } else if (unit.monster == this.monster) {
                unit.use(goods);
                unit.showHit("system_7", goods.attrs[0]);
            } else {
                unit.hurt(goods.attrs[0] + this.getStat(8, 3) - unit.getStat(9, 3) / 2, "system_7");
            }
        }
        this.beginTurn();
    }

    /** Moves the unit's animations on by one frame. */
    public final void updateUnit() {
        if (this.poseTimer > 0) {
            --this.poseTimer;
        }
        if (this.hitTimer > 0) {
            --this.hitTimer;
        }
        if (this.fadeTimer > 0) {
            --this.fadeTimer;
        }
        ++this.actionCount;
        this.animating = this.poseTimer > 0 || this.hitTimer > 0 || this.fadeTimer > 0;
    }

    /**
     * Draws the unit standing on (posX, posY). Party poses: 0 standing, 1 attack, 2 spell, 3 item,
     * 4 hit, 5 knocked out, 6 fleeing. A monster that is off the field is gone; a party member that
     * is out blinks while fadeTimer runs. The unit whose turn it is, and a blinking target, get the
     * cursor above them.
     */
    public final void paint(Graphics g) {
        Sprite sprite = ResourceCache.getSprite(this.spriteKey);
        // A fading party member is skipped on odd fadeTimer values, which makes it blink.
        if (sprite == null || (this.monster ? !this.onField : this.fadeTimer % 2 == 1)) {
            return;
        }
        int frame = 0;
        if (!this.monster) {
            if (this.escaped) {
                frame = 6;
            } else if (this.knockedOut) {
                frame = 5;
            } else if (this.hitTimer > 0) {
                frame = 4;
            } else if (this.poseTimer > 0) {
                // Actions 1 to 3 draw poses 1 to 3, and a retreat (8) draws the fleeing pose 6.
                frame = this.action == 8 ? 6 : this.action;
            }
        }
        int left = this.posX - sprite.getWidth() / 2;
        int top = this.posY - sprite.getHeight();
        sprite.drawTile(g, frame, left, top);
        Sprite effect = this.imageKey == null ? null : ResourceCache.getSprite(this.imageKey);
        if (this.hitTimer > 0 && effect != null) {
            // The effect frame, 12 - hitTimer, runs from 0 up to 11.
            effect.drawTile(g, 12 - this.hitTimer, this.posX - effect.getWidth() / 2, top);
        }
        if (this.hitTimer > 0) {
            // The number rises as hitTimer falls, from top - 4 at 12 to top - 10 at 1.
            DataUtil.drawNumber(g, "system_5", this.posX + 12, top - 10 + this.hitTimer / 2, this.shownValue, false);
        }
        // && binds before ||, so acting always shows the cursor, and highlighted shows it on 2
        // frames of every 4.
        if (this.acting || this.highlighted && this.actionCount % 4 < 2) {
            ResourceCache.getSprite("system_9").draw(g, this.posX - 4, top - 12);
        }
    }

    /** Writes the stats, the flags, the command list and the worn items, in readFrom's order. */
    public final void writeTo(DataOutputStream out) throws IOException {
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeShort(this.getStat(i, j));
            }
        }
        for (int i = 0; i < this.stats.length; i++) {
            out.writeShort(this.stats[i]);
        }
        // The command list is the only part with a length written first; the 12 rows, the 64 flags
        // and the 5 items have fixed sizes.
        out.writeShort(this.commands.length);
        for (int i = 0; i < this.commands.length; i++) {
            out.writeShort(this.commands[i]);
        }
        for (int i = 0; i < this.itemIds.length; i++) {
            out.writeShort(this.itemIds[i]);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < 4; j++) {
                ((short[]) this.statRows[i])[j] = in.readShort();
            }
        }
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = in.readShort();
        }
        // The list read replaces the old one, whatever its length was.
        this.commands = new short[in.readShort()];
        for (int i = 0; i < this.commands.length; i++) {
            this.commands[i] = in.readShort();
        }
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = in.readShort();
        }
        // knockedOut is not stored; it is worked out again from the HP just read.
        this.knockedOut = this.getStat(3, 0) <= 0;
    }
}
