/*
 * Runs as a foreground service that keeps a live socket to the chat server and turns its events
 * into notifications. Each start command calls connect, which reads the saved token, posts it for
 * a one-time ticket and hands that ticket to openSocket. Every request failure, bad response,
 * socket failure or close of the current socket funnels into reconnectLater, which retries connect
 * after six seconds until onDestroy sets stopped. Incoming text goes through handleEvent, which
 * posts message or call alerts only while appVisible is false and appends call signals to the same
 * preferences file.
 */
package cloud.selverel.pingme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PingMeNotificationService extends Service {
  static final String ACTION_REFRESH = "cloud.selverel.pingme.REFRESH";
  static final String PREFS = "pingme_private_session";

  private static final String CHANNEL_CONNECTION = "pingme_private_connection";
  private static final String CHANNEL_MESSAGES = "pingme_messages";
  private static final String CHANNEL_CALLS = "pingme_calls";
  private static final int CONNECTION_ID = 1600;
  /**
   * Volatile because handleEvent reads it on the socket's callback thread, while setAppVisible may
   * be called from any other thread.
   */
  private static volatile boolean appVisible;

  public static void setAppVisible(boolean visible) { appVisible = visible; }

  /**
   * Bound to the main looper, so every delayed reconnect runs connect on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private OkHttpClient client;
  private WebSocket socket;
  private Call ticketCall;
  /**
   * Reset on each start command and set in onDestroy; the ticket response and reconnectLater both
   * check it, so a destroyed service opens nothing and schedules nothing.
   */
  private boolean stopped;

  @Override public void onCreate() {
    super.onCreate();
    createChannels();
    // The 25-second ping lets OkHttp detect a dead connection: a missing pong fails the socket,
    // which leads to reconnectLater.
    client = new OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    // Channels are created first because the foreground notification needs its channel to exist.
    startForeground(CONNECTION_ID, connectionNotification());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    stopped = false;
    // A repeated start replaces the pending ticket request and cancels the old socket rather than
    // adding a second connection.
    connect();
    // START_STICKY lets the system restart the service after it is killed; the intent may then be
    // null, which is harmless because it is never read.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    stopped = true;
    // Pending reconnects are removed before closing, and the close's callback then stops at the
    // stopped check in reconnectLater.
    handler.removeCallbacksAndMessages(null);
    if (socket != null) socket.close(1000, "Signed out");
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void connect() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String token = prefs.getString("token", "");
    // With no token the service stops itself and schedules no retry.
    if (token.isEmpty()) { stopSelf(); return; }
    // Drop the old socket first so its failure callback does not schedule another reconnect
    if (socket != null) { socket.cancel(); socket = null; }
    Request request = new Request.Builder()
      .url("https://chat.pingme.example/api/socket-ticket")
      .header("Authorization", "Bearer " + token)
      .post(RequestBody.create(new byte[0], MediaType.get("application/json")))
      .build();
    // Kept in a field so onResponse can tell a replaced request from the current one.
    ticketCall = client.newCall(request);
    ticketCall.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException error) { reconnectLater(); }
      @Override public void onResponse(Call call, Response response) {
        // try-with-resources closes the response body on every path, including the early returns.
        try (Response current = response) {
          // A replaced or late request opens no socket, as nothing would close it.
          if (call != ticketCall || stopped) return;
          if (!current.isSuccessful() || current.body() == null) { reconnectLater(); return; }
          // A missing ticket field or malformed body throws, and the catch below turns that into a
          // delayed retry.
          String ticket = new JSONObject(current.body().string()).getString("ticket");
          openSocket(ticket);
        } catch (Exception ignored) { reconnectLater(); }
      }
    });
  }

  private void openSocket(String ticket) {
    Request websocketRequest = new Request.Builder()
      .url("wss://chat.pingme.example/socket?ticket=" + Uri.encode(ticket))
      .build();
    socket = client.newWebSocket(websocketRequest, new WebSocketListener() {
      @Override public void onMessage(WebSocket webSocket, String text) { handleEvent(text); }
      // The identity checks ignore callbacks from a socket that connect has already cancelled and
      // cleared, so only the current socket triggers a reconnect.
      @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) { if (webSocket == socket) reconnectLater(); }
      @Override public void onClosed(WebSocket webSocket, int code, String reason) { if (webSocket == socket) reconnectLater(); }
    });
  }

  private void handleEvent(String text) {
    try {
      JSONObject event = new JSONObject(text);
      String type = event.optString("type");
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String currentUserId = prefs.getString("userId", "");
      if ("message".equals(type)) {
        JSONObject message = event.optJSONObject("message");
        // Alerts only for a present message from someone else while the app is hidden; if no
        // userId is stored, any message with a non-empty senderId counts.
        if (message != null && !currentUserId.equals(message.optString("senderId")) && !appVisible) {
          notifyMessage(event.optString("conversationId"));
        }
      } else if ("call-offer".equals(type) || "ice-candidate".equals(type) || "call-end".equals(type)) {
        // All three signal types are stored, even while the app is visible.
        queueSignal(event);
        if ("call-offer".equals(type) && !appVisible) notifyCall(event);
        // Cancels the id that notifyCall uses, so the incoming-call alert goes away on call end
        // whether or not the app is visible.
        if ("call-end".equals(type)) manager().cancel(2600);
      }
    } catch (Exception ignored) {}
  }

  private void queueSignal(JSONObject event) {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    try {
      JSONArray current = new JSONArray(prefs.getString("pendingSignals", "[]"));
      current.put(event);
      JSONArray next = new JSONArray();
      // Keeps only the newest 40 entries: with 41 after the put, copying starts at index 1 and the
      // oldest is dropped.
      for (int i = Math.max(0, current.length() - 40); i < current.length(); i++) next.put(current.get(i));
      prefs.edit().putString("pendingSignals", next.toString()).apply();
    } catch (Exception ignored) {}
  }

  private void notifyMessage(String conversationId) {
    Intent intent = new Intent(this, MainActivity.class).putExtra("conversationId", conversationId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A request code derived from the conversation gives each conversation its own PendingIntent,
    // so FLAG_UPDATE_CURRENT does not overwrite another conversation's extra.
    PendingIntent pending = PendingIntent.getActivity(this, conversationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = builder(CHANNEL_MESSAGES)
      .setContentTitle("PingMe").setContentText("1 new message").setCategory(Notification.CATEGORY_MESSAGE)
      .setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
    // Ids fall in 2000 to 2999 because the remainder lies between -999 and 999; a hash of -1234
    // gives -234 and id 2234.
    manager().notify(2000 + Math.abs(conversationId.hashCode() % 1000), notification);
  }

  private void notifyCall(JSONObject event) {
    JSONObject user = event.optJSONObject("user");
    String name = user != null ? user.optString("displayName", user.optString("username", "PingMe contact")) : "PingMe contact";
    Intent intent = new Intent(this, MainActivity.class).putExtra("incomingCall", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A fixed request code and id 2600 allow one incoming-call alert at a time, and a newer offer
    // replaces it.
    PendingIntent pending = PendingIntent.getActivity(this, 2600, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = builder(CHANNEL_CALLS)
      .setContentTitle("Incoming PingMe " + (event.optBoolean("video") ? "video" : "voice") + " call")
      .setContentText(name).setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_MAX)
      .setOngoing(true).setContentIntent(pending).setFullScreenIntent(pending, true)
      .setVisibility(Notification.VISIBILITY_PUBLIC).build();
    manager().notify(2600, notification);
  }

  private Notification connectionNotification() {
    Intent intent = new Intent(this, MainActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, CONNECTION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return builder(CHANNEL_CONNECTION)
      .setContentTitle("PingMe is ready")
      .setContentText("Private message and call alerts are connected")
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setContentIntent(pending)
      .build();
  }

  private Notification.Builder builder(String channelId) {
    // With setOnlyAlertOnce(false), each notify alerts again, even when it updates an existing id.
    return new Notification.Builder(this, channelId).setSmallIcon(android.R.drawable.stat_notify_chat).setColor(Color.rgb(58, 74, 154)).setOnlyAlertOnce(false);
  }

  private void createChannels() {
    // Minimum importance keeps the permanent connection notice silent and low in the shade.
    NotificationChannel connection = new NotificationChannel(CHANNEL_CONNECTION, "Private connection", NotificationManager.IMPORTANCE_MIN);
    connection.setDescription("Keeps PingMe connected to your private server");
    NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
    messages.setDescription("New encrypted message alerts");
    messages.enableVibration(true);
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    AudioAttributes audio = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
    NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Incoming private voice and video calls");
    // Sound and vibration belong to the channel, and Android does not change them for a channel
    // that already exists.
    calls.setSound(sound, audio);
    calls.enableVibration(true);
    manager().createNotificationChannel(connection);
    manager().createNotificationChannel(messages);
    manager().createNotificationChannel(calls);
  }

  private NotificationManager manager() { return (NotificationManager) getSystemService(NOTIFICATION_SERVICE); }

  private void reconnectLater() {
    if (stopped) return;
    // Clearing all pending callbacks merges a burst of failures into a single connect six seconds
    // after the last one.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(this::connect, 6000);
  }
}
