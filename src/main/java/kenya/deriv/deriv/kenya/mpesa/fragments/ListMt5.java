package kenya.deriv.deriv.kenya.mpesa.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kenya.deriv.deriv.kenya.mpesa.HomeA;
import kenya.deriv.deriv.kenya.mpesa.R;
import kenya.deriv.deriv.kenya.mpesa.SharedPrefManager;

/**
 * Bottom sheet that lists MT5 accounts as cards. Tapping a non-demo card stores its login, and the
 * save button then opens HomeA.
 */
public class ListMt5 extends BottomSheetDialogFragment {

    private JsonArray accountList;
    private LinearLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_select_account, container, false);

        this.container = view.findViewById(R.id.container);
        if (this.container == null) {
            // The layout must contain R.id.container. Without it this fails at once instead of
            // failing later when the cards are added.
            throw new NullPointerException("Container view is not found in the layout");
        }

        // setAccountList must be called before the sheet is shown; a sheet restored after its
        // activity was recreated reads the list it saved. Otherwise only a toast appears and no
        // view is returned.
        if (accountList == null && savedInstanceState != null && savedInstanceState.containsKey("accountList")) {
            accountList = JsonParser.parseString(savedInstanceState.getString("accountList")).getAsJsonArray();
        }
        if (accountList != null) {
            for (JsonElement account : accountList) {
                // Each entry must be an object with currency, account_type, display_balance, login
                // and name. If a key is missing, get returns null and the call on it throws.
                JsonObject item = account.getAsJsonObject();

                // Use JsonElement methods to retrieve values
                String currency = item.get("currency").getAsString();
                String type = item.get("account_type").getAsString();
                // env is read from the same account_type field as type. The demo check and the
                // "login-env" label both depend on that field.
                String env = item.get("account_type").getAsString();
                String balance = item.get("display_balance").getAsString();
                String id = item.get("login").getAsString();

                String name = item.get("name").getAsString();

                // Inflate the card view and set account details
                CardView cardView = (CardView) inflater.inflate(R.layout.card_account_option, this.container, false);

                TextView environmentTextView = cardView.findViewById(R.id.environment);
                TextView balanceTextView = cardView.findViewById(R.id.balance);
                TextView currencyTextView = cardView.findViewById(R.id.currency);
                TextView loginid = cardView.findViewById(R.id.loginid);

                // This looks up the single save button in the sheet's own layout, not in the card,
                // so every card refers to the same button.
                Button bt = view.findViewById(R.id.save_button);

                // Populate card with account details
                environmentTextView.setText(name);
                balanceTextView.setText(balance);
                // The label is the login and the account type joined by a hyphen.
                loginid.setText(id + "-" + env);
                currencyTextView.setText(currency);

                // Set a click listener for the card to handle account selection
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Demo accounts cannot be selected
                        if (env.equalsIgnoreCase("demo")) {
                            Toast.makeText(getContext(), id + " Is Demo account please select another account", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Log.e("Account_to_save", id);
                            Toast.makeText(getContext(), id + " Added as MT5 save it", Toast.LENGTH_SHORT).show();
                            SharedPrefManager.getInstance(getContext()).saveMt5Account(id);
                        }

                        // The save handler is attached only after a non-demo card is tapped, so
                        // tapping save first, or after only demo taps, does nothing. Each tap
                        // replaces the previous handler.
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e("pref_mt5", SharedPrefManager.getInstance(getContext()).getMt5Account());
                                dismiss();
                                Intent intent = new Intent(getContext(), HomeA.class);
                                startActivity(intent);
                                // getActivity() is null once the fragment is detached, and
                                // finish() would then throw.
                                getActivity().finish();
                            }
                        });

                    }
                });

                // Add the inflated card view to the container
                this.container.addView(cardView);
            }

        } else {
            // No accounts to show
            Toast.makeText(getContext(), "No MT5 Account found", Toast.LENGTH_SHORT).show();
            return null;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (accountList != null) {
            outState.putString("accountList", accountList.toString());
        }
    }

    public void setAccountList(JsonArray accountList) {
        this.accountList = accountList;
    }
}
