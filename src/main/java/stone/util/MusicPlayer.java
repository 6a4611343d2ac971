/*
 * Plays one background track at a time through a single shared MIDP Player. playForScreen maps a
 * screen name to a resource path and asks for a restart, setMusicState turns music on or off and
 * starts a track only if none is playing, and adjustVolume keeps a 0 to 10 level applied to
 * whichever player exists.
 */
package stone.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import stone.main.MainCanvas;

public final class MusicPlayer {
	private static Player player;

	/**
	 * Set when a track starts and cleared only by the musicState 0 branch of applyPlayback;
	 * stopPlayback leaves it as it was.
	 */
	private static boolean isPlaying = false;

	private static boolean loopEnabled = true;

	private static String trackPath = "";

	/**
	 * 1 means music on, 0 off; setMusicState(-1) toggles between them.
	 */
	public static int musicState = 0;
	public static int volumeLevel = 5;

	private static int pendingState = 0;

	public static void playForScreen(String screenName, boolean loop)
	{
		loopEnabled = loop;
		// An unknown screen name leaves trackPath empty, so applyPlayback starts nothing new.
		trackPath = "";
		if(screenName.equals("gamemenu"))
			trackPath = "/music/01.mid";
		else
		if(screenName.equals("gamestart") || screenName.equals("mapworld"))
			trackPath = "/music/02.mid";
		else
		if(screenName.equals("battleboss"))
			trackPath = "/music/11.mid";
		else
		if(screenName.equals("failure"))
			trackPath = "/music/12.mid";
		else
		if(screenName.equals("battle"))
			trackPath = "/music/13.mid";
		else
		if(screenName.equals("win"))
			trackPath = "/music/14.mid";
		else
		if(screenName.equals("mapcun1") || screenName.equals("mapcun2"))
			trackPath = "/music/21.mid";
		else
		if(screenName.equals("maphei1") || screenName.equals("maphei2") || screenName.equals("mapkuang1") || screenName.equals("mapkuang2"))
			trackPath = "/music/22.mid";
		else
		if(screenName.equals("mapta"))
			trackPath = "/music/23.mid";
		else
		if(screenName.equals("mapchuan1") || screenName.equals("mapchuan2"))
			trackPath = "/music/24.mid";
		else
		if(screenName.equals("mapshu1") || screenName.equals("mapshu2"))
			trackPath = "/music/25.mid";
		else
		if(screenName.equals("mapcheng"))
			trackPath = "/music/26.mid";
		else
		if(screenName.equals("night"))
			trackPath = "/music/31.wav";
		applyPlayback(true);
	}

	private static void applyPlayback(boolean forceReplay)
	{
		try
		{
			if((musicState == 1) && (trackPath.length() > 0) && ((!isPlaying) || forceReplay))
			{
				InputStream stream = MainCanvas.midlet.getClass().getResourceAsStream(trackPath);
				if(player != null)
				{
					player.stop();
					player.close();
					player = null;
				}
				String mimeType;
				// Any path with "wav" past index 1, such as "/music/31.wav", is played as WAV; all
				// others as MIDI.
				if(trackPath.indexOf("wav") > 1)
					mimeType = "audio/x-wav";
				else
					mimeType = "audio/midi";
				player = Manager.createPlayer(stream, mimeType);
				player.realize();
				if(loopEnabled)
					player.setLoopCount(-1);
				else
					player.setLoopCount(1);
				// Passing -1 leaves volumeLevel unchanged but applies it to the new player.
				adjustVolume(-1);
				player.start();
				isPlaying = true;
			}
			if(musicState == 0 && isPlaying && player != null)
			{
				player.stop();
				player.close();
				player = null;
				isPlaying = false;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static void stopPlayback()
	{
		try
		{
			if(player != null)
			{
				player.stop();
				player.close();
				player = null;
			}
		}
		catch(MediaException exception)
		{
			exception.printStackTrace();
		}
	}

	public static int adjustVolume(int delta)
	{
		// 0 lowers and 1 raises the level within 0 to 10; any other value only reapplies it,
		// scaled to the VolumeControl range as level times 10.
		if(delta == 0)
		{
			if(volumeLevel > 0)
				volumeLevel--;
		}
		else
		if(delta == 1)
		{
			if(volumeLevel < 10)
				volumeLevel++;
		}
		if(player != null)
		{
			VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(volumeLevel * 10);
		}
		return volumeLevel;
	}

	public static void setMusicState(int state)
	{
		if(state == -1)
			musicState = musicState != 1 ? 1 : 0;
		else
			musicState = state;
		// false keeps a track already playing from restarting when music is switched on again.
		applyPlayback(false);
	}

	public static void reset()
	{
	}

}
