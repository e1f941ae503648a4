/*
 * Runs the confirm-account screen that is opened from a link carrying a token1 query parameter. It
 * opens a WebSocket to the socket URL from Endpoints, sends that token in an authorize request,
 * and fills the name, email and login ID views from the reply. The reply is also kept in
 * authjsonObject and saved through SharedPrefManager. Confirm works only after a reply with an
 * "authorize" object has arrived; it then saves the token and moves to SignupA, while goback
 * returns to LoginA. The socket is closed when the activity is destroyed.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

public class ConfirmDetails extends AppCompatActivity implements View.OnClickListener {
    TextView goback, txt_name, txt_logiId, txt_email;
    Button confirm;
    String token1;
    Gson gson = new Gson();
    /**
     * Holds the latest server reply, set on the UI thread. It is null until the first reply
     * arrives and may hold an error reply, which is why onClick checks for the "authorize" key
     * rather than just non-null.
     */
    JsonObject authjsonObject;
    private WebSocketClient webSocketClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testroute);

        txt_name = findViewById(R.id.txt_name);
        txt_email = findViewById(R.id.txt_email);
        txt_logiId = findViewById(R.id.txt_loginId);
        confirm = findViewById(R.id.btnConfirm);
        goback = findViewById(R.id.goback);
        Intent intent = getIntent();
        Uri data = intent.getData();

        // token1 is null when the link has no token1 parameter.
        token1 = data.getQueryParameter("token1");
        createWebSocketClient(token1);

        confirm.setOnClickListener(this);
        goback.setOnClickListener(this);

    }

    private void createWebSocketClient(String token) {
        URI uri;
        try {
            // If the URL cannot be parsed, no client is created and webSocketClient stays null,
            // which onDestroy checks for.
            uri = new URI(new Endpoints().socket_url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.i("WebSocket", "Session is starting");
                // Authorize the session with the token from the deep link
                JSONObject authorize=new JSONObject();
                try {
                    // The request sent is a JSON object of the form {"authorize": token}.
                    authorize.put("authorize", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String message=authorize.toString();
                webSocketClient.send(message);
            }

            @Override
            public void onTextReceived(String message) {
                Log.i("WebSocket", "Message received");
                // Socket callbacks run off the main thread, so view updates and the write to
                // authjsonObject are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            authjsonObject = gson.fromJson(message, JsonObject.class);
                            // An error reply is still stored in authjsonObject, so Confirm keeps
                            // refusing until a reply with "authorize" arrives.
                            if (authjsonObject.has("error")) {
                                Toast.makeText(ConfirmDetails.this, "Error " + authjsonObject.getAsJsonObject("error").get("message").getAsString(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // A missing field throws here and is caught below; the text views set
                            // so far keep their values and the reply is not saved.
                            String name = authjsonObject.getAsJsonObject("authorize").get("fullname").getAsString();
                            String email = authjsonObject.getAsJsonObject("authorize").get("email").getAsString();
                            String loginId = authjsonObject.getAsJsonObject("authorize").get("loginid").getAsString();
                            txt_name.setText(name);
                            txt_email.setText(email);
                            txt_logiId.setText(loginId);
                            Log.i("name", name);
                            Log.i("email", email);
                            Log.i("loginId", loginId);

                            // The whole reply is saved as one JSON string, not only the three
                            // displayed fields.
                            SharedPrefManager.getInstance(getApplicationContext()).saveDerivUserJson(authjsonObject.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onBinaryReceived(byte[] data) {
            }

            @Override
            public void onPingReceived(byte[] data) {
            }

            @Override
            public void onPongReceived(byte[] data) {
            }

            @Override
            public void onException(Exception e) {
                System.out.println(e.getMessage());
                // Toasts must be shown on the UI thread, so the error is posted there.
                runOnUiThread(() -> Toast.makeText(ConfirmDetails.this, "Error " + e.getMessage(), Toast.LENGTH_LONG).show());
            }

            @Override
            public void onCloseReceived() {
                Log.i("WebSocket", "Closed ");
                System.out.println("onCloseReceived");
            }
        };

        // Both timeouts are in milliseconds: 10 seconds to connect and 60 seconds for a read.
        webSocketClient.setConnectTimeout(10000);
        webSocketClient.setReadTimeout(60000);
        webSocketClient.connect();
    }

    @Override
    protected void onDestroy() {
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == confirm) {
            // This blocks moving on before authorization succeeds, including while the reply is
            // still pending.
            if (authjsonObject == null || !authjsonObject.has("authorize")) {
                Toast.makeText(this, "Your account is not confirmed yet", Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPrefManager.getInstance(getApplicationContext()).saveToken(token1);
            Intent signup = new Intent(this, SignupA.class);
            startActivity(signup);
            finish();
        }
        // A view can match only one of the two checks, so at most one screen is started per click.
        if (view == goback) {
            Intent back = new Intent(this, LoginA.class);
            startActivity(back);
            finish();
        }
    }
}
