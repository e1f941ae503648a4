/*
 * Exercises the money screens against the backend loaded by AppTestBase. The screens covered are
 * confirming a platform account from a redirect link, home balances with refresh and token expiry,
 * linking an MT5 account, and deposits and withdrawals to the main account or to MT5. Each test
 * drives the UI, then checks the store's balances, outbox and sessions to prove what the app sent.
 * The private helpers build a logged-in home screen, open the deposit or withdrawal screen from
 * it, push a payment through and answer the mailed code dialog. Expected numbers follow from rates
 * of 130 KES per USD for deposits and 125 for withdrawals, and starting balances of 250 USD (main)
 * and 100 USD (MT5).
 */
package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;

import kenya.deriv.deriv.kenya.mpesa.fragments.ListMt5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Store;

public class MoneyTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into a field as a user does: it takes the focus first. */
    private static void enter(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(value);
    }

    /**
     * Saving the MT5 login before logging in makes the home screen fetch that account's balance
     * too. The wait ends when the main balance text is filled and, if MT5 was linked, the MT5
     * balance view is visible.
     */
    private HomeA homeWithBalances(boolean mt5) throws Exception {
        if (mt5) {
            prefs().saveMt5Account("MTR1001");
        }
        HomeA home = logIn("jane@example.com", "jane-pass-1");
        waitFor("the balances", () -> !text(home, R.id.textView4).isEmpty()
                && (!mt5 || home.findViewById(R.id.textView20).getVisibility() == View.VISIBLE));
        return home;
    }

    /**
     * Reads the balance straight from the store, which shows what the backend recorded rather than
     * what the app displays.
     */
    private double balance(String loginid) {
        return standIns.store.account("loginid", loginid).get("balance").getAsDouble();
    }

    /**
     * Looks up an MT5 entry by login inside the mt5 array of the account CR100001.
     */
    private JsonObject mt5(String login) {
        return Store.find(standIns.store.account("loginid", "CR100001").getAsJsonArray("mt5"), "login", login);
    }

    /**
     * Passes only when the latest dialog is showing and the visible text of some view in it
     * contains the given text.
     */
    private void waitForDialog(String text) throws InterruptedException {
        waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(text));
    }

    @Test
    public void redirectLinkConfirmsThePlatformAccount() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.payments.example/redirect?token1=otieno-token-0002"));
        ConfirmDetails confirm = start(link);
        waitFor("the account", () -> !text(confirm, R.id.txt_name).isEmpty());

        assertEquals("Otieno Omondi", text(confirm, R.id.txt_name));
        assertEquals("otieno@example.com", text(confirm, R.id.txt_email));
        assertEquals("CR100002", text(confirm, R.id.txt_loginId));
        confirm.findViewById(R.id.btnConfirm).performClick();
        // Confirming saves the link's token before sign-up opens, so the sign-up screen already
        // has it.
        assertEquals("otieno-token-0002", prefs().getToken());
        assertEquals(SignupA.class.getName(), nextStarted(confirm).getComponent().getClassName());

        // The same link is opened a second time to test the go-back path, which returns to the
        // login screen.
        ConfirmDetails back = start(link);
        back.findViewById(R.id.goback).performClick();
        assertEquals(LoginA.class.getName(), nextStarted(back).getComponent().getClassName());
    }

    @Test
    public void homeShowsBalancesRefreshesAndAsksToRelogInOnABadToken() throws Exception {
        HomeA home = homeWithBalances(true);
        assertEquals("Jane Wanjiku", text(home, R.id.textView2));
        // The balance is shown as a double followed by " USD", so 250 appears as "250.0 USD".
        assertEquals("250.0 USD", text(home, R.id.textView4));
        assertEquals("0712345678", text(home, R.id.textViewPhone));
        assertEquals("100.0 USD", text(home, R.id.textView20));

        // Reads SwipeRefreshLayout's private mListener by reflection. This lets the test call
        // onRefresh directly, exactly as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout));
        // Changing the store balance to 275.5 and refreshing shows "275.5 USD", which proves the
        // refresh asks the backend again.
        standIns.store.account("loginid", "CR100001").addProperty("balance", 275.5);
        refresh.onRefresh();
        waitFor("the new balance", () -> text(home, R.id.textView4).equals("275.5 USD"));
        // Waits until the store holds exactly one session, meaning the session the refresh
        // replaced has been closed.
        waitFor("the old session closed", () -> standIns.store.sessions.size() == 1);

        // A revoked token makes the next refresh fail. This must raise the relogin dialog, whose
        // button opens the auth URL from Endpoints.
        standIns.store.account("loginid", "CR100001").addProperty("token", "revoked");
        refresh.onRefresh();
        waitForDialog("The token is invalid. Please relogin to Deriv");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Re-login");
        assertEquals(Uri.parse(new Endpoints().d_auth_url), nextStarted(home).getData());
    }

    @Test
    public void linkMt5RefusesDemoAndStoresARealAccount() throws Exception {
        HomeA home = homeWithBalances(false);
        home.findViewById(R.id.goto_profile).performClick();
        // The controller is kept so the profile can be recreated once the sheet is up. The sheet
        // must come back from the fragment manager as a ListMt5.
        ActivityController<ProfileA> rotated = Robolectric.buildActivity(ProfileA.class, nextStarted(home)).setup();
        rotated.get().findViewById(R.id.cardAdd5).performClick();
        waitFor("the accounts", () -> !rotated.get().getSupportFragmentManager().getFragments().isEmpty());
        ProfileA profile = rotated.recreate().get();
        Fragment sheet = profile.getSupportFragmentManager().getFragments().get(0);
        assertTrue(sheet instanceof ListMt5);
        LinearLayout cards = sheet.getView().findViewById(R.id.container);
        assertEquals(2, cards.getChildCount());

        // Cards are matched by text containing the login plus its kind. Picking the demo card
        // saves nothing, and pressing save then starts no activity.
        card(cards, "MTD2001-demo").performClick();
        assertEquals("MTD2001 Is Demo account please select another account", ShadowToast.getTextOfLatestToast());
        assertEquals(null, prefs().getMt5Account());
        sheet.getView().findViewById(R.id.save_button).performClick();
        assertNull(nextStarted(profile));
        // Picking the real card stores its login at once, before save. Save then opens HomeA and
        // finishes the profile.
        card(cards, "MTR1001-real").performClick();
        assertEquals("MTR1001", prefs().getMt5Account());
        sheet.getView().findViewById(R.id.save_button).performClick();
        assertEquals(HomeA.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void mt5ListingShowsTheRefusalOrTheLostConnection() throws Exception {
        ProfileA profile = openProfile(homeWithBalances(false));
        // With a revoked token, listing shows the platform's refusal as a toast and the progress
        // dialog is closed.
        standIns.store.account("loginid", "CR100001").addProperty("token", "revoked");
        profile.findViewById(R.id.cardAdd5).performClick();
        waitFor("the refusal", () -> "Error The token is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the backend shut down, the request cannot connect. The progress dialog shows while
        // the request is pending, then closes, and exactly one more toast is counted.
        standIns.shutdown();
        int toasts = ShadowToast.shownToastCount();
        profile.findViewById(R.id.cardAdd5).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * Matches a card by any of its texts and fails the test when no card matches.
     */
    private static View card(LinearLayout cards, String login) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains(login)) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + login);
    }

    private DepositA depositScreen(HomeA home) throws Exception {
        home.findViewById(R.id.depbtn).performClick();
        return follow(nextStarted(home));
    }

    /**
     * After the "Payment initiated" dialog appears, the main looper's clock is advanced 42
     * seconds, so tasks delayed by that much run without a real wait.
     */
    private void payAfterThePush(DepositA deposit) throws InterruptedException {
        deposit.findViewById(R.id.btnDep).performClick();
        waitFor("the push", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog()).contains("Payment initiated. Approve"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
    }

    @Test
    public void depositChecksTheLimitsThenCreditsThePaidAmount() throws Exception {
        DepositA deposit = depositScreen(homeWithBalances(false));
        // Tapping deposit with no amount shows "Invalid input" and leaves the rate and balance
        // lines in place.
        deposit.findViewById(R.id.btnDep).performClick();
        assertEquals("Invalid input", text(deposit, R.id.mindep));
        assertEquals("1 USD = 130.0 KES", text(deposit, R.id.ratesTextView));
        assertEquals("Available balance is 250.0 USD", text(deposit, R.id.balancetxt));

        // 1.5 USD × 130 = 195 KES, below the 2 USD minimum, so the button is disabled.
        enter(deposit, R.id.d_amount, "1.5");
        assertEquals("195", text(deposit, R.id.tokes));
        assertEquals("Amount cannot be less than 2 USD", text(deposit, R.id.mindep));
        assertFalse(deposit.findViewById(R.id.btnDep).isEnabled());
        // 2000 USD × 130 = 260,000 KES, above the 250,000 KES limit.
        enter(deposit, R.id.d_amount, "2000");
        assertEquals("Maximum M-pesa Deposit amount per transaction is 250,000 KES", text(deposit, R.id.mindep));
        assertFalse(deposit.findViewById(R.id.btnDep).isEnabled());
        // The swap makes the KES field the input. 1300 KES / 130 = 10 USD, which is within both
        // limits, so the button is enabled.
        deposit.findViewById(R.id.swapButton).performClick();
        enter(deposit, R.id.tokes, "1300");
        assertEquals("10", text(deposit, R.id.d_amount));
        assertTrue(deposit.findViewById(R.id.btnDep).isEnabled());

        payAfterThePush(deposit);
        waitForDialog("Transaction has been successful");
        // The main balance becomes 250 + 10 = 260.
        assertEquals(260.0, balance("CR100001"), 0.001);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        HomeA home = follow(nextStarted(deposit));
        waitFor("the new balance", () -> text(home, R.id.textView4).equals("260.0 USD"));
    }

    @Test
    public void unpaidDepositShowsTheErrorAndMailsIt() throws Exception {
        // This user starts at a zero balance. The backend refuses the payment, the balance stays 0
        // and the error is mailed to the user's address.
        HomeA home = logIn("achieng@example.com", "achieng-pass-4");
        waitFor("the balance", () -> !text(home, R.id.textView4).isEmpty());
        DepositA deposit = depositScreen(home);
        enter(deposit, R.id.d_amount, "5");

        payAfterThePush(deposit);
        waitForDialog("The M-Pesa balance is insufficient for the transaction");
        assertEquals(0.0, balance("CR100004"), 0);
        waitFor("the error mail", () -> standIns.store.outbox.stream().anyMatch(m -> m[0].equals("achieng@example.com")
                && m[1].contains("We could not validate your M-Pesa Transaction")));
    }

    @Test
    public void depositToMt5MovesThePaidAmountOnOrWarnsWithoutALink() throws Exception {
        DepositA unlinked = depositScreen(homeWithBalances(false));
        // Without a linked MT5 account, choosing MT5 shows a dialog whose confirm button reads
        // "Link MT5", and deposit stays disabled.
        click(unlinked.getWindow().getDecorView(), "MT5");
        waitForDialog("No valid MT5 account linked. Go to profile and Link MT5 Account");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
        assertEquals("Link MT5", ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).getText().toString());
        assertFalse(unlinked.findViewById(R.id.btnDep).isEnabled());

        // With MT5 linked, its 100 USD balance is shown. Paying 10 raises MT5 to 110 while the
        // main account stays at 250.
        DepositA deposit = depositScreen(homeWithBalances(true));
        click(deposit.getWindow().getDecorView(), "MT5");
        assertEquals("Available balance is 100.0 USD", text(deposit, R.id.balancetxt));
        enter(deposit, R.id.d_amount, "10");
        payAfterThePush(deposit);
        waitForDialog("Transaction ID: ");
        assertEquals(110.0, mt5("MTR1001").get("balance").getAsDouble(), 0.001);
        assertEquals(250.0, balance("CR100001"), 0.001);
    }

    private WithdrawalA withdrawalScreen(HomeA home) throws Exception {
        home.findViewById(R.id.withbtn).performClick();
        return follow(nextStarted(home));
    }

    /** Enters the code that the platform e-mailed, or a wrong one, in the withdrawal's code dialog. */
    private void enterCode(boolean right) throws InterruptedException {
        // Waits for the dialog naming the address, then reads the latest code mailed there from
        // the outbox.
        waitForDialog("Please enter the verification code sent to jane@example.com");
        String code = codeSentTo("jane@example.com");
        answerCodeDialog(right ? code : wrong(code));
    }

    @Test
    public void withdrawalChecksTheBalanceThenPaysOutWithTheMailedCode() throws Exception {
        WithdrawalA withdrawal = withdrawalScreen(homeWithBalances(false));
        assertEquals("1 USD = 125.0 KES", text(withdrawal, R.id.ratesTextView));
        // 4 USD is below the 5 USD minimum, so the button is disabled as soon as it is typed.
        enter(withdrawal, R.id.wamounteditText, "4");
        assertEquals("Amount cannot be less than 5 USD", text(withdrawal, R.id.miniTextView));
        assertFalse(withdrawal.findViewById(R.id.withdrwabtn1).isEnabled());
        // 300 USD passes the minimum but exceeds the 250 balance. The insufficient-balance check
        // runs on click, not while typing.
        enter(withdrawal, R.id.wamounteditText, "300");
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();
        waitForDialog("Insufficient balance");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Try again");
        enter(withdrawal, R.id.wamounteditText, "");
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();
        assertEquals("Invalid input", text(withdrawal, R.id.miniTextView));

        // 20 USD × 125 = 2500 KES.
        enter(withdrawal, R.id.wamounteditText, "20");
        assertEquals("2500", text(withdrawal, R.id.tokes));
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();
        enterCode(true);

        waitFor("the payout", withdrawal::isFinishing);
        assertEquals("Withdrawal success !", ShadowToast.getTextOfLatestToast());
        // The main account drops by 20, from 250 to 230, and the payout account CR900001 gains the
        // same 20.
        assertEquals(230.0, balance("CR100001"), 0.001);
        assertEquals(5020.0, balance("CR900001"), 0.001);
        HomeA home = follow(nextStarted(withdrawal));
        RecyclerView list = home.findViewById(R.id.trans_recyclerview);
        waitFor("the new balance and the payout's row", () -> text(home, R.id.textView4).equals("230.0 USD")
                && list.getAdapter().getItemCount() == 3);
        // Scrolling to the third row makes the RecyclerView lay it out. Its type and amount then
        // appear on consecutive lines of texts.
        list.scrollToPosition(2);
        waitFor("the payout's row", () -> texts(list).contains("Withdrawal\n2500.00"));
    }

    @Test
    public void wrongWithdrawalCodeShowsThePlatformMessageAndMailsIt() throws Exception {
        WithdrawalA withdrawal = withdrawalScreen(homeWithBalances(false));
        enter(withdrawal, R.id.wamounteditText, "20");
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();
        // A wrong code leaves the balance at 250. It shows the platform's message as a toast and
        // mails the same message to the user.
        enterCode(false);

        waitFor("the refusal", () -> "The verification code is wrong or used".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the error mail", () -> standIns.store.outbox.stream().anyMatch(m -> m[0].equals("jane@example.com")
                && m[1].contains("This is the error message from deriv: The verification code is wrong or used")));
        assertEquals(250.0, balance("CR100001"), 0.001);

        // With a revoked token, the retry ends in a toast, and the button is reset to "Withdraw"
        // and enabled.
        standIns.store.account("loginid", "CR100001").addProperty("token", "revoked");
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();
        waitFor("the refused token", () -> "The token is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Withdraw", text(withdrawal, R.id.withdrwabtn1));
        assertTrue(withdrawal.findViewById(R.id.withdrwabtn1).isEnabled());
    }

    @Test
    public void mt5WithdrawalTransfersToThePlatformAccountThenPaysOut() throws Exception {
        WithdrawalA withdrawal = withdrawalScreen(homeWithBalances(true));
        click(withdrawal.getWindow().getDecorView(), "MT5");
        assertEquals("Available balance is 100.0 USD", text(withdrawal, R.id.balancetxt));
        enter(withdrawal, R.id.wamounteditText, "30");
        // MT5 withdrawals first ask to confirm a transfer, and only then send the mailed code.
        withdrawal.findViewById(R.id.withdrwabtn1).performClick();

        waitForDialog("Transfer Confirmation");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Proceed");
        enterCode(true);

        waitFor("the payout", withdrawal::isFinishing);
        // MT5 drops from 100 to 70. The main account is back at 250 after passing the money on,
        // and the payout account gains 30.
        assertEquals(70.0, mt5("MTR1001").get("balance").getAsDouble(), 0.001);
        assertEquals(250.0, balance("CR100001"), 0.001);
        assertEquals(5030.0, balance("CR900001"), 0.001);
    }
}
