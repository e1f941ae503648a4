/*
 * Signs a user in to the app server by email and password, either typed in or read from the saved
 * user JSON after a biometric check. AuthLogin posts the credentials from a background AsyncTask.
 * On success it keeps a usable token, saves the returned user and rates JSON through
 * SharedPrefManager and opens HomeA; if neither the server nor the saved preferences hold a token,
 * it opens MainActivity instead. onCreate shows the biometric prompt at once when a saved user
 * exists, and the other links open sign-up, password change and a support dialer.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginA extends AppCompatActivity implements View.OnClickListener {

    //UI Callers
    EditText email ;
    TextInputEditText password;
    String token;
    Button loginButton;
    TextView signupLink ,forgot_pass_link ,support_btn;
    /**
     * JSON of the user saved by an earlier login. Whether it is present decides if the biometric
     * prompt opens, and it supplies the stored email and password.
     */
    String user;
     String user_password , user_email;
    Gson gson =new Gson();
    JsonObject loggedUser,authUser, depObject , rateObject;
    ImageButton fingerprintButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        signupLink = findViewById(R.id.signupLink);

        signupLink.setOnClickListener(this);
        //Getting token
        token =SharedPrefManager.getInstance(this).getToken();

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        support_btn=findViewById(R.id.support_btn);

        fingerprintButton = findViewById(R.id.fingerprintButton);
        loginButton = findViewById(R.id.btn_login);
        //password issue handler
        forgot_pass_link =findViewById(R.id.go_to_forgot_password);
        forgot_pass_link.setOnClickListener(this);

        //Reader
        fingerprintButton.setOnClickListener(this);

        //getting user details
        user= SharedPrefManager.getInstance(this).getMysqluserJson();

        // A blank or missing saved user leaves nothing to log in again with, so the prompt is
        // skipped.
        if(user != null && !user.trim().isEmpty()){
            showBiometricDialog();
        }
        else {
            Log.e("null_user", "Biometric Dialog hidden");
        }

        loginButton.setOnClickListener(this);
        support_btn.setOnClickListener(this);


        // This is only a warning; login still goes ahead without a token, and AuthLogin decides
        // later using the server's token.
        if(token!=null){
            Log.e("isTokenAvailable", "Yes");
        }
        else {
            Toast.makeText(this, "You need to login to your deriv first",Toast.LENGTH_LONG).show();
        }

    }

    private void AuthLogin(String Pass, String Email) {
        //it is a class to log the user in on the server
        class RegisterUser extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... voids) {
                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("email", Email);
                params.put("password", Pass);
                // The password is sent a second time as biometric_password, whether it was typed
                // or taken from the saved user.
                params.put("biometric_password", Pass);

                Endpoints homeUrls = new Endpoints();
                String url = homeUrls.loginUrl;

                return requestHandler.sendPostRequest(url, params, "", "");
            }

            @Override
            protected void onPreExecute() {
                // The button is disabled while the request runs so repeated taps do not start
                // parallel logins; both failure branches below enable it again as Retry.
                loginButton.setText("Please wait...");
                loginButton.setEnabled(false);
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("object", s != null ? "response received" : "no response");
                // Parsing the response JSON
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Log.e("logged_user_object", "success: " + jsonObject.optBoolean("success"));
                    // Check if the login succeeded
                    if (jsonObject.getBoolean("success")) {
                        JSONObject mysqluser = jsonObject.getJSONObject("user");
                        // A JSON null deriv_token becomes "", so the checks below only need to
                        // test for empty.
                        String deriv_token = mysqluser.isNull("deriv_token") ? "" : mysqluser.getString("deriv_token");
                        String pref_token=SharedPrefManager.getInstance(LoginA.this).getToken();
                        Log.e("mysql_token", deriv_token.isEmpty() ? "missing" : "received");
                        // This branch is taken only when both sources are empty. For example,
                        // server "" with saved "abc" goes to the else branch and keeps the saved
                        // token, while a non-empty server token overwrites it there.
                        if ((deriv_token == null || deriv_token.isEmpty()) && (pref_token == null || pref_token.isEmpty())) {
                            Log.e("IsUserHavingToken", "No");
                            Toast.makeText(LoginA.this,"Oops ! We lost your token login to deriv",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(LoginA.this, MainActivity.class);
                            startActivity(intent);
                            finish();

                        } else{
                            Log.e("IsUserHavingToken", "Yes");
                            if(deriv_token!=null && !deriv_token.isEmpty()){
                                SharedPrefManager.getInstance(LoginA.this).saveToken(deriv_token);
                            }

                            Log.e("logged_user_token", deriv_token.isEmpty() ? "missing" : "received");
                            //getting references
                            JSONObject jsonUserObject = jsonObject.getJSONObject("user");
                            // The token is saved before rates is read, so a reply without rates
                            // still leaves the token stored while the catch below shows Retry.
                            JSONObject jsonRateObject = jsonObject.getJSONObject("rates");
                            authUser = gson.fromJson(jsonUserObject.toString(), JsonObject.class);
                            rateObject =gson.fromJson(jsonRateObject.toString(), JsonObject.class);

                            Toast.makeText(LoginA.this, "Login Successful!", Toast.LENGTH_SHORT).show();

                            // These are stored before HomeA starts, since HomeA's onCreate reads a
                            // saved user JSON from SharedPrefManager.
                            SharedPrefManager.getInstance(getApplicationContext()).saveMysqlUser(authUser.toString());
                            SharedPrefManager.getInstance(getApplicationContext()).saveConverstionRates(rateObject.toString());

                            Intent intent = new Intent(LoginA.this, HomeA.class);
                            startActivity(intent);
                            finish();

                        }

                    }
                    else {
                        // The server refused the login: its message field is shown and the button
                        // is enabled again.
                        loginButton.setText("Retry");
                        loginButton.setEnabled(true);
                        Toast.makeText(LoginA.this, "Error "+jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete replies end here, for example one that lacks the
                    // user or rates key.
                    loginButton.setText("Retry");
                    loginButton.setEnabled(true);
                    Toast.makeText(LoginA.this, "Error "+ e.toString(), Toast.LENGTH_LONG).show();
                    Log.e("some_error", e.toString());
                }

            }
        }
        RegisterUser up = new RegisterUser();
        up.execute();
    }

    private static final int MY_REQUEST_CODE = 1000;

    // Check whether the biometric manager can authenticate
    private boolean isBiometricReady() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Calls canAuthenticate() with no arguments; any result other than BIOMETRIC_SUCCESS, such
        // as no enrolled biometrics, counts as not ready.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void showBiometricDialog() {
        // Below API 29 this method does nothing and shows no message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check if the device has a registered fingerprint
            if (isBiometricReady()) {
                // Create a new executor
                Executor executor = ContextCompat.getMainExecutor(this);
                // Create a new biometric prompt
                BiometricPrompt biometricPrompt = new BiometricPrompt(LoginA.this, executor, new BiometricPrompt.AuthenticationCallback() {
                    // The callbacks run on the main executor created above, so they can show
                    // Toasts directly.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Authentication error
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Authentication succeeded
                        if(user != null && !user.trim().isEmpty()){
                            // Reads the email and password stored in the saved user JSON and logs
                            // in with them, trimmed, through the same AuthLogin the button uses.
                            loggedUser = gson.fromJson(user, JsonObject.class);
                            user_email = loggedUser.get("email").getAsString();
                            user_password = loggedUser.get("password").getAsString();
                            Log.e("user","email: "+user_email);
                            AuthLogin(user_password.trim(), user_email.trim());
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "No Saved Password", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Authentication failed
                        Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                    }
                });

                // Create a new biometric prompt configuration
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Login")
                        .setSubtitle("Log to your "+  getApplicationContext().getString(R.string.app_name)  +" account")
                        .setDescription("Please authenticate using biometric...")
                        .setNegativeButtonText("Cancel")
                        .build();

                // Start the authentication process
                biometricPrompt.authenticate(promptInfo);
            } else {
                // Biometric authentication is not available
                Toast.makeText(this, "Biometric authentication is not available", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        //register button listener
        if(v== signupLink){

            // Both branches open MainActivity; only when there is no token is this screen finished
            // as well.
            if (token != null){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }

        }
        //login button listener
        if(v == loginButton){
            // Typed credentials are trimmed before posting, the password included.
            AuthLogin(password.getText().toString().trim(), email.getText().toString().trim());

        }
        if(v==support_btn){
            String phoneNumber = "+254700000000";
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }


        if(v==forgot_pass_link){
            Intent intent = new Intent(this, ChangepassA.class);
            startActivity(intent);
            // The password change screen replaces this one instead of stacking on top of it.
            finish();
        }

        // Lets the user reopen the prompt after cancelling it or after the automatic prompt in
        // onCreate.
        if(v==fingerprintButton){
            showBiometricDialog();
        }
    }
}
