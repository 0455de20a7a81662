/*
 * Builds a sign-in screen in code that stores a token and user id in the shared preferences named
 * by PingMeNotificationService.PREFS, then starts that service in the foreground with
 * ACTION_REFRESH; sign-out removes both keys and stops the service. The same preferences hold
 * "pendingSignals", a JSON array the service fills, which show() reads and clears when an intent
 * carries "incomingCall". onResume and onPause set the service's static visibility flag, so it is
 * true only while this activity is resumed. A launch that finds a stored token starts the service
 * again, and each launching or new intent is passed through show().
 */
package cloud.selverel.pingme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The launcher, where every alert's tap lands; its two fields stand in for the sign-in service. */
public final class MainActivity extends Activity {
  private EditText token;
  private EditText userId;
  private TextView status;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    token = new EditText(this);
    token.setHint("Session token");
    userId = new EditText(this);
    userId.setHint("User id");
    Button signIn = new Button(this);
    signIn.setText("Sign in");
    signIn.setOnClickListener(view -> signIn());
    Button signOut = new Button(this);
    signOut.setText("Sign out");
    signOut.setOnClickListener(view -> signOut());
    status = new TextView(this);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // The order of this array fixes the child indexes the tests read, so reordering it breaks
    // their lookups.
    for (View view : new View[] {token, userId, signIn, signOut, status}) layout.addView(view);
    setContentView(layout);
    // A missing key reads as "", so after signOut a launch leaves the service stopped.
    if (!prefs().getString("token", "").isEmpty()) startSession();
    // Also runs on the launch intent, so an alert tapped while no activity existed is handled like
    // one delivered through onNewIntent.
    show(getIntent());
  }

  // The alerts open this activity single-top, so a tap while it is open arrives here.
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() returning the intent just shown rather than the launch intent.
    setIntent(intent);
    show(intent);
  }

  @Override protected void onResume() {
    super.onResume();
    PingMeNotificationService.setAppVisible(true);
  }

  @Override protected void onPause() {
    PingMeNotificationService.setAppVisible(false);
    super.onPause();
  }

  private SharedPreferences prefs() { return getSharedPreferences(PingMeNotificationService.PREFS, MODE_PRIVATE); }

  // An empty token is left to the service, which ends itself without one.
  private void signIn() {
    // apply() updates the in-memory preferences at once, so the service started next can already
    // read the new token.
    prefs().edit().putString("token", token.getText().toString()).putString("userId", userId.getText().toString()).apply();
    startSession();
  }

  private void startSession() {
    startForegroundService(new Intent(this, PingMeNotificationService.class).setAction(PingMeNotificationService.ACTION_REFRESH));
  }

  private void signOut() {
    prefs().edit().remove("token").remove("userId").apply();
    // Keys go first, so the next onCreate finds no token and does not restart the service.
    stopService(new Intent(this, PingMeNotificationService.class));
  }

  private void show(Intent intent) {
    String conversationId = intent.getStringExtra("conversationId");
    if (conversationId != null) status.setText("Conversation " + conversationId);
    // When both extras are present, this line runs second and its text wins.
    if (intent.getBooleanExtra("incomingCall", false)) status.setText("Incoming call: " + takeSignals());
  }

  // Reads the call signals the service queued while the app was away, then removes them.
  private String takeSignals() {
    String pending = prefs().getString("pendingSignals", "[]");
    // Removed before parsing, so a malformed array is dropped rather than shown again, and on
    // JSONException the types read so far are kept. Example:
    // [{"type":"call-offer"},{"type":"ice-candidate"}] gives "call-offer, ice-candidate", and no
    // stored value gives "".
    prefs().edit().remove("pendingSignals").apply();
    List<String> types = new ArrayList<>();
    try {
      JSONArray signals = new JSONArray(pending);
      for (int i = 0; i < signals.length(); i++) types.add(signals.getJSONObject(i).optString("type"));
    } catch (JSONException ignored) {}
    return String.join(", ", types);
  }
}
