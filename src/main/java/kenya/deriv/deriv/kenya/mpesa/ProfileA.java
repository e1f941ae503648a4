/*
 * Profile screen that fills phone, email and deriv_id from the user JSON stored by
 * SharedPrefManager, and routes card clicks to logout, two edit screens, the dialer or an account
 * listing. The listing opens a WebSocket to Endpoints.socket_url and sends an "authorize" message
 * carrying the stored token when the socket opens. An "authorize" reply triggers an
 * "mt5_login_list" request, and the reply carrying that key is handed to the ListMt5 bottom sheet.
 * Socket callbacks run off the main thread, so replies are handled inside runOnUiThread. The
 * progress dialog and isAuthenticated tie these steps together.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;

import kenya.deriv.deriv.kenya.mpesa.fragments.ListMt5;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

public class ProfileA extends AppCompatActivity implements  View.OnClickListener {

    Button logout;
    TextView user_phone, user_email, user_cr;

    Gson gson = new Gson();
    CardView cardAdd2, cardAdd3, cardAdd5, cardAddPhone;
    /**
     * Replaced by a new client on every MT5Api call. The callbacks send through this field rather
     * than a local variable, so they always use the most recently created client.
     */
    WebSocketClient webSocketClient;

    URI uri;
    String token, user;
    JsonObject ratesJson, loggedUser;
    private ProgressDialog progressDialog;
    /**
     * Set true only when an "authorize" reply arrives; requestAccountList sends nothing until
     * then.
     */
    Boolean isAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // bind components
        user_phone = findViewById(R.id.user_phone);
        user_email = findViewById(R.id.user_email);
        user_cr = findViewById(R.id.user_cr);
        logout = findViewById(R.id.btn_logout);
        cardAdd2 = findViewById(R.id.cardAdd2);
        cardAdd3 = findViewById(R.id.cardAdd3);
        cardAdd5 = findViewById(R.id.cardAdd5);
        cardAddPhone = findViewById(R.id.cardAddPhone);

        // populate user details
        user = SharedPrefManager.getInstance(this).getMysqluserJson();
        // The user JSON is absent when nothing was saved or after logout cleared the preferences;
        // in that case token also stays null.
        if (user != null) {
            loggedUser = gson.fromJson(user, JsonObject.class);

            // The "phone", "email" and "deriv_id" keys must all be present: Gson's get returns
            // null for a missing key, and calling getAsString on that throws.
            user_phone.setText(loggedUser.get("phone").getAsString());
            user_email.setText(loggedUser.get("email").getAsString());
            user_cr.setText(loggedUser.get("deriv_id").getAsString());


            // deriv token
            token = SharedPrefManager.getInstance(this).getToken();
            Log.e("user_token", token != null ? "token loaded" : "no token");

        } else {
            Log.e("User_error", "user preference is null");
        }


        //clicks
        logout.setOnClickListener(this);
        cardAdd2.setOnClickListener(this);
        cardAdd3.setOnClickListener(this);
        cardAdd5.setOnClickListener(this);
        cardAddPhone.setOnClickListener(this);


    }

    private void MT5Api(String tk) {
        showProgressDialog();

        // A malformed socket_url makes the method return without connecting.
        try {
            Endpoints endpoints = new Endpoints();
            uri = new URI(endpoints.socket_url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.i("WebSocket", "Session is starting");
                JSONObject authMessage = new JSONObject();
                try {
                    authMessage.put("authorize", tk);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webSocketClient.send(authMessage.toString());
            }

            @Override
            public void onTextReceived(String message) {
                Log.i("WebSocket", "Message received");
                // Parsing, the list request and showing the fragment all happen on the main
                // thread, because this callback arrives on the socket's own thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JsonObject jsonObject = gson.fromJson(message, JsonObject.class);
                            // Replies are routed by their top-level key; an "error" reply ends
                            // the listing. Other messages are ignored.
                            if (jsonObject.has("authorize")) {
                                isAuthenticated = true;
                                requestAccountList();
                            } else if (jsonObject.has("mt5_login_list")) {
                                Log.e("mt5_accounts", jsonObject.toString());
                                JsonArray mt5Accounts = jsonObject.getAsJsonArray("mt5_login_list");

                                // disp list in a bottom sheet
                                displayAccountList(mt5Accounts);
                                webSocketClient.close();
                            } else if (jsonObject.has("error")) {
                                hideProgressDialog();
                                Toast.makeText(ProfileA.this, "Error " + jsonObject.getAsJsonObject("error").get("message").getAsString(), Toast.LENGTH_LONG).show();
                                webSocketClient.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            @Override
            public void onBinaryReceived(byte[] data) {}
            @Override
            public void onPingReceived(byte[] data) {}
            @Override
            public void onPongReceived(byte[] data) {}
            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    hideProgressDialog();
                    Toast.makeText(ProfileA.this, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
            @Override
            public void onCloseReceived() {
                Log.i("WebSocket", "Closed");
            }
        };

        // The connect timeout is 50000 and the read timeout is 60000, both in the milliseconds the
        // underlying socket uses.
        webSocketClient.setConnectTimeout(50000);
        webSocketClient.setReadTimeout(60000);
        webSocketClient.connect();
    }

    private void requestAccountList() {
        if (isAuthenticated) {
            JSONObject accountListRequest = new JSONObject();
            try {
                accountListRequest.put("mt5_login_list", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webSocketClient.send(accountListRequest.toString());
        }
    }

    private void displayAccountList(JsonArray mt5Accounts) {
        // The loading dialog is dismissed before the sheet appears, so the two are never shown
        // together.
        hideProgressDialog();
        // Show the bottom sheet for the list of accounts
        ListMt5 mt5Display = new ListMt5();
        mt5Display.setAccountList(mt5Accounts);
        mt5Display.show(getSupportFragmentManager(), mt5Display.getTag());

    }

    private void showProgressDialog() {
        // The dialog is built once and reused on later listings. It is not cancelable, so the user
        // cannot dismiss it by tapping outside or pressing Back.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading MT5 Accounts...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        super.onDestroy();
    }

    /**
     * Each check is independent and compares identity against the bound views, so a click runs
     * only the branch for that view.
     */
    @Override
    public void onClick(View view) {

        if (view == logout) {
            // logout
            SharedPrefManager.getInstance(this).logout();
        }


        if (view == cardAdd2) {
            // change password
            startActivity(new Intent(this,ChangepassA.class));
        }


        if (view == cardAdd3) {
            // call support
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+254700000000"));
// Check if there is an activity that can handle the intent
            if (callIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(callIntent);
            } else {
                // Handle the case where there is no activity available to handle the intent
                Toast.makeText(this, "No application available to make calls", Toast.LENGTH_SHORT).show();
            }
        }


        if (view == cardAddPhone) {
            // change phone
            startActivity(new Intent(this, ChangephoneA.class));
        }

        // Uses the token read in onCreate, which is null when no user JSON was stored.
        if (view == cardAdd5) {
            // list MT5 accounts
            MT5Api(token);
        }

    }
}
