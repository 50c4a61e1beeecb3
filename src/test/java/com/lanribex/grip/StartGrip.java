/*
 * Checks that a first start goes from ActivityLauncher to ActivityRegister, then rebuilds that
 * screen from the launcher's own intent so it gets the same extras. It then reports on the screen
 * in two ways. collectTexts walks the decor view depth first and gathers each shown TextView's
 * text or hint. The decor view is drawn into an ARGB bitmap of its laid-out size and written out
 * as a PNG.
 */
package com.lanribex.grip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityRegister;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start in its host: Robolectric boots Grip and ActivityLauncher with the replacement
 * server running, follows the launcher to the screen it lands on, prints that screen's visible
 * texts and draws it to target/start.png. Run: mvn -B -q test -Dtest=StartGrip
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGrip extends JobTest {

    @Test
    public void start() throws Exception {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        // This pops the launcher's recorded start. If it is null, the component lookup below
        // throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // A first start has no session yet: the launcher opens the registration screen.
        assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityRegister.class, next).setup().get();
        waitFor(() -> true);

        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Grip started: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The hint label must be among the shown texts (text or hint), so a blank or hidden
        // registration screen fails.
        assertTrue(texts.contains(screen.getString(R.string.register_hint_label)));

        View root = screen.getWindow().getDecorView();
        // setup() has already measured and laid out the decor view. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // mkdirs does nothing when the directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    /**
     * isShown is false when the view or any of its ancestors is not visible, so a hidden group's
     * whole subtree is pruned here.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // TextView.getText does not return null. An empty text falls back to the hint, so an
            // empty input field reports its prompt.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            // A null or empty hint is skipped, so only non-empty strings are collected.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
