/*
 * Drives the main screen through Robolectric as a user would, checking its toolbar, track list,
 * control bar, menus and long-press dialog. Before each test, real AudioService and
 * AudioCacheService instances are created and their binders registered, so the activity binds to
 * them when opened. Most tests open the screen through open(), which runs the full lifecycle and
 * drains the main looper. They then click rows or menu items and read back what the screen
 * started, showed or toasted. The shared controller lets a test tear down, reopen or recreate the
 * same activity.
 */
package com.rennono.PigeonSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, driven as a user would: its toolbar, list, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application that the registered binders, the resources and the files directory all come
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // held here: the binders keep only weak references to the services
    private Service audio;
    private Service cache;
    /**
     * Kept so a test can pause, stop, destroy or recreate the activity it opened.
     */
    private ActivityController<Audio73914> controller;
    private String[] titles;

    // the screen binds to the real services
    @Before
    public void bindServices() {
        // The binder is registered for this exact intent, so its action and class must match the
        // intent the screen binds with, or the bind finds nothing.
        audio = serve(AudioService.class, new Intent("com.example.PigeonSounds.audio.action.START", null, app,
                AudioService.class));
        cache = serve(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // Expected row texts, read from the same resource array the list is expected to show, in
        // order.
        titles = app.getResources().getStringArray(R.array.Audio73914_track_titles);
    }

    /**
     * Creates the service and registers the binder from its onBind, so a bindService call with a
     * matching intent is answered with that binder.
     */
    private Service serve(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    /**
     * setup() runs create through resume and visible; idling the main looper then runs posted work
     * such as service-connection callbacks before anything is checked.
     */
    private Audio73914 open() {
        controller = Robolectric.buildActivity(Audio73914.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns null for a position the layout manager has not laid out; the tests only use
     * positions 0 to 2.
     */
    private static View row(Audio73914 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Consumes the next started activity, so each call checks one share; it throws if nothing was
     * started.
     */
    private static String sentText(Audio73914 activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleListAndControlsInToolbarColours() {
        // colours the layout and theme do not give the controls: only the swatch can carry them
        int background = 0xFF336699;
        int titleColor = 0xFFFFCC00;
        // Only create() runs here, so the toolbar colours can be set before start, postCreate and
        // resume run.
        controller = Robolectric.buildActivity(Audio73914.class).create();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        toolbar.setBackground(new ColorDrawable(background));
        toolbar.setTitleTextColor(titleColor);
        Audio73914 activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the full lifecycle, the toolbar carries the activity title and the list has one
        // row per title.
        assertEquals(app.getString(R.string.Audio73914_activity_title), toolbar.getTitle().toString());
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(activity, 0)).getText().toString());
        // At open, only the first row is marked as current.
        assertTrue(row(activity, 0).isActivated());
        assertFalse(row(activity, 1).isActivated());

        // The control bar takes the toolbar's background colour, and the play icon is tinted with
        // the title colour through SRC_IN, which keeps the icon's shape and replaces its colours.
        assertEquals(background, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(titleColor, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void shareSendsCurrentSoundOrScreenName() throws Exception {
        Audio73914 activity = open();
        // Tapping row 1 makes it current, so the share text is listening_to formatted with
        // titles[1].
        row(activity, 1).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[1]), sentText(activity));

        // with a saved playlist still loading there is no sound: the screen's name goes out
        controller.pause().stop().destroy();
        // An empty saved-playlist file is written after the old activity is destroyed, so the next
        // open finds it while loading.
        new FileOutputStream(new File(app.getFilesDir(), Playlist.SAVED_PLAYLIST_FILE)).close();
        activity = open();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.Audio73914_activity_title)),
                sentText(activity));
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        // Nothing has been played, so the toast reports no current track instead of scrolling.
        shadowOf(open()).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idling lets the long-press dialog show before the latest dialog's list adapter is read.
     */
    private static ListAdapter longPress(Audio73914 activity, int position) {
        row(activity, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
    }

    @Test
    public void contextMenuOffersSoundsAndSharesRow() {
        Audio73914 activity = open();
        ListAdapter items = longPress(activity, 2);
        // Resource names in their expected menu order; each is resolved by name through
        // getIdentifier and compared with the label at the same index.
        String[] expected = {"audio_context_menu_track_info", "audio_context_menu_ringtone",
                "audio_context_menu_notification_sound", "audio_context_menu_alarm_sound", "audio_context_menu_share"};
        assertEquals(expected.length, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            int id = app.getResources().getIdentifier(expected[i], "string", app.getPackageName());
            assertEquals(app.getString(id), items.getItem(i).toString());
        }
        // Index 4 is the share entry, which sends the long-pressed row's title, titles[2], rather
        // than that of the current row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(app.getString(R.string.listening_to, titles[2]), sentText(activity));

        // no telephony, no ringtone
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        items = longPress(activity, 0);
        // With no phone type, the ringtone entry is dropped, so the list has four items and the
        // notification-sound entry moves up to index 1.
        assertEquals(expected.length - 1, items.getCount());
        assertEquals(app.getString(R.string.audio_context_menu_notification_sound), items.getItem(1).toString());
    }

    @Test
    public void refreshShowsProgressUntilListComesBackExpanded() throws Exception {
        // An empty saved playlist is present at open, so the list is still loading when refresh is
        // clicked.
        new FileOutputStream(new File(app.getFilesDir(), Playlist.SAVED_PLAYLIST_FILE)).close();
        Audio73914 activity = open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While refreshing, the refresh item's action view is expanded and visible; this is the
        // progress indicator.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView().isShown());

        Intent expand;
        // Skips other started services until the expand request appears; getNextStartedService
        // returns null once the queue is empty, which would then throw.
        do {
            expand = shadowOf(app).getNextStartedService();
        } while (!"com.example.PigeonSounds.Audio73914.PlaylistManager.action.EXPAND".equals(expand.getAction()));
        // Runs the expand request synchronously on a fresh PlaylistManager; the following idle
        // delivers its result to the screen.
        Robolectric.buildService(Audio73914_PlaylistManager.class).create().get().onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
        // The refresh view collapses again and row 2 now shows its title, so the list came back
        // filled.
        assertEquals(titles[2], ((TextView) row(activity, 2)).getText().toString());
    }

    @Test
    public void keepsStateAcrossRotation() {
        Audio73914 activity = open();
        row(activity, 2).performClick();
        // recreate() tears the activity down and builds a new one, as on rotation;
        // controller.get() then returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // Row 2 is still the selected row after recreation, and row 0 has not fallen back to being
        // selected.
        assertTrue(row(activity, 2).isActivated());
        assertFalse(row(activity, 0).isActivated());
    }
}
