/*
 * Resizes a JPEG or PNG image for the resize API and returns it as a file or as Base64 text.
 * doResize reads parameters from JSON and validates them, then resolves paths through
 * ContentsManager and decodes the bounds. It applies the EXIF orientation, derives a missing
 * dimension from the aspect ratio, decodes with a power-of-two sample size, scales with a matrix
 * and compresses. Failures call image.fail with code 1 for bad parameters or data, 1001 for a
 * missing input file, 1000 for a non-file or non-JPEG/PNG input, and 1002 for write errors.
 * Success fires format, width, height and either path or data.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import capture.CallbackDispatcher;

public final class Image extends ApiExecutor {
	
	/**
	 * The codes are the values accepted in the format parameter and echoed back in the result;
	 * UNSPECIFIED means the format is taken from the input's MIME type.
	 */
	public enum Format {
		UNSPECIFIED(-1),
		JPEG(0),
		PNG(1),
		;
		public final int code;
		
		
		Format(int code) {
			this.code = code;
		}
	}
	
	
	/**
	 * Matched against BitmapFactory's outMimeType, with image/jpg accepted alongside image/jpeg.
	 */
	public static final List<String> JPEG_MIME_TYPES = Arrays.asList(
		"image/jpeg", "image/jpg"
	);
	
	public static final List<String> PNG_MIME_TYPES = Collections.singletonList(
		"image/png"
	);
	
	
	/**
	 * inputPath takes priority over data as the source, and with neither the call fails with code
	 * 1. A width or height of 0 means derive it, and quality defaults to 80. The method returns
	 * true on every path.
	 */
	public static boolean doResize(Image image, String callbackId, JSONObject params) {
		String inputPath;
		String outputPath;
		String inputData;
		int width;
		int height;
		int quality;
		Format format;
		
		try {
			inputPath = JSONUtilities.getOptionalStringOrDefault(params, "inputPath", null).get();
			outputPath = JSONUtilities.getOptionalStringOrDefault(params, "outputPath", null).get();
			inputData = JSONUtilities.getOptionalStringOrDefault(params, "data", null).get();
			width = JSONUtilities.getOptionalIntOrDefault(params, "width", 0).get();
			height = JSONUtilities.getOptionalIntOrDefault(params, "height", 0).get();
			quality = JSONUtilities.getOptionalIntOrDefault(params, "quality", 80).get();
			
			int formatCode = JSONUtilities.getOptionalIntOrDefault(params, "format", Format.UNSPECIFIED.code).get();
			
			switch (formatCode) {
				case -1:
					format = Format.UNSPECIFIED;
					break;
				case 0:
					format = Format.JPEG;
					break;
				case 1:
					format = Format.PNG;
					break;
				default:
					image.fail(callbackId, new ApiError(1, null));
					return true;
			}
		}
		catch (JSONException | NoSuchElementException error) {
			image.fail(callbackId, new ApiError(1, null));
			return true;
		}
		
		// Zero width or height passes here and means derive from the source; quality must lie in 1
		// to 100.
		if (width < 0 || height < 0 || quality <= 0 || 100 < quality) {
			image.fail(callbackId, new ApiError(1, null));
			return true;
		}
		
		ContentsManager contentsManager = ContentsManager.getInstance();
		
		File inputFile = null;
		if (inputPath != null) {
			inputFile = contentsManager.resolveUri(image.context, inputPath, null);
			if (inputFile == null) {
				image.fail(callbackId, new ApiError(1, null));
				return true;
			}
			else if (!inputFile.exists()) {
				image.fail(callbackId, new ApiError(1001, null));
				return true;
			}
			else if (!inputFile.isFile()) {
				image.fail(callbackId, new ApiError(1000, null));
				return true;
			}
		}
		
		File outputFile = null;
		if (outputPath != null) {
			outputFile = contentsManager.resolveUri(image.context, outputPath, null);
			if (outputFile == null) {
				image.fail(callbackId, new ApiError(1, null));
				return true;
			}
		}
		
		if (outputFile != null && outputFile.equals(inputFile)) {
			image.fail(callbackId, new ApiError(1, null));
			return true;
		}
		
		byte[] inputBytes = null;
		if (inputData != null) {
			try {
				// Malformed Base64 throws IllegalArgumentException; inputBytes then stays null,
				// which the check below turns into code 1.
				inputBytes = Base64.decode(inputData, Base64.DEFAULT);
			}
			catch (IllegalArgumentException error) {
				// NOP
			}
			
			if (inputBytes == null) {
				image.fail(callbackId, new ApiError(1, null));
				return true;
			}
		}
		
		Bitmap result;
		try {
			Matrix matrix = new Matrix();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// In this mode the first decode only fills outWidth, outHeight and outMimeType and
			// returns no pixels, so nothing large is allocated yet.
			options.inJustDecodeBounds = true;
			
			Bitmap inputBitmap;
			ExifInterface exif;
			if (inputFile != null) {
				inputBitmap = BitmapFactory.decodeFile(inputFile.getPath(), options);
				exif = new ExifInterface(inputFile);
			}
			else if (inputBytes != null) {
				inputBitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length, options);
				try(ByteArrayInputStream stream = new ByteArrayInputStream(inputBytes)) {
					exif = new ExifInterface(stream);
				}
			}
			else {
				// Reached when neither inputPath nor data was supplied.
				image.fail(callbackId, new ApiError(1, null));
				return true;
			}
			
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			String mimeType = options.outMimeType;
			
			if (Format.UNSPECIFIED == format) {
				if (JPEG_MIME_TYPES.contains(mimeType)) {
					format = Format.JPEG;
				}
				else if (PNG_MIME_TYPES.contains(mimeType)) {
					format = Format.PNG;
				}
				else {
					image.fail(callbackId, new ApiError(1000, null));
					return true;
				}
			}
			
			// EXIF orientation values; 5 to 8 swap width and height
			boolean needRotation = false;
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1.0f, 1.0f);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180.0f);
					break;
					
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1.0f, -1.0f);
					break;
					
				case ExifInterface.ORIENTATION_TRANSPOSE:
					// Transpose and transverse combine a quarter turn with a vertical flip, and
					// the flip is applied after the rotation.
					needRotation = true;
					matrix.postRotate(-90.0f);
					matrix.postScale(1.0f, -1.0f);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_90:
					needRotation = true;
					matrix.postRotate(90.0f);
					break;
					
				case ExifInterface.ORIENTATION_TRANSVERSE:
					needRotation = true;
					matrix.postRotate(90.0f);
					matrix.postScale(1.0f, -1.0f);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					needRotation = true;
					matrix.postRotate(-90.0f);
					break;
			}
			
			// orientedWidth and orientedHeight are the source size once orientation is applied.
			int orientedWidth = needRotation ? originalHeight : originalWidth;
			int orientedHeight = needRotation ? originalWidth : originalHeight;
			
			// Example: a 4000x3000 file with orientation 6 gives orientedWidth=3000,
			// orientedHeight=4000; width 600 alone yields height 800.
			if (0 < width && 0 == height) {
				height = (int) ((float) width * orientedHeight / orientedWidth);
			}
			else if (0 < height && 0 == width) {
				width = (int) ((float) height * orientedWidth / orientedHeight);
			}
			else {
				// When both dimensions are given the aspect ratio is not kept; when neither is
				// given the oriented source size is used unchanged.
				width = 0 < width ? width : orientedWidth;
				height = 0 < height ? height : orientedHeight;
			}
			
			int targetWidth,targetHeight;
			// The target is swapped back into the stored, unrotated frame so it can be compared
			// with the raw pixel size when choosing the sample size.
			if (needRotation){
				targetWidth = height;
				targetHeight = width;
			}
			else{
				targetWidth = width;
				targetHeight = height;
			}
			
			// largest power of two that keeps the decoded image at least as big as the target
			int inSampleSize = 1;
			if (originalHeight > targetHeight || originalWidth > targetWidth) {
				final int halfHeight = originalHeight / 2;
				final int halfWidth = originalWidth / 2;
				
				// Continuing the 4000x3000 example, the target is 800x600 and the halves are 2000
				// and 1500. The test passes at 1 and 2, fails at 4 (375 < 600), and leaves
				// inSampleSize 4, which decodes 1000x750.
				while ((halfHeight / inSampleSize) >= targetHeight && (halfWidth / inSampleSize) >= targetWidth) {
					inSampleSize *= 2;
				}
			}
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			
			Bitmap sampled;
			if (inputFile != null) {
				sampled = BitmapFactory.decodeFile(inputFile.getPath(), options);
			}
			else if (inputBytes != null) {
				sampled = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length, options);
			}
			else {
				sampled = inputBitmap;
			}
			
			// The scale uses the sampled size, which is in the unrotated frame, so its axes are
			// swapped under rotation. For example, 1000x750 decoded gives scaleX 600/750 = 0.8 and
			// scaleY 800/1000 = 0.8.
			float scaleX = (float) width / (needRotation ? options.outHeight : options.outWidth);
			float scaleY = (float) height / (needRotation ? options.outWidth : options.outHeight);
			
			matrix.postScale(scaleX, scaleY);
			// With filter set to true the scaling is smoothed; the matrix sets the output size, so
			// the width and height reported below are the requested ones up to rounding.
			result = Bitmap.createBitmap(sampled, 0, 0, options.outWidth, options.outHeight, matrix, true);
		}
		catch (IllegalArgumentException | IOException error) {
			image.fail(callbackId, new ApiError(1, null));
			return true;
		}
		
		Bitmap.CompressFormat compressFormat;
		// format can no longer be UNSPECIFIED at this point, so the default only ever serves PNG.
		switch (format) {
			case JPEG:
				compressFormat = Bitmap.CompressFormat.JPEG;
				break;
			case PNG:
			default:
				compressFormat = Bitmap.CompressFormat.PNG;
				break;
		}
		
		HashMap<String, Object> resultMap = new HashMap<>();
		// Exactly one sink is opened: a FileOutputStream when an output path resolved, otherwise a
		// byte buffer behind a NO_WRAP Base64 encoder. try-with-resources skips the null
		// resources.
		try(
			ByteArrayOutputStream outputStream = null != outputFile ? null : new ByteArrayOutputStream();
			Base64OutputStream encoder = null != outputStream ? new Base64OutputStream(outputStream, Base64.NO_WRAP) : null;
			FileOutputStream fileOutput = null != outputFile ? new FileOutputStream(outputFile) : null;
		) {
			// closing the encoder writes the final Base64 block
			try(OutputStream out = null == fileOutput ? encoder : fileOutput) {
				// Bitmap.compress ignores quality for PNG, so quality only affects JPEG output.
				result.compress(compressFormat, quality, out);
				out.flush();
			}
			
			resultMap.put("format", format.code);
			resultMap.put("width", result.getWidth());
			resultMap.put("height", result.getHeight());
			if (outputPath != null) {
				resultMap.put("path", outputPath);
			}
			else if (outputStream != null) {
				// The buffer is read only after the inner block has closed the encoder, so it
				// holds the complete Base64 text.
				resultMap.put("data", new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
			}
		} catch (IOException error) {
			image.fail(callbackId, new ApiError(1002, null));
			return true;
		}
		finally {
			// The scaled bitmap is recycled whether writing succeeded or failed, so result must
			// not be used after this block.
			result.recycle();
		}
		
		image.fireEvent(callbackId, resultMap);
		return true;
	}
	
	public Image(Context context) {
		super(context);
		registerObjectMethod("resize", new CallbackDispatcher(this));
	}
}
