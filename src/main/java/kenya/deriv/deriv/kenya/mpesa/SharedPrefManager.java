/*
 * Single shared wrapper around one private SharedPreferences file that stores string values under
 * fixed keys through paired save and get methods. Every method reopens the file by name and writes
 * with apply(), so writes reach disk asynchronously but later reads in the same process see them.
 * Conversion rates are stored Base64-encoded and decoded on read; every other value is stored as
 * given. logout and clearMt5Account also start LoginA from the stored context.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

public class SharedPrefManager {

    /**
     * Every method reads and writes through this file name, so changing it leaves previously saved
     * values unreachable.
     */
    private static final String SHARED_PREF_NAME = "AddCash";

    private static SharedPrefManager mInstance;
    /**
     * Holds the context from the first getInstance call for the rest of the process.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so that concurrent first calls still create exactly one instance. On later
     * calls the context argument is ignored.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }

        return mInstance;

    }

    public void saveToken(String token){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null argument throws on toString() before anything is written, and the same holds for
        // every save method.
        editor.putString("deriv_token", token.toString());
        editor.apply();

    }

    public void saveMt5Account(String  mt5_account){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("mt5_account", mt5_account.toString());
        editor.apply();

    }
    /**
     * Stored under "user" and read back only by getUser.
     */
    public void saveUser(String  user){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("user",  user.toString());
        editor.apply();

    }

    /**
     * Stored under "deriv_confirmed_user" and read by getUserJson, which is a separate key from
     * the "loggedUser" key behind getMysqluserJson.
     */
    public void saveDerivUserJson(String  userJson){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("deriv_confirmed_user",  userJson.toString());
        editor.apply();

    }

    /**
     * Stored under "loggedUser", the key ProfileA reads through getMysqluserJson.
     */
    public void saveMysqlUser(String  userJson){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("loggedUser",  userJson.toString());
        editor.apply();

    }

    public void saveConverstionRates(String  rates){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Encoded before storing; getConversionRates reverses this, so callers always deal with
        // the plain string.
        editor.putString("ratesObject",  encode(rates.toString()));
        editor.apply();

    }

    public String getToken(){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never saved or has been cleared. The null check gives the
        // same result as returning getString directly, and the other getters follow this pattern.
        String token = sharedPreferences.getString("deriv_token", null);

        if(token != null){
            return token;
        }

        return null;

    }
    public String getMt5Account(){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String mt5_account = sharedPreferences.getString("mt5_account", null);

        if(mt5_account != null){
            return mt5_account;
        }

        return null;

    }
    public String getUserJson(){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String  userJson = sharedPreferences.getString("deriv_confirmed_user", null);

        if(userJson != null){
            return userJson;
        }

        return null;

    }

    public String getMysqluserJson(){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String  userJson = sharedPreferences.getString("loggedUser", null);

        if(userJson != null){
            return userJson;
        }

        return null;

    }
    public String getConversionRates(){

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String  rates = sharedPreferences.getString("ratesObject", null);

        if(rates != null){
            // Only a stored value is decoded; an absent key returns null without calling decode.
            return decode(rates);
        }

        return null;

    }
    public String getUser() {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String user = sharedPreferences.getString("user", null);

        if (user != null) {
            return user;
        }

        return null;

    }


    public void logout(){

        SharedPreferences preferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in the file, including the token, both user JSONs and the
        // rates.
        preferences.edit().clear().apply();

        mCtx.startActivity(new Intent(mCtx, LoginA.class));
    }

    public void clearMt5Account() {
        SharedPreferences preferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // Only the account entry is dropped. The token and user values survive, yet LoginA is
        // still started afterward.
        editor.remove("mt5_account"); // Remove the 'mt5_account' preference

        editor.apply();

        mCtx.startActivity(new Intent(mCtx, LoginA.class));
    }


    public static String encode(String data) {
        // Uses the platform default charset. With Base64.DEFAULT, line breaks are added, so "ab"
        // becomes "YWI=" followed by a newline, and decode accepts that form.
        return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
    }
    public static String decode(String encodedData) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
        return new String(decodedBytes);
    }


}
