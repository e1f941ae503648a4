/*
 * Lets a logged-in user withdraw a USD amount, optionally moving it first from the "MT5" source
 * into the account, and request a matching KES payout over HTTP. onCreate loads the stored user
 * and rate JSON and wires two linked amount fields: wamount holds USD and tokes holds KES,
 * converted through withdrawal_rate. checkAmount decides whether btn1 is enabled. A tap on btn1
 * checks the balance taken from the launching Intent, then sendMail authorizes over a websocket,
 * runs the optional transfer and asks for a verification email. The code typed into
 * showCustomDialog drives withdrwa, whose success reply hands off to withdrawToMpesa.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

/**
 * The activity is its own click listener for btn1 and gohome; the swap button and the radio group
 * get separate listeners. Websocket replies are posted to the UI thread before they touch any
 * view.
 */
public class WithdrawalA extends AppCompatActivity implements View.OnClickListener{

    Button btn1;
    EditText wamount;
    RadioGroup radioGroup;
    RadioButton checkedRadioButton;
    ImageButton gohome;
    /**
     * Filled from the user JSON and rates JSON in onCreate. deduct_from_deriv_id is the account
     * loginid used in the transfer, agentCr is the payment agent loginid used in the withdrawal,
     * and user_token authorizes both websocket sessions.
     */
    String user, rates,send_from_phone,deduct_from_deriv_id,agentCr,user_mail,user_token;
    /**
     * KES per USD, read from the rates key "withdrwawal_rate". It converts in both directions
     * between wamount and tokes and sizes the KES payout in withdrawToMpesa.
     */
    double withdrawal_rate;
    JsonObject loggedUser,ratesJson,emailObjec,depObject;
    Gson gson = new Gson();
    int checkedRadioButtonId;
    /**
     * Text of the selected radio button. It is compared case-insensitively with "MT5" and "Deriv"
     * to choose the source, and starts as "Deriv" until onCreate reads the checked button.
     */
    String to_deriv_or_mt5 = "Deriv";
    TextView tokes,ratesTextView,balanceTextView,miniTextView,showMT5Processing;
    private ImageButton swapButton;
    LinearLayout tokesLayout,todollardLyaout;
    /**
     * False means wamount (USD) is the editable input and tokes is read-only. swapViews flips it
     * each time it runs.
     */
    private boolean isEditTextOnTop = false;
    /**
     * Keeps at most two decimals and drops trailing zeros. For example, 1372.156 formats as
     * "1372.16" and 2.0 as "2".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    EmailSenderApi emailSenderApi = new EmailSenderApi();
    String token, user_name;
    /**
     * Kept in a field because the anonymous listener calls send and close on it by name.
     */
    private WebSocketClient emailWebSocketClient;
    private WebSocketClient withWebSocketClient;
    String user_tk=null;
    /**
     * Balance strings from the launching Intent. onClick parses only the text before the first
     * space. Both default to "0", so a source with no Intent extra fails the balance check for any
     * positive amount.
     */
    String user_mt5_id,deriv_balance="0",mt5balance="0";

    /**
     * The TextWatchers are added at the very end, so the tokes text set during setup does not
     * trigger a conversion or validation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        btn1 = findViewById(R.id.withdrwabtn1);
        wamount = findViewById(R.id.wamounteditText);
        gohome = findViewById(R.id.gohome);
        tokes = findViewById(R.id.tokes);
        ratesTextView = findViewById(R.id.ratesTextView);
        balanceTextView = findViewById(R.id.balancetxt);
        miniTextView = findViewById(R.id.miniTextView);
        tokesLayout = findViewById(R.id.tokesLayout);
        todollardLyaout = findViewById(R.id.todollardLyaout);
        showMT5Processing = findViewById(R.id.showMT5Processing);


        btn1.setOnClickListener(this);
        gohome.setOnClickListener(this);

        swapButton = findViewById(R.id.swapButton);
        Intent intent = getIntent();
        // Shows the account balance straight away; setDerivBalance writes only when the Intent has
        // a "balance" extra.
        setDerivBalance(intent);


        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapViews();
            }
        });

        radioGroup = findViewById(R.id.deriv_or_mt5);
        // Captures the button that the layout checks by default, before any listener is attached.
        checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        checkedRadioButton = findViewById(checkedRadioButtonId);


        // The token authorizes both websocket sessions. An empty or missing MT5 id blocks the
        // "MT5" choice in the radio listener below.
        user_token =  SharedPrefManager.getInstance(this).getToken();
        user_mt5_id = SharedPrefManager.getInstance(getApplicationContext()).getMt5Account();
        user = SharedPrefManager.getInstance(this).getMysqluserJson();
        rates = SharedPrefManager.getInstance(this).getConversionRates();
        // Both JSON strings are required. If either is missing, LoginA is started and finish is
        // called, but the rest of onCreate still runs, which is why the field reads below sit
        // behind the loggedUser null check.
        if(user != null && rates != null){
            loggedUser = gson.fromJson(user,JsonObject.class);
            ratesJson = gson.fromJson(rates,JsonObject.class);
        }else{
            startActivity(new Intent(this,LoginA.class));
            finish();
        }
        if(loggedUser != null){
            send_from_phone = loggedUser.get("phone").getAsString();
            deduct_from_deriv_id = loggedUser.get("deriv_id").getAsString();
            // The key must match the stored rates JSON exactly as spelled here.
            withdrawal_rate = ratesJson.get("withdrwawal_rate").getAsDouble();
            agentCr = ratesJson.get("agent_cr").getAsString();
            user_mail = loggedUser.get("email").getAsString();
            user_name = loggedUser.get("name").getAsString();
            ratesTextView.setText("1 USD = " + withdrawal_rate + " KES");
            // Pre-fills the KES field with the value of 2 USD; with a rate of 130 it shows
            // "260.0". tokes is disabled because wamount is the input until swapViews runs.
            tokes.setText(String.valueOf(withdrawal_rate * 2));
            tokes.setEnabled(false);
        }

        // On every selection change, the listener re-reads the source, revalidates the amount and
        // switches the shown balance between the "mt5balance" and "balance" Intent extras.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkedRadioButton = findViewById(checkedId);
                to_deriv_or_mt5 = checkedRadioButton.getText().toString();

                if(to_deriv_or_mt5.equalsIgnoreCase("MT5")) {

                    // An MT5 id must be stored before that source can be used. Without one, the
                    // button is disabled and the dialog offers to open ProfileA.
                    if (user_mt5_id != null && !user_mt5_id.equalsIgnoreCase("")) {

                        checkAmount();

                    } else {

                        // Remains disabled until checkAmount runs again, for example after an
                        // amount edit or a switch back to the other source.
                        btn1.setEnabled(false);

                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WithdrawalA.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("ERROR !")
                                .setContentText("No valid MT5 account linked. Go to profile and Link MT5 Account")
                                .setConfirmText("Link MT5")
                                .setCancelText("Cancel")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Going to ProfileA finishes this activity, so the user
                                        // comes back through a fresh launch.
                                        Intent intent = new Intent(WithdrawalA.this, ProfileA.class);
                                        sweetAlertDialog.dismissWithAnimation();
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

                        // The dialog's buttons exist only once it is shown, so their text size is
                        // set in the show listener.
                        sweetAlertDialog.setOnShowListener(dialog -> {
                            sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).setTextSize(11);
                            sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CANCEL).setTextSize(11);
                        });

                        // Not cancelable, so the user has to pick one of the two buttons.
                        sweetAlertDialog.setCancelable(false);
                        sweetAlertDialog.show();
                    }
                }
                else{
                    checkAmount();
                }
                // mt5balance is loaded from the Intent only when "MT5" is selected. Until then it
                // stays "0", the value onClick checks against.
                if (to_deriv_or_mt5.equalsIgnoreCase("MT5")) {
                    if (intent.hasExtra("mt5balance")) {
                        mt5balance = intent.getStringExtra("mt5balance");
                        balanceTextView.setText("Available balance is " + mt5balance);
                    }
                } else {
                    setDerivBalance(intent);
                }
            }
        });


        // Replaces the "Deriv" default with the text of the layout's checked button, if there is
        // one.
        checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId != -1) {
            checkedRadioButton = findViewById(checkedRadioButtonId);
            String checkedValue = checkedRadioButton.getText().toString();
            to_deriv_or_mt5 = checkedValue;

        }

        // Check if the intent has the "balance" extra
        if (intent.hasExtra("balance")) {
            // Retrieve the balance from the intent
            String balance = intent.getStringExtra("balance");

            // Display the balance in your TextView
            balanceTextView.setText("Available balance is " + balance);
        }

        // TextWatcher for wamount to update tokes text box
        TextWatcher wamountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Converts USD to KES; 10 at a rate of 130 writes "1300" into tokes. The focus check
            // makes this react only while the user is editing wamount, not when tokesWatcher
            // writes into it.
            @Override
            public void afterTextChanged(Editable s) {
                // Only update tokes if wamount is focused
                if (wamount.hasFocus()) {
                    String amountStr = s.toString();
                    if (amountStr != null && !amountStr.isEmpty()) {
                        try {
                            double amount = Double.parseDouble(amountStr);
                            double tokesValue = amount * withdrawal_rate;
                            String formattedValue = decimalFormat.format(tokesValue);
                            // Writing tokes does not echo back, because tokesWatcher acts only
                            // while tokes has focus.
                            tokes.setText(formattedValue);
                            // Runs after tokes is updated, so validation sees both new values.
                            checkAmount();
                        } catch (NumberFormatException e) {
                            // Text that Double.parseDouble rejects, such as a lone ".", ends here
                            // and shows a message in tokes instead of a number.
                            tokes.setText("Invalid input");
                        }
                    } else {
                        // Reset tokes if wamount is empty
                        tokes.setText(decimalFormat.format(withdrawal_rate * 2));
                    }
                }
            }
        };

        // TextWatcher for tokes to update wamount text box
        TextWatcher tokesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Converts KES back to USD when tokes is the input; 1300 at a rate of 130 gives "10"
            // in wamount.
            @Override
            public void afterTextChanged(Editable s) {
                // Only update wamount if tokes is focused
                if (tokes.hasFocus()) {
                    String tokesStr = s.toString();
                    if (tokesStr != null && !tokesStr.isEmpty()) {
                        try {
                            double tokesValue = Double.parseDouble(tokesStr);
                            double amount = tokesValue / withdrawal_rate;
                            String formattedAmount = decimalFormat.format(amount);
                            wamount.removeTextChangedListener(wamountWatcher); // Remove watcher to avoid loop
                            wamount.setText(formattedAmount);
                            wamount.addTextChangedListener(wamountWatcher); // Re-add watcher
                            // Validates only after both fields hold matching values.
                            checkAmount();
                        } catch (NumberFormatException e) {
                            // The USD field is reset to "0" while its watcher is still attached.
                            // That watcher ignores the change because swapViews left wamount
                            // unfocused.
                            wamount.setText("0");
                        }
                    } else {
                        // Empty KES input puts the 2 USD default back into wamount, matching the
                        // starting value of tokes.
                        wamount.setText(decimalFormat.format(2));
                    }
                }
            }
        };

        // Add the TextWatchers to EditText and TextView
        wamount.addTextChangedListener(wamountWatcher);
        tokes.addTextChangedListener(tokesWatcher);

    }


    /**
     * Keeps deriv_balance, the value onClick checks for the "Deriv" choice, in step with the
     * label. With no "balance" extra, both stay unchanged.
     */
    public void setDerivBalance(Intent intent){
        if (intent.hasExtra("balance")) {
            deriv_balance = intent.getStringExtra("balance");
            balanceTextView.setText("Available balance is " + deriv_balance);
        }
    }
    /**
     * Enables btn1 only when both fields parse, USD is at least 5 and KES is at most 250,000, with
     * both limits inclusive. For example, 4.99 USD disables it with the minimum message. 2000 USD
     * at a rate of 130 gives 260,000 KES and disables it with the maximum message. 10 USD (1300
     * KES) enables it.
     */
    public void  checkAmount(){
        try{
            double amount = Double.parseDouble(wamount.getText().toString().trim());
            double tokesValue = Double.parseDouble(tokes.getText().toString().trim());

            if(amount < 5){
                miniTextView.setText("Amount cannot be less than 5 USD");
                btn1.setEnabled(false);
            }else if(tokesValue >250_000){
                miniTextView.setText("Maximum M-pesa Withdrawal amount per transaction is 250,000 KES");
                btn1.setEnabled(false);
            }else{
                miniTextView.setText("");
                btn1.setEnabled(true);
            }
        }catch (NumberFormatException e){
            miniTextView.setText("Invalid input");
            btn1.setEnabled(false);
        }
    }

    /**
     * Starts the first websocket session of a withdrawal. It authorizes first. For "MT5" it then
     * asks for confirmation and transfers the funds into the account. It finally requests a
     * verification email whose code is entered in showCustomDialog. The amount and source are
     * captured by the anonymous client, so every reply handler sees the values from the tap.
     */
    private void sendMail(double amount, String toDerivOrMt5) {

        // Both sources lock the button and show the status text, so a second tap cannot start
        // another session while this one runs.
        if(toDerivOrMt5.equalsIgnoreCase("MT5")) {
            btn1.setEnabled(false);
            btn1.setText("Loading please wait...");
            showMT5Processing.setText("");
            showMT5Processing.setVisibility(View.VISIBLE);
        }
        else if (toDerivOrMt5.equalsIgnoreCase("Deriv")) {
            btn1.setEnabled(false);
            btn1.setText("Loading please wait...");
            showMT5Processing.setText("");
            showMT5Processing.setVisibility(View.VISIBLE);
        }


        URI uri;
        Endpoints endpoints = new Endpoints();
        try {
            // A malformed endpoint URL ends the method before any connection is made.
            uri = new URI(endpoints.socket_url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }


        // Each request depends on the previous reply, so the order on this socket is authorize,
        // then mt5_withdrawal for "MT5" only, then verify_email.
        WebSocketClient webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                // Authorization has to come first. Every later request on this socket is sent from
                // a reply handler.
                sendAuthorization();
            }
            @Override
            public void onTextReceived(String message) {
                handleResponse(message,amount,toDerivOrMt5);
            }

            @Override
            public void onBinaryReceived(byte[] data) { }

            @Override
            public void onPingReceived(byte[] data) { }

            @Override
            public void onPongReceived(byte[] data) { }

            @Override
            public void onException(Exception e) { }

            @Override
            public void onCloseReceived() { }


            // Replies arrive on the socket's thread, so parsing and view updates are posted to the
            // UI thread. Any parse or field error is caught and only printed.
            private void handleResponse(String message, double amount, String toDerivOrMt5) {
                runOnUiThread(() -> {
                    try {
                        JsonObject json = gson.fromJson(message, JsonObject.class);
                        if (json.has("msg_type")) {
                            String msgType = json.get("msg_type").getAsString();

                            if (msgType.equals("authorize")) {
                                handleAuthorization(json,amount, toDerivOrMt5);

                            } else if (msgType.equals("mt5_withdrawal")) {
                                handleMT5WithdrawalResponse(json,amount);
                            } else if (msgType.equals("verify_email")) {
                                handleVerifyEmailResponse(json);
                            }
                        } else {
                            Log.e("withdrawal_response", "Invalid response format");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }


            // A binary_transaction_id means the transfer into the account went through, so the
            // flow continues to the verification email on the same socket. An error restores the
            // button, shows and emails the message, then closes the socket.
            private void handleMT5WithdrawalResponse(JsonObject json, double amount) {
                if (json.has("binary_transaction_id")) {
                    sendWithEmail();
                } else if (json.has("error")) {

                    String errorMessage = json.getAsJsonObject("error").get("message").getAsString();
                    btn1.setEnabled(true);
                    btn1.setText("Withdraw");
                    showMT5Processing.setText(errorMessage);
                    showMT5Processing.setVisibility(View.VISIBLE);
                    emailSenderApi.sendEmail(user_mail, user_name, "Error from MT5: " + errorMessage);
                    Toast.makeText(WithdrawalA.this, errorMessage, Toast.LENGTH_SHORT).show();
                    close();

                }
            }

            // Sends {"authorize": token}; the answer comes back with msg_type "authorize" and is
            // routed to handleAuthorization.
            private void sendAuthorization() {
                JSONObject authorizeRequest = new JSONObject();
                try {
                    authorizeRequest.put("authorize", user_token);
                    this.send(authorizeRequest.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Requests an emailed code for the "paymentagent_withdraw" type, and the reply goes to
            // handleVerifyEmailResponse. The code the user receives is later sent as
            // verification_code in withdrwa.
            public void sendWithEmail() {
                JSONObject verifyRequest = new JSONObject();
                try {
                    verifyRequest.put("verify_email", user_mail);
                    verifyRequest.put("type", "paymentagent_withdraw");
                    this.send(verifyRequest.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An error reply re-enables the button and closes the socket without sending anything
            // else. Otherwise the loginid confirms authorization. "MT5" needs the user's
            // confirmation before funds move, while any other choice goes straight to the
            // verification email.
            private void handleAuthorization(JsonObject json, double amount, String toDerivOrMt5) {
                if (json.has("error")) {
                    String errorMessage = json.getAsJsonObject("error").get("message").getAsString();
                    btn1.setEnabled(true);
                    btn1.setText("Withdraw");
                    showMT5Processing.setText(errorMessage);
                    Toast.makeText(WithdrawalA.this, errorMessage, Toast.LENGTH_SHORT).show();
                    close();
                    return;
                }
                String user_cr = json.getAsJsonObject("authorize").get("loginid").getAsString();

                if (user_cr != null) {


                    if (toDerivOrMt5.equalsIgnoreCase("MT5")) {
                        // The message shows the amount and both account ids, so the user sees
                        // exactly which transfer will be made.
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WithdrawalA.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Transfer Confirmation")
                                .setContentText("You are about to transfer " + amount + " USD from your " + user_mt5_id + " MT5 Account to your " + deduct_from_deriv_id + " account so as to enable withdrawal to your M-Pesa Account. Do you want to proceed?")
                                .setConfirmText("Proceed")
                                .setCancelText("Cancel")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // User clicked "Proceed," so do the MT5 to Deriv transfer.
                                        Log.e("doing_mt5_withdrawal before sending Email", "MT5");
                                        // Sent on the still-open socket; the reply is routed to
                                        // handleMT5WithdrawalResponse.
                                        sendMT5Withdrawal(amount);
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        Log.e("Transfer", "MT5 withdrawal canceled");

                                        // Cancelling restores the button, hides the status text
                                        // and closes the socket, so no transfer is requested.
                                        btn1.setEnabled(true);
                                        btn1.setText("Withdraw");
                                        showMT5Processing.setText("");
                                        showMT5Processing.setVisibility(View.GONE);
                                        sweetAlertDialog.dismissWithAnimation(); // Close the dialog
                                        close();
                                    }
                                });

                        sweetAlertDialog.setOnShowListener(dialog -> {
                            sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).setTextSize(11);
                            sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CANCEL).setTextSize(11);
                        });

                        sweetAlertDialog.setCancelable(false);
                        sweetAlertDialog.show();



                    } else {

                        sendWithEmail();
                    }
                }
            }

            // Moves the amount from the stored MT5 id into the account id from the user JSON, as
            // {"mt5_withdrawal":1,"amount":...,"from_mt5":...,"to_binary":...}.
            private void sendMT5Withdrawal(double amount) {
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("mt5_withdrawal", 1);
                    requestJson.put("amount", amount);
                    requestJson.put("from_mt5", user_mt5_id);
                    requestJson.put("to_binary", deduct_from_deriv_id);
                    this.send(requestJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void undoSendMT5Withdrawal(double amount) {
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("mt5_deposit", 1);
                    requestJson.put("amount", amount);
                    requestJson.put("from_binary", deduct_from_deriv_id);
                    requestJson.put("to_mt5", user_mt5_id);
                    this.send(requestJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An error reply restores the button, emails and toasts the message, and closes the
            // socket. A verify_email value of 1 means the code was sent: the button is reset, the
            // socket is closed and the code dialog opens.
            private void handleVerifyEmailResponse(JsonObject json) {

                if (json.has("error") && json.get("msg_type").getAsString().equalsIgnoreCase("verify_email")) {

                    JsonObject errorObject = json.getAsJsonObject("error");
                    errorObject.get("code").getAsString();

                       String errorMessage = errorObject.get("message").getAsString();

                        btn1.setEnabled(true);
                        btn1.setText("Withdraw");
                        showMT5Processing.setText("");
                        showMT5Processing.setVisibility(View.GONE);



                    emailSenderApi.sendEmail(user_mail, user_name, "This is the error message from Deriv: " + errorMessage);

                    Toast.makeText(WithdrawalA.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                    close();
                }else if (json.has("verify_email")) {
                    int verifyEmail = json.get("verify_email").getAsInt();

                    if (verifyEmail == 1) {
                        // Verification email sent
                        btn1.setEnabled(true);
                        btn1.setText("Withdraw");
                        showMT5Processing.setText("");
                        showMT5Processing.setVisibility(View.GONE);
                        Toast.makeText(WithdrawalA.this, "Verification code sent to " + user_mail, Toast.LENGTH_SHORT).show();
                        close();
                        // The amount passed on is parsed again from wamount's current text at this
                        // point.
                        showCustomDialog(Double.parseDouble(wamount.getText().toString()));
                    }
                }
            }
        };

        // Times are in milliseconds: connecting gives up after 10 seconds, and a silent connection
        // is dropped after 60.
        webSocketClient.setConnectTimeout(10000);
        webSocketClient.setReadTimeout(60000);
        webSocketClient.connect();
    }


    /**
     * Second websocket session. It authorizes again with the same token, then sends
     * paymentagent_withdraw with the USD amount, the agent loginid from the rates JSON and the
     * emailed code. A reply with transaction_id hands the payout to withdrawToMpesa; an error
     * reply is emailed to the user and shown.
     */
    private void withdrwa(double amount,String code){

        URI uri;
        Endpoints endpoints = new Endpoints();
        try {
            uri = new URI(endpoints.socket_url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }


        // Assigned to a field before connect, so the listener methods can reach the client to send
        // and close.
        emailWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {

                JSONObject authorizeRequest = new JSONObject();
                try {
                    authorizeRequest.put("authorize", user_token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String authEvent = authorizeRequest.toString();
                emailWebSocketClient.send(authEvent);
            }

            @Override
            public void onTextReceived(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonObject json = gson.fromJson(message, JsonObject.class);

                            if(json.has("msg_type")){
                                String msg_type = json.get("msg_type").getAsString();
                                // Closed on any paymentagent_withdraw reply, success or error,
                                // since no further requests follow on this socket.
                                if(msg_type.equals("paymentagent_withdraw")){
                                    emailWebSocketClient.close();

                                    if(json.has("transaction_id")){
                                        // Passes the USD text of wamount, which withdrawToMpesa
                                        // converts to KES.
                                        withdrawToMpesa(deduct_from_deriv_id,send_from_phone,wamount.getText().toString());

                                    }else if (json.has("error")){

                                        String message = json.getAsJsonObject("error").get("message").getAsString();

                                        emailSenderApi.sendEmail(user_mail,user_name,"This is the error message from deriv: " + message);


                                        Toast.makeText(WithdrawalA.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }



                            // The authorize reply supplies loginid. Once it is present, the
                            // withdrawal request is sent on the same socket.
                            String user_cr = json.getAsJsonObject("authorize").get("loginid").getAsString();
                            json.getAsJsonObject("authorize").get("email").getAsString();
                            if (user_cr != null) {
                                JSONObject withdrawRequest = new JSONObject();
                                try {
                                    withdrawRequest.put("paymentagent_withdraw", 1);
                                    withdrawRequest.put("amount", amount);
                                    withdrawRequest.put("currency", "USD");
                                    withdrawRequest.put("paymentagent_loginid", agentCr);
                                    // The code exactly as the user typed it into the dialog.
                                    withdrawRequest.put("verification_code", code);

                                    String withdrawEvent = withdrawRequest.toString();
                                    emailWebSocketClient.send(withdrawEvent);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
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

        emailWebSocketClient.setConnectTimeout(10000);
        emailWebSocketClient.setReadTimeout(60000);
        emailWebSocketClient.connect();
    }
    /**
     * Shows the code-entry dialog. Its button disables itself and starts withdrwa with the amount
     * fixed when the dialog opened. The close button only dismisses it, so no socket is opened.
     */
    private void showCustomDialog(double amount) {
        // Create an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate the custom layout
        LayoutInflater inflater = getLayoutInflater();
        // The parent is null because the builder attaches the inflated view itself through
        // setView.
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView); // Set the custom layout to the dialog

        Log.e("user_mail",user_mail);

        // Set up the dialog content
        TextView closeButton = dialogView.findViewById(R.id.closeButton);
        Button wthdrawbtn = dialogView.findViewById(R.id.wthdrawbtn);
        EditText EditTextcode = dialogView.findViewById(R.id.EditTextcode);
        TextView info_textview = dialogView.findViewById(R.id.info_textview);

        String infotxt = "Please enter the verification code sent to " + user_mail;
        info_textview.setText(infotxt);


        AlertDialog dialog = builder.create();
        dialog.show();

        wthdrawbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Disabled on the first press, so one submission starts one withdrawal session.
                wthdrawbtn.setEnabled(false);
                wthdrawbtn.setText("please wait....");
                withdrwa(amount,EditTextcode.getText().toString());

            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    // to process mpesa withdrawal
    private void withdrawToMpesa(String derivId, String Phone, String wamount) {

        // The KES payout is the USD text times the rate, truncated toward zero by the int cast.
        // For example, 10.555 USD at a rate of 130 is 1372.15 and sends 1372.
        int money = (int) (withdrawal_rate * Double.parseDouble(wamount));


        // Runs the HTTP POST off the UI thread and reports the result back on it; the local class
        // captures derivId, Phone and money.
        class RegisterUser extends AsyncTask<Void,Void,String> {



            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String,String> params = new HashMap<>();
                // The id is trimmed before sending; the phone number comes from the stored user
                // JSON unchanged.
                params.put("deriv_id",derivId.trim());
                params.put("phone",Phone);
                params.put("amount",String.valueOf(money));
                params.put("platform","app");

                Endpoints endpoints = new Endpoints();

                // Posts the form to withdrawalUrl, also passing the user's "uiis" value and the
                // agent_id string resource. The response text is parsed as JSON in onPostExecute.
                return requestHandler.sendPostRequest(endpoints.withdrawalUrl,params,loggedUser.get("uiis").getAsString(),getString(R.string.agent_id));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the background request starts.
                Toast.makeText(WithdrawalA.this,
                        "Payment initiated !",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    // Expects a JSON object with a boolean "success". On true, HomeA is opened and
                    // this activity finishes; on false, the server's "message" is shown. Non-JSON
                    // text or missing keys land in the catch, which shows the exception text.
                    JSONObject obj = new JSONObject(s);
                    if(obj.getBoolean("success")){
                        Toast.makeText(WithdrawalA.this,
                                "Withdrawal success !",
                                Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(WithdrawalA.this,HomeA.class);
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                "Error !" + obj.getString("message"),
                                Toast.LENGTH_LONG).show();

                    }


                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),
                            "Error !" + e.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        // The task is started here and nothing else keeps a reference to it.
        ru.execute();

    }

    /**
     * Switches which amount field is the input. Both row layouts are removed and re-added at
     * indexes 1 and 3 of layoutContainer, with the order flipping each time. The new input gets
     * the edit background, focus and enabled state, and the other field is cleared and disabled.
     * The focus move matters because each TextWatcher converts only while its own field has focus.
     */
    private void swapViews() {
        LinearLayout layoutContainer = findViewById(R.id.layoutContainer);
        if (isEditTextOnTop) {
            // Swap the views and apply the background drawable
            layoutContainer.removeView(tokesLayout);
            layoutContainer.removeView(todollardLyaout);
            layoutContainer.addView(tokesLayout, 1);
            layoutContainer.addView(todollardLyaout, 3);
            wamount.setBackground(getResources().getDrawable(R.drawable.edittext_background));
            wamount.requestFocus();
            wamount.setFocusableInTouchMode(true);
            wamount.setEnabled(true);

            tokes.setBackground(null);
            tokes.clearFocus();
            tokes.setEnabled(false);
            isEditTextOnTop = false;
        } else {
            // Swap the views and remove the background drawable from wamount
            layoutContainer.removeView(tokesLayout);
            layoutContainer.removeView(todollardLyaout);
            layoutContainer.addView(todollardLyaout, 1);
            layoutContainer.addView(tokesLayout, 3);

            // Set the background drawable for tokes
            tokes.setBackground(getResources().getDrawable(R.drawable.edittext_background));
            tokes.requestFocus();
            tokes.setFocusableInTouchMode(true);
            tokes.setEnabled(true);

            // Clear the background drawable from wamount and disable it
            wamount.setBackground(null);
            wamount.clearFocus();
            wamount.setEnabled(false);

            isEditTextOnTop = true;
        }
    }

    /**
     * Handles the withdraw and home buttons. For withdraw, checkAmount runs first so a stale
     * enabled state cannot pass. The USD amount is then compared with the chosen source's balance:
     * sendMail starts the socket flow only when it fits, and otherwise an error dialog is shown.
     */
    @Override
    public void onClick(View view) {

        if(view == btn1){
            checkAmount();
            if (!btn1.isEnabled()) {
                return;
            }
            double amount = Double.parseDouble(wamount.getText().toString());

            // Takes the text before the first space, so "120.50 USD" gives 120.50 and the default
            // "0" gives 0.
            double deriv_balance_ext = Double.parseDouble(deriv_balance.split(" ")[0]);
            double mt5balance_ext = Double.parseDouble(mt5balance.split(" ")[0]);
            // An amount equal to the balance is allowed, because the check uses <=.
            if(to_deriv_or_mt5.equalsIgnoreCase("MT5")){
                //mt5_withdrawal
                if(amount <= mt5balance_ext){
                    sendMail(Double.parseDouble(wamount.getText().toString()),to_deriv_or_mt5);
                }else{
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("ERROR")
                            .setContentText("Insufficient balance. Please refresh your account or try switching to a different source (MT5 or Deriv).")
                            .setConfirmText("Try again")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Confirming also emails the insufficient-balance message to
                                    // the user's own address before the dialog closes.
                                    emailSenderApi.sendEmail(user_mail, user_name, "This is the error message from deriv: " + "Insufficient balance. Please refresh your account or try switching to a different source (MT5 or Deriv).");

                                    sDialog.dismissWithAnimation();
                                }
                            });

                    // Text sizes can be set only once the dialog is shown and its buttons exist.
                    sweetAlertDialog.setOnShowListener(dialog -> {
                        sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).setTextSize(11);
                        sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CANCEL).setTextSize(11);
                    });

                    sweetAlertDialog.setCancelable(false); // Prevent dismiss by touching outside or pressing back button
                    sweetAlertDialog.show();

                }
            }else if(to_deriv_or_mt5.equalsIgnoreCase("Deriv")){
                if(amount <= deriv_balance_ext){
                    sendMail(Double.parseDouble(wamount.getText().toString()),to_deriv_or_mt5);
                }else{
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("ERROR")
                            .setContentText("Insufficient balance. Please refresh your account or try switching to a different source (MT5 or Deriv).")
                            .setConfirmText("Try again")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    emailSenderApi.sendEmail(user_mail, user_name, "This is the error message from deriv: " + "Insufficient balance. Please refresh your account or try switching to a different source (MT5 or Deriv).");

                                    sDialog.dismissWithAnimation();
                                }
                            });
                    sweetAlertDialog.setCancelable(false); // Prevent dismiss by touching outside or pressing back button
                    sweetAlertDialog.show();
                }
            }
        }

        // Opens HomeA and finishes this activity, so it is not left on the back stack.
        if (view == gohome){
            startActivity(new Intent(this,HomeA.class));
            finish();
        }

    }
}
