/*
 * Lets the user take a photo or pick one from the gallery, then hands the image back to whoever
 * opened this screen by sending a broadcast whose action is receiverCode. The camera and
 * cropped-gallery flows put the Bitmap itself into the broadcast under "data". The full-picture
 * flow instead resolves the picked image to a file, decodes a downsampled copy, stores it in MyApp
 * and sends a broadcast with no extras, so its receiver must read the bitmap from MyApp.
 * onActivityResult always finishes the activity, whatever the result.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.util.MyApp;
import com.elratia.android.taxi.passenger.util.Utils;

public class ActivityPictureChoice extends Activity {
	private MyApp myApp;
	/**
	 * Broadcast action for the result. onCreate replaces it with the "ReceiverCode" extra when
	 * that extra is present, so each caller can choose its own receiver.
	 */
	private String receiverCode = "action_picture_choice";// receiver的名称
	/**
	 * Chooses the gallery flow: false uses Utils.chooseFromGallery with request 201, and true uses
	 * chooseFromGalleryNoCrop with request 203, whose result is decoded from a file path rather
	 * than taken from the intent.
	 */
	private boolean isFullPic = false;// 原始图片
	private Button btnTakePhoto;
	private Button btnChoosePicture;
	private Button btnCancel;

	/**
	 * onActivityResult tells the flows apart by these codes; 201 and 202 share one branch.
	 */
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC = 203;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_picture_choice);
		myApp = (MyApp) getApplication();

		Intent i = getIntent();
		// 原始图片
		isFullPic = i.getBooleanExtra("", false);
		// receiver的名称
		if (i.getStringExtra("ReceiverCode") != null)
			receiverCode = i.getStringExtra("ReceiverCode");
		System.out.println("ReceiverCode=---=" + i.getStringExtra("ReceiverCode"));
		System.out.println("ReceiverCode===" + receiverCode);
		System.out.println("" + isFullPic);
		btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		btnChoosePicture = (Button) findViewById(R.id.btn_choose);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.takePhoto(ActivityPictureChoice.this, REQUEST_CODE_TAKE_PHOTO);
			}
		});

		btnChoosePicture.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				System.out.println("" + isFullPic);
				if (!isFullPic)
					Utils.chooseFromGallery(ActivityPictureChoice.this,
							REQUEST_CODE_CHOOSE_FROM_GALLERY);
				else
					Utils.chooseFromGalleryNoCrop(ActivityPictureChoice.this,
							REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Every path ends in finish(), so a cancelled or unrecognised result also closes the chooser
	 * without sending a broadcast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + intent + ")");
		Bitmap bitmap;
		if (((requestCode == REQUEST_CODE_CHOOSE_FROM_GALLERY) || (requestCode == REQUEST_CODE_TAKE_PHOTO))
				&& (resultCode == RESULT_OK)) {
			// The result intent is expected to carry the image under "data"; getParcelableExtra is
			// a second try at the same key.
			bitmap = (Bitmap) intent.getExtras().get("data");
			if(bitmap==null)
				bitmap = intent.getParcelableExtra("data");
			log("" + bitmap);
			// Here the bitmap travels inside the broadcast itself, unlike the full-picture branch
			// below.
			Intent it = new Intent(receiverCode);
			it.putExtra("data", bitmap);
			sendBroadcast(it);
			log("照片广播已发");
		} else if (requestCode == REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC && resultCode == RESULT_OK) {
			Uri selectedImage = intent.getData();
			// Resolves the content Uri to a file path through the MediaStore DATA column.
			// picturePath stays null when the cursor is null or has no rows, and the finally block
			// closes the cursor on both paths.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null,
					null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			// isFullPic为true表示原始图片不为true表示裁剪的照片
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This is a bounds-only pass: decodeFile returns null and only fills outWidth and
			// outHeight, so the log shows null.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(picturePath, options);
			log("" + bitmap);
			int w = options.outWidth;
			int h = options.outHeight;
			float maxHeight = 360f;
			float maxWidth = 240f;
			int sampleSize = 1;
			// The long side is scaled against its own limit. A 1000x800 image gives 1000/240 =
			// 4.16, so 4. A 600x1200 image gives 1200/360 = 3.33, so 3. A 200x100 image stays at
			// 1.
			if (w >= h && w > maxWidth) {
				sampleSize = (int) (options.outWidth / maxWidth);
			} else if (w < h && h > maxHeight) {
				sampleSize = (int) (options.outHeight / maxHeight);
			}
			// Keeps the factor at least 1. BitmapFactory may round a factor down to a power of
			// two.
			if (sampleSize <= 0)
				sampleSize = 1;
			options.inSampleSize = sampleSize;
			// The second pass decodes real pixels using the chosen inSampleSize.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(picturePath, options);
			log("" + bitmap + "receiverCode==" + receiverCode);
			// The bitmap is stored in MyApp rather than in the intent. The broadcast below has no
			// extras, so the receiver has to fetch the bitmap back from MyApp.
			myApp.setSelectAlbumPhotoBitmap(bitmap);
			Intent it = new Intent(receiverCode);
			sendBroadcast(it);

		}
		finish();
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
