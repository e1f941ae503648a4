package kenya.deriv.deriv.kenya.mpesa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
