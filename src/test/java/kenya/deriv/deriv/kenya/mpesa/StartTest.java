package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginAndAsksForPlatformLoginWithoutToken() throws Exception {
        LoginA login = start(launcher());

        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.btn_login));
        assertEquals("You need to login to your deriv first", ShadowToast.getTextOfLatestToast());
    }
}
