/*
 * Starts DebugActivity under Robolectric with and without the "error" extra and compares the text
 * it ends up showing.
 */
package com.solderel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crash screen: DebugActivity shows the "error" extra, and opens without it.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	/**
	 * setup() takes the activity through onCreate to resumed; the content root's first child must
	 * be the ScrollView and its first child the TextView, or these casts fail.
	 */
	private String shownText(Intent intent) {
		DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		ScrollView scrollView = (ScrollView) content.getChildAt(0);
		return ((TextView) scrollView.getChildAt(0)).getText().toString();
	}

	@Test
	public void showsTheStackTrace() {
		// The newline and tab check that the trace is shown unchanged.
		String trace = "java.lang.RuntimeException: boom\n\tat com.solderel.Example.run(Example.java:1)\n";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)
				.putExtra("error", trace);
		assertEquals(trace, shownText(intent));
	}

	@Test
	public void opensWithoutTheExtra() {
		// getStringExtra gives null here, and a TextView shows null as empty text, so "" is
		// expected.
		assertEquals("", shownText(new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)));
	}

}
