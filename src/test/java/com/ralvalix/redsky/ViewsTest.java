/*
 * Checks three custom views, each given a context or a layout from start(). It checks
 * RotatedTextView's swapped size and vertical text, ProgressWithText's range shifted by its
 * minimum together with its scale labels, and BusyScreen's counting of shows against hides.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewsTest extends AppTestBase {

	@Test
	public void rotatedTextViewMeasuresAndDrawsItsTextUpright() {
		AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Radar")
				.addAttribute(R.attr.textColor, "#FF0000").addAttribute(R.attr.textSize, "30px")
				.addAttribute(R.attr.textStyle, "bold").build();
		RotatedTextView view = new RotatedTextView(start().weatherMap, attributes);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		Rect text = new Rect();
		paint.getTextBounds("Radar", 0, 5, text);
		// The expected size swaps the text bounds of an equal paint: the width is the text's
		// height plus 5, and the height is its width.
		assertEquals(text.height() + 5, view.getMeasuredWidth());
		assertEquals(text.width(), view.getMeasuredHeight());

		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The rect starts inside out, with left and top at the far edges and right and bottom at
		// 0, so unions with the red pixels draw it onto the area they cover.
		Rect drawn = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
		// Each index is one pixel, at column i % width and row i / width; with a width of 40,
		// index 85 is column 5, row 2.
		for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {
			if (bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()) == Color.RED) {
				drawn.union(i % bitmap.getWidth(), i / bitmap.getWidth());
			}
		}
		// Text turned on its side is over twice as tall as it is wide.
		assertTrue(drawn.height() > 2 * drawn.width());
	}

	@Test
	public void progressWithTextOffsetsByItsMinimumAndNamesItsScale() {
		ProgressWithText bar = new ProgressWithText(start().weatherMap);
		bar.setMin(10);
		bar.setMax(50);
		// The range is max minus min, so setMin(10) and setMax(50) give 40, and progress 30 is
		// stored as 20.
		assertEquals(40, bar.getMax());
		bar.setProgress(30);
		assertEquals(20, bar.getProgress());
		assertEquals(30, bar.getScaledProgress());
		assertEquals("30", bar.toString());
		bar.setProgress(70);
		// A progress above the maximum is expected to leave the last value in place.
		assertEquals(30, bar.getScaledProgress());
		bar.setScaleText(new String[] {"Low", "Middle", "High"});
		// With three labels, the scaled 30, halfway from 10 to 50, picks the middle label, and 50
		// picks the last.
		assertEquals("Middle", bar.toString());
		bar.setProgress(50);
		assertEquals("High", bar.toString());
		try {
			// A maximum equal to the minimum is expected to throw NumberFormatException.
			bar.setMax(10);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void busyScreenStaysUntilEveryShowIsHidden() {
		RedSky redSky = start();
		View busy = redSky.weatherMap.findViewById(R.id.busy_screen);
		BusyScreen screen = redSky.busyScreen;
		screen.show(redSky.weatherMap);
		screen.show(redSky.weatherMap);
		screen.hide(redSky.weatherMap);
		// Two shows need two hides before the busy view goes, while reset clears it after any
		// number of shows.
		assertEquals(View.VISIBLE, busy.getVisibility());
		screen.hide(redSky.weatherMap);
		assertEquals(View.GONE, busy.getVisibility());
		screen.show(redSky.weatherMap);
		screen.show(redSky.weatherMap);
		screen.reset(redSky.weatherMap);
		assertEquals(View.GONE, busy.getVisibility());
	}
}
