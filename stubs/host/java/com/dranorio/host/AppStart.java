/*
 * The start: runs the app in its host, Robolectric, the way a user starts it. The host part
 * prepares the device, the launcher activity of the manifest opens, and each activity that the
 * app itself starts is followed; every screen's name is printed and its picture written to
 * target/screens/. -Dstart.returning=true starts as a user who finished the onboarding.
 * Run with: mvn test -Dtest=AppStart (not part of the test suite).
 */
package com.dranorio.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dranorio.manager.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare(true);
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.returning")) {
            SharedPreferenceManager prefs = new SharedPreferenceManager(app);
            prefs.setAccountName(Host.ACCOUNT);
            prefs.setInfoRead(true);
            prefs.setAgreement(true);
            prefs.setAgree(true);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int step = 1; intent != null && step <= 10; step++) {
            if (intent.getComponent() == null) {
                System.out.println("Screen " + step + ": outside the app, " + intent.getAction());
                intent = shadowOf(app).getNextStartedActivity();
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen " + step + ": " + screen.getName());
            if (!activity.isFinishing()) {
                System.out.println("  picture: " + writePicture(activity, step));
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    static File writePicture(Activity activity, int step) throws IOException {
        View view = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
