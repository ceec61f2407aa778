// The start command (see README): starts the stand-in servers on their default ports and runs the app under
// Robolectric from its launcher, the way a user starts it, through registration to the dialpad; writes what the screen
// shows under target/ (start-screen.png and start-screen.txt). Run with: mvn -B test -Dtest=StartApp
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;
import com.hbb20.CountryCodePicker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.money.MoneyServer;
import standin.switchserver.SwitchServer;
import standin.topup.TopUpServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> started = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        SwitchServer switchServer = new SwitchServer(7060, "stubs/data/switch.properties").start();
        new TopUpServer(Paths.get("stubs/data/topup.txt")).start(7063);
        new MoneyServer(Paths.get("stubs/data/money.txt")).start(7062);
        // The phone: a SIM in it, and the user allows every permission the app asks for
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);

        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartUpActivtiy.class));
        waitForActivity(RootActivity.class);
        // First start: the operator code
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.opcode)).setText(System.getProperty("opcode", "1234"));
        Thread.sleep(600);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // then the sign-up with the phone's number, whose PIN comes back by SMS
        SignupActivity signup = waitForActivity(SignupActivity.class);
        ((EditText) signup.findViewById(R.id.numberfield)).setText(System.getProperty("phone", "1711000077"));
        signup.findViewById(R.id.signup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String user = signupNumber(signup);
        waitFor(() -> !switchServer.sentTo(user).isEmpty());
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, last(switchServer.sentTo(user))));
        RootActivity root = waitForActivity(RootActivity.class);
        waitFor(() -> root.findViewById(R.id.registration_status) != null && switchServer.isRegistered(user)
                && SIPProvider.balance.length() > 0);

        // The dialpad tab, which Robolectric's TabHost neither starts nor shows in a tab bar
        ActivityController<ITelMobileDialerGUI> controller = Robolectric.buildActivity(ITelMobileDialerGUI.class);
        shadowOf(controller.get()).setParent(root);
        ITelMobileDialerGUI dialpad = controller.setup().visible().get();
        waitFor(() -> ((TextView) dialpad.findViewById(R.id.info)).getText().length() > 0);

        File out = new File("target");
        out.mkdirs();
        String texts = "status: " + text(dialpad, R.id.status) + "\nbalance: " + text(dialpad, R.id.info)
                + "\noperator: " + text(dialpad, R.id.operator) + "\nregistration icon: "
                + root.getResources().getResourceEntryName(shadowOf(root.findViewById(R.id.registration_status)
                .getBackground()).getCreatedFromResId()) + "\n";
        Files.write(new File(out, "start-screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        screenshot(root, dialpad, new File(out, "start-screen.png"));
        System.out.print(texts);
        switchServer.stop();
    }

    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }

    // The full number the sign-up screen sends: its country code and the typed number
    private static String signupNumber(SignupActivity signup) {
        return (((CountryCodePicker) signup.findViewById(R.id.text_country_code)).getSelectedCountryCode()
                + ((EditText) signup.findViewById(R.id.numberfield)).getText()).replaceAll("\\D", "");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The root screen with the dialpad drawn into its tab content
    private static void screenshot(RootActivity root, ITelMobileDialerGUI dialpad, File file) throws Exception {
        View screen = root.getWindow().getDecorView();
        View content = root.findViewById(android.R.id.tabcontent);
        View tab = dialpad.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        tab.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, content.getWidth(), content.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.translate(at[0], at[1]);
        tab.draw(canvas);
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    // Creates each activity and service the app starts, as the system would
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    private void dispatchStarts() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // a service that runs already gets the start command, as the system does
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, next).create();
                services.put(type, service);
            }
            // Every start command goes out with flags 0 and start id 1, unlike Android, which
            // gives each start request its own, increasing start id.
            service.withIntent(next).startCommand(0, 1);
        }
        for (Activity activity : new ArrayList<>(started)) {
            while ((next = shadowOf(activity).peekNextStartedActivity()) != null && findActivity(next) == null) {
                shadowOf(activity).getNextStartedActivity();
                // Only intents that name a class of this app are launched here; an implicit
                // intent, or one for another package, is taken off the queue and dropped, whereas
                // Android would resolve it and start the matching activity.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(next);
                }
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            launch(next);
        }
    }

    private Activity findActivity(Intent intent) {
        return intent.getComponent() == null ? null : findActivity(intent.getComponent().getClassName());
    }

    private <T extends Activity> T findActivity(Class<T> type) {
        return type.cast(findActivity(type.getName()));
    }

    // The top one, where the same screen was opened more than once
    private Activity findActivity(String className) {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i);
            if (activity.getClass().getName().equals(className) && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private <T extends Activity> T waitForActivity(Class<T> type) throws Exception {
        waitFor(() -> findActivity(type) != null);
        return findActivity(type);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            dispatchStarts();
            Thread.sleep(20);
        }
    }
}
