// Stand-in for the GifView library (com.ant.liao.GifView): an ImageView that shows the GIF resource it is
// given as a plain image (its first frame); a drawable that can animate (e.g. an animation-list) is started.
package com.ant.liao;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGifImage(int resourceId) {
		setImageResource(resourceId);
		Drawable d = getDrawable();
		if (d instanceof Animatable) {
			((Animatable) d).start();
		}
	}
}
