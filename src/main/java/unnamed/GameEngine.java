/*
 * Runs a game whose progress is driven by script commands, each a String array whose first element
 * names the command. The constructor places six screens at fixed indexes in screens and queues
 * "init". Each update counts down waitFrames and, when no dialog is busy and no wait is pending,
 * runScript takes commands from scriptQueue until one that has to wait for the player, an effect
 * or a screen change returns. enqueueCommands adds commands at the back or ahead of pending ones.
 * saveGame and loadGame store both party lists, money, flags, inventory and the hero's position in
 * the record store "record". paint and update visit each visible screen in index order, then
 * effects and the message box.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 游戏引擎：负责游戏的状态管理和流程控制
public final class GameEngine {
    /**
     * Records whether update last froze the map roles, so setRolesMovable is called only when
     * pauseState changes between zero and non-zero.
     */
    private boolean spritesPaused;
    /**
     * Set from column 1 of a "fight" command.
     */
    public int mapId;
    /**
     * Set from column 2 of a "fight" command.
     */
    public int stageLevel;


    /**
     * Result of the last "sendmsg": 3 while it runs, 1 when the billing code verified, 0 when the
     * property is missing or verification fails. It stays 3 when the entry was already unlocked.
     */
    public int smsStatus;


    /**
     * Each of these screen objects is also stored in screens at the fixed index set in the
     * constructor.
     */
    private MainMenu startScreen;
    private MenuScreen menuScreen;
    private ShopScreen shopScreen;
    private BattleScene battleScene;
    public MapScene scene;


    /**
     * Started by playEffect and "setwide". It is updated and painted after every screen, so it
     * draws over them.
     */
    public ScreenFade effects;

    /**
     * BattleUnit objects in party order. This order is used when adding them to a battle and when
     * writing a save.
     */
    public Vector activeMembers = new Vector();

    /**
     * Evaluates the condition text in column 1 of an "if" command.
     */
    private ConditionParser conditions;
    /**
     * Ten slots filled by script. "cevent" stores an Object[] from DataUtil.split and "cserial"
     * stores a RingBuffer. addSprite casts column 12's slot to RingBuffer and column 14's slot to
     * Object[], so each slot must hold the matching kind.
     */
    private Object[] serialSlots;
    /**
     * FIFO of pending String[] commands, created with capacity 120 and consumed by runScript.
     */
    private RingBuffer scriptQueue;
    /**
     * Updates left before runScript may run again. It is set by "delay" and to 15 by loadBattle,
     * and update lowers it by one each frame.
     */
    public int waitFrames;
    /**
     * While this is above zero, update treats a dialog as open and holds the script.
     */
    public int busyCount;
    public MessageBox messageBox;
    /**
     * Index into screens of the shown screen. It is -1 until the first setScreen, so nothing is
     * deactivated on that first call.
     */
    public int activeScreen;
    public Screen[] screens;
    /**
     * Any value above zero freezes map roles on the next update, and zero releases them.
     */
    public int pauseState;
    /**
     * "sprite_" plus the id given by "splayer". It is saved and restored with the game.
     */
    public String playerSpriteName;
    /**
     * Clamped to 0..999999 at the start of each update. A "money" command run later in that update
     * can leave it out of range until the next one.
     */
    public int money;
    public int choice;
    /**
     * Set by runScript for each command except a skipped if-block and "end". interactAt returns
     * it.
     */
    private boolean commandExecuted;
    /**
     * Starts at 2 and is saved as a single byte.
     */
    public byte heroSpeed;
    /**
     * Set when a message opens, then recomputed each update from busyCount.
     */
    private boolean dialogOpen;
    /**
     * Counts updates. It is reset to 0 when it reaches 150, so between updates it lies in 0..149.
     */
    public int frameCount;
    private RingBuffer eventQueue;
    /**
     * One-element wrapper that lets enqueueCommands treat a single String[] as a list of one
     * command. The same array is reused on each call.
     */
    private Object[] argBuffer;
    public GameCanvas canvas;
    /**
     * Latch for triggerSpriteAction. update clears it right before each runScript, allowing one
     * sprite action per script run.
     */
    private boolean actionPending;
    /**
     * Only builds objects and queues "init". The game data is loaded later, when the first update
     * runs the script and reaches initializeGame.
     */
    public GameEngine(GameCanvas canvas) {
        this.frameCount = 0;
        this.reserveMembers = new Vector();
        this.heroSpeed = 2;
        this.serialSlots = new Object[10];
        this.scriptQueue = new RingBuffer(120);
        this.eventQueue = new RingBuffer(120);
        this.argBuffer = new Object[1];
        this.activeScreen = -1;
        this.messageBox = new MessageBox(this);
        this.effects = new ScreenFade(this);
        this.conditions = new ConditionParser(this);
        // Assigned before the first setLoading call, which goes through canvas.
        this.canvas = canvas;
        this.setLoading(true, 0);
        this.startScreen = new MainMenu(this);
        this.menuScreen = new MenuScreen(this);
        this.shopScreen = new ShopScreen(this);
        this.battleScene = new BattleScene(this);
        this.scene = new MapScene(this);
        this.setLoading(true, 20);
        // These indexes are the ones setScreen, "stage" and "fight" use: 0 start menu, 1 menu, 2
        // shop, 3 battle, 4 map, 5 end. Higher indexes paint over lower ones.
        this.screens = new Screen[6];
        this.screens[0] = this.startScreen;
        this.screens[1] = this.menuScreen;
        this.screens[2] = this.shopScreen;
        this.screens[3] = this.battleScene;
        this.screens[4] = this.scene;
        this.screens[5] = new EndScreen(this);
        this.scriptQueue.clear();
        this.eventQueue.clear();
        // "init" is the first command run. runScript hands it to initializeGame.
        this.scriptQueue.add(new String[]{"init"});
        this.setLoading(false, 0);
        DataUtil.syncSoundSetting(false, this, -1);
        DataUtil.setSaved(false);
    }

    /**
     * Takes either one command (a String[]) or an array of commands. It returns false only for
     * null or empty input and otherwise true. With prepend the new commands run before the queued
     * ones: queue [A,B] plus prepended [X] gives [X,A,B].
     */
    public final boolean enqueueCommands(Object[] commands, boolean prepend) {
        if (commands != null && commands.length >= 1) {
            if (commands instanceof String[]) {
                // A lone String[] is wrapped so the loop below can index it as commands[0].
                this.argBuffer[0] = commands;
                commands = this.argBuffer;
            }

            // 插入到队首时，先取出已排队的命令，之后再追加回去
            Object[] pending = null;
            int index;
            // The queued commands are drained in order into pending, so after appending the new
            // ones the queue can be refilled behind them.
            if (prepend && this.scriptQueue.count > 0) {
                pending = new Object[this.scriptQueue.count];

                for(index = 0; index < pending.length; ++index) {
                    pending[index] = this.scriptQueue.poll();
                }
            }

            for(index = 0; index < commands.length; ++index) {
                String[] command = (String[])commands[index];
                // {"scene",...} is preceded by {"effect","0"}. Because runScript returns after an
                // effect, the scene change then runs on a later pass.
                if (command[0].equals("scene")) {
                    this.scriptQueue.add(new String[]{"effect", "0"});
                }

                // "fight" is preceded by {"effect","2"} in the same way, so the effect starts
                // before loadBattle switches screens.
                if (command[0].equals("fight")) {
                    this.scriptQueue.add(new String[]{"effect", "2"});
                }

                this.scriptQueue.add(command);
            }

            // The drained commands are re-added in their original order behind the new ones.
            if (pending != null) {
                for(index = 0; index < pending.length; ++index) {
                    this.scriptQueue.add((String[])pending[index]);
                }

                return true;
            }

            return true;
        } else {
            return false;
        }
    }

    public final void checkEncounter() {
        this.scene.checkEncounter();
    }

    /**
     * Queues the event returned for tile (x,y), runs the script at once, and reports whether any
     * command was processed. If checkEvent returns null nothing is added, but commands already
     * queued still run.
     */
    public final boolean interactAt(int x, int y) {
        this.enqueueCommands(this.scene.checkEvent(x, y), false);
        this.commandExecuted = false;
        this.runScript();
        return this.commandExecuted;
    }

    /**
     * Column layout: 1 id, 2 display name, 3-4 column and row, 5 direction, 6 subState, 7 speed, 8
     * frameDelay, 9 animation key, 10 sprite suffix, 11 controller key, 12 serial slot, 13 range,
     * 14 event-data slot, optional 15 height. A parse failure in columns 1-14 prints a trace and
     * adds no sprite.
     */
    private void addSprite(String[] command) {
        try {
            int id = Integer.parseInt(command[1]);
            String displayName = command[2];
            int col = Integer.parseInt(command[3]);
            int row = Integer.parseInt(command[4]);
            byte direction = (byte)Integer.parseInt(command[5]);
            byte subState = (byte)Integer.parseInt(command[6]);
            byte speed = (byte)Integer.parseInt(command[7]);
            byte frameDelay = (byte)Integer.parseInt(command[8]);
            AnimationTable animations = ResourceCache.getAnimation(command[9]);
            String spriteName = "sprite_" + command[10];
            MoveController mover = ResourceCache.getController(command[11]);
            RingBuffer serial;
            // Slot -1, or a slot holding nothing, gives the sprite no serial.
            if (Integer.parseInt(command[12]) != -1 && this.serialSlots[Integer.parseInt(command[12])] != null) {
                serial = (RingBuffer)this.serialSlots[Integer.parseInt(command[12])];
            } else {
                serial = null;
            }

            byte range = (byte)Integer.parseInt(command[13]);
            Object[] eventData;
            if (Integer.parseInt(command[14]) != -1 && this.serialSlots[Integer.parseInt(command[14])] != null) {
                eventData = (Object[])this.serialSlots[Integer.parseInt(command[14])];
            } else {
                eventData = null;
            }

            // Height defaults to 24 pixels unless a sixteenth column is present and non-null.
            byte spriteHeight = 24;
            if (command.length == 16 && command[15] != null) {
                spriteHeight = (byte)Integer.parseInt(command[15]);
            }

            // The name is recorded in the scene's resourceList, and its grid is registered 16
            // pixels wide by spriteHeight high, before the MapObject is built from it.
            this.scene.resourceList.addElement(spriteName);
            ResourceCache.putSpriteGrid(spriteName, 16, spriteHeight);
            MapObject sprite = new MapObject(id, displayName, col, row, direction, subState, speed, frameDelay, animations, spriteName, mover, serial, range, eventData, spriteHeight);
            // Gives the sprite the current map size and walk layer, so "csprite" must run after
            // the scene is loaded.
            sprite.setMap(this.scene.mapWidth, this.scene.mapRows, this.scene.walkLayer);
            this.scene.addRole(sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Types 0 and 1 centre on the hero's tile in screen pixels, offset plus tile*16+8: offsetX -32
     * and column 5 give -32+88 = 56. They start nothing if no sprite has id 0. Types 2 and 3 start
     * at (0,0), type 4 passes 30, and other types do nothing.
     */
    private void playEffect(int type) {
        if (type == 0 || type == 1) {
            MapObject hero = null;
            if (this.scene != null) {
                hero = this.scene.getSpriteById(0);
            }

            if (hero != null) {
                this.effects.start(type, this.scene.offsetX + hero.tileCol * 16 + 8, this.scene.offsetY + hero.tileRow * 16 + 8);
            }
        }

        if (type == 2 || type == 3) {
            this.effects.start(type, 0, 0);
        }

        if (type == 4) {
            this.effects.start(type, 30, 0);
        }

    }

    /**
     * Columns: 1 mapId, 2 stageLevel, 3 mapdata record, 4 monster count n, then n monster ids from
     * column 5. {"fight","1","2","7","2","10","11"} loads record 7, adds the party, then monsters
     * 10 and 11.
     */
    private void loadBattle(String[] command) {
        this.mapId = Integer.parseInt(command[1]);
        this.stageLevel = Integer.parseInt(command[2]);
        this.battleScene.mapName = this.scene.mapName;
        DataUtil.loadFile("/mapdata", Integer.parseInt(command[3]));
        this.battleScene.loadMap(DataUtil.input);
        // The shared stream is released after use. The next DataUtil.loadFile sets it again.
        DataUtil.input = null;

        BattleUnit member;
        for(int index = 0; index < this.activeMembers.size(); ++index) {
            (member = (BattleUnit)this.activeMembers.elementAt(index)).subList = 0;
            this.battleScene.addUnit(member);
        }

        int monsterCount = Integer.parseInt(command[4]);

        for(int index = 0; index < monsterCount; ++index) {
            this.battleScene.addUnit(new BattleUnit(Integer.parseInt(command[index + 5]), true));
        }

        // Together with runScript returning after "fight", this holds the script for 15 updates
        // after the switch to the battle screen.
        this.waitFrames = 15;
        this.setScreen(3, 0);
    }

    /**
     * Column 1 set to 0 opens buy mode with the item ids listed from column 2 on. Any other value
     * opens sell mode and leaves the goods list as it was.
     */
    private void openShop(String[] command) {
        if (Integer.parseInt(command[1]) == 0) {
            ShopScreen.buyMode = true;
            this.shopScreen.goods.removeAllElements();

            for(int index = 2; index < command.length; ++index) {
                Goods goods;
                (goods = ResourceCache.getItemDef(Integer.parseInt(command[index]))).subList = 2;
                this.shopScreen.goods.addElement(goods);
            }
        } else {
            ShopScreen.buyMode = false;
        }

        this.setScreen(2, 0);
    }

    /**
     * Loads animations, controllers, "/set.prm", the event, property and item tables and system
     * sprites, raising the loading progress from 30 to 65. It then shows the start screen. An
     * exception outside the settings block stops loading and is only printed.
     */
    private void initializeGame() {
        try {
            this.setLoading(true, 30);
            ResourceCache.putAnimation("1*1*1", new AnimationTable("1*1*1"));
            ResourceCache.putAnimation("1*2*2", new AnimationTable("1*2*2"));
            ResourceCache.putAnimation("4*1*1", new AnimationTable("4*1*1"));
            ResourceCache.putAnimation("4*2*2", new AnimationTable("4*2*2"));
            ResourceCache.putAnimation("4*2*3", new AnimationTable("4*2*3"));
            ResourceCache.putAnimation("4*2*4", new AnimationTable("4*2*4"));
            // Keys stored here are the names "csprite" column 11 and "control" look up.
            ResourceCache.putController("still", new MoveController(this));
            ResourceCache.putController("manual", new WalkState(this));
            ResourceCache.putController("auto", new WanderBehavior(this));
            ResourceCache.putController("serial", new SerialBehavior(this));
            this.setLoading(true, 35);

            // Exceptions inside this block are swallowed, so a short or failing settings file
            // leaves the remaining fields at their previous values and loading goes on.
            try {
                DataUtil.loadFile("/set.prm", -1);

                int outer;
                int inner;
                for(outer = 0; outer < 2; ++outer) {
                    // growthTable is filled column by column: rows 1 to 3 for column 0, then for
                    // column 1. Row 0 is not set here.
                    for(inner = 1; inner < 4; ++inner) {
                        DataUtil.growthTable[inner][outer] = DataUtil.input.readUnsignedByte();
                    }
                }

                DataUtil.setupMode = DataUtil.input.readUnsignedByte();
                DataUtil.setupStyle = DataUtil.input.readUnsignedByte();
                // These three bytes are read and discarded to keep the following reads aligned
                // with the file layout.
                DataUtil.input.readUnsignedByte();
                DataUtil.input.readUnsignedByte();
                DataUtil.input.readUnsignedByte();
                DataUtil.setupOption = DataUtil.input.readUnsignedByte();

                for(outer = 0; outer < 5; ++outer) {
                    DataUtil.slotNames[outer] = DataUtil.input.readUTF();
                }

                DataUtil.heroAnimation = null;
                DataUtil.heroAnimation = DataUtil.input.readUTF();

                // Three colour rows of three unsigned bytes each, the same table "setcolor" edits
                // and saves record.
                for(outer = 0; outer < 3; ++outer) {
                    for(inner = 0; inner < 3; ++inner) {
                        DataUtil.colors[outer][inner] = DataUtil.input.readUnsignedByte();
                    }
                }

                DataUtil.gold = DataUtil.input.readInt();
                DataUtil.startBonus = DataUtil.input.readInt();
                DataUtil.startLimit = DataUtil.input.readInt();
                DataUtil.input.readUnsignedByte();
                DataUtil.title = DataUtil.input.readUTF();
                DataUtil.input.readUTF();
                DataUtil.input.readUTF();
                // These two values are the same ones "setbefall" later overwrites.
                DataUtil.encounterSteps[0] = DataUtil.input.readUnsignedByte();
                DataUtil.encounterSteps[1] = DataUtil.input.readUnsignedByte();
                DataUtil.uiMode = DataUtil.input.readUnsignedByte();
                DataUtil.menuX = DataUtil.input.readUnsignedByte();
                DataUtil.menuY = DataUtil.input.readUnsignedByte();
                DataUtil.uiSpacingX = DataUtil.input.readUnsignedByte();
                DataUtil.uiSpacingY = DataUtil.input.readUnsignedByte();
                DataUtil.rowHeight = DataUtil.input.readUnsignedByte();
                DataUtil.infoDelay = DataUtil.input.readUnsignedByte();
                // heroHeight is used by "pcenter" to place the camera's row.
                DataUtil.heroHeight = (byte)DataUtil.input.readUnsignedByte();
                DataUtil.flagB = DataUtil.input.readUnsignedByte() == 1;
                DataUtil.loadingFrames = (byte)DataUtil.input.readUnsignedByte();
                // A loadingFrames value of 0 or below loads no loading icon.
                if (DataUtil.loadingFrames > 0) {
                    ResourceCache.putSpriteFrames("system_18", DataUtil.loadingFrames);
                    DataUtil.loadingIcon = ResourceCache.getSprite("system_18");
                }
            } catch (Exception ignored) {
            }

            DataUtil.input = null;
            DataUtil.loadFile("/event.bin", -1);
            ResourceCache.loadStates(DataUtil.input);
            DataUtil.input = null;
            // Each table is loaded, handed on, released and followed by a gc request before the
            // next file is opened.
            System.gc();
            this.setLoading(true, 40);
            DataUtil.loadFile("/property.bin", -1);
            ResourceCache.loadRecipes(DataUtil.input);
            DataUtil.input = null;
            System.gc();
            this.setLoading(true, 50);
            DataUtil.loadFile("/item.bin", -1);
            ResourceCache.loadItemDefs(DataUtil.input);
            DataUtil.input = null;
            System.gc();
            this.setLoading(true, 60);
            ResourceCache.putSpriteGrid("system_10", 12, 12);
            this.setLoading(true, 65);
            ResourceCache.putSpriteGrid("system_11", 7, 11);
            ResourceCache.putSprite("system_12");
            ResourceCache.putSprite("system_13");
            ResourceCache.putSprite("system_14");
            ResourceCache.putSprite("system_15");
            ResourceCache.putSpriteFrames("system_16", 3);
            ResourceCache.putSprite("system_1");
            ResourceCache.putSprite("system_8");
            ResourceCache.putSprite("system_9");
            ResourceCache.putSpriteFrames("system_5", 11);
            this.setLoading(false, 0);
            // If canvas.ready is already set, the start screen opens in mode 1. Otherwise it opens
            // in mode 0 and ready is set.
            if (this.canvas.ready) {
                this.setScreen(0, 1);
            } else {
                this.setScreen(0, 0);
                this.canvas.ready = true;
            }

        } catch (Exception e) {
            System.out.println("cmdInitialize " + e);
        }
    }

    /**
     * Only the first active member with memberId is used. The search ends at that member even when
     * its commands are full.
     */
    private void applyMagic(int memberId, int magicId) {
        for (int index = 0; index < this.activeMembers.size(); ++index) {
            BattleUnit member;
            if ((member = (BattleUnit)this.activeMembers.elementAt(index)).id == memberId) {
                // The magic id goes into the first entry of the unit's commands holding 0. If every
                // entry is full, or no active member has the id, nothing changes.
                for (int slot = 0; slot < member.commands.length; ++slot) {
                    if (member.commands[slot] == 0) {
                        member.commands[slot] = (short)magicId;
                        return;
                    }
                }

                return;
            }
        }

    }
    /**
     * The fields are read in exactly the order saveGame writes them: colours, active party,
     * reserve party, flags, inventory, money, names, the hero's speed, then position and timer.
     * Changing either method alone breaks existing saves.
     */
    public final boolean loadGame(int recordId) {
        RecordStore store = null;
        try {
            // The false argument makes a missing store throw. The catch below then closes nothing
            // and returns false.
            store = RecordStore.openRecordStore("record", false);
            // recordId is expected to be one of the records 1 to 3 that saveGame creates.
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream input = new DataInputStream(bytes);

            for(int index = 0; index < DataUtil.colors.length; ++index) {
                DataUtil.colors[index][0] = input.readInt();
                DataUtil.colors[index][1] = input.readInt();
                DataUtil.colors[index][2] = input.readInt();
            }

            int activeCount;
            // A count of 0 leaves the current active party unchanged rather than emptying it. The
            // same holds for the reserve count below.
            if ((activeCount = input.readInt()) > 0) {
                System.gc();
                this.activeMembers.removeAllElements();

                for(int index = 0; index < activeCount; ++index) {
                    BattleUnit member;
                    (member = new BattleUnit(input.readInt(), false)).readFrom(input);
                    this.activeMembers.addElement(member);
                }
            }

            int reserveCount;
            if ((reserveCount = input.readInt()) > 0) {
                System.gc();
                this.reserveMembers.removeAllElements();

                for(int index = 0; index < reserveCount; ++index) {
                    BattleUnit member;
                    (member = new BattleUnit(input.readInt(), false)).readFrom(input);
                    this.reserveMembers.addElement(member);
                }
            }

            ResourceCache.loadStateFlags(input);
            ResourceCache.loadInventory(input);
            this.money = input.readInt();
            DataUtil.heroAnimation = null;
            DataUtil.heroAnimation = input.readUTF();
            this.playerSpriteName = input.readUTF();
            this.heroSpeed = input.readByte();
            int sceneId = input.readInt();
            int col = input.readInt();
            int row = input.readInt();
            int facing = input.readInt();
            int spawnTimer = input.readInt();
            bytes.close();
            store.closeRecordStore();
            System.gc();
            // The current screen is deactivated before setScene replaces the map contents.
            if (this.activeScreen != -1) {
                this.screens[this.activeScreen].setState(false, 0);
            }

            // setScene prepends the scene's own commands to the script queue. They run on a later
            // update.
            this.setScene(sceneId, col, row, facing);
            System.gc();
            this.setScreen(4, 0);
            this.scene.encounterTimer = spawnTimer;
            return true;
        } catch (Exception e) {
            try {
                // On failure the store is closed and the encounter timer reset. Values already
                // read, such as colours or party members, stay changed.
                if (store != null) store.closeRecordStore();
            } catch (Exception closing) {
            }
            this.scene.encounterTimer = 0;
            System.out.println("load game=" + e);
            return false;
        }
    }

    /**
     * Returns false when saving is refused or any write fails. force only bypasses saveAllowed;
     * the position check below still applies. Needs a sprite with id 0 on the map.
     */
    public final boolean saveGame(int recordId, boolean force) {
        MapObject hero = this.scene.getSpriteById(0);
        // Saving is allowed only where the scene sets saveAllowed, unless forced. It is refused
        // while the hero stands on any coordinate pair listed in rolePositions.
        if (!this.scene.saveAllowed && !force) {
            return false;
        } else {
            // rolePositions holds flat column/row pairs, so entry i uses elements 2i and 2i+1.
            for(int index = 0; index < this.scene.rolePositions.length / 2; ++index) {
                if (hero.tileCol == this.scene.rolePositions[index * 2] && hero.tileRow == this.scene.rolePositions[index * 2 + 1]) {
                    return false;
                }
            }

            // The whole save is built in memory first, so the record store receives one complete
            // byte array.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("record", true);

                int index;
                BattleUnit member;
                for(index = 0; index < DataUtil.colors.length; ++index) {
                    output.writeInt(DataUtil.colors[index][0]);
                    output.writeInt(DataUtil.colors[index][1]);
                    output.writeInt(DataUtil.colors[index][2]);
                }

                output.writeInt(this.activeMembers.size());

                for(index = 0; index < this.activeMembers.size(); ++index) {
                    output.writeInt((member = (BattleUnit)this.activeMembers.elementAt(index)).id);
                    member.writeTo(output);
                }

                output.writeInt(this.reserveMembers.size());

                for(index = 0; index < this.reserveMembers.size(); ++index) {
                    output.writeInt((member = (BattleUnit)this.reserveMembers.elementAt(index)).id);
                    member.writeTo(output);
                }

                ResourceCache.saveStateFlags(output);
                ResourceCache.saveInventory(output);
                output.writeInt(this.money);
                output.writeUTF(DataUtil.heroAnimation);
                output.writeUTF(this.playerSpriteName);
                output.writeByte(this.heroSpeed);
                output.writeInt(this.scene.sceneId);
                output.writeInt(hero.tileCol);
                output.writeInt(hero.tileRow);
                output.writeInt(hero.facing);
                output.writeInt(this.scene.encounterTimer);
                // 首次存档时创建全部三个存档位
                if (store.getNumRecords() <= 2) {
                    for(index = 1; index < 4; ++index) {
                        if (index == recordId) {
                            // On a new store, record ids are assigned 1, 2, 3 in order. With
                            // recordId 2 the adds are a four-byte placeholder, then the data, then
                            // another placeholder.
                            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                        } else {
                            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                        }
                    }
                } else {
                    // Once the store holds more than two records, the chosen record is overwritten
                    // in place.
                    store.setRecord(recordId, bytes.toByteArray(), 0, bytes.toByteArray().length);
                }

                bytes.close();
                store.closeRecordStore();
                return true;
            } catch (Exception e) {
                try {
                    if (store != null) store.closeRecordStore();
                } catch (Exception closing) {
                }
                return false;
            }
        }
    }
    /**
     * Loads the scene record sceneId and places the hero at (col, row) facing the given direction.
     * The scene's own commands are prepended, so they run before anything else already queued.
     */
    private void setScene(int sceneId, int col, int row, int facing) {
        try {
            this.setLoading(true, 70);
            DataUtil.loadFile("scene", sceneId);
            this.scene.loadScene(DataUtil.input, sceneId, col, row, facing);
            this.spritesPaused = false;
            if (this.scene.sceneObjects != null) {
                this.enqueueCommands(this.scene.sceneObjects, true);
            }

            DataUtil.input = null;
            // Key state is cleared after the new scene loads, as it is after each setScreen.
            DisplayUtil.resetKeys();
            this.setLoading(false, 0);
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            System.out.println("cmdSetScene:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Deactivates the current screen, then activates screen index with mode. Going from the battle
     * screen (3) to the map (4) also starts effect 3.
     */
    public final void setScreen(int index, int mode) {
        if (this.activeScreen != -1) {
            this.screens[this.activeScreen].setState(false, mode);
        }

        System.gc();
        // The loading indicator is shown only for screens whose showLoading flag is set.
        this.setLoading(this.screens[index].showLoading, 70);
        // mode is stored on the screen before setState(true) runs.
        this.screens[index].mode = mode;
        this.screens[index].setState(true, mode);
        if (this.activeScreen == 3 && index == 4) {
            this.playEffect(3);
        }

        this.activeScreen = index;
        DisplayUtil.resetKeys();
        this.setLoading(false, 0);
    }

    /**
     * Sets every active member's HP (stat 3) and MP (stat 5). A value of 0 or more sets it
     * directly. A value of -1 restores it from stat 2 (or 4) at index 3, and other negative values
     * change nothing. A non-negative hp also unhides the member.
     */
    private void setPartyHpMp(int hp, int mp) {
        for (int index = 0; index < this.activeMembers.size(); ++index) {
            BattleUnit member = (BattleUnit)this.activeMembers.elementAt(index);
            if (hp >= 0) {
                member.setStat(3, 0, hp, true);
                if (hp >= 0) {
                    member.hidden = false;
                } else {
                    member.hidden = true;
                }
            }

            if (hp == -1) {
                member.setStat(3, 0, member.getStat(2, 3), true);
                member.hidden = false;
            }

            if (mp >= 0) {
                member.setStat(5, 0, mp, true);
            }

            if (mp == -1) {
                member.setStat(5, 0, member.getStat(4, 3), true);
            }
        }

    }

    /**
     * The name is shown only when a sprite with speakerId exists and the id is not negative. Id -2
     * also passes false for the sixth argument, which "info" uses when it gives an explicit style.
     */
    private void showMessage(int speakerId, String text, String choices, boolean isInfo, int style) {
        MapObject speaker;
        String speakerName;
        if ((speaker = this.scene.getSpriteById(speakerId)) == null) {
            speakerName = null;
        } else {
            speakerName = speakerId >= 0 ? speaker.name : null;
        }

        this.messageBox.open(speakerName, text, choices, isInfo, speakerId != -2, style);
        this.dialogOpen = true;
    }

    /**
     * Uses DataUtil.infoDelay, read from the settings file, as the message style.
     */
    public final void showDialog(int speakerId, String text, String choices, boolean isInfo) {
        this.showMessage(speakerId, text, choices, isInfo, DataUtil.infoDelay);
    }

    /**
     * Runs commands in order until the queue empties. Commands that wait for the player, an effect
     * or a screen change return and leave the rest queued: say, choose, info, fight, backward,
     * sserial, pcenter, init, effect, reset, shop, setwide, delay, and "stage" 0 2. Others
     * continue, and unknown names are ignored.
     */
    private void runScript() {
        while(true){
            if (this.scriptQueue.count < 1) {
                return;
            }

            String[] command;
            // A true "if" falls through and its block runs as normal commands. A false one is
            // skipped to its matching "end".
            if ((command = (String[])this.scriptQueue.poll())[0].equals("if")) {
                int depth = 1;
                if (!this.conditions.evaluate(command[1])) {
                    // 条件不成立时跳到匹配的 end
                    String[] skipped;
                    do {
                        // Nested blocks are counted: for [if c, A, if d, B, end, C, end, D] with c
                        // false, depth goes 1, 2, 1, 0, and D runs next.
                        if ((skipped = (String[])this.scriptQueue.poll())[0].equals("if")) {
                            ++depth;
                        }

                        if (skipped[0].equals("end")) {
                            --depth;
                        }
                    } while(skipped != null && depth != 0);
                    continue;
                }
            }
            // A lone "end", which closes a block whose condition held, does nothing.
            if (command[0].equals("end")) {
                continue;
            }

            this.commandExecuted = true;
            // "halt" drops every queued command.
            if (command[0].equals("halt")) {
                this.scriptQueue.clear();
                return;
            }

            if (!command[0].equals("setbefall") && !command[0].equals("setBefall")) {
                if (!command[0].equals("setAnimation") && !command[0].equals("sanimation")) {
                    if (command[0].equals("say")) {
                        try {
                            this.showDialog(Integer.parseInt(command[1]), command[2], null, false);
                        } catch (Exception e) {
                            System.out.println("say:" + command[1] + " " + command[2]);
                        }

                        return;
                    }

                    if (command[0].equals("choose")) {
                        this.showDialog(Integer.parseInt(command[1]), command[2], command[3], false);
                        return;
                    }

                    if (command[0].equals("info")) {
                        if (command.length <= 2) {
                            this.showDialog(-1, command[1], null, true);
                            return;
                        }

                        this.showMessage(-2, command[1], null, true, Integer.parseInt(command[2]));
                        return;
                    }

                    if (command[0].equals("fight")) {
                        this.loadBattle(command);
                        return;
                    }

                    if (command[0].equals("trigger")) {
                        int triggerId = Integer.parseInt(command[1]);
                        // Trigger 0 empties both party lists first. The trigger's commands from
                        // toggleStateValues then run ahead of the queue.
                        if (triggerId == 0) {
                            this.activeMembers.removeAllElements();
                            this.reserveMembers.removeAllElements();
                        }
                        this.enqueueCommands(ResourceCache.toggleStateValues(triggerId), true);
                    } else if (command[0].equals("cevent")) {
                        // command[2] is split on '/' and ',' into an Object[] kept in the slot for
                        // csprite's column 14.
                        this.serialSlots[Integer.parseInt(command[1])] = DataUtil.split(command[2], '/', ',');
                    } else if (command[0].equals("item")) {
                        ResourceCache.addToInventory(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                    } else if (command[0].equals("money")) {
                        this.money += Integer.parseInt(command[1]);
                    } else if (command[0].equals("backward")) {
                        this.scene.getSpriteById(Integer.parseInt(command[1])).turnBack();
                        return;
                    } else if (command[0].equals("map")) {
                        this.scene.setTile(Integer.parseInt(command[1]), Integer.parseInt(command[2]),
                                Integer.parseInt(command[3]), Integer.parseInt(command[4]));
                    } else if (command[0].equals("cserial")) {
                        // The split result is wrapped in a RingBuffer for csprite's column 12 or
                        // for "sserial".
                        this.serialSlots[Integer.parseInt(command[1])] = new RingBuffer(DataUtil.split(command[2], '/', ','));
                    } else if (command[0].equals("sserial")) {
                        this.scene.getSpriteById(Integer.parseInt(command[1])).setSeries((RingBuffer)this.serialSlots[Integer.parseInt(command[2])]);
                        return;
                    } else if (command[0].equals("scenter")) {
                        // Makes the sprite with the given id the scene's mainRole.
                        this.scene.mainRole = this.scene.getSpriteById(Integer.parseInt(command[1]));
                    } else if (command[0].equals("pcenter")) {
                        int col = Integer.parseInt(command[1]);
                        int row = Integer.parseInt(command[2]);
                        int moveMode = Integer.parseInt(command[3]);
                        // The target column is converted to pixels at the tile centre (col*16+8).
                        // The row uses half of DataUtil.heroHeight instead of 8. With heroHeight 24,
                        // row 2 becomes 2*16+12 = 44.
                        this.scene.scrollTo(col * 16 + 8, row * 16 + DataUtil.heroHeight / 2, moveMode);
                        return;
                    } else if (command[0].equals("csprite")) {
                        this.addSprite(command);
                    } else if (command[0].equals("dsprite")) {
                        this.scene.removeRole(Integer.parseInt(command[1]));
                    } else if (command[0].equals("control")) {
                        this.scene.getSpriteById(Integer.parseInt(command[1])).setMover(ResourceCache.getController(command[2]));
                    } else if (command[0].equals("msprite")) {
                        int spriteId = Integer.parseInt(command[1]);
                        int col = Integer.parseInt(command[2]);
                        int row = Integer.parseInt(command[3]);
                        byte direction = (byte)Integer.parseInt(command[4]);
                        this.scene.getSpriteById(spriteId).teleport(col, row, direction);
                    } else {
                        int memberId;
                        boolean found;
                        if (command[0].equals("aplayer")) {
                            found = false;
                            memberId = Integer.parseInt(command[1]);

                            // Moves the first reserve member with the id into the active list. If
                            // none matches, a new unit with that id joins: id 3 absent from the
                            // reserve appends new BattleUnit(3, false).
                            for(int index = 0; index < this.reserveMembers.size(); ++index) {
                                if (((BattleUnit)this.reserveMembers.elementAt(index)).id == memberId) {
                                    this.activeMembers.addElement(this.reserveMembers.elementAt(index));
                                    this.reserveMembers.removeElementAt(index);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                this.activeMembers.addElement(new BattleUnit(memberId, false));
                            }
                        } else if (command[0].equals("baplayer")) {
                            memberId = Integer.parseInt(command[1]);

                            // Appends the first active member with the id to reserveMembers. The
                            // active list is not changed here.
                            for(int index = 0; index < this.activeMembers.size(); ++index) {
                                if (((BattleUnit)this.activeMembers.elementAt(index)).id == memberId) {
                                    this.reserveMembers.addElement(this.activeMembers.elementAt(index));
                                    break;
                                }
                            }
                        } else if (command[0].equals("dplayer")) {
                            memberId = Integer.parseInt(command[1]);

                            // Removes the first active member with the id; it is not added to the
                            // reserve.
                            for(int index = 0; index < this.activeMembers.size(); ++index) {
                                if (((BattleUnit)this.activeMembers.elementAt(index)).id == memberId) {
                                    this.activeMembers.removeElementAt(index);
                                    break;
                                }
                            }
                        } else if (command[0].equals("bdplayer")) {
                            memberId = Integer.parseInt(command[1]);

                            // Removes the first reserve member with the id.
                            for(int index = 0; index < this.reserveMembers.size(); ++index) {
                                if (((BattleUnit)this.reserveMembers.elementAt(index)).id == memberId) {
                                    this.reserveMembers.removeElementAt(index);
                                    break;
                                }
                            }
                        } else if (command[0].equals("splayer")) {
                            // Both the stored name and the hero's sprite on the map change, and
                            // the name is saved with the game.
                            this.playerSpriteName = "sprite_" + command[1];
                            this.scene.setHeroSprite(this.playerSpriteName);
                        } else if (command[0].equals("state")) {
                            this.setPartyHpMp(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                        } else if (command[0].equals("init")) {
                            this.initializeGame();
                            return;
                        } else if (command[0].equals("stage")) {
                            // Stops the music, then switches to screen column 1 in mode column 2.
                            // Only screen 0 in mode 2 ends the run; other switches continue with
                            // the next command.
                            this.canvas.sound.stopSound(true);
                            this.setScreen(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                            if (Integer.parseInt(command[1]) == 0 && Integer.parseInt(command[2]) == 2) {
                                return;
                            }
                        } else if (command[0].equals("scene")) {
                            // Stops the music before loading. runScript continues, so the scene's
                            // prepended commands run right after.
                            this.canvas.sound.stopSound(true);
                            this.setScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]),
                                    Integer.parseInt(command[3]), Integer.parseInt(command[4]));
                        } else if (command[0].equals("effect")) {
                            this.playEffect(Integer.parseInt(command[1]));
                            return;
                        } else if (command[0].equals("save")) {
                            // The script always saves to record 1 with force set, and "load"
                            // always reads record 1.
                            this.saveGame(1, true);
                        } else if (command[0].equals("load")) {
                            this.loadGame(1);
                        } else if (command[0].equals("reset")) {
                            this.canvas.requestReload();
                            return;
                        } else if (command[0].equals("shop")) {
                            this.openShop(command);
                            return;
                        } else if (command[0].equals("magic")) {
                            this.applyMagic(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                        } else if (command[0].equals("equip")) {
                            // Column 1 is the item id and column 2 the member id. One item is
                            // added to inventory, then equipped. With no matching active member
                            // the inventory is left unchanged.
                            BattleUnit target = null;
                            memberId = Integer.parseInt(command[2]);

                            for(int index = 0; index < this.activeMembers.size(); ++index) {
                                if (((BattleUnit)this.activeMembers.elementAt(index)).id == memberId) {
                                    target = (BattleUnit)this.activeMembers.elementAt(index);
                                    break;
                                }
                            }

                            if (target != null) {
                                ResourceCache.addToInventory(Integer.parseInt(command[1]), 1);
                                target.equip(ResourceCache.getItemDef(Integer.parseInt(command[1])), true);
                            }
                        } else if (command[0].equals("playsound")) {
                            this.canvas.sound.play(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                        } else if (command[0].equals("stopsound")) {
                            this.canvas.sound.stopSound(true);
                        } else if (command[0].equals("setwide")) {
                            // Starts effect 5 with column 1's value. The script returns whether or
                            // not the value is present.
                            if (command[1] != null) {
                                this.effects.start(5, Integer.parseInt(command[1]), 0);
                                return;
                            }
                            return;
                        } else if (command[0].equals("setvar")) {
                            // Stores the index that "msginfo" and "sendmsg" use when given
                            // "%var%".
                            DataUtil.varIndex = (byte)Integer.parseInt(command[1]);
                        } else if (command[0].equals("msginfo")) {
                            int index;
                            // Shows the "SMS-Intro" property for the index unless column 2 is 1
                            // and that entry is already 1. With varIndex 2,
                            // {"msginfo","%var%","1"} and varTable[2] == 1, nothing is shown.
                            if (command[1].equals("%var%")) {
                                index = DataUtil.varIndex;
                            } else {
                                index = Integer.parseInt(command[1]);
                            }

                            String intro;
                            if ((command.length <= 2 || Integer.parseInt(command[2]) != 1 || DataUtil.varTable[index] != 1) && (intro = ((MIDlet)this.canvas.midlet).getAppProperty("SMS-Intro" + index)) != null) {
                                this.enqueueCommands(new String[]{"say", "-1", intro}, true);
                            }
                        } else if (command[0].equals("sendmsg")) {
                            this.smsStatus = 3;
                            int index;
                            if (command[1].equals("%var%")) {
                                index = DataUtil.varIndex;
                            } else {
                                index = Integer.parseInt(command[1]);
                            }

                            // Only an entry still at 0 is verified. Verification sets it to 1 and
                            // marks the data saved, so a later call for that index skips this
                            // block.
                            if (DataUtil.varTable[index] == 0) {
                                String billingCode;
                                if ((billingCode = ((MIDlet)this.canvas.midlet).getAppProperty("SMS-Billing-Code" + index)) == null) {
                                    this.smsStatus = 0;
                                } else {
                                    DataUtil.parseCode(billingCode);
                                    if (DataUtil.verifyCode(DataUtil.stageCode, DataUtil.codeText)) {
                                        DataUtil.varTable[index] = 1;
                                        DataUtil.setSaved(true);
                                        this.smsStatus = 1;
                                    } else {
                                        this.smsStatus = 0;
                                    }
                                }
                            }

                            // When sending fails and column 2 is 0, "reset" is prepended and then
                            // the "say" ahead of it, so the message shows first and the reset
                            // follows: [say, reset, ...].
                            if (this.smsStatus == 0 && Integer.parseInt(command[2]) == 0) {
                                this.enqueueCommands(new String[]{"reset"}, true);
                                String failMessage;
                                if ((failMessage = ((MIDlet)this.canvas.midlet).getAppProperty("SMS-Faile")) == null) {
                                    // Default failure text used when the "SMS-Faile" property is
                                    // absent.
                                    this.enqueueCommands(new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"}, true);
                                } else {
                                    this.enqueueCommands(new String[]{"say", "-1", failMessage}, true);
                                }
                            }
                        } else if (command[0].equals("setSprite")) {
                            // Column 2 non-zero shows the sprite, and 0 hides it.
                            this.scene.setRoleVisible(Integer.parseInt(command[1]), Integer.parseInt(command[2]) != 0);
                        } else if (command[0].equals("setcolor")) {
                            // Column 1 picks the colour row and columns 2-4 give its three
                            // components. The row is saved with the game.
                            DataUtil.colors[Integer.parseInt(command[1])][0] = Integer.parseInt(command[2]);
                            DataUtil.colors[Integer.parseInt(command[1])][1] = Integer.parseInt(command[3]);
                            DataUtil.colors[Integer.parseInt(command[1])][2] = Integer.parseInt(command[4]);
                        } else if (command[0].equals("delay")) {
                            // Holds the script for the given number of updates; see update for the
                            // count.
                            this.waitFrames = Integer.parseInt(command[1]);
                            return;
                        }
                    }
                    continue;
                }

                // The animation key is written into DataUtil.heroAnimation. The hero's animations
                // are changed only when that key exists in the cache.
                DataUtil.heroAnimation = null;
                DataUtil.heroAnimation = command[1];
                AnimationTable animations;
                if ((animations = ResourceCache.getAnimation(DataUtil.heroAnimation)) != null) {
                    this.scene.getSpriteById(0).setAnimations(animations);
                }
                continue;
            }

            // "setbefall" stores two integers into DataUtil.encounterSteps[0] and [1].
            DataUtil.encounterSteps[0] = Integer.parseInt(command[1]);
            DataUtil.encounterSteps[1] = Integer.parseInt(command[2]);
        }
    }

    /**
     * The sound is stopped before the canvas exits.
     */
    public final void exitGame() {
        this.canvas.sound.stopSound(true);
        this.canvas.exit();
    }

    /**
     * Draws on a fixed 240 by 320 clip: visible screens in index order, then effects, then the
     * message box on top.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Layout.font);
        graphics.setClip(0, 0, 240, 320);

        for(int index = 0; index < this.screens.length; ++index) {
            if (this.screens[index] != null && this.screens[index].visible) {
                this.screens[index].paint(graphics);
            }
        }

        this.effects.paint(graphics);
        this.messageBox.draw(graphics);
    }

    public final void resetEncounterTimer() {
        this.scene.updateSpawnTimer();
    }

    /**
     * Forwards to the canvas, which shows or hides the loading indicator at the given progress.
     */
    public final void setLoading(boolean loading, int progress) {
        this.canvas.setLoading(loading, progress);
    }

    /**
     * Only the first call after each script run takes effect: the latch stays set until update
     * clears it before runScript. If the sprite is missing or has no commands, the latch is
     * released at once.
     */
    public final void triggerSpriteAction(int spriteId, int move) {
        if (!this.actionPending) {
            this.actionPending = true;
            MapObject sprite;
            if ((sprite = this.scene.getSpriteById(spriteId)) != null && sprite.commands != null && sprite.commands.length > 0) {
                sprite.queueMove(move);
                return;
            }

            this.actionPending = false;
        }

    }

    /**
     * Per-frame order: counters and money clamp, dialog state, wait countdown, script, pause
     * transitions, visible screens, effects, message box.
     */
    public final void update() {
        ++this.frameCount;
        if (this.money > 999999) {
            this.money = 999999;
        }

        if (this.money < 0) {
            this.money = 0;
        }

        // A dialog holds the script only while busyCount stays above 0. The flag set by
        // showMessage is replaced here each update.
        this.dialogOpen = this.busyCount > 0;
        if (this.waitFrames > 0) {
            --this.waitFrames;
        }

        // A "delay 10" during one update lowers waitFrames to 0 on the tenth update after it, and
        // the script resumes on that same update.
        if (!this.dialogOpen && this.waitFrames == 0 && this.scriptQueue.count > 0) {
            this.actionPending = false;
            this.runScript();
        }

        // The pause state is applied to the sprites only on transitions, with spritesPaused
        // recording which side was last applied.
        if (this.pauseState > 0 && !this.spritesPaused) {
            this.scene.setRolesMovable(false);
            this.spritesPaused = true;
        }

        if (this.pauseState == 0 && this.spritesPaused) {
            this.scene.setRolesMovable(true);
            this.spritesPaused = false;
        }

        for(int index = 0; index < this.screens.length; ++index) {
            if (this.screens[index] != null && this.screens[index].visible) {
                this.screens[index].update();
            }
        }

        this.effects.update();
        this.messageBox.update();
        if (this.frameCount >= 150) {
            this.frameCount = 0;
        }

    }

    /**
     * Party members kept out of the active list. It is created in the constructor and saved after
     * activeMembers.
     */
    public Vector reserveMembers;
}
