package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays bundled MIDI tracks one at a time. The current track id and loop count are public so a
 * caller can save them and replay them later.
 */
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
		if (player != null)
			return true;
		else
			return false;
	}

	public final void play(int i, int j) {
		System.out.println((new StringBuffer()).append("soundp:").append(i).append(" ").append(j).toString());
		// A repeated request for the same track while a player exists returns at once, so the
		// track keeps going instead of restarting; a loop count of 0 was stored as -1.
		if (soundId == i && loopCount == (j == 0 ? -1 : j) && player != null)
			return;
		closePlayer();
		// The id and loop count are stored even when muted, so resuming can replay them.
		soundId = i;
		loopCount = j;
		if (muted)
			return;
		if (soundId == -1 || starting)
			return;
		if (soundId == -1)
			return;
		// MMAPI rejects a loop count of 0, so 0 is turned into -1, which means loop forever.
		if (loopCount == 0)
			loopCount = -1;
		try
		{
			// This flag blocks nested play calls while the player is being built. It is cleared on
			// both the success and the failure path.
			starting = true;
			// The track is loaded from "/" + id + ".mid", so id 3 loads "/3.mid".
			player = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/").append(soundId).append(".mid").toString()), "audio/midi");
			// 100 = UNREALIZED, 200 = REALIZED
			if (player.getState() == 100)
				player.realize();
			if (player.getState() == 200)
				player.prefetch();
			// The listener is removed before it is added, so it is never registered twice.
			player.removePlayerListener(instance);
			player.addPlayerListener(instance);
			player.setLoopCount(loopCount);
			volumeControl = null;
			volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			volumeControl.setLevel(volume);
			player.start();
			starting = false;
		}
		catch (Exception exception)
		{
			starting = false;
			closePlayer();
			System.out.println((new StringBuffer()).append("sound:").append(exception.toString()).append(" ").append(soundId).append(" ").append(loopCount).toString());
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

	public final void stopSound(boolean reset) {
		if (reset)
		{
			soundId = -1;
			loopCount = 1;
		}
		closePlayer();
	}

	/**
	 * Stops, deallocates and closes the player, then drops it. Any exception is swallowed.
	 */
	private void closePlayer() {
		try
		{
			if (player != null)
			{
				// 400 = STARTED, 300 = PREFETCHED
				if (player.getState() == 400)
					player.stop();
				if (player.getState() == 300)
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

	static {
		String names[] = {
			"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
		};
	}

	{
		player = null;
		volumeControl = null;
		starting = false;
	}

}
