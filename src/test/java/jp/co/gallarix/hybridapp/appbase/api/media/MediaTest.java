/*
 * Tests the media API against FakeMediaStore registered as the media provider. pickup opens a
 * document picker and answers the picked URI's type, bytes and image size. savePhoto's bytes are
 * checked in a store row and its file. Cancelled or bad calls answer error codes.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pick documents, save a photo to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * A 6x4 PNG, so the width and height in the pickup answer can be checked against known
     * numbers.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pickupAnswersThePickedDocumentsDataAndSize() throws Exception {
        PageSession page = PageSession.start();
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // The fake store gives the picked URI id 0, and its bytes are written to the file openFile
        // will open for it.
        Uri picked = media.insert(Uri.parse("content://media/picked"), values);
        byte[] bytes = png();
        Files.write(media.file(picked).toPath(), bytes);

        page.initApi("media", "m1", "{}");
        // With requestAsData set, the answer carries the file as Base64 in data; the picker is
        // started with ACTION_OPEN_DOCUMENT and the given type.
        page.invokeApi("m1", "pickup", "t1", "{\"mimeType\": \"image/*\", \"requestAsData\": true}");
        Intent open = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        // The picked URI comes back as the data of the picker's result.
        shadowOf(page.activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject item = page.success("t1").getJSONArray(0).getJSONObject(0);
        assertEquals("image/png", item.getString("mimeType"));
        assertArrayEquals(bytes, Base64.decode(item.getString("data"), Base64.DEFAULT));
        assertEquals(6, item.getInt("width"));
        assertEquals(4, item.getInt("height"));
    }

    @Test
    public void savePhotoInsertsIntoTheMediaStore() throws Exception {
        PageSession page = PageSession.start();
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        byte[] bytes = png();

        page.initApi("media", "m2", "{}");
        // NO_WRAP keeps the Base64 on one line, since a raw line break is not allowed inside a
        // JSON string.
        page.invokeApi("m2", "savePhoto", "t1", "{\"data\": \"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}");
        // Success is answered with no arguments.
        assertEquals(0, page.success("t1").length());
        // The row written by savePhoto has the PNG type and IS_PENDING 0 once the call has
        // answered.
        assertEquals("image/png", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(0, (int) media.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The first insert into the fake store gets id 0, and the fake names files only by the
        // last segment, so this URI finds the saved file.
        Uri saved = Uri.parse("content://media/external_primary/images/media/0");
        assertArrayEquals(bytes, Files.readAllBytes(media.file(saved).toPath()));
    }

    @Test
    public void cancelledPickAndBadSavesAnswerErrors() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("media", "m3", "{}");
        // A number for multipleChoice answers 1, and a cancelled picker answers 1000.
        page.invokeApi("m3", "pickup", "t1", "{\"multipleChoice\": 1}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("m3", "pickup", "t2", "{}");
        Intent open = shadowOf(page.activity).getNextStartedActivity();
        shadowOf(page.activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(1000, page.error("t2"));

        // savePhoto answers 1 with neither data nor path, 1002 for a path to a missing file and
        // 1001 for the data given in t5.
        page.invokeApi("m3", "savePhoto", "t3", "{}");
        assertEquals(1, page.error("t3"));
        page.invokeApi("m3", "savePhoto", "t4", "{\"path\": \"file:///cache/none.png\"}");
        assertEquals(1002, page.error("t4"));
        page.invokeApi("m3", "savePhoto", "t5", "{\"data\": \"AAAA\"}");
        assertEquals(1001, page.error("t5"));
    }
}
