package com.ixritia.nokia_s40M;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * A simple sound player class. Either all sounds are preloaded and each has its
 * own channel, or a single channel is used and sounds are loaded when played.
 **/
public final class SoundPlayer{
    /** midlet reference to the GameMIDlet **/
    private GameMidlet owner = null;
    /**
     * Selects preload mode, with one Sound per file, not repeated playback. playSound's own
     * looping argument controls repeats.
     */
    private boolean looping = false;
    private String[] soundFiles = new String[]{
            "/Music.ott",
            "/Victory.ott",
            "/Lose.ott",
            "/Complete.ott",
            "/Bomb.ott",
            "/Error.ott"
    };

    /**
     * The constructor replaces this: one entry per file in preload mode, otherwise a single
     * channel.
     */
    private Sound[] sounds = new Sound[]{
            null,
            null,
            null,
            null
    };
    
    /**
     * Creates a new instance of SoundPlayer with a certain number
     * of music files.
     * @param owner The owner of this sound. Used to load the sounds or the tunes.
     * @param looping If true it preloads all files with one channel for each file. Otherwise a single channel is used.
    **/
    SoundPlayer(GameMidlet owner, boolean looping)
    {    
        this.looping = looping;
        this.owner = owner;        
        if(looping)
        {
            this.sounds = new Sound[soundFiles.length];
            loadAllSounds();
        } 
        else
        {
            this.sounds = new Sound[1];
        }
    }
    

    /**
     * Pre-loads all music files.
    **/
    private void loadAllSounds() 
    {
        // start loading the sounds.
        for(int i=0; i<soundFiles.length; i++)
        {
            sounds[i] = loadSound(soundFiles[i]);
        }
    }
    /**
     * Plays a sound. A sound that is still playing on the same channel is stopped first.
     * @param index The sound id.
     * @param looping True if sounds should be looped.
     */
    final void playSound(int index,boolean looping){
        // With sound off, nothing is loaded or stopped.
        if(!this.owner.soundOn) {
            return;
        }

        // if the sounds are loaded in the class
        if(this.looping)
        {
            // Preload mode expects every entry to be non-null, because loadSound returns null for
            // a file it cannot read.
            if(sounds[index].getState()==Sound.SOUND_PLAYING)
            {
                this.stopSound(index);
            }
            // 0 loops forever, 1 plays once.
            sounds[index].play(looping?0 : 1);
        }
        else 
        {
            // play only on index 0
            if(sounds[0] != null && sounds[0].getState()==Sound.SOUND_PLAYING)
            {
                this.stopSound(0);
            }
            
            // Single-channel mode builds a fresh Sound from the resource on every play.
            sounds[0] = loadSound(soundFiles[index]);
            // 0 loops forever, 1 plays once.
            sounds[0].play(looping?0 : 1);
            
        }
    }
    /**
     * Stops a sound with a certain index number.
     * @param index The id of the sound to stop. If only 1 sound track is allowed the id is not used.
     * Passing the id is possible but has no effect.
    **/
    final void stopSound(int index)
    {
        if(this.looping)
        {
            // stop the sound
            sounds[index].stop();
        }
        else if(sounds[0] != null)
        {
          // The index is ignored here; only channel 0 exists.
          sounds[0].stop();
        }
        
    }
    /*
     * Loads the sound. Returns null if the resource cannot be read.
     * @param path The path of the resource to load.
     */
    private Sound loadSound(String path) 
    {
        // A single read fills a fixed 1024-byte buffer, so at most 1024 bytes of a file are used.
        // The whole buffer is always handed to Sound.
        byte[] sound = new byte[1024];
        try 
        {
            InputStream is = owner.getClass().getResourceAsStream(path);
            is.read(sound);
            is.close();
            
        }
        catch(Exception ex) 
        {
            return null;
        }
        Sound s = new Sound(sound, Sound.FORMAT_TONE);
        // Every sound gets the same gain.
        s.setGain(128);
        
        return s;
    }
}
