/*
 * Plays sounds on two channels through per-channel command queues. initialize must run first;
 * until it sets ready, loading, queuing and draining do nothing. loadSound stores a slot's bytes
 * and format and builds a realized, prefetched player; queuePrepare, queuePlay and queueStop
 * append commands, and processQueue drains them, moving each channel through states 0 (no player),
 * 1 (prepared or stopped), 2 (playing) and 3 (paused).
 */
package app.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable
{

	private static byte soundData[][];
	private static int soundFormats[];
	private static Player players[];
	private static Player preloadedPlayers[];
	private static int playingIds[];
	private static int priorities[];
	private static int states[];
	private static int volumes[];
	private static int loopCounts[];
	static int masterVolume;
	// per channel: 10 entries of type, id, priority, volume, loop count
	private static int queue[];
	private static int queueHeads[];
	private static int queueCounts[];
	private static int slotCount;
	private static boolean ready;
	
	/**
	 * Maps any index into 0..9 by repeated steps of ten; for example 12 becomes 2 and -1 becomes
	 * 9.
	 */
	private static int wrapIndex(int j)
	{
		for (; j >= 10; j -= 10){}
		for (; j < 0; j += 10){}
		return j;
	}

	/**
	 * For example slot 1, entry 3 gives 50 + 15 = 65.
	 */
	private static int queueIndex(final int slot, final int i1)
	{
		return slot * 10 * 5 + i1 * 5;
	}

	/**
	 * Reads field i1 of the head entry, the command processQueue is working on.
	 */
	private static int queueEntry(final int slot, final int i1)
	{
		return queue[queueIndex(slot, queueHeads[slot]) + i1];
	}

	private static void enqueue(final int slot, final int type, final int id, final int priority,
			final int volume, final int loops)
	{
		if (!ready)
		{
			return;
		}
		int head = queueHeads[slot];
		int count = queueCounts[slot];
		int tail = wrapIndex(head + count);
		// cancel pending commands of the same type that this one overrides
		for (int k = 0; k < count; ++k)
		{
			int entry = queueIndex(slot, wrapIndex(tail - k - 1));
			if (queue[entry] == type && (type != 3 && type != 1 || queue[entry + 2] >= priority))
			{
				queue[entry] = 0;
			}
		}

		int entry = queueIndex(slot, tail);
		queue[entry] = type;
		queue[entry + 1] = id;
		queue[entry + 2] = priority;
		queue[entry + 3] = volume;
		queue[entry + 4] = loops;
		// The head is left alone; processQueue advances it as entries are consumed.
		queueCounts[slot]++;
	}

	static void initialize(final int ignored)
	{
		players = new Player[2];
		preloadedPlayers = new Player[12];
		playingIds = new int[2];
		priorities = new int[2];
		states = new int[2];
		volumes = new int[2];
		loopCounts = new int[2];
		queue = new int[100];
		queueHeads = new int[2];
		queueCounts = new int[2];
	
		for (int i = 0; i < 2; i++)
		{
			playingIds[i] = -1;
			queueHeads[i] = 0;
			queueCounts[i] = 0;
		}
		// Matches the twelve preloaded players, so sound ids run from 0 to 11.
		slotCount = 12;
		soundData = new byte[slotCount][];
		soundFormats = new int[slotCount];
		masterVolume = 100;
		ready = true;
	}

	static void loadSound(final String file_name, final int soundSlot)
	{
		// Any failure is swallowed, which can leave the bytes stored without a preloaded player;
		// prepareTrack then builds one on demand.
		try
		{			
			final boolean preload = true;
			if (ready && soundSlot >= 0)
			{
				GameCanvas.loadResource(file_name);
				byte abyte0[] = GameCanvas.readBytes(soundSlot);
				int format = GameCanvas.lastByte;
				if (ready)
				{
					soundData[soundSlot] = abyte0;
					soundFormats[soundSlot] = format;
					if (preload)
					{
						preloadedPlayers[soundSlot] = Manager.createPlayer(
							(new ByteArrayInputStream(soundData[soundSlot])), GameCanvas.getRecordString(soundFormats[soundSlot]));
						preloadedPlayers[soundSlot].realize();
						preloadedPlayers[soundSlot].prefetch();
					}
				}
			}
		}
		catch (final Exception e)
		{
		}
	}

	static void unloadSound(final int soundId)
	{
		if (!ready)
			return;
		if (soundId < 0)
			return;
		soundData[soundId] = null;
		// A channel still holding this player is detached and reset to state 0 before the close,
		// so queued commands do not use a closed player.
		if (preloadedPlayers[soundId] != null)
		{
			for (int i = 0; i < 2; i++)
			{
				if (players[i] == preloadedPlayers[soundId])
				{
					players[i] = null;
					states[i] = 0;
				}
			}
			preloadedPlayers[soundId].close();
		}
		preloadedPlayers[soundId] = null;
		GameCanvas.collectGarbage();
	}

	static void queuePrepare(final int slot, final int id, final int priority)
	{
		if (id < 0)
			return;
		// The priority argument is not forwarded; every prepare is queued at 7.
		enqueue(slot, 1, id, 7, -1, -1);
	}
	
	static void queuePlay(final int slot, final int id, final int priority, final int volume, final int loopCount)
	{
		if (id < 0 || volume == 0)
			return;
		// Queued with priority 7 and a loop count of 1, so the sound plays once; a volume of 0
		// drops the request.
		enqueue(slot, 3, id, 7, volume, 1);
	}

	final static void queueStop(int slot)
	{
			final int type = 4;
			// Type 4 stops the player but keeps it, leaving the channel prepared in state 1.
			enqueue(slot, 4, -1, -1, -1, -1);
	}


	private static void prepareTrack(final int slot) throws Exception
	{
		final int id = queueEntry(slot, 1);		
		final int priority = queueEntry(slot, 2);

		// A lower priority number wins: a channel playing at 5 ignores a request at 7.
		if (states[slot] == 2 && priorities[slot] < priority)
			return;

		// Asking for the id already on the channel does nothing; if it is playing, the Play branch
		// then sees state 2 and does not restart it.
		if (playingIds[slot] == id && states[slot] != 0)
			return;

		stopTrack(slot);
			// Preloaded players are reused; otherwise one is built from the stored bytes.
			players[slot] = preloadedPlayers[id];

			if (players[slot] == null)
			{
				players[slot] = Manager.createPlayer((new ByteArrayInputStream(soundData[id])), GameCanvas.getRecordString(soundFormats[id]));
			}

		if (players[slot] == null)
			return;

		states[slot] = 1;
		playingIds[slot] = id;
	}

	static void setMasterVolume(final int level)
	{
		if (!ready)
		{
			return;
		}
		masterVolume = level;
		int i1 = 0;
		try
		{
			for (; i1 < 2; i1++)
			{
				if (players[i1] != null && players[i1] != null)
				{
					((VolumeControl) ((Controllable) players[i1])
						.getControl("VolumeControl")).setLevel(
						volumes[i1] * masterVolume * 100 / 10000);
				}
			}
		}
		catch (final Exception exception2)
		{
		}
	}

	static void processQueue()
	{
		if (!ready)
			return;
		for (int channel = 0; channel < 2; channel++)
		{
			// commands are pending: check whether the current sound is still playing
			if (queueCounts[channel] > 0 && states[channel] == 2)
			{
				boolean playing = false;
				try
				{
					playing = isPlaying(channel);
				}
				catch (final Exception exception)
				{
					playing = false;
				}
				if (!playing)
					states[channel] = 1;
			}
			int type = 0;
			while (queueCounts[channel] > 0)
			{
				// Each command has its own try, so a failing one is still consumed by the head
				// advance below.
				try
				{
					switch (type = queueEntry(channel, 0))
					{
						case 1: // Prepare
							prepareTrack(channel);
							break;

						case 2: // Stop
							stopTrack(channel);
							break;
						case 3: // Play
 							prepareTrack(channel);
							if (states[channel] == 1 && players[channel] != null)
							{
								final int id = queueEntry(channel, 1);								
								final int priority = queueEntry(channel, 2);
								final int loop = queueEntry(channel, 4);
								final int volume = queueEntry(channel, 3);
								// A loop count of 0 means endless playback, passed to the player
								// as -1.
								if(loop == 0){
									players[channel].setLoopCount(-1);
								}else{								
									players[channel].setLoopCount(loop);
								}
								((VolumeControl) ((Controllable) players[channel])
									.getControl("VolumeControl")).setLevel(
									volume * masterVolume * 100 / 10000);
								// Rewinds so a reused player starts from the beginning.
								players[channel].setMediaTime(0L);
								players[channel].start();
								states[channel] = 2;
								volumes[channel] = volume;
								loopCounts[channel] = loop;
								priorities[channel] = priority;
								playingIds[channel] = id;
							}
							break;
						case 4: // Stop and keep prepared
							if (players[channel] != null)
							{
								players[channel].stop();
								states[channel] = 1;
							}
							break;
						case 5: // Pause
							if (states[channel] == 2 && players[channel] != null)
							{
								players[channel].stop();
								states[channel] = 3;
							}
							break;
						case 6: // Resume
							if (states[channel] == 3 && players[channel] != null)
							{
								players[channel].start();
								states[channel] = 2;
							}
							break;
					}
				}
				catch (Exception exception3)
				{
				}
				queueHeads[channel] = wrapIndex(queueHeads[channel] + 1);
				queueCounts[channel]--;
			}
		}
	}

	public final void run()
	{
	}
	
	protected static boolean isPlaying(int i)
	{
		if (!ready)
			return false;
		if (players[i] == null)
			return false;
		// 400 is the player's started state.
		if (players[i].getState() != 400)
			return false;
		return true;
	}	
	// stops the channel's player and clears its state
	private static void stopTrack(final int slot) throws Exception
	{
		if (!ready)
			return;
		if (players[slot] != null)
		{
			players[slot].stop();
			int v;
			// Reads the id of the track that is on this channel.
			if ((v = playingIds[slot]) < 0 || preloadedPlayers[v] == null)// not preloaded
			{
				players[slot].close();
			}
			players[slot] = null;
			GameCanvas.collectGarbage();
		}
		states[slot] = 0;
	}
	
	static void stopAll()
	{
		for (int i = 0; i < 2; i++)
			queueStop(i);
		// Draining at once means both channels are stopped before this returns.
		processQueue();
	}	
}
