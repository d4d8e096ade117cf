package com.selneria.jetaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (mvn -Pstart test): launches the launcher activity under Robolectric,
 * does the host's part (the media store stand-in filled from stubs/music or the folder in system
 * property music, each file's real duration for the MediaPlayer, and the playback service that
 * the screens bind), follows the started activities to the first real screen, prints it and saves
 * a picture of it as screen.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        TestHost.start(app, new File(System.getProperty("music", "stubs/music")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        Intent next = launch;
        while (next != null) {
            Class<? extends Activity> cls = screenClass(next);
            if (cls == null) {
                System.out.println("Started " + next + ", a screen that is not in the build yet");
                break;
            }
            System.out.println("Starting " + cls.getSimpleName());
            screen = Robolectric.buildActivity(cls, next).setup().get();
            // let the splash's ticks and any posted work run
            for (int i = 0; i < 50 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen up: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screenClass(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) {
                name = info.activityInfo.name;
            }
        }
        try {
            return name == null ? null : (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
