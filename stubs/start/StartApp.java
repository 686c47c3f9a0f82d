// The start of the app on this machine, where Robolectric is its Android host. It does the host's
// part only: it runs the queue server stand-in on loopback, points the app at it, sets the device
// (Play Store present, a device id, network, a location), launches the manifest's launcher activity
// and follows the activities that the app itself starts, printing each screen, until it rests.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsano.themagicturnfree._Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import queueserver.QueueServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long STEP_MS = 100;
    private static final int QUIET_STEPS_TO_REST = 60;
    private static final int MAX_STEPS = 1200;

    @Test
    public void start() throws Exception {
        QueueServer server = QueueServer.start();
        _Global.getInstance();
        _Global.URL_BASE_API = server.baseUrl();
        System.out.println("Queue server stand-in at " + server.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(28.1173607);
        location.setLongitude(-15.439617);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = launch(intent);
        int quiet = 0;
        for (int step = 0; step < MAX_STEPS && quiet < QUIET_STEPS_TO_REST; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(10);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                print(current);
                // A real Android host would pause and stop the current activity when the next one
                // starts; here the old one is only replaced, its lifecycle left where setup put
                // it.
                current = launch(next);
                quiet = 0;
            } else {
                quiet++;
            }
        }
        print(current);
        System.out.println("At rest on " + current.getClass().getSimpleName());
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== Screen " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView(), "   ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
