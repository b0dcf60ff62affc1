/*
 * Checks that each attach option of a chat ends as a stored message of the right type, and that
 * tapping its row opens the matching viewer. chat() sets up contacts, puts Gallery in place of the
 * media store and opens the chat; attach() taps the menu and the option and returns the intent the
 * app started, answer() hands a RESULT_OK back to the chat, and messages() and last() read what
 * was stored under Message/ plus the chat's groupId. Gallery's static map and thumbnail are shared
 * by every call in the JVM, so media uris get increasing ids across tests.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media: photos (camera, gallery), drawings, videos (camera, gallery, 10 MB limit), locations. */
public class MediaTest extends ChatTestBase {

    @Test
    public void photoFromTheCameraIsSentAndOpens() throws Exception {
        ConversationActivity chat = chat();
        device(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent camera = attach(chat, R.id.take_photo);
        // The app chose where the camera should write; a 40x30 JPEG is written at that path before
        // the result comes back.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()));
        // With EXTRA_OUTPUT the capture result carries no data, so the answer is null and the app
        // has to find the photo at the path it named.
        answer(chat, camera, null);
        Map<String, Object> picture = last(chat);
        assertEquals("picture", picture.get("type"));
        assertTrue(((String) picture.get("picture")).startsWith("http://127.0.0.1:1337/parse/files/"));
        // 40 is the width jpeg() gives every picture; the stored number comes back as a Long.
        assertEquals(40L, picture.get("picture_width"));
        tap(chat, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.image_container).getVisibility());
    }

    @Test
    public void galleryPhotoAndDrawingAreSentAsPictures() throws Exception {
        ConversationActivity chat = chat();
        Intent pick = attach(chat, R.id.select_photo);
        assertEquals("image/*", pick.getType());
        File picked = jpeg(File.createTempFile("gallery", ".jpg"));
        byte[] original = Files.readAllBytes(picked.toPath());
        // Gallery.add maps the file to an Images uri that the app resolves back to the file's path
        // through Gallery.query.
        answer(chat, pick, new Intent().setData(Gallery.add(picked, false)));
        assertEquals("picture", last(chat).get("type"));
        assertArrayEquals("the picked photo stays as it was", original, Files.readAllBytes(picked.toPath()));

        Intent draw = attach(chat, R.id.make_draw);
        FingerPrintActivity canvas = open(FingerPrintActivity.class, draw);
        View board = canvas.findViewById(android.R.id.content);
        // Touch x is 10 + 20 * action: DOWN (0) at 10, MOVE (2) at 50, UP (1) at 30, all at y 30,
        // so a stroke exists before Done is pressed.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 20 * action, 30, 0));
        shadowOf(canvas).clickMenuItem(FingerPrintActivity.MENU_DONE);
        assertTrue(canvas.isFinishing());
        answer(chat, draw, shadowOf(canvas).getResultIntent());
        // Two messages: the gallery photo and the drawing.
        assertEquals(2, messages(chat).size());
        assertEquals("picture", last(chat).get("type"));
    }

    @Test
    public void videosAreSentUpToTenMegabytes() throws Exception {
        ConversationActivity chat = chat();
        device(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent camera = attach(chat, R.id.take_video);
        Uri captured = Gallery.add(video(1000), true);
        // The player reports 4000 ms for this uri; the message stores 4, so the duration is kept
        // in seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(captured.toString()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        answer(chat, camera, new Intent().setData(captured));
        Map<String, Object> video = last(chat);
        assertEquals("video", video.get("type"));
        assertEquals(4L, video.get("video_duration"));
        assertTrue(((String) video.get("video")).startsWith("http://127.0.0.1:1337/parse/files/"));
        tap(chat, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.video_container).getVisibility());

        Intent pick = attach(chat, R.id.select_video);
        assertEquals("video/*", pick.getType());
        // 10485760 is 10 * 1024 * 1024: one byte under is sent, while exactly that size is refused
        // with a toast and no message, so the limit is strict.
        answer(chat, pick, new Intent().setData(Gallery.add(video(10485760 - 1), true)));
        assertEquals(2, messages(chat).size());
        answer(chat, attach(chat, R.id.select_video), new Intent().setData(Gallery.add(video(10485760), true)));
        assertEquals("El video es demasiado grande", ShadowToast.getTextOfLatestToast());
        assertEquals(2, messages(chat).size());

        // A captured video whose thumbnail file is missing goes without one
        Uri bare = Gallery.add(video(1000), true);
        // Gallery.add made a fresh thumbnail for this video; deleting it makes the thumbnail query
        // return a path with no file behind it.
        Gallery.thumbnail.delete();
        answer(chat, attach(chat, R.id.take_video), new Intent().setData(bare));
        assertEquals(3, messages(chat).size());
        assertEquals("", last(chat).get("thumbnail"));
    }

    @Test
    public void placePickedIsSentAsALocationAndOpensTheMap() throws Exception {
        ConversationActivity chat = chat();
        Intent picker = attach(chat, R.id.select_place);
        // The extras are doubles; the message stores them as strings, and the map intent puts them
        // into a geo query.
        answer(chat, picker, new Intent().putExtra("latitude", 19.4326).putExtra("longitude", -99.1332));
        Map<String, Object> location = last(chat);
        assertEquals("location", location.get("type"));
        assertEquals("19.4326", location.get("latitude"));
        assertEquals("-99.1332", location.get("longitude"));
        tap(chat, 0);
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=19.4326,-99.1332 (SpeakOn Location)", map.getData().toString());
    }

    private ConversationActivity chat() throws Exception {
        contacts("EN", "EN");
        // Registers Gallery for the media store authority so the app's queries on media content
        // uris reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return startChat(openApp(alice));
    }

    /** The device has a camera app for the action. */
    private void device(String action) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Gives the action a resolvable activity on the shadow package manager; nothing runs it,
        // since started intents are only recorded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    /** Opens the attach menu, taps the option and returns the intent it started. */
    private static Intent attach(ConversationActivity chat, int option) {
        chat.findViewById(R.id.files_opt).performClick();
        chat.findViewById(option).performClick();
        // Pops the started intent, so each call sees only what this click started, or null if it
        // started nothing.
        return shadowOf(chat).getNextStartedActivity();
    }

    private static void answer(Activity activity, Intent request, Intent result) throws Exception {
        // Delivers the result to onActivityResult as if the requested app had returned; idling
        // runs what the app posts afterwards.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    private static void tap(ConversationActivity chat, int position) {
        ListView list = chat.conversationFragment.getListView();
        // Idles so the list has its rows before the one at position is fetched and clicked.
        ShadowLooper.idleMainLooper();
        list.performItemClick(row(list, position), position, position);
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File video(long size) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives a file of exactly size bytes without writing them, which is all the
            // size checks need.
            out.setLength(size);
        }
        return file;
    }

    private List<Map<String, Object>> messages(ConversationActivity chat) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object message : node("Message/" + chat.groupId).values())
            list.add((Map<String, Object>) message);
        return list;
    }

    private Map<String, Object> last(ConversationActivity chat) throws Exception {
        List<Map<String, Object>> list = messages(chat);
        // Takes the final entry in the order node()'s values iterate; a chat with no messages
        // makes get(-1) throw.
        return list.get(list.size() - 1);
    }

    /** The device's media store: pictures and videos the tests made, and a thumbnail for each video. */
    public static class Gallery extends ReadOnlyProvider {
        /**
         * Static, so the provider instance the app queries and the tests share one map; nothing
         * here clears it, so ids keep growing across tests.
         */
        static final Map<Uri, File> files = new HashMap<>();
        /**
         * Holds only the latest video's thumbnail; every thumbnail query returns this one path.
         */
        static File thumbnail;

        static Uri add(File file, boolean video) throws Exception {
            // The id is the map size plus one, shared by images and videos: the first file added
            // gets 1, the next 2.
            Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() + 1);
            files.put(uri, file);
            if (video) {
                thumbnail = jpeg(File.createTempFile("thumb", ".jpg"));
                // Read as a plain stream: closing a ParcelFileDescriptor's stream needs java.io opened on this JVM
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
            }
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds one value, and MatrixCursor rejects rows whose length differs from
            // the projection, so callers must ask for a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI))
                cursor.addRow(new Object[]{thumbnail.getPath()});
            else if (files.containsKey(uri))
                cursor.addRow(new Object[]{MediaStore.MediaColumns._ID.equals(projection[0]) ? ContentUris.parseId(uri) : files.get(uri).getPath()});
            return cursor;
        }
    }
}
