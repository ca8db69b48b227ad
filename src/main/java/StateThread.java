/*
 * Plays short sounds on a background thread, so callers never block on the sound player. play adds
 * a (command, argument) byte pair to a four-slot ring buffer and wakes the thread, whose run loop
 * takes pairs in order. Command 0 plays sound number arg, command 1 stops the tracked sound, and
 * command 2 ends the loop. allocate must size the sound and flag arrays before any loadSoundFlags
 * call or command 0. currentSound holds the index that stopCurrent will stop, or -1.
 */
import com.nokia.mid.sound.Sound;

public final class StateThread extends Thread {
	private static Sound[] sounds;
	/**
	 * Per-sound bits: bit 2 plays with a loop count of 32 instead of 1, and bit 1 keeps the sound
	 * from becoming currentSound.
	 */
	private static byte[] flags;
	// Ring buffer of up to four (command, argument) pairs.
	private static byte[] queue = new byte[8];
	private static int queueCount = 0;
	private static int queueHead = 0;
	private static int queueTail = 0;
	public static int cmd = 1;
	public static int arg;
	public static int currentSound = 0;

	public final void allocate(int count) {
		if (StateThread.sounds != null) {
			release();
			System.gc();
		}
		StateThread.sounds = new Sound[count];
		StateThread.flags = new byte[count];
		for (int index = 0; index < count; index++) {
			StateThread.sounds[index] = null;
		}
	}

	public final void release() {
		stopAll();
		StateThread.sounds = null;
	}

	public final void stopCurrent() {
		if (StateThread.currentSound < 0) {
			return;
		}
		if (StateThread.sounds[StateThread.currentSound] == null) {
			return;
		}
		Sound sound;
		// A state of 0 means the sound is playing, so only playing sounds are stopped.
		if ((sound = StateThread.sounds[StateThread.currentSound]).getState() == 0) {
			sound.stop();
			if (sound.getState() != 1) {
				// Yields once if the stop is not yet reported, so the player gets a chance to
				// finish stopping.
				Thread.yield();
			}
		}
		StateThread.currentSound = -1;
	}

	public final void stopAll() {
		if (StateThread.sounds != null) {
			for (int index = 0; index < StateThread.sounds.length; index++) {
				Sound sound;
				if ((sound = StateThread.sounds[index]) != null) {
					if (sound.getState() == 0) {
						sound.stop();
					}
				}
			}
			StateThread.currentSound = -1;
		}
	}

	public final void loadSound(int type, String filename, int soundIndex) {
		loadSoundFlags(type, filename, soundIndex, 0);
	}

	public static final void loadSoundFlags(int kind, String filename, int soundIndex, int soundFlags) {
		// A slot that is already filled is kept, so loading the same index twice does nothing.
		if (StateThread.sounds[soundIndex] != null) {
			return;
		}
		try {
			StateThread.sounds[soundIndex] = new Sound(Game.loadResource(kind), 1);
			StateThread.flags[soundIndex] = (byte) soundFlags;
		} catch (Exception ex) {
			Exception e = ex;
			ex.printStackTrace();
		}
	}

	public final boolean play(int command, int argument) {
		if (!Game.isSettingEnabled(0)) {
			return false;
		}
		return enqueue(command, argument);
	}

	private synchronized boolean enqueue(int command, int argument) {
		// With four pairs already waiting the command is dropped and false is returned.
		if (StateThread.queueCount == 4) {
			return false;
		}
		// Each slot takes two bytes, so tail 3 writes bytes 6 and 7 and then wraps to 0; the
		// command and argument must fit in a byte.
		int offset = StateThread.queueTail << 1;
		StateThread.queue[offset] = (byte) command;
		StateThread.queue[offset + 1] = (byte) argument;
		if (++StateThread.queueTail == 4) {
			StateThread.queueTail = 0;
		}
		// The consumer only waits when the queue is empty, so a notify is needed only on the
		// change from 0 to 1.
		if (++StateThread.queueCount == 1) {
			notify();
		}
		return true;
	}

	private synchronized boolean dequeue() {
		while (StateThread.queueCount == 0) {
			try {
				wait();
			} catch (Exception ex) {
				Exception e = ex;
				ex.printStackTrace();
			}
		}
		int offset = StateThread.queueHead << 1;
		StateThread.cmd = StateThread.queue[offset];
		StateThread.arg = StateThread.queue[offset + 1];
		if (++StateThread.queueHead == 4) {
			StateThread.queueHead = 0;
		}
		StateThread.queueCount--;
		// The pair is consumed either way, but command 2 returns false and so ends the run loop.
		if (StateThread.cmd != 2) {
			return true;
		}
		return false;
	}

	private int playingIndex() {
		if (StateThread.currentSound == -1) {
			return -1;
		}
		// The index is returned only while that sound is still playing, so a finished sound counts
		// as nothing playing.
		if (StateThread.sounds[StateThread.currentSound] != null) {
			if (StateThread.sounds[StateThread.currentSound].getState() == 0) {
				return StateThread.currentSound;
			}
		}
		return -1;
	}

	public final void run() {
		while (dequeue()) {
			try {
				switch (StateThread.cmd) {
				case 0:
					// Skips the command if this same sound is still playing, so it is not
					// restarted.
					if (playingIndex() == StateThread.arg) {
						
						break;
					}
					stopCurrent();
					Sound sound = StateThread.sounds[StateThread.arg];
					try {
						if ((StateThread.flags[StateThread.arg] & 2) > 0) {
							sound.play(32);
						} else {
							sound.play(1);
						}
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
					// Sounds with bit 1 set are left untracked, so a later stop command does not
					// stop them.
					if ((StateThread.flags[StateThread.arg] & 1) == 0) {
						StateThread.currentSound = StateThread.arg;
					}
					break;
				case 1:
					stopCurrent();
					break;
				}
				
				continue;
			} catch (Exception ex2) {
				Exception e = ex2;
				ex2.printStackTrace();
			}
		}
	}
}
