/*
 * Checks under Robolectric that the launcher activity named in the manifest comes up with its
 * toolbar, sound list and player controls visible. The two services the screen binds are built by
 * hand and registered with the shadow application, so bindService returns their binders. The
 * activity then goes through setup, and the main looper is drained before anything is drawn or
 * checked.
 */
package com.rennono.PigeonSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would: the manifest's launcher activity, settled. With
 * -Drobolectric.graphicsMode=NATIVE its whole window is drawn into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLaunchTest {

    // the binders hold only weak references to their services
    private final List<Service> services = new ArrayList<>();

    // Robolectric creates no service on bindService: serve the two the screen binds, by its intents
    private void serve(Context context, Class<? extends Service> type, String action) {
        // create() runs onCreate first, so onBind below is called on a fully set-up service.
        Service service = Robolectric.buildService(type).create().get();
        services.add(service);
        // This intent has to match the one the screen binds with; the cache service is bound with
        // no action, hence null for it.
        Intent intent = new Intent(action, null, context, type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, type), service.onBind(intent));
    }

    @Test
    public void launcherActivityStartsAndDraws() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        serve(context, AudioService.class, "com.example.PigeonSounds.audio.action.START");
        serve(context, AudioCacheService.class, null);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the check follows whichever activity the
        // manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Draining the main looper runs the work posted during setup, such as service connection
        // callbacks, before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size; at the config's 360x640 dp and xhdpi
            // (2x) that is 720x1280 pixels.
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                // PNG ignores the quality argument; compress returns false if it could not write
                // the image.
                assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.Audio73914_activity_title), toolbar.getTitle().toString());
        assertTrue(toolbar.isShown());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The count comes from the adapter, while the child count shows that rows were actually
        // laid out.
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertTrue(list.getChildCount() > 0);
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
