/*
 * Launches the app inside a Robolectric test the way a device launch would: it builds MainActivity
 * from a launcher intent and takes it through setup, and it reports the fragment held in the main
 * container. It then walks the window's view tree, printing visible non-empty texts, and finally
 * draws the decor view into a bitmap that is written out as a PNG.
 */
package com.eltano.audiodankifier;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltano.audiodankifier.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app: opens MainActivity as the launcher icon does, prints what
 * it shows and saves a screenshot to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible, which
        // the drawing below needs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // findFragmentById gives null when the container is empty, and the run would then end here
        // with an exception.
        System.out.println("Fragment shown: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);

        // NATIVE graphics mode makes draw produce real pixels; createBitmap throws if the decor
        // view is zero wide or zero high.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist;
        // quality 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so returning here also skips every child.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
