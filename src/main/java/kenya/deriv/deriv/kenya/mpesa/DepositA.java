/*
 * Runs a deposit screen that takes a USD amount or its KES equivalent, asks a backend to start a
 * mobile-money payment prompt, waits, checks whether the payment went through, and then either
 * confirms or forwards the converted amount to an MT5 account over a websocket. onCreate loads the
 * stored user and rate JSON into fields that every later step reads. Two text watchers keep the
 * two amount fields in step and call checkAmount to gate the deposit button. The path runs
 * onClick, initiateDeposit, showProgess, CheckPayment and, for MT5, depositToMt5, each started
 * from the previous step's callback on the UI thread.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

/**
 * One activity holds all the state for a single deposit. Fields declared further down are shared
 * between onCreate, the text watchers, the AsyncTask callbacks and the websocket callbacks.
 */
public class DepositA extends AppCompatActivity implements View.OnClickListener {
    Button depositbtn;
    EditText amount,tokes;
    SweetAlertDialog pDialog;
    ImageButton gohome;
    TextView ratesTextView;
    RadioGroup radioGroup;
    RadioButton checkedRadioButton;
    int checkedRadioButtonId;
    /**
     * Filled from the stored user's "deriv_token" in onCreate and sent as the value of the
     * authorize request in depositToMt5. It stays null if the stored user or rates were missing.
     */
    String user_tk = null;

    /**
     * Wires views and listeners, then loads the user and the rates. The watchers, the radio
     * listener and the later network steps read deposit_rate and the user fields that are set
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        token = SharedPrefManager.getInstance(this).getToken();
        depositbtn = findViewById(R.id.btnDep);
        amount =  findViewById(R.id.d_amount);
        gohome = findViewById(R.id.gohome);
        ratesTextView = findViewById(R.id.ratesTextView);
        balanceTextView = findViewById(R.id.balancetxt);
        mindep = findViewById(R.id.mindep);
        depositbtn.setOnClickListener(this);
        gohome.setOnClickListener(this);
        tokes = findViewById(R.id.tokes);
        tokesLayout = findViewById(R.id.tokesLayout);
        todollardLyaout = findViewById(R.id.todollardLyaout);
        // Find the RadioGroup and its checked button

        radioGroup = findViewById(R.id.deriv_or_mt5);
        // Reads the initially checked option before the listener is attached. Attaching the
        // listener later does not fire it for this existing state.
        checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        checkedRadioButton = findViewById(checkedRadioButtonId);


        // Set up the click listener for swapping the EditTexts
        swapButton = findViewById(R.id.swapButton);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapViews();
            }
        });

        // userId becomes the deriv_id sent to the deposit endpoint, and user_mt5_id decides
        // whether MT5 can be chosen. The two JSON strings are parsed just below.
        userId = SharedPrefManager.getInstance(this).getUser();
        user_mt5_id = SharedPrefManager.getInstance(getApplicationContext()).getMt5Account();
        user = SharedPrefManager.getInstance(this).getMysqluserJson();
        rates = SharedPrefManager.getInstance(this).getConversionRates();

        Intent intent = getIntent();

        // Both stored strings must be present. Otherwise deposit_rate keeps its default of 0, so
        // the USD-to-KES products below come out as 0.
        if(user != null && rates != null){

            loggedUser = gson.fromJson(user, JsonObject.class);
            ratesJson = gson.fromJson(rates, JsonObject.class);

            //user data

             send_from_phone = loggedUser.get("phone").getAsString();
             deduct_from_deriv_id = loggedUser.get("deriv_id").getAsString();
            user_tk = loggedUser.get("deriv_token").getAsString();
            user_mail = loggedUser.get("email").getAsString();
            user_name = loggedUser.get("name").getAsString();
            Log.e("mysql_usser",send_from_phone+" "+deduct_from_deriv_id);

            //rates
            deposit_rate = ratesJson.get("deposit_rate").getAsDouble();
            agentCr = ratesJson.get("agent_cr").getAsString();
            ratesTextView.setText("1 USD = " + deposit_rate + " KES");

            // Prefills the KES field with the 2 USD minimum at the current rate; a rate of 130
            // gives "260.0". It then disables the field so the amount field is the one edited
            // first.
            tokes.setText(String.valueOf(deposit_rate*2));
            tokes.setEnabled(false);
        } else {
            Log.e("User_error", "user preference is null");
        }

        // Set up the click listener for the RadioGroup
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Runs on each selection change. Choosing "MT5" with no linked MT5 id disables the
            // deposit button and shows a dialog that can only be left through its buttons. Any
            // other choice re-runs checkAmount, which may enable the button again. It then shows
            // the balance extra that matches the chosen target.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get the selected RadioButton
                checkedRadioButton = findViewById(checkedId);

                //get the selected value
                to_deriv_or_mt5 = checkedRadioButton.getText().toString();
                //check if its Mt5 and confirm the id
                if(to_deriv_or_mt5.equalsIgnoreCase("MT5")){
                    // A null or empty MT5 id counts as not linked.
                    if(user_mt5_id == null || user_mt5_id.equalsIgnoreCase("")){
                        depositbtn.setEnabled(false);
                        SweetAlertDialog dialog = new SweetAlertDialog(DepositA.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("ERROR !")
                                .setContentText("No valid MT5 account linked. Go to profile and Link MT5 Account")
                                .setConfirmText("Link MT5")
                                .setCancelText("Cancel")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        Intent intent = new Intent(DepositA.this, ProfileA.class);
                                        sweetAlertDialog.dismissWithAnimation();
                                        // Confirming opens the profile screen and finishes this
                                        // one, so it is not left on the back stack.
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });

                        // Shrink the button text once shown and keep the dialog from being cancelled
                        dialog.setOnShowListener(d -> {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(11);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(11);
                        });
                        dialog.setCancelable(false);

                        dialog.show();
                    } else{
                        checkAmount();
                    }

                }else{
                    checkAmount();
                }

                //check if its binary or mt5 lets check the balance
                if(to_deriv_or_mt5.equalsIgnoreCase("MT5")){
                    // Uses the "mt5balance" extra for MT5 and the "balance" extra otherwise. When
                    // the matching extra is absent, the balance text keeps whatever it showed
                    // before.
                    if (intent.hasExtra("mt5balance")) {
                        String balance = intent.getStringExtra("mt5balance");
                        Log.d("BalanceCheck", "MT5 Balance: " + balance);
                        balanceTextView.setText("Available balance is " + balance);
                    } else {
                        Log.d("BalanceCheck", "MT5 Balance not found in Intent");
                    }
                }else {
                    if (intent.hasExtra("balance")) {
                        String balance = intent.getStringExtra("balance");
                        Log.d("BalanceCheck", "Balance: " + balance);
                        balanceTextView.setText("Available balance is " + balance);
                    } else {
                        Log.d("BalanceCheck", "Balance not found in Intent");
                    }
                }

            }
        });
        // Set the default selected radio button based on the initial check state
        checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        // Syncs to_deriv_or_mt5 with the option the layout checks initially, because the listener
        // only fires on later changes. With nothing checked, the default "Deriv" stays.
        if (checkedRadioButtonId != -1) {
            checkedRadioButton = findViewById(checkedRadioButtonId);
            to_deriv_or_mt5 = checkedRadioButton.getText().toString();
        }



        // initiateDeposit later assigns a fresh progress dialog to this same field. CheckPayment
        // then turns whichever dialog is current into an error dialog.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Please wait...");
        pDialog.setCancelable(false);


        // Shows the default balance extra up front, before any radio change can switch to the MT5
        // one.
        if (intent.hasExtra("balance")) {
            String balance = intent.getStringExtra("balance");
            balanceTextView.setText("Available balance is " + balance);
        }

        // Converts USD typed in amount into KES in tokes. It acts only while amount has focus, so
        // text that the other watcher writes into amount does not loop back.
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (amount.hasFocus()) {
                    String input = s.toString();

                    if (input != null && !input.isEmpty()) {
                        try {
                            double amountValue = Double.parseDouble(input);
                            // Example: 10 USD at a rate of 130.5 gives 1305.0, which the "#.##"
                            // format writes as "1305". 2.5 USD at 129.3 gives 323.25.
                            double tokesValue = amountValue * deposit_rate;

                            String formattedTokes = decimalFormat.format(tokesValue);
                            tokes.setText(formattedTokes);

                            checkAmount();

                        } catch (NumberFormatException e) {
                            tokes.setText("Invalid input");
                        }
                    } else {
                        // Clearing the amount resets tokes to the KES value of the 2 USD minimum.
                        tokes.setText(decimalFormat.format(deposit_rate*2));
                    }
                }
            }
        };

        // Mirror of the amount watcher for the KES field, active only while tokes has focus. It
        // divides by deposit_rate to refill amount.
        TextWatcher tokesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tokes.hasFocus()) {
                    String input = s.toString();

                    if (input != null && !input.isEmpty()) {
                        try {
                            double tokesValue = Double.parseDouble(input);
                            // Example: 2600 KES at a rate of 130 gives 20 USD.
                            double amountValue = tokesValue / deposit_rate;

                            String formattedAmount = decimalFormat.format(amountValue);
                            // Detaching the amount watcher around the write is a second guard,
                            // besides its focus check, so the new USD text cannot trigger a
                            // conversion back into tokes.
                            amount.removeTextChangedListener(amountWatcher);
                            amount.setText(formattedAmount);
                            amount.addTextChangedListener(amountWatcher);

                            checkAmount();

                        } catch (NumberFormatException e) {
                            amount.setText("Invalid input");
                        }
                    } else {
                        // Clearing tokes resets amount to the 2 USD minimum, written as "2".
                        amount.setText(decimalFormat.format(2));

                    }
                }
            }
        };

        // Set the TextWatchers to the EditTexts
        amount.addTextChangedListener(amountWatcher);
        tokes.addTextChangedListener(tokesWatcher);

    }

    /**
     * Parses both fields and sets the button state and the mindep message. Below 2 USD, or above
     * 250,000 KES, disables the button; anything else enables it. Example: 1.5 USD fails the first
     * test, and 2000 USD at a rate of 130 is 260,000 KES and fails the second. Text that does not
     * parse, including the watchers' "Invalid input", also disables the button.
     */
    public void checkAmount(){
        try {
            double amountValue = Double.parseDouble(amount.getText().toString().trim());
            double tokesValue = Double.parseDouble(tokes.getText().toString().trim());

            if (amountValue < 2) {
                mindep.setText("Amount cannot be less than 2 USD");
                depositbtn.setEnabled(false);
            } else if (tokesValue > 250000) {
                mindep.setText("Maximum M-pesa Deposit amount per transaction is 250,000 KES");
                depositbtn.setEnabled(false);
            } else {
                mindep.setText("");
                depositbtn.setEnabled(true);
            }
        } catch (NumberFormatException e) {
            mindep.setText("Invalid input");
            depositbtn.setEnabled(false);
        }
    }

    private boolean isTransactionIdReceived = false;
    /**
     * Deposit target, taken from the checked radio button text. CheckPayment reads it to choose
     * between a plain success dialog and the MT5 transfer.
     */
    String to_deriv_or_mt5 = "Deriv";
    /**
     * Moves depositAmount, in USD, to the linked MT5 account over a websocket in a fixed order.
     * onOpen sends authorize with user_tk. The authorize reply triggers the mt5_deposit request. A
     * reply with mt5_deposit equal to 1 shows success. A reply carrying an error shows a dialog
     * and emails the message to the user.
     */
    private void depositToMt5(double depositAmount){

        URI uri;
        // If the socket URL cannot be parsed, the method returns before connecting and the user
        // sees no dialog.
        try {uri = new URI(new Endpoints().socket_url);} catch (URISyntaxException e) {e.printStackTrace();return;}

        // Kept in a field so the callbacks below can send further requests on the same connection.
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.i("WebSocket", "Session is starting");
                JSONObject authObject = new JSONObject();
                try {
                    authObject.put("authorize", user_tk);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String authRequest = authObject.toString();
                webSocketClient.send(authRequest);
            }

            @Override
            public void onTextReceived(String message) {
                Log.i("WebSocket", "Message received: " + message);
                Log.e("mt5_message:", message );
                // Reply handling moves to the UI thread because it builds dialogs. An exception
                // while handling one reply is caught and logged, and later replies are still
                // handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parse the message as JSON
                            JsonObject json = gson.fromJson(message, JsonObject.class);

                            // Check if the message contains an "error" key
                            if (json.has("error")) {
                                // Extract the error object
                                JsonObject error = json.getAsJsonObject("error");
                                // Get the error code and message
                                String errorCode = error.get("code").getAsString();
                                String errorMessage = error.get("message").getAsString();
                                //send email too the errors

                                emailSenderApi.sendEmail(user_mail, user_name, "This is the error message from deriv: "+errorMessage);

                                // Show the error details
                                new SweetAlertDialog(DepositA.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Error")
                                        .setContentText("Code: " + errorCode + "\nMessage: " + errorMessage)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();

                                Log.e("ErrorResponse", "Error code: " + errorCode + ", Message: " + errorMessage);
                            } else if(json.has("mt5_deposit") && json.get("mt5_deposit").getAsInt() == 1){
                                // Extract the transaction ID
                                int transactionId = json.get("binary_transaction_id").getAsInt();

                                // A reply whose mt5_deposit field is 1 marks the completed
                                // transfer. Its binary_transaction_id is shown, and confirming
                                // returns to the home screen.
                                new SweetAlertDialog(DepositA.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("SUCCESS!")
                                        .setContentText("Transaction has been successful\n" + "Transaction ID: " + transactionId)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                Intent intent = new Intent(DepositA.this, HomeA.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .show();
                                Log.e("TransactionResponse", "Transaction ID: " + transactionId);
                            } else if (json.has("authorize") && json.getAsJsonObject("authorize").get("loginid").getAsString() != null) {
                                // Reached on an authorize reply that has a login id. Errors are
                                // tested first, so a failed authorize never gets here. The
                                // transfer is sent from deduct_from_deriv_id to user_mt5_id with
                                // the USD amount.
                                JSONObject transferRequest = new JSONObject();
                                try {
                                    transferRequest.put("mt5_deposit", 1);
                                    transferRequest.put("amount", depositAmount);
                                    transferRequest.put("from_binary", deduct_from_deriv_id);
                                    transferRequest.put("to_mt5", user_mt5_id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String transferRequestString = transferRequest.toString();
                                webSocketClient.send(transferRequestString);
                            }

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
            }

            @Override
            public void onCloseReceived() {

            }
        };
        // Allows 10 seconds to connect and 60 seconds between reads. connect() starts the
        // handshake, and onOpen then sends the authorization.
        webSocketClient.setConnectTimeout(10000);
        webSocketClient.setReadTimeout(60000);

        webSocketClient.connect();
    }

    /**
     * gson parses both the stored JSON and the socket replies. The user and rate fields below are
     * set once in onCreate and read by the async callbacks.
     */
    EmailSenderApi emailSenderApi = new EmailSenderApi();
    Gson gson = new Gson();
    JsonObject loggedUser;
    JsonObject ratesJson;
    /**
     * KES per 1 USD; it is 0 until onCreate reads the rates JSON.
     */
    double deposit_rate;
    String agentCr;
    String user_mail;
    String user_name;
    String rates;
    String deduct_from_deriv_id;
    String user,token,userId,send_from_phone;
    String user_mt5_id;

    /**
     * Asks the deposit endpoint to start a payment prompt for amountValue, given in whole KES, on
     * the phone Phone. The post runs in the background with a progress dialog shown first. The
     * reply is parsed on the UI thread, and on success its CheckoutRequestID goes to showProgess
     * with the same amount.
     */
    private void initiateDeposit(String derivId, String Phone, String amountValue){

        class RegisterUser extends AsyncTask<Void,Void,String> {
            @Override
            protected String doInBackground(Void... v){

                RequestHandler requestHandler = new RequestHandler();

                // Form fields sent to the deposit endpoint; "platform" is always "app".
                HashMap<String, String> params = new HashMap<>();
                params.put("deriv_id", derivId.trim());
                params.put("phone", Phone);
                params.put("amount", amountValue);
                params.put("platform", "app");

                return requestHandler.sendPostRequest(new Endpoints().DepositUrl,params,loggedUser.get("uiis").getAsString(),"");

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A new dialog replaces the field's old one. showProgess and CheckPayment then
                // update this dialog, the one the user sees.
                pDialog = new SweetAlertDialog(DepositA.this, SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                pDialog.setTitleText("Initiating Payment Prompt");
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("response_from_mpesa",s);

                try {

                    //obj
                    JSONObject obj = new JSONObject(s);
                    Log.e("object",obj.toString());

                    // A reply with success true must carry message.CheckoutRequestID, which is the
                    // key for the later payment check. A missing key or non-JSON text lands in the
                    // catch, which dismisses the dialog and shows a toast.
                    if(obj.getBoolean("success")){
                        pDialog.setTitleText("Payment initiated. Approve");
                        JSONObject message = obj.getJSONObject("message");
                        String transaction_code = message.getString("CheckoutRequestID");
                        showProgess(transaction_code, amountValue);
                    }else{
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Could not initiate M-pesa push"+obj.getString("error"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Log.e("some_error",e.toString());
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Could not initiate M-pesa push "+e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
        RegisterUser ru = new RegisterUser();
        ru.execute();
    }

    TextView mindep ;
    TextView balanceTextView;
    LinearLayout tokesLayout;
    LinearLayout todollardLyaout;
    /**
     * False while amount is the editable field, and true after swapViews has made tokes editable.
     */
    private boolean isEditTextOnTop;

    /**
     * The deposit branch re-runs checkAmount and stops if the button ends up disabled, so a click
     * cannot pass input that fails the limits. The home button opens the home screen and finishes
     * this one.
     */
    public void onClick(View v){
        if(v==depositbtn){
            checkAmount();
            if (!depositbtn.isEnabled()) {
                return;
            }

            // The KES sent is recomputed from the USD field rather than read from tokes. Example:
            // 10.004 USD at 130.5 is 1305.522.
            double doubleValue = deposit_rate * Double.parseDouble(amount.getText().toString());
            // Rounds half up to whole KES, so 1305.522 becomes 1306 and 323.5 becomes 324.
            int integerValue = (int) Math.round(doubleValue);

            // userId is sent as the deriv_id and send_from_phone as the paying phone.
            initiateDeposit(userId,send_from_phone,String.valueOf(integerValue));

        }
        if(v==gohome){
            Intent intent = new Intent(DepositA.this, HomeA.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Writes at most two decimals and drops trailing zeros, so 323.256 becomes "323.26" and 260.0
     * becomes "260".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private ImageButton swapButton;
    private WebSocketClient webSocketClient;
    private WebSocketClient authWebSocketClient;
    private WebSocketClient depositWebSocketClient;



    /**
     * Swaps the order of the two layouts and switches which field is editable. Both layouts are
     * removed and re-added at indexes 1 and 3, which needs other children in the container to hold
     * those positions. The field made editable is enabled and focused and the other is disabled.
     * Because each watcher acts only on focus, only that field drives the conversion.
     */
    private void swapViews() {
        LinearLayout container = findViewById(R.id.layoutContainer);

        // isEditTextOnTop starts false, so the first tap takes the lower branch and makes tokes
        // editable.
        if (isEditTextOnTop) {
            container.removeView(tokesLayout);
            container.removeView(todollardLyaout);

            container.addView(tokesLayout, 1);
            container.addView(todollardLyaout, 3);

            amount.setBackground(getResources().getDrawable(R.drawable.edittext_background));
            amount.requestFocus();
            amount.setFocusableInTouchMode(true);
            amount.setEnabled(true);

            tokes.setBackground(null);
            tokes.clearFocus();
            tokes.setEnabled(false);

            isEditTextOnTop = false;
            return;
        }

        container.removeView(tokesLayout);
        container.removeView(todollardLyaout);
        container.addView(todollardLyaout, 1);
        container.addView(tokesLayout, 3);

        tokes.setBackground(getResources().getDrawable(R.drawable.edittext_background));
        tokes.requestFocus();
        tokes.setFocusableInTouchMode(true);
        tokes.setEnabled(true);

        amount.setBackground(null);
        amount.clearFocus();
        amount.setEnabled(false);

        isEditTextOnTop = true;
    }


    /**
     * Waits 42 seconds before the one payment check, giving the user time to approve the prompt.
     * The checkout id is logged about every 10 seconds, and the dialog text is changed to a
     * validation notice.
     */
    public void showProgess(final String checkoutId, final String amount){

        pDialog.setContentText("Validating this transaction. Do not close this page...");
        new CountDownTimer(42000, 10000) {

            public void onTick(long millisUntilFinished) {
                Log.e("CheckoutID", checkoutId);
            }
            public void onFinish() {
                CheckPayment(checkoutId, amount);
            }

        }.start();
    }

    /**
     * Posts the checkout id as "transaction_code" to the payment-check endpoint in the background
     * and reads the reply on the UI thread. The reply must be a JSON array whose first object has
     * string fields status, message and transaction_amount, and status "0" means paid. The paid
     * KES is converted back to USD; for MT5 it is forwarded through depositToMt5, otherwise only a
     * success dialog is shown.
     */
    public void CheckPayment(final String checkoutId, final String amount){
        class UserLoginClass extends AsyncTask<String,Void,String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A failed request yields null; treat it as an unparseable response
                if (s == null) {
                    s = "";
                }
                Log.e("response",s);

                try{

                    // An empty string from a failed request, an empty array or non-JSON text all
                    // throw JSONException here and end in the generic error dialog.
                    JSONArray jsonValue = new JSONArray(s);
                    JSONObject mysqljObj = (JSONObject) jsonValue.get(0);

                    String status = (String) mysqljObj.get("status");
                    String callbackMessage = (String) mysqljObj.get("message");
                    String transaction_amount = (String) mysqljObj.get("transaction_amount");

                    // Example: 1305 KES at 130.5 is 10.0 USD, while 1306 KES is 10.00766…, which
                    // the next line rounds to 10.01.
                    double amount_to_dep = Double.parseDouble(transaction_amount)/deposit_rate;

                    // Rounds to cents by scaling by 100, rounding, and dividing by 100d so the
                    // result stays a double.
                    amount_to_dep =  Math.round(amount_to_dep * 100) / 100d;

                    Log.e("amount_to_dep",String.valueOf(amount_to_dep));
                    Log.e("to_deriv_or_mt5",to_deriv_or_mt5);

                    if(status.equalsIgnoreCase("0")){

                        // The target is read when the check completes, so it reflects the radio
                        // choice at that moment rather than at the click.
                        if(to_deriv_or_mt5.equalsIgnoreCase("Deriv")){
                            Log.e("released_to: ","Deriv");

                            new SweetAlertDialog(DepositA.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("SUCCESS!")
                                    .setContentText("Transaction has been successful")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            Intent intent = new Intent(DepositA.this, HomeA.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        }else if(to_deriv_or_mt5.equalsIgnoreCase("MT5")){
                            Log.e("released_to: ","Mt5");
                            depositToMt5(amount_to_dep);
                        }

                    }
                    else{

                    //email send for error
                    emailSenderApi.sendEmail(user_mail, user_name, "We could not validate your M-Pesa Transaction with error: "+callbackMessage);

                    // The current progress dialog becomes the error dialog in place and shows the
                    // callback message. It is made cancelable, and its confirm button dismisses
                    // it.
                    pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("ERROR !");
                    pDialog.setContentText(callbackMessage);
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            pDialog.dismiss();
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    pDialog.setCancelable(true);}

                } catch (JSONException e) {
                    Log.e("Json Error",e.toString());
                    // On a parse failure the progress dialog switches to the error type and a
                    // separate error dialog is shown over it.
                    pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Error");
                    new SweetAlertDialog(DepositA.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("OOPS!")
                            .setContentText("An error occurred")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }

            }

            @Override
            protected String doInBackground(String... Details) {
                String transaction_code = Details[0];

                // A new OkHttp client is built for each check, and the call blocks this background
                // thread. A non-2xx response or an IOException yields null, which onPostExecute
                // turns into an empty string.
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();


                formBuilder.add("transaction_code",transaction_code);

                FormBody formBody = formBuilder.build();

                Request request = new Request.Builder()
                        .url(new Endpoints().checkPaymentUrl)
                        .post(formBody)
                        .addHeader("Content-Type","application/x-www-form-urlencoded")
                        .build();
                try{
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        return null;
                    }else {
                        return response.body().string();
                    }

                }catch (IOException e){
                    e.printStackTrace();
                }
                return null;
            }

        }
        // doInBackground reads only the first argument, the checkout id.
        UserLoginClass ul = new UserLoginClass();
        ul.execute(checkoutId, amount);
    }
}
