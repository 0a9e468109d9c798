/*
 * Stand-in for the game's online ghost-race server (the operator's service,
 * which cannot be had). A small HTTP server on the JDK's com.sun.net.httpserver,
 * everything kept in memory: accounts, one highscore table per track, the
 * uploaded ghost replays and the news lines. GameLogic is its client; the game
 * finds it through the MIDlet descriptor property GameLogic.SERVER_PROPERTY.
 *
 * Protocol (GET with query parameters, UTF-8 text answers, one item a line;
 * the first line is the status: OK, DENIED or CLOSED):
 *   /login?name=N   (POST, body = pass=P)   OK <session>, then the news lines | DENIED | CLOSED
 *   /register?name=N   (POST, body = pass=P)   same as login (DENIED: name taken or not valid)
 *   /scores?track=T             OK, then "name<TAB>time ms<TAB>ghost id" best first
 *   /ghost?track=T&id=G         the ghost's bytes (application/octet-stream), 404 if unknown
 *   /upload?session=S&track=T&time=MS   (POST, body = ghost bytes)  OK | DENIED
 * Each player keeps one entry per track, replaced only by a faster time.
 * While the service is closed (setOpen(false)) every request answers CLOSED.
 *
 * Run: java -cp <classes> vrallyserver.OnlineServer [port]   (default 8642)
 */
package vrallyserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OnlineServer {
   public static final int DEFAULT_PORT = 8642;
   /** Rows sent for one track. */
   public static final int TABLE_ROWS = 10;

   private HttpServer server;
   private boolean open = true;
   private int nextGhost = 1;
   private final Random random = new Random();
   private final Map<String, String> passwords = new HashMap<String, String>();
   private final Map<String, String> sessions = new HashMap<String, String>();
   private final Map<String, List<Entry>> tables = new HashMap<String, List<Entry>>();
   private final Map<String, byte[]> ghosts = new HashMap<String, byte[]>();
   private final List<String> news = new ArrayList<String>();

   private static class Entry {
      String name;
      long time;
      String ghost;
   }

   public OnlineServer() {
      news.add("Welcome to V-Rally 3D online");
      news.add("Beat the ghosts of the best drivers");
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      OnlineServer s = new OnlineServer();
      s.start(port);
      System.out.println("V-Rally online server stand-in on http://localhost:" + s.getPort() + "/");
   }

   public synchronized void start(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            try {
               serve(exchange);
            } finally {
               exchange.close();
            }
         }
      });
      server.start();
   }

   public synchronized void stop() {
      if (server != null) {
         server.stop(0);
         server = null;
      }
   }

   /** The port really bound (useful after start(0)). */
   public synchronized int getPort() {
      return server.getAddress().getPort();
   }

   /** Opens or closes the service; closed, every request is answered CLOSED. */
   public synchronized void setOpen(boolean open) {
      this.open = open;
   }

   public synchronized void addNews(String line) {
      news.add(line);
   }

   public synchronized void clearNews() {
      news.clear();
   }

   /** Number of entries in a track's table (for tests). */
   public synchronized int tableSize(String track) {
      List<Entry> table = tables.get(track);
      return table == null ? 0 : table.size();
   }

   private void serve(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
      byte[] body = readAll(exchange.getRequestBody());

      synchronized (this) {
         if (!open) {
            text(exchange, 200, "CLOSED");
            return;
         }
         if (path.endsWith("/login")) {
            String name = q.get("name");
            String pass = parseQuery(new String(body, "UTF-8")).get("pass");
            if (name != null && pass != null && pass.equals(passwords.get(name))) {
               text(exchange, 200, welcome(name));
            } else {
               text(exchange, 200, "DENIED");
            }
         } else if (path.endsWith("/register")) {
            String name = q.get("name");
            String pass = parseQuery(new String(body, "UTF-8")).get("pass");
            if (validName(name) && pass != null && pass.length() > 0 && !passwords.containsKey(name)) {
               passwords.put(name, pass);
               text(exchange, 200, welcome(name));
            } else {
               text(exchange, 200, "DENIED");
            }
         } else if (path.endsWith("/scores")) {
            StringBuilder sb = new StringBuilder("OK");
            List<Entry> table = tables.get(String.valueOf(q.get("track")));
            if (table != null) {
               for (int i = 0; i < table.size() && i < TABLE_ROWS; i++) {
                  Entry e = table.get(i);
                  sb.append('\n').append(e.name).append('\t').append(e.time).append('\t').append(e.ghost);
               }
            }
            text(exchange, 200, sb.toString());
         } else if (path.endsWith("/ghost")) {
            byte[] ghost = ghosts.get(q.get("track") + "/" + q.get("id"));
            if (ghost == null) {
               text(exchange, 404, "NOT FOUND");
            } else {
               exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
               send(exchange, 200, ghost);
            }
         } else if (path.endsWith("/upload")) {
            String name = sessions.get(q.get("session"));
            String track = q.get("track");
            long time = parseTime(q.get("time"));
            if (name == null || track == null || time <= 0) {
               text(exchange, 200, "DENIED");
            } else {
               record(track, name, time, body);
               text(exchange, 200, "OK");
            }
         } else {
            text(exchange, 404, "NOT FOUND");
         }
      }
   }

   private String welcome(String name) {
      String session = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
      sessions.put(session, name);
      StringBuilder sb = new StringBuilder("OK ").append(session);
      for (String line : news) {
         sb.append('\n').append(line);
      }
      return sb.toString();
   }

   private void record(String track, String name, long time, byte[] ghost) {
      List<Entry> table = tables.get(track);
      if (table == null) {
         table = new ArrayList<Entry>();
         tables.put(track, table);
      }
      for (int i = 0; i < table.size(); i++) {
         Entry old = table.get(i);
         if (old.name.equals(name)) {
            if (old.time <= time) {
               return;
            }
            table.remove(i);
            ghosts.remove(track + "/" + old.ghost);
            break;
         }
      }
      Entry e = new Entry();
      e.name = name;
      e.time = time;
      e.ghost = "g" + (nextGhost++);
      ghosts.put(track + "/" + e.ghost, ghost);
      int at = 0;
      while (at < table.size() && table.get(at).time <= time) {
         at++;
      }
      table.add(at, e);
   }

   private static boolean validName(String name) {
      if (name == null || name.length() == 0 || name.length() > 16) {
         return false;
      }
      for (int i = 0; i < name.length(); i++) {
         if (name.charAt(i) < ' ') {
            return false;
         }
      }
      return true;
   }

   private static long parseTime(String s) {
      try {
         return s == null ? -1 : Long.parseLong(s);
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
      Map<String, String> q = new HashMap<String, String>();
      if (raw == null) {
         return q;
      }
      for (String pair : raw.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      return q;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > 0) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   private static void text(HttpExchange exchange, int code, String text) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      send(exchange, code, text.getBytes("UTF-8"));
   }

   private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
      exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
      OutputStream out = exchange.getResponseBody();
      out.write(data);
      out.close();
   }
}
