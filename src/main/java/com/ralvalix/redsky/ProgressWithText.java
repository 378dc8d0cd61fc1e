package com.ralvalix.redsky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Locale;

/**
 * SeekBar that displays it's current progress as a string of text on top of
 * itself
 */
public class ProgressWithText extends SeekBar {
	/**
	 * Paint used to draw the progress text.
	 */
	private final TextPaint		paint		= new TextPaint();

	/**
	 * Minimum value, added as an offset to the {@link SeekBar} progress.
	 */
	private int					min			= 0;

	/**
	 * Maximum value including the minimum offset.
	 */
	private int					max			= super.getMax();

	/**
	 * Multiplier to handle value adjustment. Defaults to 1.
	 */
	private float				scaleFactor	= 1.0f;

	/**
	 * Progress including the minimum offset.
	 */
	private int					scaledProgress;

	/**
	 * Settable string format for {@link #toString()}. Defaults to an integer
	 * format.
	 */
	String						format		= "%d";

	/**
	 * Array of strings represent the progress for the slider.
	 */
	private String[]			scaleText	= null;

	public ProgressWithText(final Context context)
	{
		super( context );
		// Field initializers run only after super(), so min is still 0 here and scaledProgress
		// equals the raw SeekBar progress.
		scaledProgress = super.getProgress();
		initPaint();
	}

	public ProgressWithText(final Context context, final AttributeSet attrs)
	{
		super( context, attrs );
		scaledProgress = super.getProgress() + min;
		initPaint();
	}

	public ProgressWithText(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super( context, attrs, defStyle );
		scaledProgress = super.getProgress() + min;
		initPaint();
	}

	private void initPaint()
	{
		paint.setTextAlign( Paint.Align.CENTER );
		paint.setColor( Color.BLACK );
		paint.setAntiAlias( true );
	}

	/**
	 * Updates the internal progress count
	 */
	private synchronized void updateScaledProgress()
	{
		scaledProgress = super.getProgress() + min;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		super.draw( canvas );

		// The text is half the view height, with the baseline at 1.37 times the text size. A 40 px
		// tall bar gives 20 px text with its baseline at y = 27.
		final float textSize = getHeight() * 0.5f;
		paint.setTextSize( textSize );

		final int centerX = getWidth() / 2;
		final int centerY = (int) (textSize * 1.37f);

		// toString() supplies the label, so it is recomputed on every draw.
		canvas.drawText( toString(), centerX, centerY, paint );
	}

	/**
	 * Updates the scaled progress and returns {@link SeekBar#getProgress()}.
	 * 
	 * @return
	 *         progress value of {@link SeekBar}
	 */
	/* @formatter:off */
	@Override
	public synchronized int getProgress()
	{
		// Every read also refreshes scaledProgress, which getScaledProgress() returns without
		// recomputing.
		updateScaledProgress();
		return super.getProgress();
	/* @formatter:on */
	}

	/**
	 * Returns the scaleFactor attribute's value.
	 * 
	 * @return
	 *         multiplier applied to the progress in {@link #toString()}.
	 * 
	 * @see ProgressWithText#setScaleFactor(float)
	 */
	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Gets the scaled progress (Progress + Min).
	 */
	public synchronized int getScaledProgress()
	{
		return scaledProgress;
	}

	@Override
	public synchronized void setMax(final int max)
	{
		// The range handed to SeekBar is max - min and must stay positive. min 10 with max 50
		// gives an underlying range of 0..40; max <= min throws.
		if (max <= min) throw new NumberFormatException();

		super.setMax( max - min );
		this.max = max;
	}

	@Override
	public synchronized void setMin(final int min)
	{
		// sets min before getMax()
		this.min = min;
		// getMax() is not overridden, so it returns the SeekBar range. A range of 40 with min 10
		// makes max 50.
		max = getMax() + min;
	}

	@Override
	public synchronized void setProgress(final int progress)
	{
		// Callers pass values that include the min offset. Values that fail the check change
		// neither scaledProgress nor the bar.
		final int newProgress = progress - min;

		// only apply progress that does not exceed the maximum
		if (progress <= max) {
			scaledProgress = progress;
			super.setProgress( newProgress );
		}
	}

	/**
	 * Sets the scaleFactor attribute's value.
	 * 
	 * @param scaleFactor
	 *            multiplier applied to the progress in {@link #toString()}.
	 * 
	 * @see ProgressWithText#getScaleFactor()
	 */
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public void setScaleText(String [] scaleText) {
		this.scaleText = scaleText;
	}

	/**
	 * Returns progress as formatted string value.
	 */
	@Override
	public String toString()
	{
		String progressText;
		// A null or empty label array falls back to the numeric format, truncated to int. Progress
		// 15 with min 10 gives 25; a factor of 0.5 shows 12.
		if (scaleText == null || scaleText.length <= 0) {
			updateScaledProgress();
			progressText =
					String.format( Locale.ENGLISH, format, (int) (scaledProgress * scaleFactor) );
		} else {
			// The fraction of the range picks a label. With 3 labels and progress 20 of 40, 0.5 *
			// 3 = 1.5, which selects index 1. A full bar gives 1.0, which would index past the
			// end, so it takes the last label.
			final float percent = getProgress() / (float) getMax();
			if (percent < 1.0f) {
				progressText = scaleText[(int) (percent * scaleText.length)];
			} else {
				progressText = scaleText[scaleText.length - 1];
			}
		}

		return progressText;
	}
}
