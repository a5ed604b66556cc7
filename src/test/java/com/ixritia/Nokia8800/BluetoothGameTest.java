package com.ixritia.Nokia8800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.ixritia.PhoneEmulator;

/**
 * The 8800 MIDlet hosts a Bluetooth game in the headless phone; the other phone is a bare
 * BluetoothLink in the test that speaks GameMidlet's messages as a joining MIDlet does. Both sit
 * on BlueCove's emulated stack with a device each (see BluetoothLinkTest). Each test hosts from
 * the main menu.
 */
public class BluetoothGameTest {
   static final String GAME_UUID = BluetoothLinkTest.GAME_UUID;
   static final int LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LSK = -6, RSK = -7;
   static Object hostDevice, joinDevice;
   static GameMidlet m;
   BluetoothLink peer;

   @BeforeClass
   public static void start() throws Exception {
      BluetoothLinkTest.startEmulatedStack();
      hostDevice = BluetoothLinkTest.hostDevice;
      joinDevice = BluetoothLinkTest.joinDevice;

      GameMidlet.splashDelay = 300;
      GameMidlet.titleDelay = 300;
      m = (GameMidlet) PhoneEmulator.start("n8800.jad", "n8800", "com.ixritia.Nokia8800.Game");
      assertTrue("sound question", waitFor(() -> m.screen == 19));
      PhoneEmulator.press(RSK);
      assertEquals("main menu", 0, m.screen);
   }

   @AfterClass
   public static void stop() {
      EmulatorTestsHelper.stopInProcessServer();
   }

   @After
   public void closePeer() {
      if (peer != null) {
         peer.close();
      }
      BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
   }

   static boolean waitFor(PhoneEmulator.Condition c) throws Exception {
      return PhoneEmulator.waitFor(c, 20000);
   }

   /** Multiplayer, Bluetooth, the name, Create game; then the peer joins the offered game. */
   void hostAndJoin(String name) throws Exception {
      assertEquals(0, m.screen);
      PhoneEmulator.press(new int[] { DOWN, FIRE, DOWN, FIRE });
      assertEquals("name entry", 15, m.screen);
      for (int i = 0; i < 3; i++) {
         while (!m.letters[m.keyboardCursor].equals(name.substring(i, i + 1))) {
            PhoneEmulator.press(RIGHT);
         }
         PhoneEmulator.press(FIRE);
      }
      PhoneEmulator.press(LSK);
      assertEquals("create or join", 16, m.screen);
      // the MIDlet's link thread takes the default device: the host's
      BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
      PhoneEmulator.press(FIRE);
      assertEquals("waiting for an opponent", 18, m.screen);
      assertTrue(m.board.localFirst);
      // the test thread is on the joiner's device
      BlueCoveImpl.setThreadBluetoothStackID(joinDevice);
      assertTrue("service offered", waitFor(() -> LocalDevice.getLocalDevice()
            .getDiscoveryAgent().selectService(new UUID(GAME_UUID, false),
                  ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false) != null));
      BlueCoveImpl.setDefaultThreadBluetoothStackID(joinDevice);
      peer = new BluetoothLink(GAME_UUID);
      peer.join();
      assertTrue("connected", waitFor(() -> peer.state() == 3 && m.connection.state() == 3));
   }

   void send(int kind, String text) throws Exception {
      OutputStream out = peer.openOutput(kind);
      out.write(text.getBytes());
      peer.flushOutput();
   }

   /** The next message the MIDlet sent, as "kind payload". */
   String receive() throws Exception {
      assertTrue("message from the MIDlet", waitFor(peer::hasData));
      DataInputStream in = peer.openInput();
      int kind = peer.readKind();
      byte[] payload = new byte[in.available()];
      in.readFully(payload);
      peer.closeInput();
      return kind + " " + new String(payload);
   }

   /** The joiner's handshake (kind 1); the host's name (2) and the joiner's six digits (8) come back. */
   int[] handshake(String name, String hostName) throws Exception {
      send(1, name);
      assertEquals("2 " + hostName, receive());
      int[] hand = new int[6];
      for (int i = 0; i < 6; i++) {
         String msg = receive();
         assertTrue(msg, msg.startsWith("8 "));
         hand[i] = Integer.parseInt(msg.substring(2));
      }
      assertTrue(waitFor(() -> m.board.inputLocked));
      assertEquals(name, m.board.players[1].name);
      assertEquals(6, m.board.players[0].count());
      return hand;
   }

   @Test
   public void handshakeAndATurnCrossThePhones() throws Exception {
      hostAndJoin("ACE");
      int[] hand = handshake("BOB", "ACE");
      // Start game: the host's hand is the higher, so the host plays first (3)
      PhoneEmulator.press(LSK);
      assertEquals(2, m.screen);
      assertEquals("3 NONE", receive());
      final SudokuGame b = m.board;
      assertTrue(b.isMyTurn());
      assertTrue(waitFor(b::inputReady));

      // the host's drop, with its keys: a digit over column 4
      Player host = b.players[0];
      if (host.hand[b.cursorCol] == 10) {
         host.hand[b.cursorCol] = 1;
      }
      int v = host.hand[b.cursorCol];
      PhoneEmulator.press(FIRE);
      assertEquals("aiming", 1, b.phase);
      while (b.pieces[0].column != 4) {
         PhoneEmulator.press(b.pieces[0].column < 4 ? RIGHT : LEFT);
      }
      PhoneEmulator.press(FIRE);
      assertEquals("the fall", "10 " + v + ":4:", receive());
      assertEquals("the landing", "11 " + v + ":4:0:", receive());
      assertEquals(v, b.cells[4][0].value);
      assertTrue(waitFor(() -> b.phase == 0));
      // end of turn: the end-turn slot, then yes
      while (b.cursorCol != 6) {
         PhoneEmulator.press(LEFT);
      }
      PhoneEmulator.press(FIRE);
      assertEquals("end turn?", 10, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals("4 NONE", receive());
      assertEquals("the turn's moves", "9 " + v + ":4:0:;", receive());
      assertEquals(2, m.screen);
      assertEquals(1, b.currentPlayer);
      assertFalse(b.isMyTurn());
      assertEquals("hand refilled", 6, host.count());

      // the joiner's turn, as its MIDlet sends it: a digit other than v in column 0
      int w = -1;
      for (int i = 0; i < 6 && w == -1; i++) {
         if (hand[i] >= 1 && hand[i] <= 9 && hand[i] != v) {
            w = hand[i];
         }
      }
      assertTrue(w != -1);
      send(10, w + ":0:");
      send(11, w + ":0:0:");
      send(7, "1");
      send(6, "NONE");
      send(9, w + ":0:0:;");
      String refill = receive();
      assertTrue("one digit for the joiner's hand: " + refill, refill.startsWith("8 "));
      assertTrue("the host's turn again", waitFor(() -> b.currentPlayer == 0));
      assertEquals(w, b.cells[0][0].value);
      assertEquals(1, b.cells[0][0].state);
      assertEquals(v, b.cells[4][0].value);
      assertEquals(2, m.screen);

      // the joiner stops the game (13): the host shows the results, then closes its link
      send(13, "NONE");
      assertTrue("results", waitFor(() -> m.screen == 7));
      assertTrue(b.roundOver);
      PhoneEmulator.press(LSK);
      assertEquals(0, m.screen);
      assertTrue(waitFor(() -> m.connection == null));
      assertTrue("the joiner's link ends", waitFor(() -> peer.state() == 4));
   }

   @Test
   public void aLostLinkDuringPlayEndsTheRound() throws Exception {
      hostAndJoin("ACE");
      handshake("BOB", "ACE");
      PhoneEmulator.press(LSK);
      assertEquals("3 NONE", receive());
      peer.close();
      assertTrue("results", waitFor(() -> m.screen == 7));
      assertTrue(m.board.roundOver);
      assertFalse(m.board.inputLocked);
      PhoneEmulator.press(LSK);
      assertEquals(0, m.screen);
      assertTrue(waitFor(() -> m.connection == null));
   }

   @Test
   public void leavingBeforeTheStartIsSentAndHeeded() throws Exception {
      // the host leaves the waiting screen: 14 goes out and its link closes
      hostAndJoin("ACE");
      handshake("BOB", "ACE");
      PhoneEmulator.press(RSK);
      assertEquals(0, m.screen);
      assertEquals("14 NONE", receive());
      assertTrue(waitFor(() -> peer.state() == 4 && m.connection == null));
      peer.close();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(null);

      // the joiner leaves (14): the host returns to its menu and closes its link
      hostAndJoin("ACE");
      handshake("BOB", "ACE");
      send(14, "NONE");
      assertTrue(waitFor(() -> m.screen == 0 && m.connection == null));
      assertTrue(waitFor(() -> peer.state() == 4));
      assertNull(m.connection);
   }
}
