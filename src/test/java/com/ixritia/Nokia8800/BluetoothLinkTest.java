package com.ixritia.Nokia8800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two BluetoothLinks on BlueCove's emulated stack, each with its own emulated device, in one JVM.
 * BlueCove ties a device to a thread; a link's own thread gets the default device, so the host's
 * thread is started with the host's device as default and the joiner's only once the host's
 * service is offered (by then the host's thread only waits on its notifier).
 */
public class BluetoothLinkTest {
   static final String GAME_UUID = "1647F68A914047659E6F7FCCDFD2DADA";
   static Object hostDevice;
   static Object joinDevice;
   BluetoothLink host;
   BluetoothLink joiner;

   @BeforeClass
   public static void startEmulatedStack() throws Exception {
      // an inquiry of 1 s instead of 11 s
      File config = File.createTempFile("bluecove-emu", ".properties");
      config.deleteOnExit();
      FileWriter w = new FileWriter(config);
      w.write("deviceInquiryDuration=1\n");
      w.close();
      System.setProperty("bluecove.emulator.properties", config.getPath());
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      hostDevice = BlueCoveImpl.getThreadBluetoothStackID();
      BlueCoveImpl.setThreadBluetoothStackID(null);
      EmulatorTestsHelper.useThreadLocalEmulator();
      joinDevice = BlueCoveImpl.getThreadBluetoothStackID();
   }

   @AfterClass
   public static void stopEmulatedStack() {
      EmulatorTestsHelper.stopInProcessServer();
   }

   @After
   public void closeLinks() {
      if (host != null) {
         host.close();
      }
      if (joiner != null) {
         joiner.close();
      }
      BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
   }

   private void connect() throws Exception {
      host = new BluetoothLink(GAME_UUID);
      joiner = new BluetoothLink(GAME_UUID);
      BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
      host.host();
      BlueCoveImpl.setThreadBluetoothStackID(joinDevice);
      long end = System.currentTimeMillis() + 20000;
      while (LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
            new UUID(GAME_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
            false) == null) {
         assertTrue("host's service offered", System.currentTimeMillis() < end);
      }
      BlueCoveImpl.setDefaultThreadBluetoothStackID(joinDevice);
      joiner.join();
      await(() -> host.state() == 3 && joiner.state() == 3);
   }

   private static void await(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         assertTrue("in time", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** As GameMidlet.sendMessage does. */
   private static void send(BluetoothLink link, int kind, byte[] payload) throws Exception {
      OutputStream out = link.openOutput(kind);
      out.write(payload);
      link.flushOutput();
   }

   /** As GameMidlet.handleConnectionInput reads: the kind, then available() bytes. */
   private static void expect(BluetoothLink link, int kind, byte[] payload) throws Exception {
      await(link::hasData);
      DataInputStream in = link.openInput();
      assertEquals(kind, link.readKind());
      byte[] got = new byte[in.available()];
      in.read(got, 0, got.length);
      link.closeInput();
      assertArrayEquals(payload, got);
   }

   @Test
   public void messagesCrossTheLinkWhole() throws Exception {
      byte[] log = new byte[20000];
      for (int i = 0; i < log.length; i++) {
         log[i] = (byte) ('0' + i % 10);
      }
      connect();
      assertEquals("Connected", joiner.status);
      // sent back to back: the framing keeps them apart, in order, each with its kind
      send(joiner, 1, "Ann".getBytes());
      send(joiner, 9, log);
      send(joiner, 5, new byte[0]);
      send(joiner, 255, "NONE".getBytes());
      expect(host, 1, "Ann".getBytes());
      expect(host, 9, log);
      expect(host, 5, new byte[0]);
      expect(host, 255, "NONE".getBytes());
      assertFalse(host.hasData());
      send(host, 2, "Bob".getBytes());
      expect(joiner, 2, "Bob".getBytes());
      assertFalse(joiner.hasData());
   }

   @Test
   public void leavingDeliversTheLastMessageThenEndsTheLink() throws Exception {
      connect();
      // GameMidlet sends 14 and closes its link on the next frame
      send(joiner, 14, "NONE".getBytes());
      joiner.close();
      assertEquals(4, joiner.state());
      await(() -> host.state() != 3);
      assertEquals(4, host.state());
      expect(host, 14, "NONE".getBytes());
      // sending on the ended link is dropped quietly
      send(host, 13, "NONE".getBytes());
      assertEquals(4, host.state());
   }

   @Test
   public void aLostLinkIsNoticed() throws Exception {
      connect();
      host.close();
      await(() -> joiner.state() != 3);
      assertEquals(4, joiner.state());
      assertEquals("Connection lost", joiner.status);
      assertFalse(joiner.hasData());
   }

   @Test
   public void joiningWithNoGameOfferedEnds() throws Exception {
      joiner = new BluetoothLink(GAME_UUID);
      BlueCoveImpl.setDefaultThreadBluetoothStackID(joinDevice);
      joiner.join();
      assertEquals(2, joiner.state());
      await(() -> joiner.state() == 4);
      assertEquals("No game found", joiner.status);
   }
}
