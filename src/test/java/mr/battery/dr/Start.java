package mr.battery.dr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android starts it. It opens the launcher activity
 * of the manifest, or the activity named by -Dscreen, lets the main looper run until the screen
 * settles, follows each activity the screen starts, and writes a PNG of every screen under target/.
 * Run it with: mvn -q test -Dtest=Start [-Dscreen=mr.battery.dr.activity.PolicyView]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Activity activity = controller.get();
            File png = new File("target/screen-" + type.getSimpleName() + ".png");
            writePng(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + type.getName() + " -> " + png.getAbsolutePath());
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                writePng(dialog.getWindow().getDecorView(), new File("target/screen-" + type.getSimpleName() + "-dialog.png"));
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    static void writePng(View view, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
