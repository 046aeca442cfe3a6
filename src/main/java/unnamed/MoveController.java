/*
 * Moves map objects one tile at a time over a shared byte tile grid, in which cells of 7 or more
 * block and an object marks its own cell with id + 10. advance runs once per tick. When a step is
 * in progress, advance counts down the step timer and calls onStop at the end. When the object is
 * idle, it runs queued commands, turns the object back, asks onStart for steps and tries one tile
 * in the facing direction. Subclasses plug in through canStep, onStart and onStop.
 */
package unnamed;

/**
 * 处理地图对象的移动
 *
 */
public class MoveController {

    public GameEngine game;

    /**
     * Shared by every object this controller moves. It is reset to -1 before each step attempt, so
     * canStep gets -1 when the map edge blocked the step.
     */
    private int blockingId;

    /** 处理与编号为id的对象相遇的情况(默认返回false) */
    public boolean canStep(MapObject obj, int id) {
        return false;
    }

    public MoveController(GameEngine game) {
        this.game = game;
    }

    /**
     * 是否在可行走的tile上
     * @param tx tile位置x
     * @param ty tile位置y
     * @return 是否在可行走的tile上
     */
    public final boolean isWalkable(MapObject obj, int tx, int ty) {
        if (tx < 0 || tx >= obj.mapWidth || ty < 0 || ty >= obj.mapHeight) return false;/*超过地图边缘*/
        if( obj.passable ) {
            return true;
        }
        int tile = obj.tiles[ ty * obj.mapWidth + tx ];
        // An object's mark decodes back to its id, so 15 gives 5. Values 7 to 9 give negative ids.
        if ( tile >= 7 ) {
            blockingId = tile - 10;
            return false;
        }

        return true;
    }

    /**
     * 没有剩余步数时调用,可由子类设置新的移动
     *
     * @param obj 地图对象
     */
    public void onStart(MapObject obj) {
    }

    /** 完成该次对象的移动 */
    public final void finishMove(MapObject obj) {
        // Saving facing here makes the next idle call of advance turn the object back from the
        // pendingStep rotation.
        obj.pendingFacing = obj.facing;
        obj.setRotation( obj.pendingStep );

        /*执行对象的参数指令*/
        game.enqueueCommands( obj.commands, false );
    }

    public boolean initTile(MapObject obj) {
        obj.homeCol = (short) (obj.pixelX / 16);
        obj.homeRow = (short) (obj.pixelY / 16);
        obj.tileCol = obj.prevTileCol = obj.homeCol;
        obj.tileRow = obj.prevTileRow = obj.homeRow;
        obj.moving = false;
        obj.pendingFacing = -1;/*保存要修改的对象朝向*/
        // The covered value must be saved before the mark overwrites it, because restoreTile and
        // the next step write it back.
        obj.tileUnder = (short) obj.tiles[obj.tileRow * obj.mapWidth + obj.tileCol];/*保存被对象覆盖的tile*/
        obj.tiles[obj.tileRow * obj.mapWidth + obj.tileCol] = (byte) (obj.id + 10);//使对象占据对应的格子
        return false;
    }

    /**
     * 对象的一次移动结束时调用
     */
    public void onStop(MapObject obj) {
    }

    /**
     * 根据移动状态更新对象位置
     * @return boolean 若是true，表示对象位置因为移动而变化
     */
    public final boolean advance(MapObject obj) {
        /*每次调用移动剩余时间减1*/
        if (obj.moving && --obj.moveTimer < 0) {
            // The step ends before the idle branch below, so the next step can start in this same
            // call.
            obj.moving = false;
            onStop(obj);
        }

        // 没有移动
        if (!obj.moving) {
            // 执行缓存的指令
            if (obj.hasPending) {
                // Running queued commands uses up the whole call, and the object does not move.
                finishMove(obj);
                obj.hasPending = false;
                return false;
            }

            // 转向
            if (obj.pendingFacing != -1) {
                obj.setRotation( obj.pendingFacing );
                obj.pendingFacing = -1;
            }

            // 初始化移动中间信息
            obj.dy = 0;
            obj.dx = 0;
            blockingId = -1;

            // 初始化移动状态
            if (obj.stepsLeft <= 0) {
                onStart(obj);
            }
            if (obj.stepsLeft > 0) {
                obj.moving = true;
                // With speed 4 the timer starts at 3. The object moves 4 pixels on each of 4
                // calls, 16 in total, and the fifth call ends the step.
                obj.moveTimer = (short) (16 / obj.speed - 1);
                switch (obj.facing) {
                    case 0: // 上
                        if (isWalkable(obj, obj.tileCol, obj.tileRow - 1)) {
                            obj.tileRow--;
                            obj.dy = (short) - obj.speed;
                        }
                        break;
                    case 1: // 右
                        if (isWalkable(obj, obj.tileCol + 1, obj.tileRow)) {
                            obj.tileCol++;
                            obj.dx = obj.speed;
                        }
                        break;
                    case 2: // 下
                        if (isWalkable(obj, obj.tileCol, obj.tileRow + 1)) {
                            obj.tileRow++;
                            obj.dy = obj.speed;
                        }
                        break;
                    case 3: // 左
                        if (isWalkable(obj, obj.tileCol - 1, obj.tileRow)) {
                            obj.tileCol--;
                            obj.dx = (short) - obj.speed;
                        }
                        break;
                }
                // Occupancy follows the object. The previous cell gets its saved value back, then
                // the new cell's value is saved and the cell is marked.
                if ( obj.dx != 0 || obj.dy != 0 ) {
                    obj.tiles[obj.prevTileRow * obj.mapWidth + obj.prevTileCol] = (byte) obj.tileUnder;
                    obj.tileUnder = (short) obj.tiles[obj.tileRow * obj.mapWidth + obj.tileCol];
                    obj.tiles[obj.tileRow * obj.mapWidth + obj.tileCol] = (byte) (obj.id + 10);//使对象占据对应的格子
                    obj.prevTileCol = obj.tileCol;
                    obj.prevTileRow = obj.tileRow;
                    obj.stepsLeft--;
                } else if ( obj.facing >= 4 || !canStep( obj, blockingId ) ) {
                    obj.stepsLeft--;
                }
            }
        }

        // 位置实际变化
        if ( obj.dx != 0 || obj.dy != 0 ) {
            obj.pixelX += obj.dx;
            obj.pixelY += obj.dy;
            return true;
        }
        return false;
    }
}
