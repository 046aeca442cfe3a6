package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map scene on a 240x320 screen with 16-pixel tiles. Two back buffers alternate each frame so
 * the previous frame can be shifted and reused when the view scrolls.
 */
public final class MapScene extends Screen {

    /**
     * Null until setActive(true) creates two 240x320 images; paint and setTile assume they
     * exist.
     */
    public Image[] bufferImages;
    public Graphics[] bufferGraphics;
    private int bufferIndex;
    public int layerCount;  // 层数
    public String mapName = "";
    public byte[] walkLayer; //是否移动
    /**
     * Screen position of the map's top-left pixel. Kept at 0 or below on any axis where the map is
     * wider or taller than the screen.
     */
    public int offsetX, offsetY; //当前图像偏移的值
    public int mapWidth, mapRows; //地图宽度高度
    public byte[] tileData;
    public byte[] upperTileData;
    /**
     * Entry 0 is unused; entry k is the current frame of animated tile k, so a negative tile byte
     * -k looks up tileAnimMap[k].
     */
    public byte[] tileAnimMap;
    private Vector tileAnimList;
    public Vector resourceList;
    public Vector roleList;
    public MapObject mainRole;
    private int scrollSpeed;
    private int targetX, targetY;
    private int prevDistanceX, prevDistanceY;
    private int prevOffsetX, prevOffsetY;
    public Object[] sceneObjects;
    private Object[] mapEvent;
    public boolean saveAllowed;
    public boolean letterbox;
    public boolean needToRepaintMap;
    private int spriteCount;
    private int paintLeft, paintRight, paintTop, paintBottom; //图像剪切的范围
    private Vector drawOrder;
    private boolean scrolling;
    public int sceneId;
    private byte[] encounterTable;
    public short[] encounters;
    public short[] rolePositions;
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
        needToRepaintMap = true;
        bufferIndex = 0;
    }

    public final void addRole(MapObject role) {
        if (role == null) {
            return;
        }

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
        int _lx = 120 - this.offsetX - targetX;
        int _ly = 160 - this.offsetY - targetY;
        if (scrollSpeed > 0) {
            // If the remaining distance is the same as last step, clamping at the map edge has
            // stopped movement, so treat it as arrived rather than loop forever.
            if ((this.prevDistanceX == _lx && this.prevDistanceY == _ly)
                    || (_lx == 0 && _ly == 0)) {
                return true;
            }

            int _dx;
            int _dy;
            if (Math.abs(_lx) >= Math.abs(_ly)) {
                _dx = Math.abs(_lx) > scrollSpeed ? DataUtil.sign(_lx) * scrollSpeed : _lx;
                // _lx cannot be zero here, because |_lx| >= |_ly| and both zero returned above.
                _dy = _ly * _dx / _lx;
            } else {
                _dy = Math.abs(_ly) > scrollSpeed ? DataUtil.sign(_ly) * scrollSpeed : _ly;
                _dx = _lx * _dy / _ly;
            }
            //
            this.scrollBy(_dx, _dy);
            this.prevDistanceX = _lx;
            this.prevDistanceY = _ly;
            //
            return false;
        }
        this.scrollBy(_lx, _ly);
        return true;
    }

    private void centerOnMainRole() {
        // Centres the main role; the 8 is half a 16-pixel tile width.
        int _lx = 120 - this.offsetX - mainRole.pixelX - 8;
        int _ly = 160 - this.offsetY - mainRole.pixelY - DataUtil.attrH / 2;
        this.scrollBy(_lx, _ly);
    }

    public final void checkEncounter() {
        if (encounters == null) {
            return;
        }
        // Counts down one per call, so an encounter fires once the timer goes below zero.
        if (encounterTimer-- >= 0) {
            return;
        }
        updateSpawnTimer();
        //
        int _rands = DataUtil.randomInt(3);
        int _c = _rands + 1;
        String[] _cmd = new String[_c + 5];
        _cmd[0] = "fight";
        _cmd[1] = "1";
        _cmd[2] = "1";
        _cmd[3] = String.valueOf(encounters[0]);
        _cmd[4] = String.valueOf(_c);
        for (int _k = 0; _k < _c; _k++) {
            //根据几率分配每个怪在遇怪表
            int _rv = DataUtil.randomInt(120 - _c * 20);
            for (int _m = 0; _m < encounterTable.length; _m++) {
                if (_rv < encounterTable[_m]) {
                    _cmd[_k + 5] = String.valueOf(encounters[_m * 2 + 1]);
                    break;
                }
            }
        }
        DisplayUtil.resetKeys();
        game.enqueueCommands(_cmd, false);
    }

    public final Object[] checkEvent(int x, int y) {
        if (mapEvent != null) {
            for (int _k = 0; _k < mapEvent.length; _k++) {
                Object[] _cmd = ((PairTable) mapEvent[_k]).find(x, y);
                if (_cmd != null) {
                    return _cmd;
                }
            }
        }
        return null;
    }

    /**
     * Draws only animated tiles (negative ids) of the visible range straight to the screen, on top
     * of the buffered static layer.
     */
    private void drawAnimatedTiles(Graphics g, Sprite spr, byte[] data) {
        int _h = this.paintLeft * 16;
        int _y = this.offsetY + this.paintTop * 16;
        for (int j = this.paintTop; j < paintBottom; j++) {
            int _x = this.offsetX + _h;
            int _id = j * mapWidth;
            for (int k = this.paintLeft; k < paintRight; k++) {
                int _id1 = data[_id + k];

                if (_id1 < 0 && tileAnimMap != null) {
                    spr.drawTile(g, tileAnimMap[-_id1],
                            _x, _y);
                }
                _x += 16;
            }
            _y += 16;
        }
    }

    /**
     * go 0 draws positive tiles. Any other value draws positive tiles and animated tiles. With go
     * 0 each positive tile is drawn twice.
     */
    private void drawBack(Graphics g, Sprite spr, byte[] data, int go) {
        int _h = this.paintLeft * 16;
        int _y = this.offsetY + this.paintTop * 16;
        for (int j = this.paintTop; j < paintBottom; j++) {
            int _x = this.offsetX + _h;
            int _id = j * mapWidth;
            for (int k = this.paintLeft; k < paintRight; k++) {
                int _id1 = data[_id + k];
                //
                if (_id1 > 0) {
                    spr.drawTile(g, _id1, _x, _y);
                }
                if (go == 0) {
                    if (_id1 > 0) {
                        spr.drawTile(g, _id1, _x, _y);
                    }
                } else {
                    if (_id1 < 0 && tileAnimMap != null) {
                        spr.drawTile(g, tileAnimMap[-_id1], _x, _y);
                    }
                }
                _x += 16;
            }
            _y += 16;
        }
    }

    // flag: fill row m between columns j..k, otherwise fill column m between rows j..k
    private void drawFill(Graphics g, Sprite spr, boolean flag, int j, int k, int m) {
        // Pixel offset of row or column m, 16 pixels per tile.
        int n = m * 16;
        int _n = 0;
        for (int i = j; i < k; i++) {
            if (flag) {
                _n = tileData[m * mapWidth + i];
                if (_n > 0) {
                    spr.drawTile(g,
                            _n, this.offsetX + i * 16, this.offsetY + n);
                }
            } else {
                _n = tileData[i * mapWidth + m];
                if (_n > 0) {
                    spr.drawTile(g, _n,
                            this.offsetX + n, this.offsetY + i * 16);
                }
            }
        }
    }

    public final void paint(Graphics paramGraphics) {
        int dx, dy;
        try {
            Sprite _spr = ResourceCache.getSprite(this.mapName);
            // The buffer drawn last frame, which holds the old view that gets shifted into this
            // frame's buffer.
            int nextIndex = (bufferIndex + 1) % bufferGraphics.length;
            Graphics _buffGraphics = bufferGraphics[bufferIndex];

            _buffGraphics.setClip(0, 0, 240, 320);
            _buffGraphics.setColor(0x000000);
            _buffGraphics.fillRect(0, 0, 240, 320);

            if (_spr != null) {
                //Draw MapPicture
                paintLeft = (0 - this.offsetX) / 16;
                if (paintLeft < 0) {
                    paintLeft = 0;
                }

                // Last visible column plus one, roughly paintLeft + 15 + 1 for a 240-pixel screen,
                // capped at mapWidth.
                paintRight = (mapWidth - ((mapWidth - paintLeft) * 16 - 240) / 16) + 1;
                if (paintRight > mapWidth) {
                    paintRight = mapWidth;
                }

                paintTop = (0 - this.offsetY) / 16;
                if (paintTop < 0) {
                    paintTop = 0;
                }

                paintBottom = (mapRows - ((mapRows - paintTop) * 16 - 320) / 16) + 1;
                if (paintBottom > mapRows) {
                    paintBottom = mapRows;
                }

                // After a jump of more than one tile, the old buffer cannot be reused, so redraw
                // the whole back layer.
                if (Math.abs(prevOffsetX - this.offsetX) > 16 || Math.abs(prevOffsetY - this.offsetY) > 16) {
                    needToRepaintMap = true;
                }
                //
                if (needToRepaintMap) {
                    drawBack(_buffGraphics, _spr, tileData, 0);
                    needToRepaintMap = false;
                } else {
                    //往back填补上一次的空隙
                    dx = this.offsetX - prevOffsetX;
                    dy = this.offsetY - prevOffsetY;
                    _buffGraphics.drawImage(bufferImages[nextIndex], dx, dy, Graphics.TOP | Graphics.LEFT);
                    if (dx < 0) {
                        drawFill(_buffGraphics, _spr, false, paintTop, paintBottom, paintRight - 1);
                        drawFill(_buffGraphics, _spr, false, paintTop, paintBottom, paintRight - 2);
                    }
                    if (dx > 0) {
                        drawFill(_buffGraphics, _spr, false, paintTop, paintBottom, paintLeft);
                        drawFill(_buffGraphics, _spr, false, paintTop, paintBottom, paintLeft + 1);
                    }
                    if (dy < 0) {
                        drawFill(_buffGraphics, _spr, true, paintLeft, paintRight, paintBottom - 1);
                        drawFill(_buffGraphics, _spr, true, paintLeft, paintRight, paintBottom - 2);
                    }
                    if (dy > 0) {
                        drawFill(_buffGraphics, _spr, true, paintLeft, paintRight, paintTop);
                        drawFill(_buffGraphics, _spr, true, paintLeft, paintRight, paintTop + 1);
                    }
                }
                //
                prevOffsetX = this.offsetX;
                prevOffsetY = this.offsetY;
            }
            //
            synchronized (bufferImages) {
                paramGraphics.drawImage(bufferImages[bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            //第一层地图绘制
            drawAnimatedTiles(paramGraphics, _spr, tileData);

            // 角色处理
            int _k = 0;
            drawOrder.removeAllElements();
            for (int j = 0; j < roleList.size(); j++) {
                MapObject mapRole = (MapObject) roleList.elementAt(j);
                _k = mapRole.heightOffset;
                dx = this.offsetX + mapRole.pixelX;
                dy = this.offsetY + mapRole.pixelY;
                // Skips roles fully off screen. Vertical culling uses each role's own height.
                if (!(dx > -16 && dx < 240 && dy > -_k && dy < 320)) {
                    continue;
                }
                // sort by drawY
                _k = 0;
                while (_k < drawOrder.size()) {
                    MapObject gr = (MapObject) drawOrder.elementAt(_k);
                    if ((gr).pixelY <= mapRole.pixelY) {
                        _k++;
                        continue;
                    }
                    break;
                }
                drawOrder.insertElementAt(mapRole, _k);
            }

            for (int j = 0; j < drawOrder.size(); j++) {
                ((MapObject) drawOrder.elementAt(j)).draw(paramGraphics, this.offsetX, this.offsetY);
            }
            //画第二层
            if (this.upperTileData != null) {
                this.drawBack(paramGraphics, _spr, this.upperTileData, 1);
            }
            // The second tile layer draws over the roles, then the clip resets for the letterbox
            // bars.
            paramGraphics.setClip(0, 0, 240, 320);
            if (this.letterbox) {
                paramGraphics.setColor(0x000000);
                paramGraphics.fillRect(0, 0, 240, 64);
                paramGraphics.fillRect(0, 256, 240, 64);
            }
            // Swaps buffers only after a full frame. An exception skips the swap and the rest of
            // the frame.
            bufferIndex = nextIndex;
        } catch (final Exception _ex) {
        }
    }

    /**
     * Format is entries split by '$', each with a '#'-separated point list ('/' between points,
     * ',' in x,y) and a command list (';' between commands, ' ' between words). Null or empty
     * input gives null.
     */
    private static Object[] parseEvent(DataInputStream dis) {
        String getInfo = DataUtil.readString(dis);
        if (getInfo != null && getInfo.length() > 0) {
            Object[] localo2 = DataUtil.split(getInfo, '$', '#');
            Object[] o1 = new Object[localo2.length];
            for (int i = 0; i < localo2.length; i++) {
                Object[] points = DataUtil.split(((String[]) localo2[i])[0], '/', ',');
                Object[] o11 = new Object[points.length];
                for (int k = 0; k < points.length; k++) {
                    String[] s11 = (String[]) points[k];
                    short[] s1 = new short[2];
                    s1[0] = (short) Integer.parseInt(s11[0]);
                    s1[1] = (short) Integer.parseInt(s11[1]);
                    o11[k] = s1;
                }
                Object[] o111 = DataUtil.split(((String[]) localo2[i])[1], ';', ' ');
                o1[i] = new PairTable(o11, o111);
            }
            return o1;
        }
        //
        return null;
    }

    public final void setRolesMovable(boolean flag) {
        for (int i = 0; i < this.roleList.size(); i++) {
            MapObject gr = (MapObject) this.roleList.elementAt(i);
            gr.canMove = flag;
        }
    }

    public final MapObject getSpriteById(int id) {
        MapObject mapRole1 = null;
        if (this.roleList != null) {
            for (int i = 0; i < this.roleList.size(); i++) {
                MapObject mapRole2 = (MapObject) this.roleList.elementAt(i);
                if (mapRole2.id == id) {
                    mapRole1 = mapRole2;
                    break;
                }
            }
        }
        return mapRole1;
    }

    //load map data
    private void readMapStream(DataInputStream dis) {
        try {
            mapWidth = dis.readInt();
            mapRows = dis.readInt();
            //
            layerCount = dis.readByte();
            //
            int _size = mapWidth * mapRows;
            this.tileData = new byte[_size];
            dis.readFully(tileData, 0, _size); //[0] 
            // A second tile layer is stored only when more than two layers exist. The walk layer
            // always follows.
            if (layerCount > 2) {
                this.upperTileData = new byte[_size];
                dis.readFully(upperTileData, 0, _size); //[1]  
            }
            walkLayer = new byte[_size];
            dis.readFully(walkLayer, 0, _size); //[2] 
            // animated tiles
            int _mCount = dis.readByte();
            if (_mCount > 0) {
                tileAnimList.removeAllElements();
                // One slot per animation plus the unused slot 0.
                tileAnimMap = new byte[_mCount + 1];
                for (int _k = 0; _k < _mCount; _k++) {
                    // Each animation record is a frame-duration byte followed by the frame tile
                    // ids. The array holds both, so length is count+1.
                    byte[] _stepArray = new byte[dis.readByte() + 1];
                    for (int i = 0; i < _stepArray.length; i++) {
                        _stepArray[i] = (byte) dis.readByte();
                    }
                    tileAnimList.addElement(_stepArray);
                }
            }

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
            walkLayer = null;
            upperTileData = null;
            tileData = null;
            System.gc();
            //
            this.sceneId = mapIndex;
            Vector _spriteVector = new Vector();
            //Create Map Sprite
            mapName = "mappic_" + (int) dis.readUnsignedShort();
            _spriteVector.addElement(this.mapName);
            //
            DataUtil.loadFile("/mapdata", (int) dis.readUnsignedShort());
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
            int _mrid;
            MapObject mapRole; // Map Role

            //Create Role
            _mrid = dis.readInt();
            String roleName = "";
            this.rolePositions = new short[_mrid * 2];
            for (int j = 0; j < _mrid; j++) {
                byte soundId = dis.readByte();
                String layName = DataUtil.readString(dis);
                short tmpx = dis.readShort();
                short tmpy = dis.readShort();
                rolePositions[j * 2] = tmpx;
                rolePositions[j * 2 + 1] = tmpy;
                byte startWay = dis.readByte();
                byte topId = dis.readByte();
                byte downId = dis.readByte();
                byte data10 = dis.readByte();

                String animationName = DataUtil.readString(dis);
                AnimationTable anim = ResourceCache.getAnimation(animationName);
                // sprite name
                roleName = "sprite_" + DataUtil.readString(dis);
                _spriteVector.addElement(roleName);

                String managerName = DataUtil.readString(dis);
                MoveController moveCtrl = ResourceCache.getController(managerName);

                RingBuffer list = DataUtil.readQueue(dis);
                byte positive = dis.readByte();
                Object[] event6 = DataUtil.readObjects(dis);
                byte height = (byte) dis.readUnsignedByte();
                mapRole = new MapObject(soundId, layName, tmpx, tmpy, startWay,
                        topId, downId, data10,
                        anim, roleName, moveCtrl, list, positive, event6, height);
                // init
                mapRole.setMap(mapWidth, mapRows, walkLayer);
                roleList.addElement(mapRole);
            }
            //Create Main Role
            _spriteVector.addElement(game.playerSpriteName);
            mapRole = new MapObject(0, ((BattleUnit) game.activeMembers.elementAt(0)).name,
                    x, y, (byte) dir, (byte) 0, game.heroSpeed, (byte) 2,
                    ResourceCache.getAnimation(DataUtil.sceneName),
                    game.playerSpriteName, ResourceCache.getController("manual"),
                    null, (byte) 0, null, DataUtil.attrH);
            // init
            mapRole.setMap(mapWidth, mapRows, walkLayer);
            roleList.addElement(mapRole);
            mainRole = mapRole;

            //
            centerOnMainRole();
            dis.close();
            // 移除原来角色对象
            for (int j = 0; j < resourceList.size(); j++) {
                if (_spriteVector.indexOf(resourceList.elementAt(j)) == -1) {
                    ResourceCache.removeSprite((String) resourceList.elementAt(j));
                    resourceList.removeElementAt(j--);
                }
            }
            //
            System.gc();
            //
            for (int j = 0; j < _spriteVector.size(); j++) {
                String str = (String) _spriteVector.elementAt(j);
                // Map pictures are cut into 16x16 tiles; role sprites are 16 wide by their own
                // height.
                if (str.indexOf("mappic") > -1) {
                    ResourceCache.putSpriteGrid(str, 16, 16); //图片 切分尺寸
                }
                if (resourceList.indexOf(str) == -1) {
                    resourceList.addElement(str);
                }
            }

            for (int m = 0; m < roleList.size(); m++) {
                mapRole = (MapObject) roleList.elementAt(m);
                ResourceCache.putSpriteGrid(mapRole.spriteName, 16, mapRole.heightOffset); //角色
            }
            //
            updateSpawnTimer();
            //
            needToRepaintMap = true;
            // Forces a full redraw into buffer 0 on the next paint, since the old frame belongs to
            // the previous map.
            bufferIndex = 0;
            if (bufferGraphics != null) {
                bufferGraphics[bufferIndex].setColor(0x000000);
                bufferGraphics[bufferIndex].setClip(0, 0, 240, 320);
                bufferGraphics[bufferIndex].fillRect(0, 0, 240, 320);
            }
            //
        } catch (final Exception _ex) {
            System.out.println("loadScene:" + _ex);
            _ex.printStackTrace();
        }
    }

    /**
     * Starts a scripted scroll to (x,y) at the given step. It detaches camera follow of the main
     * role and keeps the engine waiting until update sees the scroll end. Ignored while a scroll
     * is already running.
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
     * Applies a scroll delta and saves the previous offset for paint. A map smaller than the
     * screen on an axis is centred, and otherwise clamped so no area outside the map shows.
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

    public final void removeRole(int index) {
        MapObject mobj = getSpriteById(index);
        if (mobj != null) {
            mobj.restoreTile();
            // Restores the role's tile before removing it from the list.
            roleList.removeElementAt(roleList.indexOf(mobj));
        }
    }
       public final void updateSpawnTimer() {
        // Next encounter comes after positions[1] plus a random part below positions[0] calls of
        // checkEncounter.
        encounterTimer = DataUtil.randomInt(DataUtil.positions[0]) + DataUtil.positions[1];
    }
    
    public final void  setActive(boolean enable)
    {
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

    public final void setTile(int layer, int toX, int toY, int id) {
        byte[] tmp = null;
        switch (layer) {
            case 0:
                tmp = this.tileData;
                if (id > 0) {
                    // Draws into the current back buffer one tile right and down of the target
                    // tile.
                    int drawX = this.offsetX + (toX + 1) * 16;
                    int drawY = this.offsetY + (toY + 1) * 16;
                    ResourceCache.getSprite(this.mapName).drawTile(this.bufferGraphics[this.bufferIndex], id,
                            drawX, drawY);
                }
                break;
            case 1:
                tmp = this.upperTileData;
                break;
            default:
                tmp = this.walkLayer;
                break;
        }
        // Layer 0 is the base tiles, layer 1 the upper layer, and any other value the walk data.
        tmp[toX + toY * this.mapWidth] = (byte) id;
        //
        this.needToRepaintMap = true;
    }

    public final void setHeroSprite(String str) {
        MapObject mapRole = getSpriteById(0);
        if (mapRole != null) {
            mapRole.spriteName = str;
            if (this.resourceList.indexOf(str) == -1) {
                ResourceCache.putSpriteGrid(str, 16, mapRole.heightOffset); //图片 切分尺寸
                this.resourceList.addElement(str);
            }
        }
    }

    public final void setRoleVisible(int index, boolean flag) {
        MapObject gr = getSpriteById(index);
        gr.visible = flag;
    }

    public final void update() {
        // map anim
        if (tileAnimMap != null) {
            byte[] _byteArray;
            for (int _k = 0; _k < tileAnimList.size(); _k++) {
                _byteArray = (byte[]) tileAnimList.elementAt(_k);
                // _byteArray[0] is ticks per frame. Example: a frame length of 4 with 3 frames
                // shows each frame for 4 updates.
                tileAnimMap[_k + 1] = _byteArray[spriteCount / _byteArray[0]
                        % (_byteArray.length - 1) + 1];
            }
            spriteCount++;
        }
        
        // scroll the view
        if (this.scrolling) {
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
