/*
 * Resets a user's password in two server round trips: the phone and new password are checked
 * locally, a code is requested for the phone, and the code typed into a popup is sent with the
 * phone and new password. The generate button runs validateData, which leaves its verdict in
 * AcceptedFormat, and only then calls SendCodeToUser. A success reply opens showCustomDialog,
 * whose button calls updatePass. Each request runs in its own AsyncTask, so the network call stays
 * off the main thread while the reply handling, toasts and dialogs run back on it.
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

public class ChangepassA extends AppCompatActivity {

    TextView reg;
    EditText Name;
    EditText inputOtp;
    EditText Phone;
    Gson gson = new Gson();
    JsonObject authjsonObject;
    EditText Email;
    TextInputEditText Password;
    TextInputEditText confirm;
    /**
     * Holds the verdict of the latest validateData call; the click listener reads it right after
     * that call, so it only means something in that order.
     */
    boolean AcceptedFormat;
    String userString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        Phone = findViewById(R.id.txt_phone);
        Password = findViewById(R.id.password);
        confirm = findViewById(R.id.confirm_password);
        // The phone and password are trimmed here as in validateData, so surrounding spaces
        // neither count toward the length checks nor reach the server.
        findViewById(R.id.generate_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateData();
                if (AcceptedFormat) {
                    SendCodeToUser(Phone.getText().toString().trim(), Password.getText().toString().trim());
                } else {
                    Toast.makeText(ChangepassA.this, "Please fill all form fields.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * Checks run in order and stop at the first failure, which marks the field with an error and
     * focuses it (or shows a toast for a mismatch), leaving AcceptedFormat false. For example, a
     * 9-character phone such as "071234567" fails before the passwords are looked at, and
     * "secret1" with "secret2" pass both length checks but fail the equality check.
     */
    public void validateData() {
        // Reset first so an early return never leaves a true verdict from an earlier click.
        AcceptedFormat = false;
        String password = Password.getText().toString().trim();
        String PhoneNum = Phone.getText().toString().trim();
        String confirmPassword = confirm.getText().toString().trim();


        if (PhoneNum.length() < 10) {
            Phone.setError("Wrong phone format");
            Phone.requestFocus();
            return;
        }

        if (password.length() < 6) {
            Password.setError("6 charaters or more");
            Password.requestFocus();
            return;
        }
        if (confirmPassword.length() < 6) {
            confirm.setError("6 charaters or more");
            confirm.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(ChangepassA.this, "Password mismatch", Toast.LENGTH_SHORT).show();
            return;
        }

        // Every length check has passed by now, so all three strings are non-empty and this branch
        // sets the flag.
        if (!TextUtils.isEmpty(PhoneNum) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword)) {
            AcceptedFormat = true;
        } else {
            AcceptedFormat = false;
        }
    }


    /**
     * Posts the phone, new password and typed code to the change-password endpoint, with empty
     * strings as the last two arguments of sendPostRequest.
     */
    private void updatePass(String phone, String new_password, String pass_code) {
        // Declared locally so it can read the method's parameters; a new instance is made per call
        // because an AsyncTask can be executed only once.
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... v) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                params.put("new_password", new_password);
                params.put("pass_code", pass_code);

                return requestHandler.sendPostRequest(new Endpoints().changePassUrl, params, "", "");
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.e("response_data", s);
                JSONObject jsonobject = null;
                try {
                    // A body that is not valid JSON, or one missing "success" or "message", lands
                    // in the catch, which shows the error to the user.
                    jsonobject = new JSONObject(s);
                    Log.e("object", jsonobject.toString());

                    // On success, finish removes this screen after LoginA starts, so Back does not
                    // return to the reset form.
                    if (jsonobject.getBoolean("success")) {
                        Toast.makeText(ChangepassA.this, jsonobject.getString("message"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ChangepassA.this, LoginA.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ChangepassA.this, jsonobject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("some_error", e.toString());
                    Toast.makeText(ChangepassA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute();
    }

    /**
     * The password captured here is the one later submitted with the code, so edits made to the
     * form after requesting the code are not sent.
     */
    private void SendCodeToUser(String phone, String password) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.setContentText("Sending Code....");
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... v) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", phone);


                return requestHandler.sendPostRequest(new Endpoints().sendPasswordResetCodeUrl, params, "", "");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the main thread before the request; onPostExecute dismisses it before
                // parsing, so it closes on every reply, including one that fails to parse.
                sweetAlertDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                sweetAlertDialog.dismiss();
                Log.e("object", s);

                JSONObject jsonobject = null;
                try {
                    jsonobject = new JSONObject(s);
                    Log.e("object", jsonobject.toString());

                    if (jsonobject.getBoolean("success")) {
                        Toast.makeText(ChangepassA.this, "Code sent !", Toast.LENGTH_SHORT).show();
                        showCustomDialog(phone, password);
                    } else {
                        // On failure the server's "error" field is shown; a missing field throws
                        // and the catch shows that error instead.
                        Toast.makeText(ChangepassA.this, "Some error occurred" + jsonobject.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("some_error", e.toString());
                    Toast.makeText(ChangepassA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute();
    }

    /**
     * The views are looked up on the inflated view v rather than the activity because they exist
     * only inside the dialog.
     */
    private void showCustomDialog(String phone, String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.verification_pass_rest_dialog, null);
        builder.setView(v);
        //now we need to handle closing the dialog
        final TextView closeButton = v.findViewById(R.id.closeButton);
        final Button btnwithdraw = v.findViewById(R.id.wthdrawbtn);
        final EditText code = v.findViewById(R.id.EditTextcode);


        final AlertDialog dialog = builder.create();
        dialog.show();

        btnwithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label shows the request is under way; the code is sent untrimmed, unlike the
                // form fields.
                btnwithdraw.setText("please wait....");
                updatePass(phone, password,code.getText().toString());
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only dismisses the dialog; the generate button can request another code.
                dialog.dismiss();
            }
        });
    }
}
