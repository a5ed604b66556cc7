package com.ixritia;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs one MIDlet in MicroEmulator's headless phone, in this JVM, as the README's start
 * command does in a window: the JAD's properties, the phone's device profile, record stores
 * in memory. The MIDlet's classes come from the test class path, so a test in the MIDlet's
 * package can read its fields.
 */
public final class PhoneEmulator {

   private PhoneEmulator() {
   }

   /** Starts the MIDlet of a JAD in target/ on a device profile of stubs/devices. */
   public static MIDlet start(String jad, String device, String midletClass) throws Exception {
      List params = new ArrayList(Arrays.asList(new String[] { "--rms", "memory",
            "--usesystemclassloader", "--propertiesjad", "target/" + jad,
            "--device", "devices/" + device + "/device.xml", midletClass }));
      Headless headless = new Headless();
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      Common common = (Common) field.get(headless);
      common.initParams(params, new DeviceEntry("Default device", null,
            DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      common.initMIDlet(true);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
         throw new IllegalStateException("MIDlet did not start: " + midlet);
      }
      return midlet;
   }

   /** Presses and releases a key of the phone, as its keypad does. */
   public static void press(int keyCode) throws InterruptedException {
      keyDown(keyCode);
      keyUp(keyCode);
   }

   /** Presses a key and holds it. */
   public static void keyDown(int keyCode) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      Thread.sleep(60);
   }

   /** Lets a held key go. */
   public static void keyUp(int keyCode) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      Thread.sleep(60);
   }

   /** Presses keys one after another. */
   public static void press(int[] keyCodes) throws InterruptedException {
      for (int i = 0; i < keyCodes.length; i++) {
         press(keyCodes[i]);
      }
   }

   /** The canvas's size on this phone. */
   public static int[] screenSize() {
      javax.microedition.lcdui.Displayable d = MIDletBridge.getMIDletAccess()
            .getDisplayAccess().getCurrent();
      return new int[] { d.getWidth(), d.getHeight() };
   }

   /** Hides the MIDlet's screen behind another, as an incoming call does, and shows it again. */
   public static void hideAndShow() throws InterruptedException {
      org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      javax.microedition.lcdui.Displayable game = display.getCurrent();
      display.setCurrent(new javax.microedition.lcdui.Form("Call"));
      Thread.sleep(300);
      display.setCurrent(game);
      Thread.sleep(300);
   }

   /** Waits up to timeout ms for a condition. */
   public static boolean waitFor(Condition condition, long timeout) throws Exception {
      long end = System.currentTimeMillis() + timeout;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }

   /** A state to wait for. */
   public interface Condition {
      boolean holds() throws Exception;
   }
}
