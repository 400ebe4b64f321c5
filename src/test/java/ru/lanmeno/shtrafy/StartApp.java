/*
 * Runs the app's real start-up against the ApiServer from AppTestCase, then prints which activity
 * and content screen it reaches, the action-bar title and every visible text. It then lays out the
 * decor view at the display size and saves a drawing of it as a PNG.
 */
package ru.lanmeno.shtrafy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;

/**
 * The start command (README): the host's part only. It runs the API stand-in, launches the app
 * as the launcher does, prints the screen the start-up chain reaches and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    /**
     * NATIVE graphics mode makes drawing produce real pixels, so the screenshot shows the screen.
     */
    @Test
    public void start() throws Exception {
        // Returns only once the splash chain has started the main activity and its set-up work has
        // run.
        BaseSlidingFragmentActivity main = startApp();
        View decor = main.getWindow().getDecorView();
        System.out.println("Activity: " + main.getClass().getName());
        System.out.println("Screen: " + content(main).getClass().getSimpleName());
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Texts:\n" + texts(decor));

        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        // Measures the decor view at exactly the display size, then lays it out at that size, so
        // it has bounds to draw into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Try-with-resources closes the stream even
        // if compress fails. For PNG, the quality of 100 is ignored.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
