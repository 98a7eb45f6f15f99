/*
 * Loads sound clips from packed resource files into a shared array of sixteen media players and
 * plays one track at a time. loadPlayers fills the empty slots in one range, picks each clip's
 * MIME type from its leading bytes, realizes the player and then calls Game.afterSoundLoad.
 * startTrack stops whatever Game.currentTrack names before starting the new track and recording
 * its index there; stopCurrent and the listener callback read that index to stop, rewind and clear
 * it. Static startTime and minRestartInterval throttle how quickly the track can change.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
	static Player[] players;
	private static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
	/**
	 * Each row is the first five bytes expected at the start of data for the MIME type at the same
	 * index; -1 matches any byte, as a WAV file's fifth byte is part of its size.
	 */
	private static int[][] signatures = {
			{77, 84, 104, 100, 0},
			{82, 73, 70, 70, -1},
			{35, 33, 65, 77, 82}
	};

	/**
	 * On end of media or error, a non-looping track other than 1 is stopped, which returns
	 * Game.currentTrack to -1.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if ((event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR))
					&& !looping
					&& Game.currentTrack != 1) {
				stopCurrent();
			}
		} catch (Exception ex) {
		}
	}

	final void play(int trackIndex) {
		startTrack(trackIndex);
	}

	final void stop() {
		stopCurrent();
	}

	/**
	 * Returns the index of the first signature row matching data's first five bytes, or -1 when
	 * none matches; data[0] to data[4] are always read.
	 */
	private static int detectFormat(byte[] data) {
		int type = -1;
		for (int i = 0; i < 3; i++) {
			if (data[0] == signatures[i][0]
					&& data[1] == signatures[i][1]
					&& data[2] == signatures[i][2]
					&& data[3] == signatures[i][3]
					&& (signatures[i][4] == -1 || data[4] == signatures[i][4])) {
				type = i;
				break;
			}
		}
		return type;
	}

	public static void loadPlayers(int mode) {
		// Nothing to load when every slot is already filled
		if (players != null) {
			for (int i = 0; i < 16 && players[i] != null; i++) {
				if (i == 15) {
					return;
				}
			}
		}
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			String filename;
			int startIndex;
			int endIndex = 16;
			int entryOffset;
			// Mode 3 fills slots 0 to 2 from entries 0 to 2 of s_m.bin; any other mode fills slots
			// 3 to 15 from s_g.bin, where entryOffset maps slot 5 to entry 2.
			if (mode == 3) {
				filename = "/s_m.bin";
				startIndex = 0;
				entryOffset = 0;
				endIndex = 3;
			} else {
				filename = "/s_g.bin";
				startIndex = 3;
				entryOffset = 3;
			}
			if (players == null) {
				players = new Player[16];
			}
			// With no current track, later stopCurrent or startTrack calls treat nothing as
			// playing.
			Game.currentTrack = -1;
			for (int i = startIndex; i < endIndex; i++) {
				// Filled slots are kept, so repeated calls only create the missing players.
				if (players[i] == null) {
					byte[] fileData = Game.getEntry(Game.loadFile(filename), i - entryOffset);
					int formatType = detectFormat(fileData);
					byteArrayInputStream = new ByteArrayInputStream(fileData);
					players[i] = Manager.createPlayer(byteArrayInputStream, mimeTypes[formatType]);
					byteArrayInputStream.close();
					players[i].realize();
					// The yield only gives realization a chance to finish and does not wait for it.
					if (players[i].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
			}
		} catch (Exception ex) {
			// Any failure ends the loop early and leaves the later slots null.
			try {
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
			} catch (Exception ex2) {
			}
		}
		// Runs whether loading succeeded or not.
		Game.afterSoundLoad();
	}

	private void startTrack(int trackIndex) {
		// A zero Game.options[1] disables playback, and asking for the track already playing does
		// nothing.
		if (Game.options[1] != 0 && trackIndex != Game.currentTrack) {
			// Requests arriving within minRestartInterval of the last start or stop are dropped:
			// startTime 1000 and currentTime 1150 return here.
			if (Game.currentTime - startTime < minRestartInterval) {
				return;
			}
			try {
				stopCurrent();
				if (players[trackIndex] != null) {
					// The listener is removed again in stopCurrent, so only the playing track
					// reports events.
					players[trackIndex].addPlayerListener(this);
					// Tracks 0, 1 and 2 repeat indefinitely, and the looping flag makes
					// playerUpdate ignore their end events.
					if (trackIndex == 0 || trackIndex == 2 || trackIndex == 1) {
						players[trackIndex].setLoopCount(-1);
						looping = true;
					}
					players[trackIndex].start();
					startTime = Game.currentTime;
					Game.currentTrack = trackIndex;
					Thread.yield();
				}
			} catch (Exception ex) {
				stopCurrent();
			}
		}
	}

	/**
	 * Stops and rewinds the current player and clears Game.currentTrack. It also sets startTime,
	 * so the restart throttle counts from the stop.
	 */
	public final void stopCurrent() {
		int trackIndex = Game.currentTrack;
		looping = false;
		if (trackIndex < 0 || players == null || players[trackIndex] == null) {
			return;
		}
		try {
			players[trackIndex].removePlayerListener(this);
			try {
				players[trackIndex].stop();
				// A started player should drop back to PREFETCHED once it stops.
				if (players[trackIndex].getState() != Player.PREFETCHED) {
					Thread.yield();
				}
				players[trackIndex].setMediaTime(0L);
				players[trackIndex].realize();
				startTime = Game.currentTime;
				Thread.yield();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			// Still reached after a MediaException, so the track counts as stopped either way.
			Game.currentTrack = -1;
		} catch (Exception ex) {
		}
	}

	static long startTime = 0L;
	static boolean looping = false;
	static long minRestartInterval = 200L;
}
