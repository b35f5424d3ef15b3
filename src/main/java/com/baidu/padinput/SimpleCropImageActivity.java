/*
 * Lets the user crop a bitmap, then returns or stores the result. onCreate accepts only intents
 * carrying the expected "key" value and reads the crop options from extras. It takes the bitmap
 * from the "data" extra or decodes it from the intent URI, querying the media store for non-file
 * schemes. startProcessing shows it in the crop view. The save button ends in applyCrop, which
 * cuts out the crop rectangle and may fit it to outputX by outputY, then either returns it inline
 * or, behind a progress task, hands it to saveBitmap. saveBitmap writes to the "output" URI or to
 * a new numbered JPEG next to the source image, registered in the media store, and then finishes.
 */
package com.baidu.padinput;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.theme.CropImageView;
import com.baidu.input.theme.CropOverlay;
import com.baidu.input.theme.ImageUtils;
import com.baidu.input.theme.MonitoredActivity;
import com.baidu.input.theme.ThemeItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The activity can crop specific region of interest from an image.
 */
public final class SimpleCropImageActivity extends MonitoredActivity {

	// These are various options can be specified in the intent.

	int aspectX, aspectY;
	/**
	 * Requested output size; applyCrop resizes only when both are non-zero, and scale chooses
	 * stretching over centering on a blank canvas.
	 */
	private int outputX, outputY;
	private boolean scale;

	/**
	 * Taken from the "type" byte extra; values above 1 become BitmapFactory inSampleSize, so 2
	 * decodes at half width and half height.
	 */
	private int sampleSize;

	CropImageView cropImageView;
	Bitmap sourceBitmap;
	CropOverlay cropWindow;
	private ThemeItem sourceImage;

	/**
	 * Set on the first applyCrop, so later save taps return at once.
	 */
	public boolean mSaving;

	private ContentResolver contentResolver;
	

	final Handler handler = new Handler();

	/**
	 * Passed to ImageUtils.scaleAndCrop when the crop is scaled to the output size.
	 */
	private boolean scaleUpIfNeeded = true;

	Runnable updateTask = new CropThumbnailTask(this);

	/**
	 * Column order matters: loadImageFromCursor reads these by index, from 0 for the id to 7 for
	 * the modified time.
	 */
	static final String[] projection = { MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
			MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.TITLE,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.DATE_MODIFIED };

	private final ThemeItem loadImageForUri(Uri imageUri) {
		ThemeItem image = null;

		long id;

		try {
			// Only URIs that end in a numeric id can be looked up; any other URI is logged and
			// null is returned.
			id = ContentUris.parseId(imageUri);
		} catch (NumberFormatException ex) {
			Log.i("CropImage", "fail to get id in: " + imageUri, ex);
			return image;
		}

		Cursor c = getContentResolver().query(imageUri, projection, "_id = " + id,
				null, null);

		if (c != null) {
			synchronized (this) {
				c.moveToPosition(-1);
				int pos = -1;

				while (c.moveToNext()) {
					pos++;

					// Rows are scanned until one has a first column equal to the parsed id; if
					// none matches, the result stays null.
					if (c.getLong(0) == id) {
						image = loadImageFromCursor(c);
						break;
					}
				}
			}
			// Closed after the scan whether or not a row matched.
			c.close();
		}

		return image;
	}

	@Override
	public final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Any other "key" value, including a missing one read as 0, closes the activity before
		// anything is set up.
		if (getIntent().getIntExtra("key", 0) != 48424) {
			finish();
			return;
		}

		contentResolver = getContentResolver();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.too_big);

		cropImageView = (CropImageView) findViewById(R.id.image);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			outputUri = extras.getParcelable("output");
			if (outputUri != null) {
				String format = extras.getString("outputFormat");
				if (format != null) {
					// The name must match a Bitmap.CompressFormat constant such as "PNG"; without
					// this extra, JPEG stays in effect.
					outputFormat = Bitmap.CompressFormat.valueOf(format);
				}
			}
			sourceBitmap = extras.getParcelable("data");

			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			scale = extras.getBoolean("scale", true);
			scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);
			sampleSize = extras.getByte("type");
		}

		if (sourceBitmap == null) {
			Uri target = intent.getData();

			BitmapFactory.Options opt = null;
			// For a sampleSize of 0 or 1, opt stays null and the image decodes at full size.
			if (sampleSize > 1) {
				opt = new BitmapFactory.Options();
				opt.inSampleSize = sampleSize;
			}

			// A null scheme is treated as a plain path, as is "file"; every other scheme goes
			// through the media store query.
			if (target.getScheme() != null
					&& !target.getScheme().equals("file")) {
				sourceImage = loadImageForUri(target);

				if (sourceImage != null) {
					sourceBitmap = sourceImage.loadThumbnail();
				} else {
					// When the media store lookup finds nothing, a fixed path built from
					// ResourceStrings is decoded instead.
					sourceBitmap = BitmapFactory.decodeFile(
							ResourceStrings.mainLabels[7] + ResourceStrings.mainLabels[29], opt);
				}
			} else {
				sourceBitmap = BitmapFactory.decodeFile(target.getPath(), opt);
			}
		}

		// Whichever route ran, no bitmap means nothing to crop, so the activity closes.
		if (sourceBitmap == null) {
			finish();
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.discard).setOnClickListener(
				new CancelClickListener(this));
		findViewById(R.id.save).setOnClickListener(new CropButtonListener(this));

		startProcessing();
	}

	private void saveBitmap(Bitmap bitmap) {
		if (outputUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = contentResolver.openOutputStream(outputUri);
				if (outputStream != null) {
					bitmap.compress(outputFormat, 75, outputStream);
				}
			} catch (IOException ex) {
				Log.e("CropImage", "Cannot open file: " + outputUri, ex);
			} finally {
				ImageUtils.closeQuietly(outputStream);
			}

			Bundle extras = new Bundle();
			// The result intent's action holds the output URI string, along with an empty extras
			// bundle.
			setResult(RESULT_OK, new Intent(outputUri.toString())
					.putExtras(extras));
		} else if (sourceImage != null) {
			Bundle extras = new Bundle();
			extras.putString("rect", cropWindow.getCropRect().toString());

			File oldPath = new File(sourceImage.getPath());
			File directory = new File(oldPath.getParent());
			String fileName = oldPath.getName();
			// File name without its extension, e.g. "photo" from "photo.jpg", used as the stem for
			// the copy.
			String fName2 = fileName.substring(0, fileName.lastIndexOf("."));

			int i = 0;
			String filePath;
			// Tries stem-1.jpg, stem-2.jpg and so on, and keeps the first name with no existing
			// file; i ends as that suffix, which the addImage call reuses.
			do {
				filePath = directory.toString() + "/" + fName2 + "-" + (++i)
						+ ".jpg";
			} while ((new File(filePath)).exists());

			// Any exception here, including one from a null URI returned by addImage, is only
			// logged and no result is set.
			try {
				int[] degree = new int[1];
				Uri newUri = addImage(contentResolver, sourceImage.getVersion(),
						sourceImage.getSize(), null, directory.toString(),
						fName2 + "-" + i + ".jpg", bitmap, null, degree);
				setResult(RESULT_OK, new Intent().setAction(newUri.toString())
						.putExtras(extras));
			} catch (Exception ex) {
				// basically ignore this or put up
				// some ui to tell user
				Log.e("CropImage", "store image fail, continue anyway", ex);
			}

		}
		// Cleanup is posted to the handler so it runs after this method returns; finish follows in
		// every case, even when neither output target exists.
		handler.post(new CropCleanupRunnable(this, bitmap));

		finish();
	}

	/**
	 * 判断是否要viewfinderImage并生成最终裁减后的图片
	 */
	final void applyCrop() {
		// With no crop window yet, or a save already under way, there is nothing to do.
		if (cropWindow == null || mSaving) {
			return;
		}
		mSaving = true;
		Bitmap croppedImage;

		// If the output is required to a specific size then scale or fill
		if (outputX != 0 && outputY != 0 && !scale) {
			// Scale the image to the required dimensions and
			// clear the
			// edges to match.
			croppedImage = Bitmap.createBitmap(outputX, outputY,
					Bitmap.Config.RGB_565);
			final Canvas canvas = new Canvas(croppedImage);
			// Despite the names, dstRect is the area read from sourceBitmap and srcRect the area
			// painted in the output, as the drawBitmap call shows.
			final Rect dstRect = cropWindow.getCropRect();
			final Rect srcRect = new Rect(0, 0, outputX, outputY);
			// Half the size difference per axis: cropping 300x200 into 200x200 gives dx 50 and dy
			// 0, so the crop rectangle is inset 50 on each side to its central 200x200; cropping
			// 100x100 into 200x200 gives dx -50, so the output rectangle shrinks to its central
			// 100x100 and the border stays blank.
			final int dx = (dstRect.width() - srcRect.width()) / 2;
			final int dy = (dstRect.height() - srcRect.height()) / 2;

			/**
			 * If the srcRect is too big, use the center part of it.
			 */
			srcRect.inset(Math.max(0, -dx), Math.max(0, -dy));

			/**
			 * If the dstRect is too big, use the center part of it.
			 */
			dstRect.inset(Math.max(0, dx), Math.max(0, dy));

			/**
			 * Draw the cropped bitmap in the center
			 */
			canvas.drawBitmap(sourceBitmap, dstRect, srcRect, null);

			/**
			 * Release memory that we no longer need
			 */
			cropImageView.clear();

			// The source bitmap is recycled here and in the other branch, so nothing may draw it
			// after this point.
			sourceBitmap.recycle();
		} else {
			Rect r = cropWindow.getCropRect();
			int width = r.width();
			int height = r.height();

			croppedImage = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(croppedImage);
			Rect dstRect = new Rect(0, 0, width, height);
			// Copies the crop rectangle one to one into a bitmap of the same size.
			canvas.drawBitmap(sourceBitmap, r, dstRect, null);

			/**
			 * Release memory that we no longer need
			 */
			cropImageView.clear();

			sourceBitmap.recycle();

			// If the required dimensions are specified then scale
			// before
			// saving.
			if (outputX != 0 && outputY != 0 && scale) {

				// Scaling runs after the exact crop, e.g. a 300x200 crop is fitted to a 100x100
				// output here.
				croppedImage = ImageUtils.scaleAndCrop(new Matrix(),
						croppedImage, outputX, outputY, scaleUpIfNeeded, true);
			}
		}

		// Return the cropped image directly or save it to the specified
		// URI.
		cropImageView.setImageBitmapResetBase(croppedImage, true);
		cropImageView.center(true, true);
		// Clears the view's highlight list after the cropped bitmap is set.
		cropImageView.mHighlightViews.clear();

		Bundle myExtras = getIntent().getExtras();
		// The bitmap is returned inline when the caller passed a "data" bitmap or set
		// "return-data"; otherwise it goes through the progress task toward saveBitmap.
		if (myExtras != null
				&& (myExtras.getParcelable("data") != null || myExtras
						.getBoolean("return-data"))) {
			Bundle extras = new Bundle();
			extras.putParcelable("data", croppedImage);
			setResult(RESULT_OK,
					new Intent().setAction("inline-data").putExtras(
							extras));
			finish();
		} else {
			ImageUtils.showProgressTask(this, null,
					"\u6b63\u5728\u4fdd\u5b58\u3002\u3002\u3002", new RecycleBitmapRunnable(this,
							croppedImage), handler);
		}
	}

	// Accessor for the save task.
	static void access$300(SimpleCropImageActivity activity, Bitmap bitmap) {
		// Static bridge that lets code outside this class reach the private saveBitmap.
		activity.saveBitmap(bitmap);
	}

	private Uri outputUri = null;
	/**
	 * JPEG unless onCreate found a valid "outputFormat" next to an "output" URI.
	 */
	private CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

	public Uri addImage(ContentResolver cr, String title, long dateTaken,
			Location location, String directory, String filename, Bitmap source,
			byte[] jpegData, int[] degree) {
		OutputStream outputStream = null;
		String filePath = directory + "/" + filename;
		try {
			File dirPath = new File(directory);
			if (!dirPath.exists()) {
				// Creates missing parent directories before the file is opened.
				dirPath.mkdirs();
			}
			File file = new File(directory, filename);
			outputStream = new FileOutputStream(file);
			if (source != null) {
				source.compress(CompressFormat.JPEG, 75, outputStream);
			} else {
				// Reached only when source is null; jpegData is then written as it is.
				outputStream.write(jpegData);
			}
			// The new file's orientation is always recorded as 0.
			degree[0] = 0;
		} catch (FileNotFoundException ex) {
			Log.w("CropImage", ex);
			// On a write failure nothing is inserted and null is returned.
			return null;
		} catch (IOException ex) {
			Log.w("CropImage", ex);
			return null;
		} finally {
			ImageUtils.closeQuietly(outputStream);
		}

		// Step 2: insert to master db
		ContentValues values = new ContentValues(7);

		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put("orientation", degree[0]);
		values.put(Images.Media.DATA, filePath);
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location
					.getLongitude());
		}
		// Returns the new media store URI; location is optional and adds only latitude and
		// longitude.
		return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// 加载的为Media下的图片
	protected ThemeItem loadImageFromCursor(Cursor cursor) {
		int i = 0;
		long id = cursor.getLong(i++);
		String path = cursor.getString(i++);
		long dateTaken = cursor.getLong(i++);
		i++; // mini_thumb_magic is not used

		if (dateTaken == 0)
			dateTaken = cursor.getLong(7) * 1000L;

		int orientation = cursor.getInt(i++);
		String title = cursor.getString(i++);
		String mimeType = cursor.getString(i++);

		// A missing or empty title falls back to the file path.
		if (title == null || title.length() == 0) {
			title = path;
		}

		return new ThemeItem(getContentResolver(), id, cursor.getPosition(),
				Images.Media.EXTERNAL_CONTENT_URI, path, mimeType,
				dateTaken, title, orientation);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startProcessing() {
		// Skipped if the activity is already finishing.
		if (!isFinishing()) {
			cropImageView.setImageBitmapResetBase(sourceBitmap, true);

			ImageUtils.showProgressTask(this, null,
					"\u4eba\u8138\u8bc6\u522b\u4e2d\u3002\u3002\u3002", new BitmapSyncRunnable(this),
					handler);
		}
	}
}
