/*
 * Changes the logged-in user's phone number in two server round trips: the stored user record
 * fills in the current phone, both numbers are length-checked, a code is requested for the current
 * phone, and the code typed into a popup is sent with both numbers. The generate button runs
 * validateData, which leaves its verdict in AcceptedFormat, before SendCodeToUser. A success reply
 * opens showCustomDialog, whose button calls updatePhone. loggedUser, parsed once in onCreate, is
 * shared by every step, and both requests pass its "uiis" value to sendPostRequest.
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

public class ChangephoneA extends AppCompatActivity {

    TextView reg,user_email,user_phone;
    EditText Name;
    EditText inputOtp;
    EditText Phone,newPhone;
    Gson gson = new Gson();
    JsonObject authjsonObject;
    EditText Email;
    TextInputEditText Password;
    TextInputEditText confirm;
    boolean AcceptedFormat;
    String userString;
    String user;
    /**
     * Parsed from the stored user JSON in onCreate, and read again inside both background tasks
     * for "uiis".
     */
    JsonObject loggedUser, ratesJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changephonea);
        Phone = findViewById(R.id.txt_phone);
        newPhone = findViewById(R.id.txt_new_phone);
        confirm = findViewById(R.id.confirm_password);
        // The stored JSON must parse to an object with a "phone" field; otherwise the chain below
        // throws and onCreate fails before the button is wired.
        user = SharedPrefManager.getInstance(this).getMysqluserJson();
        loggedUser = gson.fromJson(user, JsonObject.class);
        Phone.setText(loggedUser.get("phone").getAsString());
        findViewById(R.id.generate_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateData();
                if (AcceptedFormat) {
                    SendCodeToUser(Phone.getText().toString().trim(),newPhone.getText().toString().trim());
                } else {
                    Toast.makeText(ChangephoneA.this, "Please fill all form fields.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * Both numbers must be at least 10 characters after trimming. The first short one gets an
     * error marker and focus, and the method returns with AcceptedFormat false. For example,
     * current "0712345678" with new "07123" fails on the new phone. The two numbers are not
     * compared, so an identical new number passes.
     */
    public void validateData() {
        AcceptedFormat = false;
        String newPhoneNum = newPhone.getText().toString().trim();
        String PhoneNum = Phone.getText().toString().trim();



        if (PhoneNum.length() < 10) {
            Phone.setError("Wrong phone format");
            Phone.requestFocus();
            return;
        }
        if (newPhoneNum.length() < 10) {
            newPhone.setError("Wrong phone format");
            newPhone.requestFocus();
            return;
        }



        // Both lengths are at least 10 here, so neither string is empty and this branch sets the
        // flag.
        if (!TextUtils.isEmpty(PhoneNum) && !TextUtils.isEmpty(newPhoneNum)) {
            AcceptedFormat = true;
        } else {
            AcceptedFormat = false;
        }
    }


    /**
     * Posts the current phone, new phone and typed code to the change-phone endpoint; "uiis" is
     * read from loggedUser inside doInBackground, off the main thread.
     */
    private void updatePhone(String phone, String new_phone, String pass_code) {
        // A fresh task is created for each call because an AsyncTask instance can be executed only
        // once.
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... v) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                params.put("new_phone", new_phone);
                params.put("pass_code", pass_code);

                return requestHandler.sendPostRequest(new Endpoints().changePhoneUrl, params, loggedUser.get("uiis").getAsString(), "");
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
                    jsonobject = new JSONObject(s);
                    Log.e("object", jsonobject.toString());

                    // On success the server's message is shown, LoginA is started and this screen
                    // is finished so Back does not return here.
                    if (jsonobject.getBoolean("success")) {
                        Toast.makeText(ChangephoneA.this, jsonobject.getString("message"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ChangephoneA.this, LoginA.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ChangephoneA.this, jsonobject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("some_error", e.toString());
                    Toast.makeText(ChangephoneA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute();
    }

    /**
     * Only the current phone is posted, to the same reset-code endpoint the password screen uses;
     * the new phone is kept in the enclosing scope and handed to the dialog on success.
     */
    private void SendCodeToUser(String phone, String new_phone) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.setContentText("Sending Code....");
        class RegisterUser extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... v) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", phone);


                return requestHandler.sendPostRequest(new Endpoints().sendPasswordResetCodeUrl, params, loggedUser.get("uiis").getAsString(), "");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                sweetAlertDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Dismissed before parsing, so the progress dialog closes on every reply,
                // including one that is not valid JSON.
                sweetAlertDialog.dismiss();
                Log.e("object", s);

                JSONObject jsonobject = null;
                try {
                    jsonobject = new JSONObject(s);
                    Log.e("object", jsonobject.toString());

                    if (jsonobject.getBoolean("success")) {
                        Toast.makeText(ChangephoneA.this, "Code sent !", Toast.LENGTH_SHORT).show();
                        showCustomDialog(phone, new_phone);
                    } else {
                        // A missing "error" field throws here and the catch shows that error.
                        Toast.makeText(ChangephoneA.this, "Some error occurred" + jsonobject.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("some_error", e.toString());
                    Toast.makeText(ChangephoneA.this, "Error " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute();
    }

    /**
     * Reuses the password-reset verification layout; the views are looked up on the inflated view
     * v because they exist only in the dialog.
     */
    private void showCustomDialog(String phone, String new_phone) {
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
                // The label shows the request is under way; the typed code is sent without
                // trimming.
                btnwithdraw.setText("please wait....");
                updatePhone(phone, new_phone,code.getText().toString());
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing only closes the popup; a new code can be requested from the generate
                // button.
                dialog.dismiss();
            }
        });
    }
}
