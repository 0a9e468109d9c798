/*
 * Wraps the MIDP media Player API for the game's audio. The constructor prefetches one player per
 * clip in soundPaths, and playEffect rewinds and restarts a clip by index. A separate looping
 * music player is created from entry 13 on each playMusic call and released by stop. currentSound
 * records the last effect started, so stop can halt it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Menu {

  
    private Player musicPlayer;
    private Player[] soundPlayers;
    /**
     * Positions matter: playMusic reads entry 13, and playEffect is called with indices into this
     * list.
     */
    private static final String[] soundPaths = { "/content/sound/1.amr", "/content/sound/2.amr", "/content/sound/3.amr", "/content/sound/care.amr", "/content/sound/crest.amr", "/content/sound/hardleft.amr", "/content/sound/hardright.amr", "/content/sound/left.amr", "/content/sound/right.amr", "/content/sound/straight.amr", "/content/sound/stricture.amr", "/content/sound/wrongway.amr", "/content/sound/los.amr", "/content/sound/speed_spirit.mid" };
    private int currentSound = 0;
    private VolumeControl volumeControl;

    public Menu() {

        soundPlayers = new Player[soundPaths.length];

        // A clip that fails to load leaves a null slot; playEffect on that slot fails inside its
        // try block and plays nothing.
        for (int i = 0; i < soundPaths.length; i++) {
            try {
                soundPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[i]), "audio/amr");
                soundPlayers[i].setLoopCount(1);
                soundPlayers[i].prefetch();
            }
            catch (Exception e) { }
        }
    }

    public final void playMusic() {

        try {

            if (GameData.soundEnabled == true) {

                InputStream src = getClass().getResourceAsStream( soundPaths[13] ); 
                musicPlayer = Manager.createPlayer(src, "audio/midi");
                // A loop count of -1 repeats until stopped; the level of 70 is on VolumeControl's
                // 0 to 100 scale.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();

                volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(70);

                src.close();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public final boolean isPlaying() {
        try 
        {
            if (musicPlayer!=null && musicPlayer.getState() == Player.STARTED) return true;
            else return false;
        } catch (Exception e) { return false; }
    }

    public final void stop() {

        try {

            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }

            // Only the effect last started through playEffect is stopped and deallocated here.
            if (soundPlayers != null && soundPlayers[currentSound] != null && soundPlayers[currentSound].getState() == Player.STARTED) {
                soundPlayers[currentSound].stop();
                soundPlayers[currentSound].deallocate();
            }
        }
        catch (Exception e) { }
    }

    public final void pause() {

        try 
        {
            // Only the music is stopped, and it stays allocated so resumeMusic can restart it from
            // its current position.
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) musicPlayer.stop();
        }
        catch (Exception e) { }
    }

    public final void resumeMusic() {

        try {

            if (GameData.soundEnabled == true) {

                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            }
        }
        catch (Exception e) { 
            
            // A failed restart releases the player, so a later playMusic builds a fresh one.
            e.printStackTrace();       
            
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    public final void playEffect(int number) {

        try 
        { 
            currentSound = number;
            // Stop and rewind first so a clip that is already playing restarts from its beginning.
            soundPlayers[number].stop();
            soundPlayers[number].setMediaTime(0);
            soundPlayers[number].start();

            volumeControl = (VolumeControl) soundPlayers[number].getControl("VolumeControl");
            volumeControl.setLevel(70);
        }
        catch( Exception e ) {  }
    }
}
