package com.ixritia.Nokia8800;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The two-phone link over Bluetooth (JSR-82, btspp). host() offers the game's service and accepts
 * one joiner, join() finds that service and connects; both run on the link's own thread, which
 * then reads the messages into a queue the game thread takes them from.
 *
 * Framing of one message: its kind (1 byte), the payload's length (4 bytes), the payload.
 */
public class BluetoothLink implements Runnable {
   static final int IDLE = 0;
   static final int WAITING = 1;   // host: service offered, no joiner yet
   static final int SEARCHING = 2; // join: looking for the service, connecting
   static final int CONNECTED = 3;
   static final int ENDED = 4;     // no link: the attempt failed, the link was lost or closed

   /** What the connect screen shows. */
   public volatile String status = "";

   private volatile int state = IDLE;
   private volatile boolean closed = false;
   private String uuid;
   private boolean hosting;

   private StreamConnectionNotifier notifier;
   private StreamConnection stream;
   private DataInputStream in;
   private OutputStream out;

   // received messages, oldest first; each is its kind byte followed by its payload
   private Vector received = new Vector();

   private ByteArrayOutputStream pending;
   private int pendingKind;

   public BluetoothLink(String uuid) {
      this.uuid = uuid;
   }

   public final int state() {
      return state;
   }

   public final void host() {
      hosting = true;
      state = WAITING;
      status = "Waiting for opponent";
      new Thread(this).start();
   }

   public final void join() {
      hosting = false;
      state = SEARCHING;
      status = "Searching for game";
      new Thread(this).start();
   }

   public void run() {
      StreamConnection s;
      String url;

      try {
         LocalDevice local = LocalDevice.getLocalDevice();
         if (hosting) {
            local.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                  + uuid + ";name=Sudotrix");
            if (closed) {
               notifier.close();
               return;
            }
            s = notifier.acceptAndOpen();
            // one joiner only: the service is withdrawn once it has connected
            notifier.close();
            notifier = null;
         } else {
            url = local.getDiscoveryAgent().selectService(new UUID(uuid, false),
                  ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            // closed while searching: the game found is not connected to
            if (url == null || closed) {
               ended("No game found");
               return;
            }
            status = "Connecting";
            s = (StreamConnection) Connector.open(url);
         }
         in = s.openDataInputStream();
         out = s.openOutputStream();
         stream = s;
         if (closed) {
            close();
            return;
         }
      } catch (BluetoothStateException e) {
         ended("Bluetooth unavailable");
         return;
      } catch (IOException e) {
         ended("Connection failed");
         return;
      }

      state = CONNECTED;
      status = "Connected";
      readMessages();
   }

   /** Reads messages until the link ends. */
   private void readMessages() {
      int kind;
      byte[] message;

      try {
         while (!closed) {
            kind = in.readUnsignedByte();
            message = new byte[1 + in.readInt()];
            message[0] = (byte) kind;
            in.readFully(message, 1, message.length - 1);
            received.addElement(message);
         }
      } catch (IOException e) {
         ended("Connection lost");
      }
   }

   private void ended(String text) {
      if (!closed) {
         status = text;
      }
      state = ENDED;
   }

   /** The stream for one message's payload; flushOutput() sends it. */
   public final OutputStream openOutput(int kind) {
      pendingKind = kind;
      pending = new ByteArrayOutputStream();
      return pending;
   }

   public final void flushOutput() {
      byte[] payload = pending.toByteArray();
      ByteArrayOutputStream frame = new ByteArrayOutputStream(5 + payload.length);
      DataOutputStream data = new DataOutputStream(frame);

      pending = null;
      if (state != CONNECTED) {
         return;
      }
      try {
         data.writeByte(pendingKind);
         data.writeInt(payload.length);
         data.write(payload);
         out.write(frame.toByteArray());
         out.flush();
      } catch (IOException e) {
         ended("Connection lost");
      }
   }

   public final boolean hasData() {
      return !received.isEmpty();
   }

   /** The kind of the oldest received message. */
   public final int readKind() {
      return ((byte[]) received.firstElement())[0] & 0xFF;
   }

   /** A stream over the oldest received message's payload alone. */
   public final DataInputStream openInput() {
      byte[] message = (byte[]) received.firstElement();
      return new DataInputStream(new ByteArrayInputStream(message, 1,
            message.length - 1));
   }

   /** Done with the oldest received message. */
   public final void closeInput() {
      received.removeElementAt(0);
   }

   public final void close() {
      closed = true;
      state = ENDED;
      try {
         if (notifier != null) {
            notifier.close();
         }
         if (stream != null) {
            in.close();
            out.close();
            stream.close();
         }
      } catch (IOException e) {
      }
   }
}
