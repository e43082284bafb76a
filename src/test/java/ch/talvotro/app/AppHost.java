/*
 * Renders the launcher under Robolectric with native graphics at a fixed 480x800 mdpi size. It
 * then walks the view tree to print its visible text, and writes the drawn window to a PNG file.
 */
package ch.talvotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.talvotro.app.activity.TalvotroActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host for the README's start command (not a test: the plain test run leaves it out).
 * It launches TalvotroActivity, lets the content arrive, prints the screen's visible text and
 * saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        TalvotroActivity activity = Robolectric.setupActivity(TalvotroActivity.class);
        // Fifty rounds of running the main looper with a 20 ms sleep give about one second for
        // background answers to post back and be handled.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand to 480x800. At mdpi, 1 dp is 1 px, so this matches the
        // w480dp-h800dp qualifiers.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        printText(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream cannot be opened and run fails.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printText(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so text in hidden or
        // gone views is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so text prints in view-tree order
            // rather than in screen position.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
