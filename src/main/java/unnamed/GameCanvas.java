/*
 * Full-screen canvas that drives the game. A timer task ticks about every 66 ms. It builds the
 * GameEngine when none exists or a reload was requested; otherwise it updates the engine and
 * forces a synchronous repaint. Paint draws a pause screen, a loading screen, or hands off to the
 * engine. Visibility changes stop sound and raise the pause screen, which only FIRE dismisses.
 * Keys are mapped to game actions and forwarded to the active screen. While loading, a separate
 * low-priority thread repaints every 100 ms so the loading animation keeps moving.
 */
package unnamed;

import engine.GameMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	public GameCanvas(GameMIDlet midlet) {
		running = true;
		self = this;
		repaintThread = null;
		painting = false;
		updating = false;
		savedSoundId = -1;
		savedLoops = -1;
		sound = new SoundPlayer();
		showingPause = false;
		animFrame = 0;
		// Ticks are dropped rather than queued: a tick returns at once while hidden, while an
		// earlier tick is still running, or while a paint is in progress.
		repaintTask = new TimerTask() {

			public final void run() {
				try {
					if (isHidden(canvas))
						return;
					if (canvas.updating)
						return;
					canvas.updating = true;
					// Rebuilding drops the old engine and clears the resource cache before the new
					// engine is built, so the old engine's resources can be collected first; this
					// tick does no update.
					if (getGame(canvas) == null || isReloadPending(canvas)) {
						setReloadPending(canvas, false);
						setGame(canvas, null);
						ResourceCache.clearAll();
						System.gc();
						setGame(canvas, new GameEngine(canvas.self));
                        canvas.updating = canvas.painting = false;
						return;
					}
					if (canvas.painting)
						return;
					// paint locks the same engine, so update and paint never interleave.
					synchronized (getGame(canvas)) {

						// While the pause screen shows, the engine is not advanced but the canvas
						// is still repainted.
						if (!showingPause)
							getGame(canvas).update();
					}
					canvas.repaint();
					// serviceRepaints waits for paint to finish, so the painting flag is down
					// again before the next tick.
					canvas.serviceRepaints();
				}
				catch (Exception _ex) {
				} finally {
					canvas.updating = false;
				}
				return;
			}

			final GameCanvas canvas;

			{
				canvas = GameCanvas.this;
			}

		};
		this.midlet = midlet;
		setFullScreenMode(true);
		reloadPending = false;
	}

	/**
	 * Static accessors for the private hidden, engine and reload fields; the timer task reads and
	 * writes them through these.
	 */
	public static boolean isHidden(GameCanvas canvas) {
		return canvas.hidden;
	}

	public static GameEngine getGame(GameCanvas canvas) {
		return canvas.game;
	}

	public static GameEngine setGame(GameCanvas canvas, GameEngine engine) {
		return canvas.game = engine;
	}

	public static boolean isReloadPending(GameCanvas canvas) {
		return canvas.reloadPending;
	}

	public static boolean setReloadPending(GameCanvas canvas, boolean pending) {
		return canvas.reloadPending = pending;
	}

	/**
	 * The timer and task are cancelled before the MIDlet is told it is destroyed, so no further
	 * ticks are scheduled.
	 */
	public final void exit() {
		stopTimer();
		midlet.notifyDestroyed();
	}

	/**
	 * Only the first hide after a show is handled. The current track id and loop count are saved
	 * so resumeSound can restart the same track. With no engine yet, sound is not touched and no
	 * pause screen is raised.
	 */
	public final void hideNotify() {
		if (hidden)
			return;
		hidden = true;
		if (game != null && sound != null)
		{
			savedSoundId = sound.soundId;
			savedLoops = sound.loopCount;
			sound.stopSound(false);
			showingPause = true;
		}
		DisplayUtil.resetKeys();
	}

	public final void keyPressed(int keyCode) {
		// Example: a device reporting -42 for the star key gets 42 (KEY_STAR), kept as the game
		// key; a key whose action is 0 or above FIRE, such as GAME_A, keeps its raw key code
		// instead.
		int gameKey = 0;
		if (keyCode == -KEY_STAR || keyCode == -KEY_POUND)
			keyCode = Math.abs(keyCode);
		if (keyCode == KEY_STAR || keyCode == KEY_POUND)
			gameKey = keyCode;
		else
			gameKey = getGameAction(keyCode);
		if (gameKey == 0 || gameKey > FIRE)
			gameKey = keyCode;
		if (showingPause)
		{
			// While paused, only FIRE leaves the pause screen, and all other keys are ignored.
			if (gameKey == FIRE)
			{
				showingPause = false;
				resumeSound();
			}
			return;
		}
		// Key state is recorded before dispatch; dispatch is skipped while loading or when there
		// is no active screen.
		DisplayUtil.setKeyState(true, gameKey);
		if (!loading && game != null && game.screens != null && game.activeScreen != -1 && game.screens[game.activeScreen] != null)
			game.screens[game.activeScreen].handleKey(gameKey, keyCode);
	}

	/**
	 * Releases are ignored during the pause and use the same mapping as keyPressed, so a press and
	 * its release reach the same key state slot.
	 */
	public final void keyReleased(int keyCode) {
		int gameKey = 0;
		if (showingPause)
			return;
		if (keyCode == -KEY_STAR || keyCode == -KEY_POUND)
			keyCode = Math.abs(keyCode);
		if (keyCode == KEY_STAR || keyCode == KEY_POUND)
			gameKey = keyCode;
		else
			gameKey = getGameAction(keyCode);
		if (gameKey == 0 || gameKey > FIRE)
			gameKey = keyCode;
		DisplayUtil.setKeyState(false, gameKey);
	}

	/**
	 * The painting flag raised here makes the timer task skip its update while a paint runs.
	 */
	public final void paint(Graphics graphics) {
		painting = true;
		try
		{
			graphics.setFont(Layout.font);
			if (showingPause) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(255, 255, 255);
				graphics.drawString("按确定键继续", 120, 160 - Layout.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				if (loading || game == null) {
                    int x, y;
					y = (320 - (Layout.fontHeight)) / 2;
					x = (240 - DataUtil.textWidth("读取中")) / 2;
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(255, 255, 255);
					graphics.drawString("读取中", x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
					if(DataUtil.loadingIcon != null){
						// The icon sits left of the text, centred on the text line, and steps
						// through loadingFrames tiles as animFrame advances once per paint.
						DataUtil.loadingIcon.drawTile(graphics, animFrame % DataUtil.loadingFrames, x - DataUtil.loadingIcon.getWidth(), y + 4 + (Layout.fontHeight) / 2 - DataUtil.loadingIcon.getHeight() / 2);
					}
					++animFrame;
					// animFrame is a byte. Resetting it once it wraps past 127 keeps it from staying
					// negative, which would make the frame modulo negative.
					if(animFrame < 0) animFrame = 0;
				} else {
					synchronized (game) {
						game.paint(graphics);
					}
				}
			}
		}
		catch (Exception exception)
		{
			System.out.println("main paint:" + exception);
			exception.printStackTrace();
		}
		painting = false;
	}

	public final void resumeSound() {
		if (sound != null)
			sound.play(savedSoundId, savedLoops);
	}

	public final void requestReload() {
		reloadPending = true;
	}

	/**
	 * Turning loading on starts at most one repaint thread. Turning it off clears running, so the
	 * thread's loop ends after its current sleep, and drops the reference so a later call can
	 * start a fresh thread.
	 */
	public final void setLoading(boolean on, int progress) {
		try {
			loading = on;
			if (on) {
				if (repaintThread != null)
					return;
				if (!running)
					running = true;
				repaintThread = new Thread() {

					public final void run() {
						while (canvas.running)
							try {
								canvas.repaint();
								canvas.serviceRepaints();
								Thread.sleep(100L);
								Thread.yield();
							}
							catch (Exception _ex) {
								continue;
							}
						return;
					}

					final GameCanvas canvas;

					{
						canvas = GameCanvas.this;
					}
				};
				repaintThread.setPriority(Thread.MIN_PRIORITY);
				repaintThread.start();
			} else {
				running = false;
				repaintThread = null;
			}
		}catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Only acts after a hide. If the pause screen is still up, sound is stopped again so playback
	 * waits for FIRE and resumeSound; the scene's map is flagged for a full redraw.
	 */
	public final void showNotify() {
		if (!hidden)
			return;
		hidden = false;
		if (game != null) {
			if (showingPause)
				sound.stopSound(false);
			if (game.scene != null)
				game.scene.needToRepaintMap = true;
		}
		DisplayUtil.resetKeys();
	}

	/**
	 * Call once only: a TimerTask can be scheduled just once, and stopTimer leaves repaintTask
	 * null. The first tick comes after 1 ms, then every 66 ms.
	 */
	public final void startTimer() {
		timer = new Timer();
		timer.schedule(repaintTask, 1L, 66L);
	}

	private void stopTimer() {
		timer.cancel();
		timer = null;
		repaintTask.cancel();
		repaintTask = null;
	}

	private GameEngine game;
	private boolean loading;
	public boolean ready;
	public boolean running;
	private Thread repaintThread;
	public GameMIDlet midlet;
	public boolean updating;
	public boolean painting;
	private boolean hidden;
	private int savedSoundId;
	private int savedLoops;
	private boolean reloadPending;
	public SoundPlayer sound;
	public boolean showingPause;
	private byte animFrame;
	private Timer timer;
	public TimerTask repaintTask;
	public GameEngine session;
	/**
	 * Reference to this canvas that the timer task passes to each new GameEngine.
	 */
	public final GameCanvas self;
    {
        repaintThread = null;
        animFrame = (byte) 0;
    }
}
