/*
 * Holds one map object's pixel and tile position, animation playback state and queued movement.
 * update hands movement to the MoveController's advance and then frame playback to the
 * AnimationTable's animate, and draw hands drawing to the table. setRotation and setSubState both
 * go through refreshAnim, which recomputes the animation key and restarts playback. The object
 * also marks its cell in the shared tile array, so setMap must be called before update or
 * teleport.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图对象
 *
 */
public final class MapObject {
    //动画刷新状态
    private static final byte   STATE_INITIALISED = 0;
    private static final byte   STATE_ANIMATED   = 1;
    private static final byte   STATE_INTERACTED  = 2;

	/*标识*/
    public int id;
    public String  name;

	/*坐标(单位:像素)*/
    public int pixelX;
    public int pixelY;

    private AnimationTable animations;//动画表
    public String spriteName;

	/*帧动画*/
    public byte frameIndex;/*动画帧索引*/
    /**
     * Starts at STATE_INITIALISED, so the setter calls in the constructor always refresh animKey
     * before the real level is assigned.
     */
    private byte stateLevel = STATE_INITIALISED;
    private byte subState;/*对象当前状态(0或1)*/
    public byte frameStep   = 1; /*帧动画播放方向(1:顺序播放,-1:倒序播放)*/
    public byte rotation;/*对象旋转方向(0到3)*/
    public byte speed;   /*移动速度(每帧像素数)*/
    public byte frameDelay;/*动画播放延时因子,值越大，延时越大*/
    public byte frameTick;

	/*碰撞检测*/
    public boolean blocked;
    public boolean passable;/*为true时不检查地图tile是否被占据*/
    public byte range;
    public byte spriteHeight;

	/*移动控制*/
    private MoveController mover;
    public short dx;
    public short dy;
    public short homeCol;
    public short homeRow;
    public short tileCol;
    public short tileRow;
    public short tileUnder;   // 被对象覆盖的tile值(在initTile中被初始化)
    public short prevTileCol;
    public short prevTileRow;

    // 对象要执行的移动指令(stepsLeft>0时对象才具备移动状态)
    public byte  stepsLeft;/*当前剩余步数*/
    public boolean   moving;/*是否正在移动*/
    public short moveTimer;/*本次移动剩余时间(单位:帧)*/
    public byte  pendingStep;/*缓存的方向值*/
    public byte  pendingFacing;/*缓存的对象旋转方向*/
    public boolean   hasPending;/*pendingStep有效*/

    public RingBuffer series;
    public boolean   visible = true;/*当前是否可见*/
    public boolean   seriesDone;/*设置移动序列时置为false*/
    public boolean   canMove  = true; /*是否可以移动*/
    public boolean   enabled = true;  // 对象可用标记
    public Object[] commands;
    public byte[] tiles;
    public int mapWidth;
    public int mapHeight;
    /**
     * refreshAnim keeps the value at rotation * 100 + subState, the same key AnimationTable uses,
     * so rotation 2 with subState 1 gives 201.
     */
    public IdKey  animKey = new IdKey();
    public boolean   turningBack;

    public MapObject( int id, String name, int col, int row, byte direction, byte subState, byte speed, byte frameDelay, AnimationTable anims, String spriteName, MoveController mover, RingBuffer series, byte range, Object[] commands, byte spriteHeight ) {
        this.id = id;
        this.name = name;
        this.pixelX = col * 16;
        this.pixelY = row * 16;

        this.facing = direction;
        setRotation( direction );
        setSubState( subState );
        // setAnimations runs refreshAnim unconditionally. This sets animKey even when direction
        // and subState equal the default 0 and the two setters above did nothing.
        setAnimations( anims );

        // For "1*1*1", speed and frameDelay are kept as given, because AnimationTable.draw uses
        // frameDelay - 1 as the fixed tile. Other layouts map both values through the Layout
        // tables.
        if ( anims.layout == "1*1*1" ) {
            this.speed = speed;
            this.frameDelay = frameDelay;
            stateLevel = STATE_INTERACTED;
        } else {
            this.speed = Layout.speedTable[ speed ];
            this.frameDelay = Layout.frameTable[ frameDelay ];
            stateLevel = STATE_ANIMATED;
        }

        // At STATE_INTERACTED, a subState of 1 stops refreshAnim from changing animKey.
        if ( anims.layout == "4*1*1" ) {
            stateLevel = STATE_INTERACTED;
        }

        this.spriteName = spriteName;
        this.spriteHeight = spriteHeight;

        setMover( mover );
        setSeries( series );
        this.range = range;
        this.commands = commands;
        // mover is assigned again after setMover, which also resets homeCol, homeRow and stepsLeft
        // from the pixel position.
        this.mover = mover;
    }

    /*标记对象状态已经被更新*/
    public final void turnBack() {
        turningBack = true;
    }

    public final void draw( Graphics g, int offsetX, int offsetY ) {
        if ( visible && animations != null ) {
            animations.draw( g, offsetX + pixelX, offsetY + pixelY, this );
        }
    }

    /**
     * 刷新动画状态
     */
    private void refreshAnim() {
        // At STATE_INTERACTED with subState 1 the key stays frozen, so rotation changes keep the
        // earlier row. Playback is reset in every case.
        if ( stateLevel < STATE_INTERACTED || ( stateLevel == STATE_INTERACTED && subState != 1 ) ) {
            animKey.value = rotation * 100 + subState;
        }

        // 重置播放状态
        frameIndex = 0;
        frameStep = 1;
    }

    /**
     * 将被对象覆盖的tile恢复为覆盖前的值
     */
    public final void restoreTile() {
        // Writes the saved value back into the current cell, removing the object's id + 10 mark.
        tiles[ tileRow * mapWidth + tileCol ] = (byte) tileUnder;
    }

    /**
     * 设置动画表
     * @param animations 动画表
     */
    public final void setAnimations( AnimationTable animations ) {
        this.animations = animations;
        refreshAnim();
    }

    /**
     * 设置移动模式
     * @param mover 移动模式
     */
    public final void setMover( MoveController mover ) {
        this.mover = mover;
        homeCol = (short) ( pixelX / 16 );
        homeRow = (short) ( pixelY / 16 );
        stepsLeft = 0;
    }

    /**
     * 设置地图的tile数组
     * @param mapWidth 地图宽
     * @param mapHeight 地图高
     * @param tiles 地图tile数组(地图格子位置会被对象占据的地址赋值)
     */
    public final void setMap( int mapWidth, int mapHeight, byte[] tiles ) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tiles = tiles;
        // initTile reads tiles and mapWidth, so they are assigned first. mover must be set before
        // this call.
        mover.initTile( this );
    }

    /**
     * 将对象传送到指定位置
     * @param newPixelX 终点坐标x(单位：tile)
     * @param newPixelY 终点坐标y(单位：tile)
     * @param newFacing 传送后的朝向
     */
    public final void teleport( int newPixelX, int newPixelY, byte newFacing ) {
        // The old cell is restored before the position changes, since restoreTile indexes by
        // tileRow and tileCol, and initTile then recomputes them.
        restoreTile();
        // Arguments are in tiles, so teleport(3, 5, ...) places the object at pixel (48, 80).
        pixelX = newPixelX * 16;
        pixelY = newPixelY * 16;
        mover.initTile( this );
        facing = newFacing;
        setRotation( newFacing );
    }

    /**
     * 设置移动序列
     * @param series 移动序列
     */
    public final void setSeries( RingBuffer series ) {
        this.series = series;
        seriesDone = false;
    }

    /**
     * 设置对象当前状态
     * @param s 状态
     */
    public final void setSubState( byte s ) {
        if ( s != subState ) {
            // Values outside 0..1 and repeats of the current value leave the animation untouched.
            if ( s >= 0 && s < 2 ) {
                subState = s;
                refreshAnim();
            }
        }
    }

    /**
     * 设置对象旋转方向
     * @param r 状态
     */
    public final void setRotation( byte r ) {
        if ( r != rotation ) {
            if ( r >= 0 && r < 4 ) {
                rotation = r;
                refreshAnim();
            }
        }
    }

    /**
     * advance later shows pendingStep as the rotation for one idle tick through finishMove, then
     * turns the object back to facing.
     */
    public final void queueMove( int dir ) {
        hasPending = true;
        pendingStep = (byte) dir;
        pendingFacing = facing;
    }

    /**
     * 更新对象位置
     */
    public final void update() {
        // Movement runs before animation, so a rotation change made by the mover resets frameIndex
        // before animate advances it.
        if ( canMove && mover != null ) {
            mover.advance( this );
        }

        if ( animations != null ) {
            animations.animate( this );
        }
    }

    /*面朝的方向*/
    public byte facing;
}
