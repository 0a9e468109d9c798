/*
 * Stand-in for the "sms:" connection of microemu-jsr-120 (whose own class of
 * this name returns no message objects). It replaces the phone's SMS service:
 * it makes text messages, and send() does not reach any network but records
 * the address and text of every message in a static list that a test can read
 * (sentCount/sentAddress/sentText). It is also a billing stand-in: no reply
 * ever arrives, so nothing is ever answered as paid (receive() fails).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

   private static final Vector sent = new Vector();

   private String address;
   private boolean closed;

   public javax.microedition.io.Connection open(String name) throws IOException {
      if (name == null || !name.startsWith("sms://")) {
         throw new IllegalArgumentException("not an sms URL: " + name);
      }
      Connection connection = new Connection();
      connection.address = name;
      return connection;
   }

   public Message newMessage(String type) {
      return newMessage(type, isClient() ? address : null);
   }

   public Message newMessage(String type, String to) {
      if (!TEXT_MESSAGE.equals(type)) {
         throw new IllegalArgumentException("only text messages: " + type);
      }
      return new Text(to);
   }

   public int numberOfSegments(Message message) {
      if (!(message instanceof TextMessage)) {
         return 0;
      }
      String text = ((TextMessage) message).getPayloadText();
      int length = text == null ? 0 : text.length();
      return length <= 160 ? 1 : (length + 152) / 153;
   }

   public Message receive() throws IOException {
      checkOpen();
      throw new IOException("no incoming messages");
   }

   public void send(Message message) throws IOException {
      checkOpen();
      if (message == null) {
         throw new NullPointerException();
      }
      if (!(message instanceof Text)) {
         throw new IllegalArgumentException("message not made by this connection");
      }
      String to = message.getAddress();
      if (to == null) {
         throw new IllegalArgumentException("message has no address");
      }
      Text text = (Text) message;
      text.timestamp = new Date();
      synchronized (sent) {
         sent.addElement(new String[] { to, text.getPayloadText() });
      }
   }

   public void setMessageListener(MessageListener listener) throws IOException {
      checkOpen();
   }

   public void close() throws IOException {
      closed = true;
   }

   private boolean isClient() {
      // "sms://+49123" is a client connection, "sms://:5000" a server one
      return address != null && !address.startsWith("sms://:");
   }

   private void checkOpen() throws IOException {
      if (closed) {
         throw new IOException("connection closed");
      }
   }

   /** Number of messages sent so far (in this JVM). */
   public static int sentCount() {
      synchronized (sent) {
         return sent.size();
      }
   }

   /** Address ("sms://...") of the i-th message sent. */
   public static String sentAddress(int i) {
      synchronized (sent) {
         return ((String[]) sent.elementAt(i))[0];
      }
   }

   /** Text of the i-th message sent. */
   public static String sentText(int i) {
      synchronized (sent) {
         return ((String[]) sent.elementAt(i))[1];
      }
   }

   private static class Text implements TextMessage {
      private String address;
      private String text;
      private Date timestamp;

      Text(String address) {
         this.address = address;
      }

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Date getTimestamp() {
         return timestamp;
      }

      public String getPayloadText() {
         return text;
      }

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
