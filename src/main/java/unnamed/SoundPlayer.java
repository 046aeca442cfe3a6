/*
 * Single-track MIDI player that loads /<id>.mid resources through the MMAPI Manager. soundId and
 * loopCount record the last requested track even when muted or when loading fails, so the canvas
 * can save the track and replay it after a hide. Each new request closes the previous player
 * first, so at most one player is held at a time.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
	implements PlayerListener
{
	public SoundPlayer() {
		instance = this;
		volume = 100;
		soundId = -1;
		loopCount = -1;
		starting = false;
	}

	public final boolean hasPlayer() {
		return player != null;
	}

	public final void play(int id, int loops) {
		System.out.println("soundp:" + id + " " + loops);
		// A repeated request for the same track while a player exists returns at once, so the
		// track keeps going instead of restarting; a loop count of 0 was stored as -1.
		if (soundId == id && loopCount == (loops == 0 ? -1 : loops) && player != null)
			return;
		closePlayer();
		soundId = id;
		loopCount = loops;
		// While muted the request is only recorded, and no player is created.
		if (muted)
			return;
		// An id of -1 means no track; starting blocks a nested call made while a player is still
		// being set up.
		if (soundId == -1 || starting)
			return;
		// MMAPI reads a loop count of -1 as looping forever and rejects 0.
		if (loopCount == 0)
			loopCount = -1;
		try
		{
			starting = true;
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + ".mid"), "audio/midi");
			// Realize then prefetch brings the player to PREFETCHED, so start can begin with
			// little delay.
			if (player.getState() == Player.UNREALIZED)
				player.realize();
			if (player.getState() == Player.REALIZED)
				player.prefetch();
			// Removing first keeps the shared listener from being registered twice.
			player.removePlayerListener(instance);
			player.addPlayerListener(instance);
			player.setLoopCount(loopCount);
			volumeControl = null;
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			player.start();
			starting = false;
		}
		catch (Exception exception)
		{
			// On any failure the partial player is closed, leaving player null while soundId keeps
			// the request.
			starting = false;
			closePlayer();
			System.out.println("sound:" + exception + " " + soundId + " " + loopCount);
			exception.printStackTrace();
			return;
		}
		System.out.println("soundp: ok");
	}

	public final void playerUpdate(Player source, String event, Object data) {
	}

	public final void setMuted(boolean mute) {
		muted = mute;
		if (muted)
			closePlayer();
	}

	/**
	 * reset forgets the stored track, so a later resumeSound plays nothing.
	 */
	public final void stopSound(boolean reset) {
		if (reset)
		{
			soundId = -1;
			loopCount = 1;
		}
		closePlayer();
	}

	private void closePlayer() {
		try
		{
			if (player != null)
			{
				// After stop the player is back in PREFETCHED, so deallocate then runs too; errors
				// while closing are ignored.
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				player.close();
				player = null;
			}
		}
		catch (Exception exception) { }
	}

	public int soundId;
	public int loopCount;
	private int volume;
	public Player player;
	public VolumeControl volumeControl;
	public boolean muted;
	private boolean starting;
	private static SoundPlayer instance;

	{
		player = null;
		volumeControl = null;
		starting = false;
	}

}
