/*
 * Checks that the long-press menu's ringtone, notification and alarm items lead SetRingtoneService
 * to copy the sound to public storage, insert a MediaStore row with the matching flag, and make
 * that row the default of its type. It also checks that the screen shows a toast, asks for a
 * permission, or starts nothing when a request cannot be met. setUp mounts storage, removes the
 * media provider so the resolver just records inserts, grants both permissions and makes the
 * services bindable. Each test opens the screen and picks an item with choose; runService then
 * runs the started service synchronously, and lastInsert and assertDefault read what it inserted.
 */
package com.rennono.PigeonSounds;

import static android.app.AppOpsManager.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.os.Process;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The context menu's ringtone, notification and alarm items, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The tests grant or deny this permission, and the storage test expects it to be the only
     * permission requested.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * SET and ERROR are the two broadcasts runService listens for; it returns whichever arrived
     * last, or null if neither did.
     */
    private static final String SET = "com.example.PigeonSounds.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.example.PigeonSounds.SetRingtoneService.ERROR";
    // the long-press menu's item of each group
    private static final int[] ITEMS = {0, R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private Application app;
    private Audio73914 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted by default; the toast test unmounts it only around the alarm case.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // API 28's MediaStore takes DATA; Robolectric's fake media provider is the scoped one
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(STORAGE);
        // Write-settings access is allowed by default, so setting a default goes straight through
        // unless a test revokes it.
        writeSettings(MODE_ALLOWED);
        for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
            // AudioService is bound under its START action and the cache service under none, each
            // intent matching what the activity binds with.
            Intent intent = new Intent(type == AudioService.class ? "com.example.PigeonSounds.audio.action.START" : null);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setClass(app, type),
                    new ComponentName(app, type), Robolectric.buildService(type).create().get().onBind(intent));
        }
    }

    /** Opens the screen on the sounds of the resource arrays. */
    private void open() {
        // Idling lets the screen finish loading, and clearing started services drops what it
        // started on creation, so getNextStartedService later sees only what a menu item starts.
        activity = Robolectric.buildActivity(Audio73914.class).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void eachItemMakesItsSoundTheDefaultOfItsType() throws Exception {
        // Both arrays are indexed by group minus one: ringtone, then notification, then alarm.
        String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        String[] files = app.getResources().getStringArray(R.array.Audio73914_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio73914_track_titles);
        open();
        for (int i = 0; i < 3; i++) {
            // Sound i is set through group i + 1, so sound 0 becomes the ringtone, sound 1 the
            // notification sound and sound 2 the alarm.
            choose(i + 1, i);
            assertEquals(SET, runService());
            var values = lastInsert();
            // The copy's path is read from the DATA column of the inserted row.
            File copy = new File(values.getAsString(DATA));
            assertEquals(new File(getExternalStoragePublicDirectory(dirs[i]), files[i]), copy);
            try (InputStream in = app.getAssets().open("Audio73914/" + files[i])) {
                // The copy must match the asset byte for byte.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            assertEquals(titles[i], values.getAsString(TITLE));
            assertEquals("audio/x-wav", values.getAsString(MIME_TYPE));
            for (int f = 0; f < 3; f++) {
                // Exactly one of the three flags is true, the one matching the chosen item.
                assertEquals(f == i, values.getAsBoolean(flags[f]));
            }
            // RingtoneManager's types are TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4,
            // so the alarm at i = 2 maps to 4, not 3.
            assertDefault(i == 2 ? 4 : i + 1);
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogAsksAndTheRequestResumes() {
        // With the op errored the app lacks write-settings access, so the notification item shows
        // the request dialog instead of starting the service.
        writeSettings(MODE_ERRORED);
        open();
        choose(2, 1);
        assertNull(shadowOf(app).getNextStartedService());
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the system's write-settings screen for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result returns, so the resumed request can go through.
        writeSettings(MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(SET, runService());
        // The resumed request is for the sound first chosen, the one at position 1.
        assertEquals("Call", lastInsert().getAsString(TITLE));
        assertDefault(2);
    }

    @Test
    public void storagePermissionIsAskedForThenResumesOrIsDropped() {
        // With storage denied, the alarm item asks for the permission before starting anything.
        shadowOf(app).denyPermissions(STORAGE);
        open();
        // A denial drops the request, which the second pass proves by again finding no started
        // service before it answers; the grant then resumes the request.
        for (int result : new int[]{PERMISSION_DENIED, PERMISSION_GRANTED}) {
            choose(3, 2);
            assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertNull(shadowOf(app).getNextStartedService());
            // the answer comes back as the system's permission screen returns it
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            idle();
        }
        // Only the granted request started the service, and nothing is left queued after it.
        assertEquals(SET, runService());
        assertNull(shadowOf(app).getNextStartedService());
        assertDefault(4);
    }

    @Test
    public void liveStreamNoTelephonyAndUnmountedStorageToastAndSetNothing() {
        // Position 0 is a sound file and position 1 is a live stream; the URIs also serve as
        // titles.
        open(new String[] {"coo.wav", "http://127.0.0.1:1/;stream"}, "file", "live");
        var telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // the menu offers no ringtone without telephony: it is lost while the menu is open
        var menu = menu(0);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the ringtone item toasts and starts nothing, while the notification
        // item below still starts the service.
        click(menu, 1);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        choose(2, 0);
        // getNextStartedService takes the started intent off the queue, so the later null checks
        // see nothing left over.
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        // With storage unmounted, the alarm item toasts with a message naming the sound type.
        assertNothingSet(3, 0, app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

        // A live stream cannot become the ringtone; only the toast results.
        assertNothingSet(1, 1, app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)));
        // None of the three defaults was set by anything in this test.
        for (int type : new int[]{1, 2, 4}) {
            assertNull(getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void fileItemIsCopiedFromItsFileAndAMissingSoundIsAnError() throws Exception {
        // A three-byte file in the app's own directory sits at position 0, and a file that does
        // not exist sits at position 1.
        File sound = new File(app.getFilesDir(), "saved.wav");
        Files.write(sound.toPath(), new byte[]{1, 2, 3});
        open(new String[] {sound.getPath(), "missing.wav"}, "file", "file");
        // The missing file makes the service broadcast ERROR and leaves the ringtone unset.
        choose(1, 1);
        assertEquals(ERROR, runService());
        assertNull(getActualDefaultRingtoneUri(app, 1));
        // The existing file is copied from its path, not from the assets.
        choose(1, 0);
        assertEquals(SET, runService());
        File copy = new File(lastInsert().getAsString(DATA));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    /** The default of the type is the row that the service inserted last. */
    private void assertDefault(int type) {
        // without a provider, Robolectric's resolver numbers the inserted rows 1, 2, 3...
        int row = shadowOf(app.getContentResolver()).getInsertStatements().size();
        // The expected default is the external audio content URI with that row number as its id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row),
                getActualDefaultRingtoneUri(app, type));
    }

    /**
     * Picks the item, then checks the toast text and that no service was started.
     */
    private void assertNothingSet(int group, int position, String toast) {
        choose(group, position);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this process's uid and package: MODE_ALLOWED grants
        // it, MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses the row and clicks the menu's item of the group. */
    private void choose(int group, int position) {
        // group indexes ITEMS: 1 ringtone, 2 notification, 3 alarm; index 0 is never used.
        click(menu(position), group);
    }

    private AlertDialog menu(int position) {
        // The long press opens the row's context menu; idling lets it show before the newest
        // dialog is read.
        activity.trackList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog menu, int group) {
        ListAdapter items = menu.getListView().getAdapter();
        int item = 0;
        // Items are matched by their text, because the menu's items can vary; the loop stops only
        // at a match.
        while (!app.getString(ITEMS[group]).equals(items.getItem(item).toString())) {
            item++;
        }
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    /** Opens the screen on a list of the given sounds, titled by their URIs, saved by the playlist manager. */
    private void open(String[] uris, String... types) {
        // The URIs double as titles.
        activity = SavedPlaylistScreen.open(uris, uris, types).get();
    }

    /** Runs the service the activity started; returns the action it broadcast. */
    private String runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // A one-element array lets the anonymous receiver hand back the action it saw.
        String[] action = new String[1];
        var receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                action[0] = broadcast.getAction();
            }
        };
        // The receiver is registered before the service runs and unregistered after, so each call
        // sees only its own broadcast.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        var broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // The service is built with the started intent and handled synchronously on the test
        // thread; idling then delivers its local broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        broadcasts.unregisterReceiver(receiver);
        return action[0];
    }

    private ContentValues lastInsert() {
        var all = shadowOf(app.getContentResolver()).getInsertStatements();
        // The most recent insert is the row written by the last service run.
        return all.get(all.size() - 1).getContentValues();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
