// Stand-in for PingMe's chat server, which can't be had here: on mockwebserver, it issues socket
// tickets for the tokens it is given, opens one WebSocket per ticket and pushes events down them.
package chatserver;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ChatServer extends Dispatcher {
  public final MockWebServer server = new MockWebServer();
  public final BlockingQueue<String> closes = new LinkedBlockingQueue<>();
  private final Set<String> tokens;
  private final Set<String> tickets = ConcurrentHashMap.newKeySet();
  private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
  private final CountDownLatch firstOpen = new CountDownLatch(1);

  public ChatServer(String... tokens) throws Exception {
    this.tokens = Set.of(tokens);
    char[] password = "pingme".toCharArray();
    KeyStore keys = KeyStore.getInstance(new File("stubs/chat.pingme.example.p12"), password);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server.useHttps(tls.getSocketFactory(), false);
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  @Override public MockResponse dispatch(RecordedRequest request) {
    String path = request.getRequestUrl().encodedPath();
    boolean known = tokens.stream().anyMatch(token -> ("Bearer " + token).equals(request.getHeader("Authorization")));
    if ("POST".equals(request.getMethod()) && path.equals("/api/socket-ticket") && known) {
      String ticket = UUID.randomUUID().toString();
      tickets.add(ticket);
      return new MockResponse().setBody("{\"ticket\": \"" + ticket + "\"}");
    }
    // A ticket opens one socket only.
    String ticket = request.getRequestUrl().queryParameter("ticket");
    if (path.equals("/socket") && ticket != null && tickets.remove(ticket)) return new MockResponse().withWebSocketUpgrade(listener);
    return new MockResponse().setResponseCode(401);
  }

  private final WebSocketListener listener = new WebSocketListener() {
    @Override public void onOpen(WebSocket socket, Response response) { sockets.add(socket); firstOpen.countDown(); }
    @Override public void onClosing(WebSocket socket, int code, String reason) {
      sockets.remove(socket);
      socket.close(code, reason);
      closes.add(code + " " + reason);
    }
    @Override public void onFailure(WebSocket socket, Throwable error, Response response) { sockets.remove(socket); }
  };

  /** Sends an event to every open socket, once the first is open (up to 5 s). */
  public void push(String event) throws InterruptedException {
    firstOpen.await(5, TimeUnit.SECONDS);
    for (WebSocket socket : sockets) socket.send(event);
  }

  /** Run alone: the arguments are the tokens it knows; each line of standard input is an event. */
  public static void main(String[] tokens) throws Exception {
    ChatServer chat = new ChatServer(tokens);
    System.out.println("listening on 127.0.0.1:443");
    for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) chat.push(in.nextLine());
  }
}
