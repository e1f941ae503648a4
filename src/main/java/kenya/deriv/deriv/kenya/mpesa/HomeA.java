/*
 * Shows the signed-in home screen: name, phone, balance, an optional mt5 balance and a transaction
 * list. onCreate reads the saved token and user JSON, opens a websocket that sends an authorize
 * request when it opens, and posts the user's deriv_id over Volley to fetch transactions. Socket
 * replies are parsed on the main thread. An InvalidToken error sends the user to the browser
 * sign-in, an authorize reply fills the header views, and when an mt5 account is saved each new
 * message requests the login list, whose matching entry fills the mt5 balance. Buttons open the
 * withdrawal, deposit and profile screens and pass along the shown balances.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

public class HomeA extends AppCompatActivity implements View.OnClickListener {

    //UI Reference
    private TextView noRecordsText;
    Button with, dep;
    ImageView goto_profile;
    /**
     * Filled from the saved user JSON in onCreate; deduct_from_deriv_id is the id posted for the
     * transaction list.
     */
    String send_from_phone, deduct_from_deriv_id;
    String user;
    SwipeRefreshLayout swipeRefreshLayout;
    String token;
    TextView name, balance, textViewPhone , mt5textView;
    TextView mt5balance;
    //websocket declerations
    private WebSocketClient webSocketClient;
    JsonObject loggedUser, depObject, authjsonObject;
    // Declare a Set to store received messages
    private Set<String> receivedMessages = new HashSet<>();
    // Transaction list views
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private MyAdapter adapter;
    /**
     * The adapter is built on this same list instance, so fetchDataFromApi refills it in place and
     * then calls notifyDataSetChanged.
     */
    private List<MyDataModel> dataList = new ArrayList<>();
    Gson gson = new Gson();
    /**
     * Set to true once a saved mt5 account is found; requestAccountList sends nothing while it is
     * false.
     */
    Boolean isHavingMt5 = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        recyclerView = findViewById(R.id.trans_recyclerview);
        progressBar = findViewById(R.id.progress_bar);
        noRecordsText = findViewById(R.id.no_records_text);

        with = findViewById(R.id.withbtn);
        dep = findViewById(R.id.depbtn);
        textViewPhone = findViewById(R.id.textViewPhone);
        goto_profile=findViewById(R.id.goto_profile);
        swipeRefreshLayout=findViewById(R.id.swipeRefreshLayout);
        //getting tokens
        token =SharedPrefManager.getInstance(this).getToken();
        // Only logs whether a token exists; a null token is still passed to createWebSocketClient
        // below.
        Log.e("deriv_token", token != null ? "available" : "missing");

        //get listeners
        with.setOnClickListener(this);
        dep.setOnClickListener(this);
        goto_profile.setOnClickListener(this);
        //initiate textviews
        name = findViewById(R.id.textView2);

        balance = findViewById(R.id.textView4);

        mt5balance =findViewById(R.id.textView20);
        mt5textView= findViewById(R.id.textView19);

        //initiate websockets
        createWebSocketClient(token);

        //get user shared prefs
        user= SharedPrefManager.getInstance(this).getMysqluserJson();

        // The user JSON saved at login supplies phone and deriv_id; when it is missing, both
        // fields stay null and fetchDataFromApi is called with a null id.
        if(user!=null){
            loggedUser = gson.fromJson(user, JsonObject.class);
            // The phone is only put on screen later, when the authorize reply arrives.
            send_from_phone = loggedUser.get("phone").getAsString();
            deduct_from_deriv_id = loggedUser.get("deriv_id").getAsString();

        }else {
            Log.e("User_error","user preference is null");
        }

        //get trans
        fetchDataFromApi(deduct_from_deriv_id);


        //listener for refresh layout
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only reconnects the socket; the transaction list is not fetched
                // again. A reply identical to one already received is skipped by receivedMessages,
                // so unchanged data does not redraw. The spinner is stopped at once, not when a
                // reply comes in.
                Log.e("Log","Refreshing");
                createWebSocketClient(token);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Shows the spinner, binds a fresh adapter to dataList and POSTs deriv_id as a form parameter
     * to the transactions endpoint. The reply is parsed as a JSON array of MyDataModel rows.
     */
    private void fetchDataFromApi(String app_id) {
        progressBar.setVisibility(View.VISIBLE);
        noRecordsText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // Set up RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(HomeA.this));
        // A new adapter is made on every call, but it always wraps the same dataList.
        adapter = new MyAdapter(dataList);
        recyclerView.setAdapter(adapter);

        // Perform HTTP request using Volley
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        Endpoints endpoints = new Endpoints();
        String url = endpoints.getMyTransUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Handle the response and update the RecyclerView
                    // Parse the JSON response and populate dataList

                    // Use Gson to parse JSON response to List<MyDataModel>
                    Type listType = new TypeToken<List<MyDataModel>>() {}.getType();
                    // Old rows are dropped before parsing. A malformed body (JsonSyntaxException,
                    // rows left null) or an empty body therefore ends with an empty list and the
                    // no-records text.
                    dataList.clear();
                    List<MyDataModel> rows = null;
                    try {
                        rows = gson.fromJson(response, listType);
                    } catch (JsonSyntaxException e) {
                        Log.e("Volley_Error", "Error: " + e);
                    }
                    if (rows != null) {
                        dataList.addAll(rows);
                    }

                    // Update UI on the main thread
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);

                        // An empty list, for example from a reply of [], shows the no-records text
                        // instead of the list.
                        if (dataList.isEmpty()) {
                            noRecordsText.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            noRecordsText.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                },
                error -> {
                    // Handle the error
                    Log.e("Volley_Error", "Error: " + error.toString());
                    // Any Volley error hides the list and shows the no-records text, the same as
                    // an empty reply; nothing is retried.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        noRecordsText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    });
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Volley builds the headers when it sends the request, taking the bearer value
                // from the uiis field of the saved user JSON.
                headers.put("Authorization", "Bearer " + loggedUser.get("uiis").getAsString());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Set the POST parameters here
                Map<String, String> params = new HashMap<>();
                // Volley form-encodes this map into the POST body, which matches the Content-Type
                // header above.
                params.put("deriv_id", app_id);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }


    /**
     * Replaces any existing connection: it closes the old client, builds a new one for socket_url
     * and connects, and tk is sent as the authorize value once the socket opens. A malformed
     * socket_url is only printed and leaves the old client untouched.
     */
    private void createWebSocketClient(String tk) {
        URI uri;
        Endpoints endpoints = new Endpoints();
        try {
            uri = new URI(endpoints.socket_url);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // Closing first means that repeated refreshes replace the connection instead of adding one
        // more client feeding onTextReceived.
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        //config connector
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.i("WebSocket", "Session is starting");
                JSONObject object = new JSONObject();
                try {
                    // With a null tk, org.json drops the key, so the text sent is {}.
                    object.put("authorize", tk);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonString = object.toString();
                webSocketClient.send(jsonString);
            }
            @Override
            public void onTextReceived(String message) {
                Log.i("WebSocket", "Message received");
                // Parsing and all view updates are posted to the main thread, because they touch
                // views and the activity's fields.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // receivedMessages holds the raw text of every message handled so far.
                        // Identical text arriving again is skipped, so each distinct reply is
                        // processed at most once per activity instance.
                        try {
                            // Check if the message is in the set
                            if (!receivedMessages.contains(message)) {
                                // Add the message to the set
                                receivedMessages.add(message);
                                // Overwritten by each new message; the branches below only look at
                                // the current one.
                                authjsonObject = gson.fromJson(message, JsonObject.class);
                                Log.e("auth_result", authjsonObject.toString());

                                // Only the InvalidToken code opens a dialog; other error replies
                                // are logged above and go no further in this branch.
                                if (authjsonObject.has("error")) {
                                    JsonObject errorObj = authjsonObject.getAsJsonObject("error");
                                    String errorCode = errorObj.get("code").getAsString();
                                    String errorMessage = errorObj.get("message").getAsString();

                                    if("InvalidToken".equals(errorCode)){
                                        Log.e("AuthError", "Authentication failed: " + errorMessage);
                                        SweetAlertDialog dialog = new SweetAlertDialog(HomeA.this, SweetAlertDialog.ERROR_TYPE);
                                        dialog.setTitleText("Error");
                                        dialog.setContentText("Deriv Authentication Error: The token is invalid. Please relogin to Deriv");
                                        dialog.setConfirmText("Re-login");
                                        // Confirming opens the OAuth authorize URL in a browser
                                        // and finishes this screen, so the user has to sign in
                                        // again from outside.
                                        dialog.setConfirmClickListener(sweetAlertDialog -> {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Endpoints endpoints = new Endpoints();
                                            String deriv_url = endpoints.d_auth_url;
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deriv_url));
                                            startActivity(intent);
                                            finish();
                                        });
                                        dialog.setCancelable(false); // Set the dialog to be non-cancelable
                                        dialog.show();
                                    }
                                }

                                else if (authjsonObject.has("authorize")) {
                                    // The authorize reply carries fullname, email, loginid and
                                    // balance under the authorize key. The balance string gets a
                                    // suffix, so "10.5" is shown as "10.5 USD", and loginid is
                                    // passed to SharedPrefManager.saveUser.
                                    String fullname = authjsonObject.getAsJsonObject("authorize").get("fullname").getAsString();
                                    String email= authjsonObject.getAsJsonObject("authorize").get("email").getAsString();
                                    String loginid= authjsonObject.getAsJsonObject("authorize").get("loginid").getAsString();
                                    String bal= authjsonObject.getAsJsonObject("authorize").get("balance").getAsString();
                                    name.setText(fullname);
                                    textViewPhone.setText(send_from_phone);
                                    balance.setText(bal +" USD");
                                    Log.e("Hook", "hook");
                                    SharedPrefManager.getInstance(getApplicationContext()).saveUser(loginid);

                                }

                                //getting the account
                                String get_mt5_account = SharedPrefManager.getInstance(getApplicationContext()).getMt5Account();
                                Log.e("pref_mt5", get_mt5_account);

                                // Runs for every new message, error replies included, whenever an
                                // mt5 account id is saved. Each pass sends another mt5_login_list
                                // request; its reply arrives as a separate message and is matched
                                // here on that later pass, while an identical repeat of a reply is
                                // skipped by receivedMessages.
                                if (get_mt5_account != null && !get_mt5_account.isEmpty())
                                {
                                    isHavingMt5=true;
                                    requestAccountList();
                                    if (authjsonObject.has("mt5_login_list")) {
                                        Log.e("mt5_accounts", authjsonObject.toString());
                                        JsonArray balancesArray = authjsonObject.getAsJsonArray("mt5_login_list");
                                        // Iterate through the balances array
                                        for (JsonElement balanceElement : balancesArray) {
                                            JsonObject balanceObject = balanceElement.getAsJsonObject();

                                            // Extract relevant information
                                            String loginid2 = balanceObject.get("login").getAsString();

                                            Log.e("WebSocket", balanceObject.toString());
                                            // Logins are compared as strings with the saved
                                            // account, and only the matching entry shows its
                                            // balance. A double balance of 250 is printed as
                                            // "250.0 USD".
                                            if (loginid2.equals(get_mt5_account)){
                                                 // Get the amount from the balance object
                                                double balance = balanceObject.get("balance").getAsDouble();

                                                // Set the balance view to visible
                                                mt5textView.setVisibility(View.VISIBLE);
                                                mt5balance.setVisibility(View.VISIBLE);


                                                // Update TextViews or perform other UI updates with the parsed data
                                                mt5balance.setText(balance + " USD");

                                                // Log or handle the parsed data as needed
                                                Log.i("WebSocket", "Balance for loginid " +get_mt5_account+ ": " + balance );

                                            }

                                            else{
                                                // Entries that do not match are only logged and
                                                // leave the mt5 views as they were.
                                                Log.e("account_have_different_id","not_deriv_account_matching"+get_mt5_account);
                                            }

                                        }

                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Handle JSON parsing error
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
            }

            @Override
            public void onCloseReceived() {
                Log.i("WebSocket", "Closed ");
                System.out.println("onCloseReceived");
            }
        };

        // Both values are in milliseconds: 50 s to connect, and 60 s without data before a read
        // times out.
        webSocketClient.setConnectTimeout(50000);
        webSocketClient.setReadTimeout(60000);
        webSocketClient.connect();
    }
    /**
     * Sends {"mt5_login_list":1} on the current socket, but only if isHavingMt5 is set; the reply
     * comes back through onTextReceived.
     */
    private void requestAccountList() {
        if (isHavingMt5){
            JSONObject listAccountsCommand = new JSONObject();
            try {
                listAccountsCommand.put("mt5_login_list", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webSocketClient.send(listAccountsCommand.toString());
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened by createWebSocketClient when the screen goes away.
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both money screens receive the balances as the text currently shown, suffix included,
        // for example "10.5 USD". mt5balance passes whatever text that view holds, even when no
        // mt5 account was matched.
        if (v== with){
            Intent intent = new Intent(this, WithdrawalA.class);
            intent.putExtra("balance", balance.getText().toString());
            intent.putExtra("mt5balance", mt5balance.getText().toString());
            startActivity(intent);
        }

        if (v== dep){
            Intent intent = new Intent(this, DepositA.class);
            intent.putExtra("balance", balance.getText().toString());
            intent.putExtra("mt5balance", mt5balance.getText().toString());
            startActivity(intent);
        }

        if (v== goto_profile){
            Intent intent = new Intent(this, ProfileA.class);
            startActivity(intent);
        }

    }
}
