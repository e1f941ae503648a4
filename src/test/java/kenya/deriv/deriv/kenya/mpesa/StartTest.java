package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginAndAsksForPlatformLoginWithoutToken() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());

        LoginA login = start(launcher);

        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.btn_login));
        assertEquals("You need to login to your deriv first", ShadowToast.getTextOfLatestToast());
    }
}
