package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Screen {
    private int mapHeight;
    private int mapWidth;
    private int unitsTopY;
    private int menuBlinkTick;
    private int partyCount;
    private int monsterCount;
    private int unitStartX;
    private boolean loading;
    private boolean battleOver;
    private boolean fled;
    private boolean unitsAnimating;
    private Sprite mapTiles;
    public String mapName;
    private int[] portraitIds;
    private RingBuffer units;
    private BattleUnit activeUnit;
    private MenuBrowser battleMenu;
    private int animFrame;
    private Vector mainMenu;
    private Vector spellMenu;
    private Vector targetMenu;
    private Vector itemMenu;
    private byte[] mapData = null;
    public final short[] itemCategories;
    private int savedTrack = -1;
    private int savedLoop = -1;

    public BattleScene(GameEngine gameEngine) {
        super(gameEngine);
        this.portraitIds = new int[DataUtil.portraitCount];
        this.itemCategories = new short[]{0, 1, 2, 3, 4, 5};
        this.units = new RingBuffer(10);
        this.unitStartX = 20;
        this.mainMenu = null;
        this.spellMenu = null;
        this.itemMenu = null;
        this.targetMenu = null;
        this.battleMenu = null;
    }

    private void drawBattleHud() {
        final Sprite sprite;
        (sprite = ResourceCache.getSprite("system_0")).draw(this.game.scene.bufferGraphics[0], 0, this.unitsTopY = 320 - sprite.getHeight());
        int portraitIndex = 0;
        int unitStartX = this.unitStartX;
        for (int i = 0; i < this.units.count; ++i) {
            final BattleUnit battleUnit;
            if (!(battleUnit = (BattleUnit) this.units.peekAt(i)).monster) {
                if (!DataUtil.usePortraits) {
                    this.game.scene.bufferGraphics[0].setColor(110, 50, 24);
                    this.game.scene.bufferGraphics[0].setClip(0, 0, 240, 320);
                    final Sprite unitSprite;
                    (unitSprite = ResourceCache.getSprite(battleUnit.spriteKey)).drawTile(this.game.scene.bufferGraphics[0], 0, unitStartX - 2, this.unitsTopY + 52 - unitSprite.getWidth());
                } else {
                    final Sprite portrait;
                    (portrait = ResourceCache.getSprite("system_4_" + this.portraitIds[portraitIndex++])).draw(this.game.scene.bufferGraphics[0], unitStartX - 11 + (52 - portrait.getHeight()) / 2, this.unitsTopY + 18);
                }
                ResourceCache.getSprite("system_1").draw(this.game.scene.bufferGraphics[0], unitStartX - 11, this.unitsTopY + 52);
                DataUtil.drawNumber(this.game.scene.bufferGraphics[0], "system_5", unitStartX + 34, this.unitsTopY + 52, battleUnit.getStat(2, 3), false);
                ResourceCache.getSprite("system_5").drawTile(this.game.scene.bufferGraphics[0], 10, unitStartX + 15, this.unitsTopY + 52 + 1);
                DataUtil.drawNumber(this.game.scene.bufferGraphics[0], "system_5", unitStartX + 34, this.unitsTopY + 67, battleUnit.getStat(4, 3), false);
                ResourceCache.getSprite("system_5").drawTile(this.game.scene.bufferGraphics[0], 10, unitStartX + 15, this.unitsTopY + 67 + 1);
                // Each party member takes a 52 px column in the HUD, starting at unitStartX;
                // paint uses the same spacing so that live values line up.
                unitStartX += 52;
            }
        }
    }

    /**
     * listed is set so the roster pass in update counts this unit only once. The index is
     * the unit's position in the ring at the time it is added.
     */
    public final void addUnit(final BattleUnit battleUnit) {
        battleUnit.listed = true;
        battleUnit.index = this.units.count;
        if (battleUnit.monster) {
            ++this.monsterCount;
        } else {
            ++this.partyCount;
        }
        battleUnit.setInBattle(true);
        battleUnit.listed = true;
        battleUnit.escaped = false;
        this.units.add(battleUnit);
    }

    private void processMenuAction() {
        if (!this.game.messageBox.isClosed()) {
            return;
        }
        final int pollInput = this.battleMenu.pollInput();
        // pollInput 2 is a confirm on the top-level list. Cursor 0 fills the target list with
        // monsters that are not knocked out.
        if (this.battleMenu.listIndex == 1 && pollInput == 2) {
            if (this.battleMenu.cursorIndex == 0) {
                this.collectUnits(this.targetMenu, true, false);
            }
            if (this.battleMenu.cursorIndex == 1 || this.battleMenu.cursorIndex == 2) {
                if (this.battleMenu.cursorIndex == 1) {
                    // A negative stat 12 blocks spells. The spell list is built from the unit's
                    // commands, and entries whose cost (attrs[2]) exceeds stat 5 are dropped; i--
                    // re-checks the element that moved into the removed slot.
                    if (this.activeUnit.stats[12] < 0) {
                        this.game.showDialog(-1, "不能施法", null, true);
                    } else if (this.activeUnit.commands.length >= 1) {
                        ResourceCache.collectItems(this.activeUnit.commands, this.spellMenu, 4);
                        for (int i = 0; i < this.spellMenu.size(); ++i) {
                            if (((Goods) this.spellMenu.elementAt(i)).attrs[2] > this.activeUnit.getStat(5, 0)) {
                                this.spellMenu.removeElementAt(i--);
                            }
                        }
                        if (this.spellMenu.size() < 1) {
                            this.game.showDialog(-1, "无法使用", null, true);
                            // Resetting pendingAction keeps the menu from opening an empty
                            // sub-list.
                            this.battleMenu.pendingAction = 0;
                        }
                    } else {
                        this.game.showDialog(-1, "无" + DataUtil.noneLabel, null, true);
                        this.battleMenu.pendingAction = 0;
                    }
                } else {
                    ResourceCache.selectItems(this.itemCategories, this.itemMenu, 4);
                }
            }
            if (this.battleMenu.cursorIndex == 3) {
                // Fleeing is possible only on map 1, at roll ≤ fleeChance. On success every
                // party member that is not knocked out is given action 8.
                if (this.game.mapId == 1 && DataUtil.randomInt(100) <= DataUtil.fleeChance) {
                    this.activeUnit.acting = false;
                    this.activeUnit = null;
                    this.fled = true;
                    for (int j = 0; j < this.units.count; ++j) {
                        final BattleUnit battleUnit;
                        if (!(battleUnit = (BattleUnit) this.units.peekAt(j)).monster && !battleUnit.knockedOut) {
                            battleUnit.setAction(8, 0, 0, 0);
                            battleUnit.beginTurn();
                        }
                    }
                } else {
                    this.activeUnit.acting = false;
                    this.activeUnit = null;
                    this.game.showDialog(-1, "逃跑失败", null, true);
                }
            }
        }
        if ((this.battleMenu.listIndex == 2 || this.battleMenu.listIndex == 3) && pollInput == 2) {
            final Goods goods = (Goods) this.battleMenu.currentItem;
            // In list 2 the categories are offset by 20. Above 3 picks the monster side and a
            // remainder mod 4 above 1 picks knocked-out units. Example: category 22 becomes 2,
            // which gives the party's side and knocked-out units.
            final int category = (this.battleMenu.listIndex == 2) ? (goods.category - 20) : goods.category;
            if (!this.collectUnits(this.targetMenu, category > 3, category % 4 > 1)) {
                this.game.showDialog(-1, "无法使用", null, true);
                this.battleMenu.pendingAction = 0;
            }
        }
        if (this.battleMenu.listIndex == 4) {
            final int listAt = this.battleMenu.getListAt(1);
            if (pollInput < 2) {
                if (listAt == 0) {
                    this.markTargets(((BattleUnit) this.battleMenu.currentItem).index, false);
                }
                if (listAt > 0) {
                    final Goods goods = (Goods) this.battleMenu.getItemAt(1);
                    // listIndex is always 4 in this branch, so the -20 offset never applies here.
                    // Categories 1/3/21/23 target the whole party, 5/25 all monsters, and the rest
                    // target the unit under the cursor.
                    final int category = (this.battleMenu.listIndex == 2) ? (goods.category - 20) : goods.category;
                    int index;
                    if (category != 1 && category != 3 && category != 21 && category != 23) {
                        if (category == 5 || category == 25) {
                            index = -2;
                        } else {
                            index = ((BattleUnit) this.battleMenu.currentItem).index;
                        }
                    } else {
                        index = -1;
                    }
                    this.markTargets(index, category % 4 > 1);
                }
            }
            if (pollInput == 2) {
                this.markTargets(-3, false);
                final int cursor;
                if ((cursor = this.battleMenu.getCursorAt(2)) == 0) {
                    this.activeUnit.performAction(1, this.units, ((BattleUnit) this.battleMenu.currentItem).index, false, 0);
                }
                if (cursor > 0) {
                    final Goods goods = (Goods) this.battleMenu.getItemAt(1);
                    // The cursor at list 2 says which sub-menu was used: 1 means the magic list
                    // with the +20 offset. An odd category turns the single target into a whole
                    // side, -2 when above 3 and -1 otherwise, as collected for the target list,
                    // and cursor+1 becomes the action type.
                    final int category = (cursor == 1) ? (goods.category - 20) : goods.category;
                    int target = ((BattleUnit) this.battleMenu.currentItem).index;
                    if (category % 2 == 1) {
                        target = ((category > 3) ? -2 : -1);
                    }
                    this.activeUnit.performAction(cursor + 1, this.units, target, category % 4 > 1, goods.itemId);
                }
                this.activeUnit.acting = false;
                this.activeUnit = null;
            }
            if (pollInput == 3) {
                this.markTargets(-3, false);
            }
        }
    }

    public final boolean isBlocking(final Graphics graphics) {
        if (!this.game.messageBox.isClosed()) {
            return true;
        }
        // Depth 1 is the top-level command menu.
        if (this.battleMenu.depth == 1) {
            return true;
        }
        return false;
    }

    public final boolean drawRow(final Graphics graphics, final int index, final Object o, final int x, final int y) {
        if (this.battleMenu.listIndex != 2 && this.battleMenu.listIndex != 3) {
            return false;
        }
        if (!(o instanceof Goods)) {
            return true;
        }
        final int[] drawItemFrame;
        final int frameWidth = (drawItemFrame = DataUtil.drawItemFrame(graphics, x, y, (Goods) o))[2];
        final int numberOffsetY = Math.abs(Layout.rowHeight - 8) / 2;
        final int iconOffsetY = Math.abs(Layout.rowHeight - 12) / 2 + 1 + 1;
        final String title;
        DataUtil.drawText(graphics, title = ((Goods) o).title, drawItemFrame[0] + frameWidth + (Layout.contentWidth - DataUtil.textWidth(title)) / 2, y);
        if (this.battleMenu.listIndex == 2) {
            DataUtil.drawNumber(graphics, "system_11", x + 124, y + numberOffsetY, ((Goods) o).attrs[2], false);
            ResourceCache.getSprite("system_13").draw(graphics, x + 140 - 15, y + iconOffsetY);
        }
        if (this.battleMenu.listIndex == 3) {
            byte count;
            if ((count = ((Goods) o).count) <= 0) {
                count = 1;
            }
            DataUtil.drawNumber(graphics, "system_11", drawItemFrame[0] + frameWidth + 140 - Layout.charWidth * 2, y + numberOffsetY, count, true);
        }
        return true;
    }

    private void actUnit(final BattleUnit battleUnit) {
        // On map 1 a percentage roll below autoSkillChance replaces the turn with action 8.
        if (this.game.mapId == 1 && DataUtil.randomInt(100) < DataUtil.autoSkillChance) {
            battleUnit.setAction(8, 0, 0, 0);
            battleUnit.beginTurn();
        } else {
            final short commandId;
            // Command id 0 means a plain attack (type 1); any other id is tried as a skill (type
            // 2) and falls back to an attack if the item is missing, costs at least stat 5, or
            // stat 12 is negative.
            int actionType = ((commandId = battleUnit.commands[battleUnit.commandIndex]) == 0) ? 1 : 2;
            int unitIndex = this.pickUnitIndex(false);
            if (actionType == 2) {
                final Goods itemDef;
                if ((itemDef = ResourceCache.getItemDef(commandId)) != null && itemDef.attrs[2] < battleUnit.getStat(5, 0) && battleUnit.stats[12] >= 0) {
                    // Category above 21 with an odd value aims at a random party member; an even
                    // value gives -1. Other categories use a random monster for odd values and -2
                    // for even ones.
                    if (itemDef.category > 21) {
                        unitIndex = ((itemDef.category % 2 == 1) ? this.pickUnitIndex(false) : -1);
                    } else {
                        unitIndex = ((itemDef.category % 2 == 1) ? this.pickUnitIndex(true) : -2);
                    }
                } else {
                    actionType = 1;
                }
            }
            // The command cursor cycles, so the next turn uses the next command. commands must not
            // be empty or the modulo divides by zero.
            ++battleUnit.commandIndex;
            battleUnit.commandIndex %= battleUnit.commands.length;
            battleUnit.performAction(actionType, this.units, unitIndex, false, commandId);
        }
        this.unitsAnimating = true;
    }

    private void finishBattle() {
        --this.game.busyCount;
        // Stage command 4 is queued after a flight, a win by the party, or at stage level 0; stage
        // 0/2 is queued after a loss by the party that was not a flight.
        if (this.fled || this.partyCount > 0 || this.game.stageLevel == 0) {
            this.game.enqueueCommands(new String[]{"stage", "4", "0"}, true);
        }
        if (!this.fled && this.partyCount == 0) {
            this.game.enqueueCommands(new String[]{"stage", "0", "2"}, true);
        }
        if (this.fled) {
            this.game.smsStatus = 0;
            this.game.enqueueCommands(new String[]{"info", "逃离战场"}, true);
            return;
        }
        // partyCount > 0 here means the party survived. Experience, money and drops come from the
        // monsters that did not escape, and each drop pair is (item id, percent chance).
        if (this.partyCount > 0) {
            this.game.smsStatus = 1;
            int exp = 0;
            int money = 0;
            // At most 17 dropped items are collected.
            final IntStack dropIds = new IntStack(17);
            int expMultiplier = 1;
            int moneyMultiplier = 1;
            for (int i = 0; i < this.units.count; ++i) {
                final BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) this.units.peekAt(i)).monster) {
                    if (!battleUnit.escaped) {
                        exp += battleUnit.getStat(1, 0);
                        money += battleUnit.getStat(11, 0);
                        for (int j = 0; battleUnit.drops != null && j < battleUnit.drops.length; j += 2) {
                            if (DataUtil.randomInt(100) < battleUnit.drops[j + 1]) {
                                dropIds.push(battleUnit.drops[j]);
                            }
                        }
                    }
                }
                else if (!battleUnit.knockedOut) {
                    // Any surviving party member with stat 50 or 51 positive doubles experience or
                    // money. The values never stack beyond 2.
                    if (battleUnit.stats[50] > 0) {
                        expMultiplier = 2;
                    }
                    if (battleUnit.stats[51] > 0) {
                        moneyMultiplier = 2;
                    }
                }
            }
            for (int k = 0; k < dropIds.top; ++k) {
                final Goods goods = ResourceCache.getItemDef(dropIds.get(k));
                ResourceCache.addToInventory(goods.itemId, 1);
                this.game.enqueueCommands(new String[]{"info", "得到 " + goods.title}, true);
            }
            final int moneyGain;
            this.game.money += (moneyGain = money * moneyMultiplier);
            this.game.enqueueCommands(new String[]{"info", "得到" + moneyGain + "\\d"}, true);
            final int expGain = exp * expMultiplier;
            for (int l = 0; l < this.units.count; ++l) {
                final BattleUnit member;
                if (!(member = (BattleUnit) this.units.peekAt(l)).monster && expGain > 0 && !member.knockedOut) {
                    member.setStat(1, 0, expGain, false);
                    final int remaining;
                    // A result of zero or less from experienceNeeded means a level-up. The
                    // carried-over amount becomes the new stat-1 value, and stats 2 and 4 gain the
                    // growth-table values for the unit's rank. Derived stats follow: stat 2 = 100
                    // gives stat 6 +11 and stat 7 +13.
                    if ((remaining = DataUtil.experienceNeeded(member)) <= 0) {
                        member.setStat(0, 0, 1, false);
                        member.setStat(1, 0, Math.abs(remaining), true);
                        member.setStat(2, 0, DataUtil.growthTable[member.rank][0], false);
                        member.setStat(4, 0, DataUtil.growthTable[member.rank][1], false);
                        member.setStat(6, 0, member.getStat(2, 0) / 10 + 1, true);
                        member.setStat(7, 0, member.getStat(2, 0) / 8 + 1, true);
                        member.setStat(8, 0, member.getStat(4, 0) / 2 + 1, true);
                        member.setStat(9, 0, member.getStat(4, 0) * 2 / 3 + 1, true);
                        for (int index = 0; index < member.statRows.length; ++index) {
                            final short[] row = (short[]) member.statRows[index];
                            // Column 3 is recomputed as (base + bonus) × percent / 100. Example:
                            // (40 + 10) × 120 / 100 = 60.
                            row[3] = (short)((row[0] + row[1]) * row[2] / 100);
                        }
                        member.levelUp = true;
                        this.game.enqueueCommands(new String[]{"info", member.name + "升级了"}, true);
                    }
                }
            }
            this.game.enqueueCommands(new String[]{"info", "得到" + expGain + "点经验"}, true);
        }
        else {
            this.game.smsStatus = 0;
            this.game.enqueueCommands(new String[]{"info", "战斗失败"}, true);
        }
    }

    /**
     * Clears and refills the vector with living units matching both flags, and resets each one's
     * actionCount. Returns false when none match, so callers can reject an action that has no
     * targets.
     */
    private boolean collectUnits(final Vector vector, final boolean monster, final boolean knockedOut) {
        vector.removeAllElements();
        for (int i = 0; i < this.units.count; ++i) {
            final BattleUnit battleUnit;
            if ((battleUnit = (BattleUnit) this.units.peekAt(i)).monster == monster && battleUnit.knockedOut == knockedOut && !battleUnit.escaped) {
                battleUnit.actionCount = 0;
                vector.addElement(battleUnit);
            }
        }
        return vector.size() > 0;
    }

    /**
     * Picks the roll-th unit that is not knocked out on the requested side, counting down roll as
     * it matches. The roll is bounded by that side's count, monsterCount or partyCount, and -1 is
     * returned when fewer units match than the roll.
     */
    private int pickUnitIndex(final boolean monster) {
        int roll = DataUtil.randomInt(monster ? this.monsterCount : this.partyCount);
        for (int i = 0; i < this.units.count; ++i) {
            final BattleUnit battleUnit;
            // roll-- is evaluated only when the first two tests pass, so only matching units
            // consume the roll. Example: with roll 1, the second matching unit is returned.
            if ((battleUnit = (BattleUnit) this.units.peekAt(i)).monster == monster && !battleUnit.knockedOut && roll-- <= 0) {
                return battleUnit.index;
            }
        }
        return -1;
    }

    public final void loadMap(final DataInputStream dataInputStream) {
        try {
            this.mapWidth = dataInputStream.readInt();
            this.mapHeight = dataInputStream.readInt();
            dataInputStream.readByte();
            int mapWidth = this.mapWidth;
            int mapHeight = this.mapHeight;
            // Only the first 240×320 pixels' worth of tiles is drawn; the full width × height
            // bytes are still read and the row stride stays mapWidth. Frame 0 and negative bytes
            // are skipped.
            if (this.mapWidth > 240) {
                mapWidth = 240;
            }
            if (this.mapHeight > 320) {
                mapHeight = 320;
            }
            final int size = this.mapHeight * this.mapWidth;
            this.mapData = null;
            this.mapData = new byte[size];
            // readFully waits for every byte, where a single read may return fewer.
            dataInputStream.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
            this.mapTiles = ResourceCache.getSprite(this.mapName);
            // Render the visible part of the tile map into the back buffer, 16 px per tile
            int tileY = 0;
            for (int row = 0; row < mapHeight; ++row) {
                int tileX = 0;
                final int rowStart = row * this.mapWidth;
                for (int col = 0; col < mapWidth; ++col) {
                    final byte tile;
                    if ((tile = this.mapData[rowStart + col]) > 0) {
                        this.mapTiles.drawTile(this.game.scene.bufferGraphics[0], tile, tileX, tileY);
                    }
                    tileX += 16;
                }
                tileY += 16;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(final Graphics graphics) {
        // menuBlinkTick runs 1, 2, 3, 0, which sways the cursor sprite up to 3 px.
        if (++this.menuBlinkTick % 4 == 0) {
            this.menuBlinkTick = 0;
        }
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // While loading, only a black screen is drawn.
        if (this.loading) {
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        graphics.drawImage(this.game.scene.bufferImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = this.unitStartX;
        try {
            for (int i = 0; i < this.units.count; ++i) {
                final BattleUnit battleUnit;
                if (!(battleUnit = (BattleUnit) this.units.peekAt(i)).monster) {
                    DataUtil.drawNumber(graphics, "system_5", x + 15, this.unitsTopY + 52, battleUnit.getStat(3, 0), false);
                    DataUtil.drawNumber(graphics, "system_5", x + 15, this.unitsTopY + 67, battleUnit.getStat(5, 0), false);
                    x += 52;
                }
                battleUnit.paint(graphics);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final int cursorAt = this.battleMenu.getCursorAt(this.battleMenu.depth - 1);
        for (int j = 0; j < 4; ++j) {
            ResourceCache.getSprite("system_2").drawTile(graphics, j, 195, this.unitsTopY + 3 + j * 20);
            if (j == cursorAt) {
                ResourceCache.getSprite("system_9").draw(graphics, 177 + this.menuBlinkTick, this.unitsTopY + 8 + j * 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (this.activeUnit != null) {
            if (this.battleMenu.listIndex == 4) {
                final Goods goods;
                // Categories above 20 lose the offset; odd categories hit a whole side, so every
                // entry is highlighted.
                final int category = ((goods = (Goods) this.battleMenu.getItemAt(1)).category > 20) ? (goods.category - 20) : goods.category;
                if (category % 2 == 1) {
                    this.battleMenu.highlightAll = true;
                }
            }
            if (this.battleMenu.listIndex == 2 || this.battleMenu.listIndex == 3) {
                this.battleMenu.draw(this, graphics, 5, 140);
            }
            else {
                this.battleMenu.draw(this, graphics, 3, Layout.charWidth * 5);
            }
        }
        ++this.animFrame;
    }

    /**
     * target -1 selects the whole party, -2 every monster, -3 matches no index and so clears all,
     * and any other value selects that unit index. A unit in range is highlighted only when its
     * knockedOut flag equals the argument, but units in range never get their highlight cleared
     * here.
     */
    private void markTargets(final int target, final boolean knockedOut) {
        for (int i = 0; i < this.units.count; ++i) {
            final BattleUnit battleUnit = (BattleUnit) this.units.peekAt(i);
            if (target == -1 && !battleUnit.monster || target == -2 && battleUnit.monster || target == battleUnit.index) {
                if (battleUnit.knockedOut == knockedOut) {
                    battleUnit.highlighted = true;
                }
            }
            else {
                battleUnit.highlighted = false;
            }
        }
    }

    /**
     * Both branches set loading during the resource work and clear it at the end, so paint and
     * update wait. The order matters: sprites are loaded before positions are computed from
     * their widths, and the HUD is drawn last.
     */
    public final void setActive(final boolean active) {
        this.menuBlinkTick = 0;
        this.loading = true;
        if (active) {
            this.mainMenu = new Vector(4);
            this.spellMenu = new Vector();
            this.itemMenu = new Vector();
            this.targetMenu = new Vector(6);
            this.battleMenu = new MenuBrowser(new Vector[]{null, this.mainMenu, this.spellMenu, this.itemMenu, this.targetMenu});
            DataUtil.setEntries(this.mainMenu, new String[] { "攻击", "魔法", "物品", "逃跑" }, null, new int[] { 4, 2, 3, 0 });
            // The running track is saved so that it can be played again after the battle.
            if (this.game.canvas.sound.hasPlayer()) {
                savedTrack = this.game.canvas.sound.soundId;
                savedLoop = this.game.canvas.sound.loopCount;
                this.game.canvas.sound.stopSound(true);
            }
            this.game.setLoading(true, 10);
            ResourceCache.putSpriteFrames("system_2", -4);
            ResourceCache.putSprite("system_0");
            ResourceCache.putSpriteFrames("system_6", 12);
            ResourceCache.putSpriteFrames("system_7", 12);
            this.game.setLoading(true, 80);
        }
        else {
            this.mainMenu = null;
            this.spellMenu = null;
            this.itemMenu = null;
            this.targetMenu = null;
            this.battleMenu = null;
            this.game.scene.needToRepaintMap = true;
            this.game.canvas.sound.stopSound(true);
            this.game.canvas.sound.play(savedTrack, savedLoop);
            this.mapData = null;
            savedTrack = -1;
            savedLoop = -1;
            ResourceCache.removeSprite("system_2");
            ResourceCache.removeSprite("system_4");
            ResourceCache.removeSprite("system_0");
            ResourceCache.removeSprite("system_6");
            ResourceCache.removeSprite("system_7");
        }
        int portraitIndex = 0;
        if (active && DataUtil.usePortraits) {
            for (int i = 0; i < DataUtil.portraitCount; ++i) {
                this.portraitIds[i] = -1;
            }
        }
        for (int j = 0; j < this.units.count; ++j) {
            final BattleUnit battleUnit = (BattleUnit) this.units.peekAt(j);
            if (active) {
                if (battleUnit.monster) {
                    ResourceCache.putSprite(battleUnit.spriteKey);
                } else {
                    ResourceCache.putSpriteFrames(battleUnit.spriteKey, 7);
                    final Recipe recipe = ResourceCache.getRecipe(battleUnit.id);
                    // One portrait slot is used per party member; there must be no more of those
                    // than portraitCount.
                    this.portraitIds[portraitIndex++] = recipe.ids[0];
                    if (DataUtil.usePortraits) {
                        final String portraitName = "system_4_" + recipe.ids[0];
                        ResourceCache.putSpriteImage(DataUtil.loadImage("/system/4_" + recipe.ids[0] + ".png"), portraitName);
                    }
                }
            } else {
                // A unit that gained a level is refilled: stats 3 and 5 are set from the column-3
                // values of stats 2 and 4.
                if (battleUnit.levelUp) {
                    battleUnit.setStat(3, 0, battleUnit.getStat(2, 3), true);
                    battleUnit.setStat(5, 0, battleUnit.getStat(4, 3), true);
                    battleUnit.levelUp = false;
                }
                ResourceCache.removeSprite(battleUnit.spriteKey);
                ResourceCache.removeSprite(battleUnit.imageKey);
            }
        }
        if (!active) {
            if (DataUtil.usePortraits) {
                for (int i = 0; i < DataUtil.portraitCount; ++i) {
                    if (this.portraitIds[i] != -1) {
                        ResourceCache.removeSprite("system_4_" + this.portraitIds[i]);
                    }
                }
            }
            this.units.clear();
            this.partyCount = 0;
            this.monsterCount = 0;
            this.fled = false;
            this.battleOver = false;
        }
        if (active) {
            ++this.game.busyCount;
            int partyIndex = 0;
            int monsterIndex = 0;
            for (int l = 0; l < this.units.count; ++l) {
                final BattleUnit unit;
                final int width = ResourceCache.getSprite((unit = (BattleUnit) this.units.peekAt(l)).spriteKey).getWidth();
                if (unit.monster) {
                    unit.posX = 36;
                    // With three units on a side, the middle one is pushed out by unitSpacing.
                    if (this.monsterCount == 3 && monsterIndex == 1) {
                        unit.posX += DataUtil.unitSpacing;
                    }
                    // Each side shares 218 px of height, one band per unit, and each sprite is
                    // centred in its band when it fits. When it does not fit, the offset goes
                    // negative. Example: 3 units with width 40 give a band of 72 and an offset of
                    // 16. monsterCount or partyCount must not be zero here or the division fails.
                    final int offset = (218 / this.monsterCount > width) ? ((218 / this.monsterCount - width) / 2) : (218 / this.monsterCount - width);
                    unit.posY = 32 + 218 / this.monsterCount * monsterIndex + offset + width;
                    ++monsterIndex;
                }
                else {
                    unit.posX = 190;
                    if (this.partyCount == 3 && partyIndex == 1) {
                        unit.posX -= DataUtil.unitSpacing;
                    }
                    final int offset = (218 / this.partyCount > width) ? ((218 / this.partyCount - width) / 2) : (218 / this.partyCount - width);
                    unit.posY = 32 + 218 / this.partyCount * partyIndex + offset + width;
                    ++partyIndex;
                }
            }
        }
        if (active) {
            this.drawBattleHud();
            this.game.canvas.sound.play(1, -1);
        }
        this.loading = false;
    }

    public final void update() {
        // Turn scheduling runs only when nothing is loading, no unit is waiting on the menu and no
        // unit animated last tick; otherwise the tick only drives the menu and unit animations.
        if (!this.loading && this.activeUnit == null && !this.unitsAnimating) {
            for (int i = 0; i < this.units.count; ++i) {
                final BattleUnit battleUnit;
                // Units knocked out or escaped since the last pass are taken off the roster once,
                // guarded by listed, so each side's count drops by exactly one per unit.
                if ((battleUnit = (BattleUnit) this.units.peekAt(i)).listed && (battleUnit.knockedOut || battleUnit.escaped)) {
                    battleUnit.listed = false;
                    battleUnit.setInBattle(true);
                    if (battleUnit.monster) {
                        battleUnit.onField = false;
                        --this.monsterCount;
                    }
                    else {
                        battleUnit.fadeTimer = 6;
                        --this.partyCount;
                    }
                }
                // The reverse case: a unit that is unlisted but neither knocked out nor escaped is
                // counted back in, so the counts follow units that return to the fight.
                if (!battleUnit.knockedOut && !battleUnit.listed && !battleUnit.escaped) {
                    battleUnit.listed = true;
                    if (battleUnit.monster) {
                        battleUnit.onField = true;
                        ++this.monsterCount;
                    }
                    else {
                        ++this.partyCount;
                    }
                }
            }
            // The battle goes on only while both counts are positive; when either reaches zero,
            // finishBattle runs once, guarded by battleOver.
            if (this.partyCount > 0 && this.monsterCount > 0) {
                BattleUnit next;
                do {
                    // Coming back round to the unit at position 0 marks a new round, and every
                    // unit's in-battle flag is cleared. The loop skips knocked-out, escaped or
                    // stat-11-negative units; if all were skipped it would never end, but the
                    // count check above keeps at least one unit available.
                    if ((next = (BattleUnit) this.units.next()) == this.units.peekAt(0)) {
                        for (int j = 0; j < this.units.count; ++j) {
                            final BattleUnit unit;
                            (unit = (BattleUnit) this.units.peekAt(j)).setInBattle(false);
                        }
                    }
                } while (next.knockedOut || next.escaped || next.stats[11] < 0);
                // Monsters are driven by actUnit; party members get the command menu and become
                // activeUnit.
                if (next.monster) {
                    this.actUnit(next);
                }
                else {
                    this.battleMenu.reset();
                    this.activeUnit = next;
                    this.activeUnit.acting = true;
                }
                this.animFrame = 0;
            }
            else if (!this.battleOver) {
                this.battleOver = true;
                this.finishBattle();
            }
            return;
        }
        if (this.activeUnit != null) {
            this.processMenuAction();
        }
        this.unitsAnimating = false;
        for (int k = 0; k < this.units.count; ++k) {
            final BattleUnit unit;
            (unit = (BattleUnit) this.units.peekAt(k)).updateUnit();
            if (unit.animating) {
                this.unitsAnimating = true;
            }
        }
    }
}
