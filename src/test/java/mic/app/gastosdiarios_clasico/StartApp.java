/*
 * collectText walks the decor view depth first, skipping anything not shown and keeping non-empty
 * TextView text one entry per line. The same laid-out decor view is then drawn into a bitmap sized
 * to it and written as PNG. The single assertion only needs some visible text to exist.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import mic.app.gastosdiarios_clasico.activities.ActivityMain;

/**
 * Starts the app under Robolectric (README: mvn -B -q test -Dtest=StartApp): launches ActivityMain, prints the
 * screen's visible text and saves a picture of it to target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println(text);
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config; native graphics mode lets draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(text.length() > 0);
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false for any view under a hidden parent, so a hidden group cuts off its
        // whole subtree.
        if (!view.isShown())
            return;
        // Buttons and edit fields are TextViews too, so their labels are collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }
}
