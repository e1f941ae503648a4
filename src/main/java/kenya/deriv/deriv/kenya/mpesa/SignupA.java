/*
 * Runs account sign-up in two network steps: registration, then code verification. onCreate reads
 * the stored user JSON and takes fullname, email and loginid from its "authorize" object. A tap on
 * generate_otp runs validateData, which sets AcceptedFormat, and only then does registerUser post
 * the form on a background task behind a progress dialog. A successful reply opens the code dialog
 * from showCustomDialog, whose button calls verify, and a successful verify closes that dialog,
 * opens LoginA and finishes this screen. codeDialog is the state the dialog step and verify share.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupA extends AppCompatActivity {

    Gson gson = new Gson();
    String userString;
    /**
     * Parsed from the stored user JSON in onCreate; only its nested "authorize" object is read.
     */
    JsonObject authjsonObject;
    EditText Phone, Email, Name, inputOtp;
    TextInputEditText Password, confirm;
    TextView reg;
    /**
     * Result flag of validateData: set false at the start of each call and true only after every
     * check passes.
     */
    boolean AcceptedFormat;
    /**
     * Set by showCustomDialog and dismissed when verify succeeds; it stays null until registration
     * has succeeded once.
     */
    AlertDialog codeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        userString = SharedPrefManager.getInstance(this).getUserJson();
        // Gson's get returns null for a missing key, so a stored object without "authorize" or any
        // of the three fields makes the chained calls below throw and onCreate fails.
        authjsonObject = gson.fromJson(userString, JsonObject.class);

        Phone = findViewById(R.id.txt_phone);
        Password = findViewById(R.id.password);
        confirm = findViewById(R.id.confirm_password);

        // These values are final locals, so the click listener can capture them and pass them to
        // registerUser unchanged.
        String fname = authjsonObject.getAsJsonObject("authorize").get("fullname").getAsString();
        String femail = authjsonObject.getAsJsonObject("authorize").get("email").getAsString();
        String fderiv_id = authjsonObject.getAsJsonObject("authorize").get("loginid").getAsString();

        Log.i("message", authjsonObject.toString());
        Log.i("name", fname);
        Log.i("email", femail);
        Log.i("deriv_id", fderiv_id);

        findViewById(R.id.generate_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateData runs synchronously on the UI thread, so AcceptedFormat already
                // reflects this tap's input when it is read next.
                validateData();
                if (AcceptedFormat) {
                    registerUser(fderiv_id, fname, femail);
                } else {
                    Toast.makeText(SignupA.this, "Please fill all form fields.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, putting the error and focus on
     * that field; a mismatch shows a toast instead, since neither field alone is at fault.
     */
    public void validateData() {
        AcceptedFormat = false;

        String fpassword = Password.getText().toString().trim();
        String fphone = Phone.getText().toString().trim();
        String fpassconfirm = confirm.getText().toString().trim();

        // Ten digits in all: "0712345678" matches (07 plus eight digits), while "0812345678",
        // "071234567" and "+254712345678" fail.
        String regex = "^(07|01)\\d{8}$";

        if (TextUtils.isEmpty(fphone)) {
            Phone.setError("Phone should not be blank");
            Phone.requestFocus();
            return;
        }

        if (!fphone.matches(regex)) {
            Phone.setError("Phone must be 10 digits and start with 07 or 01");
            Phone.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(fpassword)) {
            Password.setError("Password should not be blank");
            Password.requestFocus();
            return;
        }

        // Length is counted after trimming, so "  abc12  " counts as 5 characters and is rejected.
        if (fpassword.length() < 6) {
            Password.setError("Password must be at least 6 characters");
            Password.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(fpassconfirm)) {
            confirm.setError("Confirm password should not be blank");
            confirm.requestFocus();
            return;
        }

        if (confirm.length() < 6) {
            confirm.setError("Confirm password must be at least 6 characters");
            confirm.requestFocus();
            return;
        }

        // Both sides are trimmed, so "secret1 " and "secret1" count as equal.
        if (!fpassword.equals(fpassconfirm)) {
            Toast.makeText(SignupA.this, "Password mismatch", Toast.LENGTH_SHORT).show();
            return;
        }

        AcceptedFormat = true;
    }

    /**
     * The phone and password sent here are trimmed, as validateData checked them.
     */
    private void registerUser(String deriv_id, String name, String email) {
        final String fphone = Phone.getText().toString().trim();
        final String fpass = Password.getText().toString().trim();

        // Built here but shown in onPreExecute and dismissed first thing in onPostExecute, so it
        // closes whether the reply parses or not.
        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.setTitleText("Creating account");
        sweetAlertDialog.setContentText("Please wait");

        // Local task class capturing deriv_id, name, email, fphone, fpass and the progress dialog
        // from the enclosing call.
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                sweetAlertDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // The token is read on the background thread when the request is sent, not when
                // the button was tapped.
                String deriv_token = SharedPrefManager.getInstance(SignupA.this).getToken();

                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();
                params.put("deriv_id", deriv_id);
                params.put("deriv_token", deriv_token);
                params.put("phone", fphone);
                params.put("name", name);
                params.put("email", email);
                params.put("password", fpass);
                params.put("platform", "app");

                Endpoints endpoints = new Endpoints();

                String url = endpoints.registerUrl;

                // The returned string is handed to onPostExecute on the UI thread.
                return requestHandler.sendPostRequest(url, params, "", "");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                sweetAlertDialog.dismiss();
                Log.e("object", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Log.e("object", jsonObject.toString());

                    // A response without a boolean "success" field raises JSONException, which
                    // is shown to the user after the progress dialog closes.
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(SignupA.this, "Account created", Toast.LENGTH_SHORT).show();
                        // The verification step is reachable only through this branch, so a code
                        // can be entered only after the server reports success.
                        showCustomDialog();
                    } else {
                        // Shows the server's "message" text; its confirm button only dismisses the
                        // dialog, leaving the user on the form to correct and resubmit.
                        new SweetAlertDialog(SignupA.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("OOPS !!")
                                .setContentText(jsonObject.getString("message"))
                                .setConfirmText("Login")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    // Both a reply that is not JSON and a reply missing "success" or "message" end
                    // up here.
                    Log.e("some_error", e.toString());
                    Toast.makeText(SignupA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser registerUser = new RegisterUser();
        registerUser.execute();
    }

    /**
     * Posts only the entered code to verifyUrl; no phone, id or token goes with it.
     */
    private void verify(String otp) {
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                // No progress dialog here; the only feedback while waiting is the button label set
                // in showCustomDialog.
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();

                HashMap<String, String> params = new HashMap<>();
                params.put("verification_code", otp);

                Endpoints endpoints = new Endpoints();

                String url = endpoints.verifyUrl;

                return requestHandler.sendPostRequest(url, params, "", "");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("response_data", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Log.e("object", jsonObject.toString());
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(SignupA.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        // codeDialog is non-null here because verify is called only from the
                        // button inside that dialog, and showCustomDialog sets the field before
                        // showing it.
                        codeDialog.dismiss();

                        Intent intent = new Intent(SignupA.this, LoginA.class);
                        startActivity(intent);
                        // Finishing removes the sign-up screen, so Back from LoginA does not
                        // return to it.
                        finish();
                    } else {
                        // The code dialog stays open on failure, so another code can be typed and
                        // sent.
                        Toast.makeText(SignupA.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("some_error", e.toString());
                    Toast.makeText(SignupA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser registerUser = new RegisterUser();
        registerUser.execute();
    }

    /**
     * Inflates verification_dialog into an AlertDialog, wires its verify and close buttons, and
     * shows it immediately.
     */
    private void showCustomDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignupA.this);
        final View popup = getLayoutInflater().inflate(R.layout.verification_dialog, null);
        dialogBuilder.setView(popup);

        TextView closeButton = popup.findViewById(R.id.closeButton);
        Button btnwithdraw = popup.findViewById(R.id.wthdrawbtn);

        final EditText code = popup.findViewById(R.id.EditTextcode);
        final AlertDialog dialog = dialogBuilder.create();
        // Stored so verify's callback can close it later; each call replaces the previous
        // reference.
        codeDialog = dialog;
        dialog.show();

        btnwithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnwithdraw.setText("Verifying please wait....");
                // The code is sent as typed, without trimming.
                String otp = code.getText().toString();
                verify(otp);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After closing, the dialog comes back only when another successful registration
                // calls showCustomDialog again.
                dialog.dismiss();
            }
        });
    }
}
