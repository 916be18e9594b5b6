package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds with MMAPI players, one at a time.
 */
public final class SoundPlayer
{
	private static String types[];
	private static byte sounds[][];

	/** The Player of the sound playing now, or null. */
	private static Player player;

	/**
	 * Reads the /snd resource: a byte with the sound count, then for each sound id from 1 on its
	 * MIME type (UTF), its length (int) and its bytes.
	 */
	public static synchronized void load(DataInputStream in) throws IOException
	{
		int count = in.readByte();
		types = new String[count + 1];
		sounds = new byte[count + 1][];

		for (int id = 1; id <= count; id++)
		{
			types[id] = in.readUTF();
			sounds[id] = new byte[in.readInt()];
			in.readFully(sounds[id]);
		}
	}

	/**
	 * Stops the sound playing and starts sound id, over and over when loop is set. A phone
	 * that cannot play it (no sound device, unknown type) stays silent and the game goes on.
	 */
	public static synchronized void play(int id, boolean loop)
	{
		stop();

		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);

			if (loop)
				player.setLoopCount(-1);

			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public static synchronized void stop()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}

			player = null;
		}
	}
}
