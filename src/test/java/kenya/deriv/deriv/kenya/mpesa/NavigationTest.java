package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

public class NavigationTest extends AppTestBase {

    @Test
    public void signupLinksOpenThePlatformPagesAndCloseTheScreen() throws Exception {
        LoginA login = start(launcher());
        login.findViewById(R.id.signupLink).performClick();
        MainActivity signup = follow(nextStarted(login));

        signup.findViewById(R.id.signupbtn).performClick();
        Intent auth = nextStarted(signup);
        assertEquals(Intent.ACTION_VIEW, auth.getAction());
        assertEquals(Uri.parse(new Endpoints().d_auth_url), auth.getData());
        assertTrue(signup.isFinishing());

        MainActivity again = start(new Intent(context, MainActivity.class));
        again.findViewById(R.id.affiliateLink).performClick();
        assertEquals(Uri.parse(new Endpoints().agent_affiliate), nextStarted(again).getData());
        assertTrue(again.isFinishing());
    }

    @Test
    public void profileShowsTheUserAndOpensItsScreens() throws Exception {
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        ProfileA profile = openProfile(logIn("jane@example.com", "jane-pass-1"));

        assertEquals("0712345678", ((TextView) profile.findViewById(R.id.user_phone)).getText().toString());
        assertEquals("jane@example.com", ((TextView) profile.findViewById(R.id.user_email)).getText().toString());
        assertEquals("CR100001", ((TextView) profile.findViewById(R.id.user_cr)).getText().toString());
        profile.findViewById(R.id.cardAdd2).performClick();
        assertEquals(ChangepassA.class.getName(), nextStarted(profile).getComponent().getClassName());
        profile.findViewById(R.id.cardAddPhone).performClick();
        assertEquals(ChangephoneA.class.getName(), nextStarted(profile).getComponent().getClassName());
        profile.findViewById(R.id.cardAdd3).performClick();
        Intent call = nextStarted(profile);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+254700000000", call.getDataString());

        LoginA login = start(launcher());
        login.findViewById(R.id.support_btn).performClick();
        assertEquals("tel:+254700000000", nextStarted(login).getDataString());
    }

    @Test
    public void logoutClearsEverythingStoredAndOpensLogin() throws Exception {
        ProfileA profile = openProfile(logIn("jane@example.com", "jane-pass-1"));

        profile.findViewById(R.id.btn_logout).performClick();

        assertNull(prefs().getToken());
        assertNull(prefs().getMysqluserJson());
        assertNull(prefs().getConversionRates());
        assertEquals(LoginA.class.getName(), nextStarted(profile).getComponent().getClassName());
    }
}
