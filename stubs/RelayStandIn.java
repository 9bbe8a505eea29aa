// Stand-in for a LaunchDarkly relay proxy, which these machines can't reach: it serves the flags
// of a local JSON file to the SDK's stream request on 127.0.0.1, and sends them again whenever the
// file changes. Run with: java stubs/RelayStandIn.java PORT FLAGS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayStandIn {
  private static final List<OutputStream> STREAMS = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    Path flagsFile = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // Any request under /all gets the stream, and the SDK key header is never checked here,
    // whereas the LaunchDarkly Relay Proxy rejects SDK keys it is not configured for.
    server.createContext("/all", exchange -> openStream(exchange, flagsFile));
    server.start();
    System.out.println("Relay stand-in serving " + flagsFile + " on http://127.0.0.1:" + port);

    long lastModified = Files.getLastModifiedTime(flagsFile).toMillis();
    while (true) {
      Thread.sleep(500);
      long modified = Files.getLastModifiedTime(flagsFile).toMillis();
      if (modified != lastModified) {
        lastModified = modified;
        String event = putEvent(flagsFile);
        // Every change resends all flags as a put event, where LaunchDarkly streams send patch
        // events for changed flags.
        STREAMS.forEach(stream -> send(stream, event));
      }
    }
  }

  /** Answers GET /all with a put of all flags, and keeps the stream open for later puts. */
  private static void openStream(HttpExchange exchange, Path flagsFile) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    OutputStream stream = exchange.getResponseBody();
    STREAMS.add(stream);
    send(stream, putEvent(flagsFile));
  }

  /** A put event; each line of the file goes in a data line of its own, as server-sent events need. */
  private static String putEvent(Path flagsFile) {
    try {
      String data = "{\"path\":\"/\",\"data\":{\"flags\":" + Files.readString(flagsFile) + ",\"segments\":{}}}";
      return "event: put\ndata: " + String.join("\ndata: ", data.split("\r?\n")) + "\n\n";
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the flags file " + flagsFile, e);
    }
  }

  private static void send(OutputStream stream, String event) {
    try {
      stream.write(event.getBytes(StandardCharsets.UTF_8));
      stream.flush();
    } catch (IOException e) {
      // The client went away.
      STREAMS.remove(stream);
    }
  }
}
