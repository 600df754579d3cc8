/*
 * Activity base class that, after each setContentView variant, uses reflection to assign views to
 * subclass fields marked @ViewInject. Subclasses can use those fields right after setContentView
 * returns; if a field's id is not in the layout, the field is left as it was and a warning is
 * logged.
 */
package com.example.base;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Activity whose setContentView fills the fields annotated with @ViewInject(id = ...) by
 * findViewById.
 */
public class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super.setContentView, because findViewById can only find views once the
		// layout is attached.
		injectViews();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectViews();
	}

	private void injectViews() {
		// Walks from the runtime class up through its superclasses and stops before BaseActivity,
		// so fields declared in intermediate base classes are filled too.
		for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = findViewById(inject.id());
				if (view == null) {
					Log.w(TAG, "no view for @ViewInject field " + field.getName());
					continue;
				}
				try {
					// setAccessible lets private fields be assigned; a failed assignment is logged
					// and the remaining fields are still processed.
					field.setAccessible(true);
					field.set(this, view);
				} catch (Exception e) {
					Log.w(TAG, "cannot set @ViewInject field " + field.getName(), e);
					continue;
				}
			}
		}
	}
}
