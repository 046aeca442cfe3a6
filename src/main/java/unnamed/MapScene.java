/*
 * Runs the map screen. loadScene reads a scene record and, through readMapStream, the tile, upper
 * and walk layers plus tile animations; it then builds the encounter table, events, objects, the
 * roles and finally the main role, and brings the sprite cache in line with the names the scene
 * needs. update advances tile animations, moves the view either toward a scrollTo target or onto
 * the main role, and updates every role. paint draws the base layer into one of two offscreen
 * buffers, reusing the previous frame where it can, then draws animated tiles, roles sorted by y,
 * the upper layer and optional letterbox bars straight to the screen. setActive(true) must run
 * before paint or setTile, because both use the buffers.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Screen {

    /**
     * Null until setActive(true) creates two 240x320 images; paint and setTile assume they
     * exist.
     */
    public Image[] bufferImages;
    public Graphics[] bufferGraphics;
    /**
     * Buffer that paint fills this frame; the other buffer holds the previous frame and is the
     * source for the shifted copy.
     */
    private int bufferIndex;
    /**
     * Read from the map data; a value above 2 means an upper layer follows the base layer.
     */
    public int layerCount;  // 层数
    public String mapName = "";
    /**
     * Passed through setMap to each role built in loadScene; setTile writes to it for any layer
     * other than 0 and 1.
     */
    public byte[] walkLayer; //是否移动
    /**
     * Screen position of the map's top-left pixel. scrollBy keeps it between 240 minus the map
     * width and 0, or centres small maps, so on large maps it is zero or negative.
     */
    public int offsetX, offsetY; //当前图像偏移的值
    public int mapWidth, mapRows; //地图宽度高度
    /**
     * One byte per tile, row-major (index col + row*mapWidth). Positive values are tile frames
     * drawn into the buffer, negative values select animation slot -value in tileAnimMap, and 0
     * draws nothing.
     */
    public byte[] tileData;
    public byte[] upperTileData;
    /**
     * Slot k+1 holds the current tile frame of animation k and is refreshed by update; slot 0 is
     * never written.
     */
    public byte[] tileAnimMap;
    /**
     * One byte array per animation: element 0 is updates per frame, and the rest are the frames in
     * order.
     */
    private Vector tileAnimList;
    /**
     * Sprite names this scene has registered with ResourceCache; loadScene drops those that the
     * new scene no longer names.
     */
    public Vector resourceList;
    public Vector roleList;
    /**
     * While this is set, each update keeps the view on this role; scrollTo clears it.
     */
    public MapObject mainRole;
    /**
     * Maximum pixels per update on the longer axis during a scrollTo move; 0 or less jumps
     * straight to the target.
     */
    private int scrollSpeed;
    /**
     * Map pixel point that a scrollTo move brings to the screen centre.
     */
    private int targetX, targetY;
    /**
     * Distances from the last step. An unchanged distance means scrollBy's clamping stopped the
     * view, and that ends the scroll.
     */
    private int prevDistanceX, prevDistanceY;
    /**
     * Offsets before the last scrollBy or paint; paint shifts the previous buffer by the
     * difference.
     */
    private int prevOffsetX, prevOffsetY;
    public Object[] sceneObjects;
    private Object[] mapEvent;
    public boolean saveAllowed;
    public boolean letterbox;
    public boolean needToRepaintMap;
    /**
     * Update ticks counted for tile animation; advanced only while tileAnimMap exists.
     */
    private int spriteCount;
    /**
     * Visible tile range, start inclusive and end exclusive, recomputed each paint; drawBack and
     * drawAnimatedTiles use it, and paint passes it to drawFill.
     */
    private int paintLeft, paintRight, paintTop, paintBottom; //图像剪切的范围
    private Vector drawOrder;
    private boolean scrolling;
    public int sceneId;
    /**
     * Cumulative encounter weights built in loadScene, one per monster pair in encounters.
     */
    private byte[] encounterTable;
    /**
     * Element 0 goes into each fight command as it is; after it come pairs of monster id and
     * weight.
     */
    public short[] encounters;
    /**
     * Column and row of each role read by loadScene, two shorts per role, main role excluded.
     */
    public short[] rolePositions;
    /**
     * Calls of checkEncounter left before the next fight; set by updateSpawnTimer.
     */
    public int encounterTimer;

    public MapScene(GameEngine gameEngine) {
        super(gameEngine);
        letterbox = false;
        tileAnimList = new Vector();
        resourceList = new Vector();
        roleList = new Vector();
        drawOrder = new Vector();
        bufferImages = null;
        bufferGraphics = null;
        // Forces the first paint to draw the whole base layer, since there is no previous frame to
        // shift.
        needToRepaintMap = true;
        bufferIndex = 0;
    }

    public final void addRole(MapObject role) {
        if (role == null) {
            return;
        }

        // Duplicates are skipped, so a role is updated and drawn once per frame.
        if (roleList.indexOf(role) < 0) {
            roleList.addElement(role);
        }
    }

    /**
     * Scrolls toward the target in steps of at most scrollSpeed pixels along the longer axis, with
     * the other axis scaled to match. Returns true once the view arrives or stops moving.
     */
    private boolean scrollTowardTarget() {
        // Distance needed to put the target at screen centre (120,160). Example: offsetX -50 and
        // targetX 300 give 120+50-300 = -130.
        int distanceX = 120 - this.offsetX - targetX;
        int distanceY = 160 - this.offsetY - targetY;
        if (scrollSpeed > 0) {
            // Stopping when the distance matches the previous step covers a target the view cannot
            // reach: scrollBy clamps at the map edges, and the distance then stays the same.
            if ((this.prevDistanceX == distanceX && this.prevDistanceY == distanceY)
                    || (distanceX == 0 && distanceY == 0)) {
                return true;
            }

            int stepX;
            int stepY;
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                // Example: distances -130 and 40 with speed 8 give stepX -8 and stepY 40*-8/-130 =
                // 2, since integer division drops the fraction.
                stepX = Math.abs(distanceX) > scrollSpeed ? DataUtil.sign(distanceX) * scrollSpeed : distanceX;
                // distanceX cannot be zero here, because |distanceX| >= |distanceY| and both zero
                // returned above.
                stepY = distanceY * stepX / distanceX;
            } else {
                stepY = Math.abs(distanceY) > scrollSpeed ? DataUtil.sign(distanceY) * scrollSpeed : distanceY;
                stepX = distanceX * stepY / distanceY;
            }
            //
            this.scrollBy(stepX, stepY);
            this.prevDistanceX = distanceX;
            this.prevDistanceY = distanceY;
            //
            return false;
        }
        // With no positive speed, the view jumps to the target in one call, subject to edge
        // clamping.
        this.scrollBy(distanceX, distanceY);
        return true;
    }

    private void centerOnMainRole() {
        // Centres on the middle of the main role: 8 is half a 16-pixel tile across, and the hero
        // height is halved for the vertical. Example: offsetX 0 and pixelX 200 give 120-0-200-8 =
        // -88.
        int distanceX = 120 - this.offsetX - mainRole.pixelX - 8;
        int distanceY = 160 - this.offsetY - mainRole.pixelY - DataUtil.heroHeight / 2;
        this.scrollBy(distanceX, distanceY);
    }

    public final void checkEncounter() {
        if (encounters == null) {
            return;
        }
        // Post-decrement: a timer of 2 lets three calls return (seeing 2, 1 and 0), and the fourth
        // call starts a fight.
        if (encounterTimer-- >= 0) {
            return;
        }
        // Rearmed before the fight is queued, so the next encounter needs a fresh countdown.
        updateSpawnTimer();
        //
        int roll = DataUtil.randomInt(3);
        int count = roll + 1;
        // Command layout: fight, 1, 1, encounters[0], the monster count, then one monster id per
        // monster.
        String[] command = new String[count + 5];
        command[0] = "fight";
        command[1] = "1";
        command[2] = "1";
        command[3] = String.valueOf(encounters[0]);
        command[4] = String.valueOf(count);
        for (int k = 0; k < count; k++) {
            //根据几率分配每个怪在遇怪表
            int weight = DataUtil.randomInt(120 - count * 20);
            for (int m = 0; m < encounterTable.length; m++) {
                if (weight < encounterTable[m]) {
                    command[k + 5] = String.valueOf(encounters[m * 2 + 1]);
                    break;
                }
            }
        }
        DisplayUtil.resetKeys();
        game.enqueueCommands(command, false);
    }

    public final Object[] checkEvent(int x, int y) {
        if (mapEvent != null) {
            for (int k = 0; k < mapEvent.length; k++) {
                // The first event table in stored order that has commands for the tile wins.
                Object[] commands = ((PairTable) mapEvent[k]).find(x, y);
                if (commands != null) {
                    return commands;
                }
            }
        }
        return null;
    }

    /**
     * Draws straight to the given graphics every frame, because animated frames change and are
     * never kept in the offscreen buffer.
     */
    private void drawAnimatedTiles(Graphics g, Sprite spr, byte[] data) {
        int left = this.paintLeft * 16;
        int y = this.offsetY + this.paintTop * 16;
        for (int j = this.paintTop; j < paintBottom; j++) {
            int x = this.offsetX + left;
            int rowStart = j * mapWidth;
            for (int k = this.paintLeft; k < paintRight; k++) {
                int tile = data[rowStart + k];

                // Negative tiles map to animation slot -tile; tile -1 uses slot 1, the frame of
                // animation 0.
                if (tile < 0 && tileAnimMap != null) {
                    spr.drawTile(g, tileAnimMap[-tile],
                            x, y);
                }
                x += 16;
            }
            y += 16;
        }
    }

    /**
     * layer 0 draws positive tiles. Any other layer draws positive tiles and animated tiles. With
     * layer 0 each positive tile is drawn twice.
     */
    private void drawBack(Graphics g, Sprite spr, byte[] data, int layer) {
        // Starts at the pixel of the first visible tile: map column paintLeft times 16, plus the
        // view offset.
        int left = this.paintLeft * 16;
        int y = this.offsetY + this.paintTop * 16;
        for (int j = this.paintTop; j < paintBottom; j++) {
            int x = this.offsetX + left;
            int rowStart = j * mapWidth;
            for (int k = this.paintLeft; k < paintRight; k++) {
                int tile = data[rowStart + k];
                //
                if (tile > 0) {
                    spr.drawTile(g, tile, x, y);
                }
                if (layer == 0) {
                    if (tile > 0) {
                        spr.drawTile(g, tile, x, y);
                    }
                } else {
                    if (tile < 0 && tileAnimMap != null) {
                        spr.drawTile(g, tileAnimMap[-tile], x, y);
                    }
                }
                x += 16;
            }
            y += 16;
        }
    }

    // flag: fill row m between columns j..k, otherwise fill column m between rows j..k
    private void drawFill(Graphics g, Sprite spr, boolean flag, int j, int k, int m) {
        // Pixel offset of the fixed row or column. Only positive base-layer tiles are drawn, over
        // the strip that paint exposed by shifting.
        int n = m * 16;
        int tile = 0;
        for (int i = j; i < k; i++) {
            if (flag) {
                tile = tileData[m * mapWidth + i];
                if (tile > 0) {
                    spr.drawTile(g,
                            tile, this.offsetX + i * 16, this.offsetY + n);
                }
            } else {
                tile = tileData[i * mapWidth + m];
                if (tile > 0) {
                    spr.drawTile(g, tile,
                            this.offsetX + n, this.offsetY + i * 16);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        int dx, dy;
        try {
            Sprite sprite = ResourceCache.getSprite(this.mapName);
            // Buffers alternate: this frame fills bufferGraphics[bufferIndex] and reads the other
            // buffer, drawn last frame, through nextIndex.
            int nextIndex = (bufferIndex + 1) % bufferGraphics.length;
            Graphics buffer = bufferGraphics[bufferIndex];

            // The black fill shows wherever a map smaller than the screen does not reach.
            buffer.setClip(0, 0, 240, 320);
            buffer.setColor(0x000000);
            buffer.fillRect(0, 0, 240, 320);

            // Visible range: columns from -offsetX/16 and rows from -offsetY/16, clamped to the
            // map.
            if (sprite != null) {
                //Draw MapPicture
                paintLeft = (0 - this.offsetX) / 16;
                if (paintLeft < 0) {
                    paintLeft = 0;
                }

                // Example: mapWidth 40 and offsetX -100 give paintLeft 6 and paintRight 40 -
                // (34*16-240)/16 + 1 = 40 - 19 + 1 = 22. Columns 6 to 21 then cover map pixels 100
                // to 339.
                paintRight = (mapWidth - ((mapWidth - paintLeft) * 16 - 240) / 16) + 1;
                if (paintRight > mapWidth) {
                    paintRight = mapWidth;
                }

                paintTop = (0 - this.offsetY) / 16;
                if (paintTop < 0) {
                    paintTop = 0;
                }

                // Same calculation for rows, with the 320-pixel screen height.
                paintBottom = (mapRows - ((mapRows - paintTop) * 16 - 320) / 16) + 1;
                if (paintBottom > mapRows) {
                    paintBottom = mapRows;
                }

                // Shifting redraws only two tile strips per side, so a move of more than 16 pixels
                // on either axis needs a full redraw.
                if (Math.abs(prevOffsetX - this.offsetX) > 16 || Math.abs(prevOffsetY - this.offsetY) > 16) {
                    needToRepaintMap = true;
                }
                //
                if (needToRepaintMap) {
                    // A full redraw puts only the positive base tiles into the buffer.
                    drawBack(buffer, sprite, tileData, 0);
                    needToRepaintMap = false;
                } else {
                    //往back填补上一次的空隙
                    dx = this.offsetX - prevOffsetX;
                    dy = this.offsetY - prevOffsetY;
                    // Copies last frame's buffer moved by the scroll, then redraws the two strips
                    // on the side it uncovered. When offsetX drops, the map slides left and new
                    // columns appear at paintRight-1 and paintRight-2.
                    buffer.drawImage(bufferImages[nextIndex], dx, dy, Graphics.TOP | Graphics.LEFT);
                    if (dx < 0) {
                        drawFill(buffer, sprite, false, paintTop, paintBottom, paintRight - 1);
                        drawFill(buffer, sprite, false, paintTop, paintBottom, paintRight - 2);
                    }
                    if (dx > 0) {
                        drawFill(buffer, sprite, false, paintTop, paintBottom, paintLeft);
                        drawFill(buffer, sprite, false, paintTop, paintBottom, paintLeft + 1);
                    }
                    if (dy < 0) {
                        drawFill(buffer, sprite, true, paintLeft, paintRight, paintBottom - 1);
                        drawFill(buffer, sprite, true, paintLeft, paintRight, paintBottom - 2);
                    }
                    if (dy > 0) {
                        drawFill(buffer, sprite, true, paintLeft, paintRight, paintTop);
                        drawFill(buffer, sprite, true, paintLeft, paintRight, paintTop + 1);
                    }
                }
                //
                prevOffsetX = this.offsetX;
                prevOffsetY = this.offsetY;
            }
            //
            synchronized (bufferImages) {
                // The buffer holds only the static base layer. Everything after this goes straight
                // onto g each frame, which keeps the buffer reusable for the next shift.
                g.drawImage(bufferImages[bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            //第一层地图绘制
            drawAnimatedTiles(g, sprite, tileData);

            // 角色处理
            int k = 0;
            // drawOrder is rebuilt each frame from on-screen roles only.
            drawOrder.removeAllElements();
            for (int j = 0; j < roleList.size(); j++) {
                MapObject role = (MapObject) roleList.elementAt(j);
                k = role.spriteHeight;
                dx = this.offsetX + role.pixelX;
                dy = this.offsetY + role.pixelY;
                // A role is kept if any part of it can show: x within (-16, 240) and y within
                // (-spriteHeight, 320).
                if (!(dx > -16 && dx < 240 && dy > -k && dy < 320)) {
                    continue;
                }
                // sort by drawY
                k = 0;
                // Insertion by pixelY: a role goes after all roles with equal or smaller y, so
                // lower roles draw over higher ones and ties keep roleList order.
                while (k < drawOrder.size()) {
                    MapObject other = (MapObject) drawOrder.elementAt(k);
                    if (other.pixelY <= role.pixelY) {
                        k++;
                        continue;
                    }
                    break;
                }
                drawOrder.insertElementAt(role, k);
            }

            for (int j = 0; j < drawOrder.size(); j++) {
                ((MapObject) drawOrder.elementAt(j)).draw(g, this.offsetX, this.offsetY);
            }
            //画第二层
            if (this.upperTileData != null) {
                // The upper layer comes after the roles so it covers them; layer 1 also draws its
                // animated tiles.
                this.drawBack(g, sprite, this.upperTileData, 1);
            }
            g.setClip(0, 0, 240, 320);
            // Bars 64 pixels tall cover the top and bottom, leaving a band from y 64 to 256.
            if (this.letterbox) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 64);
                g.fillRect(0, 256, 240, 64);
            }
            // The swap runs only when no exception was thrown. Any exception, such as painting
            // before setActive(true), ends the frame silently.
            bufferIndex = nextIndex;
        } catch (final Exception _ex) {
        }
    }

    /**
     * Splitting the event text with '$' and '#' gives entries whose first string holds the points
     * and whose second holds the commands. Points split with '/' and ',' into x,y pairs stored as
     * two shorts; commands split with ';' and ' '. Each entry becomes a PairTable, and null or
     * empty text gives null. A bad number makes Integer.parseInt throw into the caller.
     */
    private static Object[] parseEvent(DataInputStream dis) {
        String text = DataUtil.readString(dis);
        if (text != null && text.length() > 0) {
            Object[] entries = DataUtil.split(text, '$', '#');
            Object[] tables = new Object[entries.length];
            for (int i = 0; i < entries.length; i++) {
                Object[] points = DataUtil.split(((String[]) entries[i])[0], '/', ',');
                Object[] keys = new Object[points.length];
                for (int k = 0; k < points.length; k++) {
                    String[] point = (String[]) points[k];
                    short[] pair = new short[2];
                    pair[0] = (short) Integer.parseInt(point[0]);
                    pair[1] = (short) Integer.parseInt(point[1]);
                    keys[k] = pair;
                }
                Object[] commands = DataUtil.split(((String[]) entries[i])[1], ';', ' ');
                tables[i] = new PairTable(keys, commands);
            }
            return tables;
        }
        //
        return null;
    }

    public final void setRolesMovable(boolean flag) {
        for (int i = 0; i < this.roleList.size(); i++) {
            MapObject role = (MapObject) this.roleList.elementAt(i);
            role.canMove = flag;
        }
    }

    public final MapObject getSpriteById(int id) {
        MapObject found = null;
        if (this.roleList != null) {
            for (int i = 0; i < this.roleList.size(); i++) {
                MapObject role = (MapObject) this.roleList.elementAt(i);
                if (role.id == id) {
                    found = role;
                    break;
                }
            }
        }
        return found;
    }

    //load map data
    private void readMapStream(DataInputStream dis) {
        // Stream layout: int width, int rows, byte layer count, width*rows bytes of base tiles,
        // the same again for the upper layer only when the count is above 2, then the walk layer.
        // After that come a byte animation count and, per animation, a byte n followed by n+1
        // bytes.
        try {
            mapWidth = dis.readInt();
            mapRows = dis.readInt();
            //
            layerCount = dis.readByte();
            //
            int size = mapWidth * mapRows;
            this.tileData = new byte[size];
            dis.readFully(tileData, 0, size); //[0] 
            if (layerCount > 2) {
                this.upperTileData = new byte[size];
                dis.readFully(upperTileData, 0, size); //[1]  
            }
            walkLayer = new byte[size];
            dis.readFully(walkLayer, 0, size); //[2] 
            // animated tiles
            int animCount = dis.readByte();
            if (animCount > 0) {
                tileAnimList.removeAllElements();
                // One extra slot, because tiles refer to animations as -1 and below, so slot 0
                // stays unused.
                tileAnimMap = new byte[animCount + 1];
                for (int k = 0; k < animCount; k++) {
                    byte[] frames = new byte[dis.readByte() + 1];
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = dis.readByte();
                    }
                    tileAnimList.addElement(frames);
                }
            }

            // Any read failure skips the rest, including close, and leaves the fields filled only
            // as far as reading got.
            dis.close();
            System.gc();
        } catch (final Exception e) {
        }
    }

    /**
     * Clears the old scene, then reads, in order: map picture id, map data id, encounter table,
     * save flag, events, objects, roles. Finally it adds the main role and refreshes the cache.
     */
    public final void loadScene(DataInputStream dis, int mapIndex, int x, int y, int dir) {
        try {
            // remove the old roles and tile animations
            if (roleList != null) {
                roleList.removeAllElements();
            }
            if (tileAnimList != null) {
                tileAnimList.removeAllElements();
            }
            // remove map event
            if (this.mapEvent != null) {
                sceneObjects = null;
                mapEvent = null;
            }
            // Old layers are dropped before reading, so they can be collected before the new
            // arrays are allocated.
            walkLayer = null;
            upperTileData = null;
            tileData = null;
            System.gc();
            //
            this.sceneId = mapIndex;
            // Collects every sprite name the new scene needs, starting with the map picture named
            // from the next unsigned short.
            Vector spriteNames = new Vector();
            //Create Map Sprite
            mapName = "mappic_" + dis.readUnsignedShort();
            spriteNames.addElement(this.mapName);
            //
            DataUtil.loadFile("/mapdata", dis.readUnsignedShort());
            // loadFile leaves the map data in DataUtil.input, which is cleared once it has been
            // read.
            readMapStream(DataUtil.input);
            DataUtil.input = null;

            // 战斗地模图数据
            this.encounters = DataUtil.readShortArray(dis);
            //
            if (this.encounters != null) {
                // Pairs after a leading value in encounters (weight at odd+1, monster id at
                // odd index) become cumulative byte totals. For example, weights 30, 50, 20 give
                // 30, 80, 100. Totals above 127 wrap as bytes.
                this.encounterTable = new byte[this.encounters.length / 2];
                int v = 0;
                for (int k = 0; k < this.encounters.length / 2; k++) {
                    encounterTable[k] = (byte) (v + this.encounters[k * 2 + 2]);
                    v = encounterTable[k];
                }
            }
            this.saveAllowed = dis.readBoolean();
            // 事件
            this.mapEvent = parseEvent(dis);
            this.sceneObjects = DataUtil.readObjects(dis);
            int roleCount;
            MapObject role;

            //Create Role
            roleCount = dis.readInt();
            String roleName = "";
            // Role record order: id byte, name, column, row, direction, sub state, speed, frame
            // delay, animation name, sprite name, controller name, queue, range, commands, height.
            this.rolePositions = new short[roleCount * 2];
            for (int j = 0; j < roleCount; j++) {
                byte id = dis.readByte();
                String name = DataUtil.readString(dis);
                short col = dis.readShort();
                short row = dis.readShort();
                rolePositions[j * 2] = col;
                rolePositions[j * 2 + 1] = row;
                byte direction = dis.readByte();
                byte subState = dis.readByte();
                byte speed = dis.readByte();
                byte frameDelay = dis.readByte();

                String animationName = DataUtil.readString(dis);
                AnimationTable anim = ResourceCache.getAnimation(animationName);
                // sprite name
                roleName = "sprite_" + DataUtil.readString(dis);
                spriteNames.addElement(roleName);

                String controllerName = DataUtil.readString(dis);
                MoveController controller = ResourceCache.getController(controllerName);

                RingBuffer series = DataUtil.readQueue(dis);
                byte range = dis.readByte();
                Object[] commands = DataUtil.readObjects(dis);
                byte height = (byte) dis.readUnsignedByte();
                role = new MapObject(id, name, col, row, direction,
                        subState, speed, frameDelay,
                        anim, roleName, controller, series, range, commands, height);
                // init
                role.setMap(mapWidth, mapRows, walkLayer);
                // Each role gets the walk layer through setMap before it joins the list.
                roleList.addElement(role);
            }
            //Create Main Role
            spriteNames.addElement(game.playerSpriteName);
            // Main role: id 0, named after the first active member, at the given tile and
            // direction, with the manual controller, frame delay 2 and the hero height.
            role = new MapObject(0, ((BattleUnit) game.activeMembers.elementAt(0)).name,
                    x, y, (byte) dir, (byte) 0, game.heroSpeed, (byte) 2,
                    ResourceCache.getAnimation(DataUtil.heroAnimation),
                    game.playerSpriteName, ResourceCache.getController("manual"),
                    null, (byte) 0, null, DataUtil.heroHeight);
            // init
            role.setMap(mapWidth, mapRows, walkLayer);
            roleList.addElement(role);
            // Setting mainRole makes update keep the view on it, and centerOnMainRole places the
            // view at once.
            mainRole = role;

            //
            centerOnMainRole();
            dis.close();
            // 移除原来角色对象
            for (int j = 0; j < resourceList.size(); j++) {
                // Sprites of the old scene missing from the new name list are removed from the
                // cache; j-- makes the loop check the element that slides into the removed slot.
                if (spriteNames.indexOf(resourceList.elementAt(j)) == -1) {
                    ResourceCache.removeSprite((String) resourceList.elementAt(j));
                    resourceList.removeElementAt(j--);
                }
            }
            //
            System.gc();
            //
            for (int j = 0; j < spriteNames.size(); j++) {
                String str = (String) spriteNames.elementAt(j);
                // Map pictures are cut into 16x16 tiles; role sprites are cut 16 wide by their own
                // height below.
                if (str.indexOf("mappic") > -1) {
                    ResourceCache.putSpriteGrid(str, 16, 16); //图片 切分尺寸
                }
                // resourceList gains each name only once.
                if (resourceList.indexOf(str) == -1) {
                    resourceList.addElement(str);
                }
            }

            for (int m = 0; m < roleList.size(); m++) {
                role = (MapObject) roleList.elementAt(m);
                ResourceCache.putSpriteGrid(role.spriteName, 16, role.spriteHeight); //角色
            }
            //
            updateSpawnTimer();
            //
            needToRepaintMap = true;
            // Restarting at buffer 0, clearing it and setting the repaint flag means the next
            // paint builds the frame from scratch.
            bufferIndex = 0;
            if (bufferGraphics != null) {
                bufferGraphics[bufferIndex].setColor(0x000000);
                bufferGraphics[bufferIndex].setClip(0, 0, 240, 320);
                bufferGraphics[bufferIndex].fillRect(0, 0, 240, 320);
            }
            //
        } catch (final Exception e) {
            System.out.println("loadScene:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a scroll is running. Clearing mainRole stops the view from following the hero,
     * and busyCount stays raised until update ends the scroll. Following resumes only once
     * something sets mainRole again, such as loadScene.
     */
    public final void scrollTo(int x, int y, int steps) {
        if (!scrolling) {
            this.targetX = x;
            this.targetY = y;
            this.scrollSpeed = steps;
            //
            this.mainRole = null;
            this.scrolling = true;
            //
            game.busyCount++;
        }
    }

    /**
     * Records the old offset so paint can shift the buffer. Maps no wider than 240 pixels are
     * centred, so 10 columns (160 pixels) give offsetX 40; wider maps clamp offsetX between 240
     * minus the width and 0. Height works the same way with 320.
     */
    private void scrollBy(int x, int y) {
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;

        int mapPixelWidth = this.mapWidth * 16;
        if (mapPixelWidth <= 240) {
            this.offsetX = (240 - mapPixelWidth) / 2;
        } else {
            this.offsetX += x;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
            if (this.offsetX + mapPixelWidth < 240) {
                this.offsetX = 240 - mapPixelWidth;
            }
        }

        int mapPixelHeight = this.mapRows * 16;
        if (mapPixelHeight <= 320) {
            this.offsetY = (320 - mapPixelHeight) / 2;
        } else {
            this.offsetY += y;
            if (this.offsetY > 0) {
                this.offsetY = 0;
            }
            if (this.offsetY + mapPixelHeight < 320) {
                this.offsetY = 320 - mapPixelHeight;
            }
        }


    }

    /**
     * index is a role id, not a list position; restoreTile runs before the role leaves the list.
     */
    public final void removeRole(int index) {
        MapObject role = getSpriteById(index);
        if (role != null) {
            role.restoreTile();
            roleList.removeElementAt(roleList.indexOf(role));
        }
    }
    public final void updateSpawnTimer() {
        // Next encounter comes after encounterSteps[1] plus a random part below encounterSteps[0]
        // calls of checkEncounter.
        encounterTimer = DataUtil.randomInt(DataUtil.encounterSteps[0]) + DataUtil.encounterSteps[1];
    }
    
    public final void  setActive(boolean enable)
    {
        // Buffers are made once and kept; later calls, including false, change nothing.
        if (enable && bufferImages ==null)
        {
            bufferImages = new Image[2];
            bufferImages[0] = Image.createImage(240,320);
            bufferImages[1] = Image.createImage(240,320);

            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = bufferImages[0].getGraphics();
            bufferGraphics[1] = bufferImages[1].getGraphics();
        }
    }

    /**
     * Writes index toX + toY*mapWidth. Layer 0 also draws positive ids on the current buffer,
     * layer 1 writes the upper layer, and any other layer writes the walk layer. The repaint flag
     * makes the next paint redraw the whole base layer from the data.
     */
    public final void setTile(int layer, int toX, int toY, int id) {
        byte[] tiles = null;
        switch (layer) {
            case 0:
                tiles = this.tileData;
                if (id > 0) {
                    int drawX = this.offsetX + (toX + 1) * 16;
                    int drawY = this.offsetY + (toY + 1) * 16;
                    ResourceCache.getSprite(this.mapName).drawTile(this.bufferGraphics[this.bufferIndex], id,
                            drawX, drawY);
                }
                break;
            case 1:
                tiles = this.upperTileData;
                break;
            default:
                tiles = this.walkLayer;
                break;
        }
        tiles[toX + toY * this.mapWidth] = (byte) id;
        //
        this.needToRepaintMap = true;
    }

    public final void setHeroSprite(String spriteName) {
        MapObject hero = getSpriteById(0);
        if (hero != null) {
            hero.spriteName = spriteName;
            // Registers the sprite grid only for names the scene does not hold yet.
            if (this.resourceList.indexOf(spriteName) == -1) {
                ResourceCache.putSpriteGrid(spriteName, 16, hero.spriteHeight); //图片 切分尺寸
                this.resourceList.addElement(spriteName);
            }
        }
    }

    public final void setRoleVisible(int index, boolean flag) {
        MapObject role = getSpriteById(index);
        role.visible = flag;
    }

    public final void update() {
        // map anim
        if (tileAnimMap != null) {
            byte[] frames;
            // Example: frames {4, 10, 11, 12} with spriteCount 9 give 9/4 % 3 + 1 = 3, which is
            // frame 12.
            for (int k = 0; k < tileAnimList.size(); k++) {
                frames = (byte[]) tileAnimList.elementAt(k);
                // frames[0] is ticks per frame. Example: a frame length of 4 with 3 frames
                // shows each frame for 4 updates.
                tileAnimMap[k + 1] = frames[spriteCount / frames[0]
                        % (frames.length - 1) + 1];
            }
            spriteCount++;
        }
        
        // scroll the view
        if (this.scrolling) {
            // A scroll takes priority over following; when it finishes, busyCount drops back.
            if (this.scrollTowardTarget()) {
                this.scrolling = false;
                game.busyCount--;
            }
        } else if (this.mainRole != null) {
            this.centerOnMainRole();
        }

        // update MapObject animation
        if (roleList != null) {
            for (int j = 0; j < roleList.size(); j++) {
                ((MapObject) roleList.elementAt(j)).update();
            }
        }
    }
}
