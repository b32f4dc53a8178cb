/*
 * Opens each launcher activity of this package against the stub content server and prints what it
 * shows. Each screen goes through its full start-up, and AppHost drains the services and tasks it
 * starts. The test then waits for the artwork, flattens the rows and the player controls into
 * text, and takes the screen down before the next one.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The app's start (README: mvn -Pstart test): starts each launcher screen of the manifest as Android
 * does, lets the services it starts run, and prints its title, its list rows and its player controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
        AppHost.install();
        Context context = RuntimeEnvironment.getApplication();
        // This is the intent a home-screen icon sends, limited to this package so that other apps'
        // launchers are skipped.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            Intent intent = new Intent(main).setClassName(context, info.activityInfo.name);
            ActivityController<Activity> controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(info.activityInfo.name), intent).setup();
            AppHost.run();
            // The extra second of main-looper time lets delayed posts fire, and run then drains
            // whatever they started.
            AppHost.runFor(1000);
            Activity activity = controller.get();
            System.out.println("== " + info.activityInfo.name + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Robolectric does no layout pass on its own. Without this the RecyclerView has no
            // child rows to print.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            // Row artwork arrives from Glide's own threads.
            for (int wait = 0; wait < 20; wait++) {
                Thread.sleep(100);
                AppHost.run();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
            }
            View controls = activity.findViewById(R.id.music_controls);
            if (controls == null) {
                System.out.println("  controls: none");
            } else {
                System.out.println("  controls: " + texts(controls)
                        + " play " + state(activity, R.id.play) + ", pause " + state(activity, R.id.pause)
                        + ", stop " + state(activity, R.id.stop));
            }
            // The teardown's own work is drained, so that it has run before the next launcher
            // screen is built.
            controller.pause().stop().destroy();
            AppHost.run();
        }
        server.stop();
    }

    private static String state(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Gives "shown" or "hidden", with " disabled" added when the view is disabled, and "none"
        // when the id is absent.
        return view == null ? "none" : (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + (view.isEnabled() ? "" : " disabled");
    }

    /**
     * Walks the tree depth-first. A TextView gives its text even when hidden, because that check
     * comes first. A visible AspectRatioImageView with a drawable gives "[artwork]", and a visible
     * group joins its children's results.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        if (view instanceof AspectRatioImageView && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() != null) {
            return "[artwork]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
