package com.ixritia.Nokia8800;

import java.io.InputStream;

/**
 * The tunes, all loaded at the start, one Nokia sound each.
 */
public final class Sound {
   private GameMidlet owner = null;
   private String[] files = { "/Music.ott", "/Victory.ott", "/Lose.ott",
         "/Complete.ott", "/Bomb.ott", "/Error.ott" };
   private com.nokia.mid.sound.Sound[] sounds;

   Sound(GameMidlet owner) {
      this.owner = owner;
      sounds = new com.nokia.mid.sound.Sound[files.length];
      for (int i = 0; i < files.length; i++) {
         sounds[i] = load(files[i]);
      }
   }

   /**
    * Plays a tune, from the start if it is playing; nothing while the sound is off.
    * @param loop true to repeat it until stopped.
    */
   final void play(int index, boolean loop) {
      if (!owner.soundOn) {
         return;
      }
      if (sounds[index].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING) {
         sounds[index].stop();
      }
      // 0 loops forever, 1 plays once.
      sounds[index].play(loop ? 0 : 1);
   }

   /**
    * Stops the main theme.
    */
   final void stop() {
      sounds[0].stop();
   }

   /**
    * Reads up to 1024 bytes of a tune; null if it cannot be read.
    */
   private com.nokia.mid.sound.Sound load(String path) {
      byte[] data = new byte[1024];
      try {
         InputStream is = owner.getClass().getResourceAsStream(path);
         is.read(data);
         is.close();
      } catch (Exception e) {
         return null;
      }
      com.nokia.mid.sound.Sound s = new com.nokia.mid.sound.Sound(data,
            com.nokia.mid.sound.Sound.FORMAT_TONE);
      s.setGain(128);
      return s;
   }
}
