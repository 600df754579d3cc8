/*
 * Adapter that lets AsyncImageLoader fill an ImageView: the loader calls imageLoaded on the main
 * thread, and only a non-null image replaces what the view shows.
 */
package com.elratia.android.taxi.passenger.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts a loaded image into an ImageView; a failed load leaves the view as it is.
 */
public class CallbackImpl implements AsyncImageLoader.ImageCallback {

	private final ImageView imageView;

	public CallbackImpl(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void imageLoaded(Drawable imageDrawable) {
		if (imageView != null && imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
