package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏结束界面
 *
 */
public final class EndScreen extends Screen {
    static final byte OUTCOME_KILLED = 0;
    static final byte OUTCOME_VICTORY  = 1;

    private int timer;
    private int outcome;

    public EndScreen(GameEngine game) {
        super(game);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // With stageLevel 0 only a black screen is drawn.
        if (game.stageLevel == 0) {
            return;
        }
        if (outcome == OUTCOME_KILLED) {
            g.setColor(0xffffff);
            String str = "游戏结束";
            g.drawString( str, ( 240 - DataUtil.textWidth( str ) ) / 2, ( 320 - Layout.fontHeight ) / 2, 0 );
        }
        if (outcome == OUTCOME_VICTORY) {
            g.setColor(0xffffff);
            String str = "游戏通关";
            g.drawString( str, ( 240 - DataUtil.textWidth( str ) ) / 2, ( 320 - Layout.fontHeight ) / 2, 0 );
        }
    }

    public final void setActive(boolean active) {
        if (active) {
            BattleUnit unit = (BattleUnit) game.activeMembers.elementAt(0);
            // Outcome depends only on the first active member: knocked out gives the game over
            // text, otherwise the victory text.
            if (unit.knockedOut) outcome = OUTCOME_KILLED;
            if (unit.knockedOut == false) outcome = OUTCOME_VICTORY;
        } else System.gc();
        // timer is reset on both activation and deactivation; update finishes the canvas after 30
        // ticks.
        timer = 0;
    }

    public final void update() {
        if (outcome == OUTCOME_KILLED) {
            if (timer >= 30) game.canvas.requestReload();
        }
        if (outcome == OUTCOME_VICTORY) {
            if (timer >= 30) game.canvas.requestReload();
        }
        timer++;
    }
}
