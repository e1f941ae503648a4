package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;
import standins.Store;

/** Starts the stand-ins from stubs/accounts.json for each test, with the app pointed at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandIns standIns;
    protected Context context;

    @Before
    public void startStandIns() throws Exception {
        standIns = new StandIns(Store.load(Paths.get("stubs/accounts.json"))).pointApp();
        context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"mInstance", "mCtx"}) {
            Field field = SharedPrefManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.shutdown();
    }

    protected SharedPrefManager prefs() {
        return SharedPrefManager.getInstance(context);
    }

    /** Starts the activity that the manifest resolves the intent to, through its whole start. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that another one asked for. */
    protected <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
        assertNotNull("no activity was started", intent);
        return start(intent);
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    }

    /** Logs in through the login screen that the launcher opens, and follows it to the home screen. */
    protected HomeA logIn(String email, String password) throws Exception {
        LoginA login = start(launcher());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", login::isFinishing);
        return follow(nextStarted(login));
    }

    protected ProfileA openProfile(HomeA home) throws Exception {
        home.findViewById(R.id.goto_profile).performClick();
        return follow(nextStarted(home));
    }

    /** Types the code into the code dialog that is showing and sends it. */
    protected static void answerCodeDialog(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditTextcode)).setText(code);
        dialog.findViewById(R.id.wthdrawbtn).performClick();
    }

    /** A code that is not the given one. */
    protected static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /** The texts of every TextView in the window, one a line. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    protected static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the view in the window whose text is the given one. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + texts(root), view);
        view.performClick();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The code in the last SMS or mail that the stand-ins sent to this address. */
    protected String codeSentTo(String to) {
        for (int i = standIns.store.outbox.size() - 1; i >= 0; i--) {
            String[] message = standIns.store.outbox.get(i);
            Matcher matcher = Pattern.compile("code is (\\d+)").matcher(message[1]);
            if (message[0].equals(to) && matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new AssertionError("no code sent to " + to);
    }

    /** Runs the main looper, where the network replies land, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
