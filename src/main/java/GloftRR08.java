/*
 * Loads five MIDI tracks from a resource pack into memory once, then plays one at a time through a
 * single shared static Player built from an in-memory byte stream. setMusic tears down whatever is
 * playing before it optionally starts a new track. The player listener calls back into setMusic
 * when a track ends or errors, so track 0 loops and other tracks simply stop. startApp creates the
 * display and canvas once, starts two threads, and on later calls only shows the canvas again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GloftRR08 extends MIDlet implements Runnable, PlayerListener {
    // MIDI data and player state
    public static byte[][] midiData = null;
    public static Player player;
    public static int currentMusic = -1;
    public static boolean musicEnded = false;
    public static int lastMusic = -1;

    /**
     * Only command == 0 starts a track; any other command just stops the current one. command == 3
     * with track 0 playing restarts track 0 from the start, which is how track 0 loops.
     */
    public final synchronized void setMusic(int command, int track)
    {
        if(!GameCanvas.soundOn) return;
        try
        {
            if(currentMusic != -1)
            {
                // Removing the listener first keeps events from this discarded player out of
                // playerUpdate.
                player.removePlayerListener(this);
                player.stop();
                player.deallocate();
                player.close();
                // Track 0 starts again from the beginning when it ends
                if(command == 3 && currentMusic == 0)
                {
                    command = 0;
                    track = 0;
                }
                // Cleared here, so any command other than 0 leaves the state as no track playing.
                currentMusic = -1;
            }
            if(command == 0)
            {
                // loadMusic must have filled midiData first, or this track has no bytes to play.
                loadPlayer(track, "audio/midi");
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                // Rewinds to the start; when command 3 was rewritten to 0 above, this is where
                // track 0 begins again.
                player.setMediaTime(0L);
                player.start();
                // Set only after start returns; if any earlier step throws, currentMusic stays -1.
                currentMusic = track;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void loadPlayer(int track, String contentType)
    {
        try
        {
            ByteArrayInputStream in;
            // The stream is closed right after createPlayer. An index outside 0 to 4, or midiData
            // not yet loaded, throws here and player keeps its previous value.
            player = Manager.createPlayer(in = new ByteArrayInputStream(midiData[track]), contentType);
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    // Loads the MIDI tracks from the "/10" pack
    public static final void loadMusic()
    {
        // The null check makes loading happen once; if reading fails partway, midiData stays
        // non-null with null entries and is not retried.
        if(midiData == null)
            try
            {
                midiData = new byte[5][];
                GameCanvas.openPack("/10");
                // Pack entry numbers map straight to track numbers, so entries 0 to 4 become
                // tracks 0 to 4.
                for(int track = 0; track < midiData.length; track++)
                    midiData[track] = GameCanvas.readEntry(track);
                GameCanvas.closePack();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
    }

    public final void run() {
    }

    public final void playerUpdate(Player player1, String event, Object eventData) {
        try {
            // Command 3 loads nothing itself, so the -1 track is never used; only a playing track
            // 0 is restarted.
            if(event.equals("endOfMedia") || event.equals("error")) {
                musicEnded = true;
                setMusic(3, -1);
                return;
            }
            if(event.equals("stopped")) {
                return;
            }
            if(event.equals("started")) {
                musicEnded = false;
            }
        } catch(Exception exception) {
            System.out.println("making -------------------------------------- " + -1);
            // Forgetting the track makes the next setMusic skip teardown of this player.
            currentMusic = -1;
        }
    }

    static GloftRR08 instance = null;
    static GameCanvas gameCanvas = null;
    static Display display = null;

    public GloftRR08() {
        instance = this;
    }

    public final void startApp() {
        // Both null checks keep a resumed MIDlet from building a second canvas or starting more
        // threads.
        if(display == null)
            display = Display.getDisplay(this);
        if(gameCanvas == null)
        {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            (new Thread(this)).start();
            (new Thread(gameCanvas)).start();
        } else
        {
            display.setCurrent(gameCanvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameCanvas.setFullScreenMode(false);
    }
}
