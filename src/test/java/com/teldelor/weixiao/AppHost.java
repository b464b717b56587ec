package com.teldelor.weixiao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The app's start in its host (README: "Start the app"), not a test: the backend replacement on a
 * loopback port, the app pointed at it, GuideActivity launched as the launcher, the main looper run
 * until the launcher has moved on; then the screen on top is printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestSupport {

    @Test
    public void start() throws Exception {
        final GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        final View experience = guide.findViewById(R.id.btn_experience);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guide.findViewById(R.id.rl_guid).getVisibility() == View.VISIBLE;
            }
        });
        // A new install shows the guide first; its button goes on, as the user would.
        tap(experience);
        Activity top = follow(MainActivity.class);
        View window = top.getWindow().getDecorView();
        System.out.println("Activity on top: " + top.getClass().getName());
        System.out.println(texts(window));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
    }
}
