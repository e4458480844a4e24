/*
 * Exercises the image API's resize. A picture with a known colour layout is written as a JPEG with
 * an EXIF orientation and resized through the page. The written PNG is then decoded to check its
 * size and where each colour ended up. A second test sends argument sets that must fail and checks
 * their error codes.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resize, EXIF-aware. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    @Test
    public void resizeTurnsByTheExifOrientationScalesAndWritesTheFile() throws Exception {
        PageSession page = PageSession.start();
        // 40x20, left half red, right half blue, stored transposed (orientation 5).
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Red for x below 20 and blue otherwise, so any turn of the picture shows as which half
        // holds which colour.
        for (int x = 0; x < 40; ++x) {
            for (int y = 0; y < 20; ++y) {
                picture.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        File input = new File(page.activity.getCacheDir(), "in.jpg");
        try (FileOutputStream out = new FileOutputStream(input)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is set after compressing because Bitmap.compress writes no
        // orientation; saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(input);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "5");
        exif.saveAttributes();

        page.initApi("image", "i1", "{}");
        page.invokeApi("i1", "resize", "t1", "{\"inputPath\": \"file:///cache/in.jpg\", \"outputPath\": \"file:///cache/out.png\", \"width\": 10, \"format\": 1}");
        JSONObject result = page.success("t1").getJSONObject(0);
        assertEquals(10, result.getInt("width"));
        assertEquals(20, result.getInt("height"));
        assertEquals("file:///cache/out.png", result.getString("path"));

        // Transposed back: the left half of the stored picture is now the top half.
        Bitmap written = BitmapFactory.decodeFile(new File(page.activity.getCacheDir(), "out.png").getPath());
        assertEquals(10, written.getWidth());
        assertEquals(20, written.getHeight());
        // The sample points sit well inside the top and bottom halves of the 10x20 result, away
        // from the boundary at y 10, where JPEG blurring mixes the colours.
        assertEquals(Color.RED, nearest(written.getPixel(5, 3)));
        assertEquals(Color.BLUE, nearest(written.getPixel(5, 16)));
    }

    /**
     * JPEG compression shifts exact colours, so a pixel is judged only by whether red or blue
     * dominates.
     */
    private static int nearest(int color) {
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    @Test
    public void resizeAnswersErrorsForBadArgumentsAndMissingInput() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("image", "i2", "{}");
        // An empty argument object and data with quality 0 both answer error 1; a missing input
        // file answers 1001.
        page.invokeApi("i2", "resize", "t1", "{}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("i2", "resize", "t2", "{\"data\": \"AAAA\", \"quality\": 0}");
        assertEquals(1, page.error("t2"));
        page.invokeApi("i2", "resize", "t3", "{\"inputPath\": \"file:///cache/none.jpg\"}");
        assertEquals(1001, page.error("t3"));
        // The file exists, so t4 does not get the missing-input answer 1001; with the output path
        // equal to the input, it answers 1.
        new File(page.activity.getCacheDir(), "x.jpg").createNewFile();
        page.invokeApi("i2", "resize", "t4", "{\"inputPath\": \"file:///cache/x.jpg\", \"outputPath\": \"file:///cache/x.jpg\"}");
        assertEquals(1, page.error("t4"));
    }
}
