/*
 * Launches the home activity under Robolectric with the companion providers and service
 * registered. It can first load rows from the file named by the start.rows system property. It
 * then renders the whole window into a PNG under target and prints the tree of visible views.
 */
package com.galteria;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galteria.experiments.ViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher under Robolectric with the stand-ins registered (and the rows
 * of -Dstart.rows in their store), writes target/start.png and prints the visible views.
 * Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.register();
        // With the property unset, the empty default skips the row import.
        String rows = System.getProperty("start.rows", "");
        if (!rows.isEmpty()) {
            StandIns.insertRows(new File(rows));
        }
        ViewPagerActivity activity = StandIns.startHome();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which startHome has let layout settle.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/start.png: " + shot.getWidth() + "x" + shot.getHeight());
        print(window, "");
    }

    private static void print(View view, String indent) {
        // A hidden or fully transparent view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException generated) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
