/*
 * Builds the crash screen in code with no layout: the "error" extra goes into a TextView inside a
 * ScrollView, which becomes the whole content view, the nesting that DebugActivityTest reads back.
 */
package com.solderel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the stack trace that SketchApplication hands on in the "error" extra after a crash.
 */
public class DebugActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// here I put the stack trace in a text view; opened without it, the view stays empty.
		TextView textView = new TextView(this);
		textView.setText(getIntent().getStringExtra("error"));
		// Selectable, so the trace can be copied off the screen.
		textView.setTextIsSelectable(true);

		// a long trace scrolls, so that all of it can be read.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);

	}

}
