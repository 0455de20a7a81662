/*
 * Runs MainActivity and PingMeNotificationService under Robolectric against a local ChatServer
 * that issues tickets and opens WebSockets, covering the path from stored token to ticket request,
 * socket, pushed events, notifications and the activity's status text. Each test gets a fresh
 * server, and stopAll destroys any service still held, shuts the server down and clears the static
 * visibility flag. start stores a token with user "me" and starts the service, while connect also
 * drains the first two requests so the server's queue holds only what follows. Assertions on the
 * service's results poll through await, and delays the service schedules on the main looper are
 * advanced by hand with idleFor.
 */
package cloud.selverel.pingme;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatServer;

import java.time.Duration;
import java.util.function.Supplier;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

// The stand-in chat server knows one token, "known".
@RunWith(RobolectricTestRunner.class)
public class PingMeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences(PingMeNotificationService.PREFS, 0);
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private ChatServer chat;
  /**
   * Tests that destroy the service themselves set this to null so stopAll does not destroy it
   * twice.
   */
  private ServiceController<PingMeNotificationService> service;

  @Before public void startServer() throws Exception { chat = new ChatServer("known"); }

  @After public void stopAll() throws Exception {
    if (service != null) service.destroy();
    chat.server.shutdown();
    // Activities left resumed would carry the static "on screen" into the next test.
    PingMeNotificationService.setAppVisible(false);
  }

  /**
   * setup() runs create, start and resume, so each opened activity sets the visibility flag true
   * until it is paused.
   */
  private ActivityController<MainActivity> open(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup(); }

  // In the order MainActivity adds them: token, user id, Sign in, Sign out, status.
  private static TextView view(ActivityController<MainActivity> activity, int index) { return (TextView) ((ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index); }

  private void start(String token) {
    prefs.edit().putString("token", token).putString("userId", "me").apply();
    // Flags 0 and start id 1; later startCommand calls in a test pass higher ids.
    service = Robolectric.buildService(PingMeNotificationService.class).create().startCommand(0, 1);
  }

  /**
   * Returns null after 5 s without a request instead of failing, so callers that only drain assert
   * nothing.
   */
  private RecordedRequest next() throws InterruptedException { return chat.server.takeRequest(5, SECONDS); }

  private void connect() throws InterruptedException {
    start("known");
    next();
    next();
  }

  // The service handles events on OkHttp's threads, so the test waits for what they post.
  private static <T> T await(Supplier<T> value) throws InterruptedException {
    // Returns the first value that is neither null nor Boolean.FALSE, so a supplier may give a
    // notification (null until posted) or a condition. 100 tries 50 ms apart give about 5 s, and
    // the sleep sits in the update clause so it runs only after a failed check.
    for (int i = 0; i < 100; i++, Thread.sleep(50)) if (value.get() != null && !Boolean.FALSE.equals(value.get())) return value.get();
    throw new AssertionError("timed out");
  }

  /**
   * Null while no notification has that id, which await reads as not yet.
   */
  private Notification posted(int id) { return shadowOf(manager).getNotification(id); }

  /**
   * Example: message("c1", "ana") gives
   * {"type":"message","conversationId":"c1","message":{"senderId":"ana"}}; the ids are inserted
   * without JSON escaping.
   */
  private static String message(String conversationId, String senderId) { return "{\"type\":\"message\",\"conversationId\":\"" + conversationId + "\",\"message\":{\"senderId\":\"" + senderId + "\"}}"; }

  @Test public void launchStartsTheServiceForAStoredSessionAndSignInStoresOne() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(R.style.AppTheme, app.getPackageManager().getActivityInfo(launch.getComponent(), 0).getThemeResource());
    assertEquals(R.drawable.pingme_icon, app.getApplicationInfo().icon);
    ActivityController<MainActivity> activity = open(launch);
    // The preferences hold no token at this first launch, so nothing is started.
    assertNull(shadowOf(app).getNextStartedService());
    view(activity, 0).setText("t1");
    view(activity, 1).setText("u1");
    view(activity, 2).performClick();
    assertEquals("t1 u1", prefs.getString("token", "") + " " + prefs.getString("userId", ""));
    open(launch);
    // Two starts are recorded: one from the Sign in click and one from the second launch, which
    // finds the stored token.
    for (int i = 0; i < 2; i++) assertEquals(PingMeNotificationService.ACTION_REFRESH, shadowOf(app).getNextStartedService().getAction());
  }

  @Test public void serviceStartsInTheForegroundAndConnectsWithTheBearerToken() throws Exception {
    start("known");
    // A second start while the first ticket is on its way: one socket.
    service.startCommand(0, 2);
    assertEquals("Calls", manager.getNotificationChannels().get(2).getName());
    Notification ready = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(1600, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("PingMe is ready", ready.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
    RecordedRequest ticket = next();
    // Path and header are joined so one assertion checks both.
    assertEquals("/api/socket-ticket Bearer known", ticket.getPath() + " " + ticket.getHeader("Authorization"));
    next();
    assertEquals("websocket", next().getHeader("Upgrade"));
    // None for a ticket that comes after the end.
    service.startCommand(0, 3).destroy();
    service = null;
    // Takes that last ticket request; the 500 ms wait below shows no upgrade followed it.
    next();
    assertNull(chat.server.takeRequest(500, MILLISECONDS));
  }

  @Test public void anotherUsersMessageAlertsWhileTheAppIsAwayAndItsTapOpensTheConversation() throws Exception {
    connect();
    ActivityController<MainActivity> activity = open(null);
    chat.push(message("seen", "ana"));
    chat.push("{\"type\":\"call-offer\"}");
    // Signals queue even on screen: once this one is stored, the events before it were handled.
    chat.push("{\"type\":\"ice-candidate\"}");
    await(() -> prefs.getString("pendingSignals", "").contains("ice-candidate"));
    activity.pause();
    chat.push(message("own", "me"));
    chat.push(message("c1", "ana"));
    // Alert id is 2000 plus the absolute value of hashCode % 1000, which keeps it within 2000 to
    // 2999. "c1".hashCode() is 99 * 31 + 49 = 3118, so the id is 2118.
    Notification alert = await(() -> posted(2000 + Math.abs("c1".hashCode() % 1000)));
    assertEquals("1 new message", alert.extras.getString(Notification.EXTRA_TEXT));
    // The ready notification and c1's alert alone: none for "seen", "own" or the offer on screen.
    assertEquals(2, shadowOf(manager).size());
    // Delivers the alert's saved intent as a tap would, through onNewIntent.
    activity.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
    assertEquals("Conversation c1", view(activity, 4).getText().toString());
  }

  @Test public void callSignalsAreQueuedTheOfferAlertsUntilTheCallEndsAndTheAlertTakesThem() throws Exception {
    connect();
    chat.push("{\"type\":\"call-offer\",\"video\":true,\"user\":{\"displayName\":\"Ana\"}}");
    Notification call = await(() -> posted(2600));
    assertEquals("Incoming PingMe video call Ana", call.extras.getString(Notification.EXTRA_TITLE) + " " + call.extras.getString(Notification.EXTRA_TEXT));
    for (int i = 0; i < 39; i++) chat.push("{\"type\":\"ice-candidate\"}");
    chat.push("{\"type\":\"call-end\"}");
    // Waits until call-end removes the call alert.
    await(() -> posted(2600) == null);
    // 41 signals in all: the offer, the oldest, is dropped.
    assertEquals("Incoming call: " + "ice-candidate, ".repeat(39) + "call-end", view(open(shadowOf(call.fullScreenIntent).getSavedIntent()), 4).getText().toString());
    // takeSignals removed the key while building the status text just checked.
    assertFalse(prefs.contains("pendingSignals"));
  }

  @Test public void withoutATokenTheServiceEndsItself() {
    start("");
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void aRefusedTicketIsAskedForAgainSixSecondsLater() throws Exception {
    start("unknown");
    next();
    // Waits until the service has scheduled a main-looper task after the 401, then moves that
    // looper's clock to 1 ms short of six seconds.
    await(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5999));
    // Real time passes here, but the retry waits on the looper clock, so no request comes.
    assertNull(chat.server.takeRequest(300, MILLISECONDS));
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("/api/socket-ticket", next().getPath());
  }

  @Test public void signOutRemovesTheSessionStopsTheServiceAndItClosesTheSocket() throws Exception {
    connect();
    // Index 3 is the Sign out button.
    view(open(null), 3).performClick();
    assertFalse(prefs.contains("token"));
    assertEquals(PingMeNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Robolectric only records the stop; Android would then destroy the service.
    service.destroy();
    service = null;
    // The server echoes the close and records its code and reason; 1000 is the WebSocket
    // normal-closure code.
    assertEquals("1000 Signed out", chat.closes.poll(5, SECONDS));
    // Lets the client's onClosed, which would queue a reconnect, run first.
    Thread.sleep(300);
    // Moving past the six-second retry delay shows that no reconnect was queued.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertNull(chat.server.takeRequest(500, MILLISECONDS));
  }
}
