/*
 * Runs full-screen black transition effects chosen by type. start sets the parameters and raises
 * game.busyCount and pauseState. update changes the size each tick and clears active once the
 * effect has run for durations[type] calls and meets any end condition. The next paint then draws
 * the final frame, resets type to -1 and lowers both counters, so the release depends on paint
 * running after the end. centerX, centerY and radius are reused with a different meaning for each
 * type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕渐变效果
 *
 */
public final class ScreenFade {

    public GameEngine game;
    private int type;
    public boolean active;
    private int elapsed;
    private int radius;
    private int centerX;
    private int centerY;
    /**
     * Minimum update calls, indexed by type 0 to 6. An effect ends on the call where elapsed
     * already equals the entry, so 8 ends on the ninth call.
     */
    private int[] durations = { 10, 10, 8, 8, 30, 1, 1 };

    public int savedTrack = -1;
    public int savedLoop = -1;

    public ScreenFade(GameEngine game) {
        this.game = game;
        elapsed = 0;
        type = -1;
    }

    public final void paint(Graphics g) {
        if (type == -1) return;
        g.setColor(0);
        switch (type) {
            case 0:   // 以屏幕指定点为中心收缩方孔
            case 1:   // 以屏幕指定点为中心扩张方孔
                // Four rectangles surround a square hole of side 2 * radius centred on (centerX,
                // centerY): a left strip, a right strip, then the parts above and below the hole.
                g.fillRect(0, 0, centerX - radius, 320);
                g.fillRect(centerX + radius, 0, 240 - centerX - radius, 320);
                g.fillRect(centerX - radius, 0, radius * 2, centerY - radius);
                g.fillRect(centerX - radius, centerY + radius, radius * 2, 320 - centerY - radius);
                break;
            case 2:
            case 3:
                // For types 2 and 3, centerX and centerY hold the top and bottom of one full-width
                // black band.
                g.fillRect(0, centerX, 240, centerY - centerX);
                break;
            case 4: {
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                String str = "一夜过去...";
                g.drawString(str, (240 - DataUtil.textWidth(str)) / 2, (320 - Layout.fontHeight) / 2, 0);
                break;
            }
            case 5:
                g.fillRect(0, 0, 240, radius);
                g.fillRect(0, 320 - radius, 240, radius);
                break;
        }
        // The counters raised in start are lowered only here, after update has cleared active.
        if (!active) {
            type = -1;
            game.busyCount--;
            game.pauseState--;
        }
    }

    public final void start(int type, int param1, int param2) {
        // A start call while an effect runs is ignored, so the counters rise at most once per
        // effect.
        if (active) return;
        /* 设置状态 */
        active = true;
        game.busyCount++;
        game.pauseState++;
        elapsed = 0;
        this.type = type;
        switch (type) {
            case 0: // 以(param1,param2)为中心,开始逐渐缩小孔
                centerX = param1; centerY = param2;
                // The hole shrinks by 16 per call from 320 and first drops below 16 on the 20th
                // call, which ends the effect.
                radius  = 320;
                break;
            case 1: // 以(param1,param2)为中心,开始逐渐放大孔
                centerX = param1; centerY = param2;
                // The hole grows by 16 per call and ends on the 11th call, at radius 176.
                radius  = 0;
                break;
            case 2:
                // The band grows downward by 24 per call and covers 0 to 216 when it ends on the
                // ninth call.
                centerX = 0; centerY = 0;
                break;
            case 3:
                // The band's top moves down by 24 per call, leaving 216 to 320 black on the ninth
                // call.
                centerX = 0; centerY = 320;
                break;
            case 4: // 全屏黑底显示过夜文字
                // The playing track is saved so it can be played again after the overnight screen;
                // with none, -1 is kept so an earlier night's track is not played again.
                savedTrack = -1;
                savedLoop = -1;
                if (game.canvas.sound.hasPlayer()) {
                    /* 保存当前播放的曲目 */
                    savedTrack = game.canvas.sound.soundId;
                    savedLoop = game.canvas.sound.loopCount;
                }

                // Sound 2 with loop count 1 plays during the overnight screen, which lasts 31
                // calls.
                game.canvas.sound.play(2, 1);

                break;
            case 5: // 上下黑边效果
                centerX = param1;//param1: 1时黑边逐渐出现,否则逐渐消退
                // Border height is 9 / 2 = 4 tiles, or 64 pixels.
                int MAX_HEIGHT = 9;
                centerY = (MAX_HEIGHT <= 1 ? 2 : MAX_HEIGHT);
                centerY /= 2;//黑边最大高度,顶部和底部相同
                centerY *= 16;
                if (centerX == 1) {//黑边从0开始增长
                    radius = 0;
                } else {//黑边从最大高度开始消退
                    radius = centerY;
                    // letterbox is cleared as soon as shrinking starts, while growing sets it only
                    // at full height.
                    game.scene.letterbox = false;
                }
                break;
        }
    }

    public final void update() {
        if ( !active ) return;

        switch ( type ) {
            case 0: radius -= 16; break;
            case 1: radius += 16; break;
            case 2: centerY += 24; break;
            case 3: centerX += 24; break;
            case 5:
                //顶部、底部逐渐显现
                if( centerX == 1 ) {
                    // Growing at 4 per call, radius reaches 64 on the 16th call and the effect
                    // ends. Shrinking from 64 reaches 0 after 16 calls.
                    if( radius <= centerY ) radius += 4;//centerY表示黑边的最大高度
                }
                //逐渐消退
                else {
                    if( radius >= 0 ) radius -= 4;
                }
                break;
        }
        if ( type != -1 ) {
            if ( elapsed ++ >= durations[ type ] ) {
                if ( type == 0 && radius >= 16 ) return;//孔未缩小到16以下时继续

                /* 判断黑边效果是否结束 */
                if( type == 5 ) {
                    // Growing borders end only once radius reaches centerY; letterbox is then set
                    // for the scene.
                    if( radius < centerY && centerX == 1 ) {
                        return;
                    } else if( radius >= centerY && centerX == 1 ) {
                        game.scene.letterbox = true;
                    }

                    if( radius > 0 && centerX == 0 ) {
                        return;
                    }
                }

                // 过夜效果结束后恢复保存的曲目
                if( type == 4 ) {
                    // Played even when no track was saved, in which case both values are -1.
                    game.canvas.sound.play( savedTrack, savedLoop );
                }

                // This is the only place an effect ends; paint then releases the counters.
                active = false;
            }
        }
    }
}
