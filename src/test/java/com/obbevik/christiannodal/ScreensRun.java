/*
 * Renders every launcher screen in a real graphics mode, writes each one as a PNG under
 * target/screens and prints its title and track list. The manifest's launcher query decides which
 * screens are opened, each built with the launcher's intent after the audio service starts. Host
 * runs between building a screen and drawing it, so the picture and the printed list show the
 * state once the started work finishes.
 */
package com.obbevik.christiannodal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's run command: opens every launcher screen of the manifest as the launcher does, saves a
 * picture of it to target/screens/NAME.png and prints its title and track titles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensRun {

    @Test
    public void openLauncherScreens() throws Exception {
        Host host = new Host();
        host.service(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        File folder = new File("target/screens");
        // mkdirs leaves an existing folder alone, so repeated runs overwrite the previous
        // pictures.
        folder.mkdirs();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // A fresh copy of the launcher intent per screen, aimed at that activity, as the
            // launcher would send it.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.run();
            View screen = activity.getWindow().getDecorView();
            // setup has laid out the decor view, so its width and height are nonzero; the NATIVE
            // graphics mode makes draw produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The file and printed name are the activity's simple class name, such as Audio626287.
            String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
            try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + ": " + activity.getTitle());
            TrackListAdapter tracks = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // Screens without a track adapter get null here and print only their title.
            for (int i = 0; tracks != null && i < tracks.getItemCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + tracks.getItemAt(i).title);
            }
            // Drains pending main-looper work before the next screen opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
