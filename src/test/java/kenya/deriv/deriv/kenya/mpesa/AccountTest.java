/*
 * Drives the account screens end to end under Robolectric against the backend that AppTestBase
 * loads for each test. The screens covered are log-in, fingerprint log-in, sign-up with an SMS
 * code, password reset, phone change and the transaction list. Each test starts an activity
 * through the manifest, types into fields and clicks. waitFor then idles the main looper until the
 * asynchronous reply shows in the UI, in SharedPrefManager or in the backend store. SMS codes are
 * read back from the store's outbox by codeSentTo, so no test depends on a fixed code.
 */
package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Sets the text directly, without moving focus to the field first.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresTheUserAndOpensHome() throws Exception {
        // logIn returns only after the login screen finishes, and it follows whatever activity
        // that screen started next.
        HomeA home = logIn("jane@example.com", "jane-pass-1");

        assertNotNull(home);
        assertEquals("jane-token-0001", prefs().getToken());
        JSONObject user = new JSONObject(prefs().getMysqluserJson());
        assertEquals("CR100001", user.getString("deriv_id"));
        // The expected uiis comes from the store's own record rather than a literal, so the check
        // holds for whatever value the accounts file carries.
        assertEquals(standIns.store.user("email", "jane@example.com").get("uiis").getAsString(), user.getString("uiis"));
        // Login also saves the conversion rates. The deposit_rate of 130 is the same rate the
        // deposit screen later shows as 1 USD = 130.0 KES.
        assertEquals(130.0, new JSONObject(prefs().getConversionRates()).getDouble("deposit_rate"), 0);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndOffersRetry() throws Exception {
        LoginA login = start(launcher());
        type(login, R.id.email, "jane@example.com");
        type(login, R.id.password, "not-her-password");
        Button button = login.findViewById(R.id.btn_login);
        button.performClick();

        // The button text changing to "Retry" is the only sign that the reply has arrived. After
        // it, the button must be usable again and no user may have been stored.
        waitFor("the reply", () -> button.getText().toString().equals("Retry"));
        assertEquals("Error Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertNull(prefs().getMysqluserJson());
    }

    @Test
    public void userWithoutPlatformTokenIsSentToSignUp() throws Exception {
        // Runs the same log-in twice, once with an empty token and once with a JSON null token.
        // Both cases must send the user to MainActivity and leave no token in preferences.
        for (JsonElement token : new JsonElement[]{new JsonPrimitive(""), JsonNull.INSTANCE}) {
            // JsonObject.add replaces any existing deriv_token, so each pass overwrites the
            // previous pass's value.
            standIns.store.user("deriv_id", "CR100003").add("deriv_token", token);
            LoginA login = start(launcher());
            type(login, R.id.email, "kamau@example.com");
            type(login, R.id.password, "kamau-pass-3");
            login.findViewById(R.id.btn_login).performClick();

            waitFor("the reply", login::isFinishing);
            assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
            assertNull(prefs().getToken());
        }
    }

    @Test
    public void fingerprintLogsInWithTheStoredUser() throws Exception {
        // A normal log-in first stores the user, which gives the fingerprint path someone to log
        // in. The biometric shadow is then set to report that authentication is possible.
        logIn("jane@example.com", "jane-pass-1");
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        LoginA login = start(launcher());
        // Completes the biometric prompt that LoginA opened while it was starting.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

        waitFor("the login", login::isFinishing);
        assertEquals(HomeA.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void registerChecksTheFormThenVerifiesTheSmsCode() throws Exception {
        // Sign-up starts from a redirect link carrying the platform token. The wait ends once the
        // platform account has been saved to preferences.
        ConfirmDetails confirm = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.payments.example/redirect?token1=otieno-token-0002")));
        waitFor("the platform account", () -> prefs().getUserJson() != null);
        confirm.findViewById(R.id.btnConfirm).performClick();
        SignupA signup = follow(nextStarted(confirm));

        // A nine-digit number without the leading 0 breaks the 10-digit rule, so the error lands
        // on the phone field itself.
        type(signup, R.id.txt_phone, "712345678");
        type(signup, R.id.password, "otieno-pass");
        type(signup, R.id.confirm_password, "otieno-pass");
        signup.findViewById(R.id.generate_otp).performClick();
        assertEquals("Phone must be 10 digits and start with 07 or 01",
                ((EditText) signup.findViewById(R.id.txt_phone)).getError().toString());

        type(signup, R.id.txt_phone, "0798765432");
        // The phone is now valid, but the two passwords differ, so only a toast appears. The store
        // still has no user for that id, which shows that nothing was created.
        type(signup, R.id.confirm_password, "otieno-pasz");
        signup.findViewById(R.id.generate_otp).performClick();
        assertEquals("Please fill all form fields.", ShadowToast.getTextOfLatestToast());
        assertNull(standIns.store.user("deriv_id", "CR100002"));

        type(signup, R.id.confirm_password, "otieno-pass");
        signup.findViewById(R.id.generate_otp).performClick();
        // The "Account created" toast comes just before the code dialog opens, so the dialog can
        // be answered once the toast appears.
        waitFor("the code dialog", () -> "Account created".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code is tried first and must be refused. The correct code is then typed into the
        // latest dialog.
        answerCodeDialog(wrong(codeSentTo("0798765432")));
        waitFor("the refusal", () -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));

        answerCodeDialog(codeSentTo("0798765432"));
        waitFor("the login screen", signup::isFinishing);
        assertEquals(LoginA.class.getName(), nextStarted(signup).getComponent().getClassName());
        // After verification, the stored user carries the token taken from the redirect link. The
        // new credentials then work for a full log-in.
        assertEquals("otieno-token-0002", standIns.store.user("deriv_id", "CR100002").get("deriv_token").getAsString());
        assertNotNull(logIn("otieno@example.com", "otieno-pass"));
    }

    @Test
    public void resetPasswordWithTheSmsCodeThenLogInWithIt() throws Exception {
        LoginA login = start(launcher());
        login.findViewById(R.id.go_to_forgot_password).performClick();
        ChangepassA reset = follow(nextStarted(login));

        type(reset, R.id.txt_phone, "0712345678");
        type(reset, R.id.password, "jane-new-2");
        type(reset, R.id.confirm_password, "jane-new-2");
        reset.findViewById(R.id.generate_otp).performClick();
        // The "Code sent !" toast marks that the reset request has been answered and the code
        // dialog is up.
        waitFor("the code dialog", () -> "Code sent !".equals(ShadowToast.getTextOfLatestToast()));
        answerCodeDialog(codeSentTo("0712345678"));

        waitFor("the login screen", reset::isFinishing);
        assertEquals(LoginA.class.getName(), nextStarted(reset).getComponent().getClassName());
        assertNotNull(logIn("jane@example.com", "jane-new-2"));
    }

    @Test
    public void changePhoneWithTheSmsCodeThenLoginReturnsTheNewPhone() throws Exception {
        ProfileA profile = openProfile(logIn("jane@example.com", "jane-pass-1"));
        profile.findViewById(R.id.cardAddPhone).performClick();
        ChangephoneA change = follow(nextStarted(profile));

        // The current phone is prefilled from the logged-in user. The code goes to this old
        // number, not to the new one typed below.
        assertEquals("0712345678", ((EditText) change.findViewById(R.id.txt_phone)).getText().toString());
        type(change, R.id.txt_new_phone, "0799888777");
        change.findViewById(R.id.generate_otp).performClick();
        waitFor("the code dialog", () -> "Code sent !".equals(ShadowToast.getTextOfLatestToast()));
        answerCodeDialog(codeSentTo("0712345678"));

        waitFor("the login screen", change::isFinishing);
        assertEquals(LoginA.class.getName(), nextStarted(change).getComponent().getClassName());
        // Logs in again so that a fresh user record, now holding the new phone, is saved to
        // preferences.
        logIn("jane@example.com", "jane-pass-1");
        assertEquals("0799888777", new JSONObject(prefs().getMysqluserJson()).getString("phone"));
    }

    @Test
    public void homeListsTheTransactionsOrSaysThereAreNone() throws Exception {
        HomeA home = logIn("jane@example.com", "jane-pass-1");
        RecyclerView list = home.findViewById(R.id.trans_recyclerview);
        // Waits until the list is visible and has laid out both of the user's rows.
        waitFor("the rows", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);

        View deposit = list.getChildAt(0);
        assertEquals("QK12AB34CD", ((TextView) deposit.findViewById(R.id.textView12)).getText().toString());
        // The date is shown reformatted from the row's raw value, and the amount is shown with two
        // decimals.
        assertEquals("Nov 02, 2026 02:05 PM", ((TextView) deposit.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("Deposit", ((TextView) deposit.findViewById(R.id.textView11)).getText().toString());
        assertEquals("1300.00", ((TextView) deposit.findViewById(R.id.amount)).getText().toString());
        // Deposit rows show the american_flag drawable and withdrawal rows show kenya_flag, which
        // the check reads from the drawable's resource id.
        assertEquals(R.drawable.american_flag, shadowOf(((ImageView) deposit.findViewById(R.id.img1)).getDrawable()).getCreatedFromResId());
        View withdrawal = list.getChildAt(1);
        assertEquals("2500.50", ((TextView) withdrawal.findViewById(R.id.amount)).getText().toString());
        assertEquals(R.drawable.kenya_flag, shadowOf(((ImageView) withdrawal.findViewById(R.id.img1)).getDrawable()).getCreatedFromResId());

        // This second user has no transactions. The list must be hidden and the no-records text
        // shown instead.
        HomeA other = logIn("achieng@example.com", "achieng-pass-4");
        TextView none = other.findViewById(R.id.no_records_text);
        waitFor("the empty list", () -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((View) other.findViewById(R.id.trans_recyclerview)).getVisibility());
    }
}
