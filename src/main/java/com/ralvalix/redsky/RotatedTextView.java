package com.ralvalix.redsky;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws its text rotated 90 degrees, so the text reads from the
 * bottom to the top.
 */
public class RotatedTextView extends View {

	private final Rect	textBounds	= new Rect();

	private TextPaint	paint;

	private String		text;

	private int			ascent;

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * 
	 * @see {@link #View(Context, AttributeSet, int)}
	 */
	public RotatedTextView(final Context context, final AttributeSet attrs) {
		super( context, attrs );
		initPaint();

		/* @formatter:off */
		TypedArray a = context.obtainStyledAttributes(attrs,  
				Styleables.RotatedTextStyleable.RotatedTextView);
		CharSequence str = a.getString(Styleables.RotatedTextStyleable.RotatedTextView_text);  
		
		if (str != null) {  
			setText( str.toString() );
		}
		
		setTextColor(a.getColor(Styleables.RotatedTextStyleable.RotatedTextView_textColor, Color.BLACK));
		final int styleIndex = a.getInt(Styleables.RotatedTextStyleable.RotatedTextView_textStyle, Typeface.NORMAL);
		setTypeFace( Typeface.create(Typeface.DEFAULT, styleIndex) );		
		final int textSize = a.getDimensionPixelOffset(Styleables.RotatedTextStyleable.RotatedTextView_textSize, 0);
		// A missing, zero or negative size keeps the default of 15 px from initPaint().
		if (textSize > 0) setTextSize(textSize);
		
		a.recycle();  
		/* @formatter:on */
	}

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public RotatedTextView(final Context context) {
		super( context );
		initPaint();
	}

	private int measureWidth(final int measureSpec) {
		final int specMode = MeasureSpec.getMode( measureSpec );
		final int specSize = MeasureSpec.getSize( measureSpec );

		int result = specSize;
		if (specMode != MeasureSpec.EXACTLY) {
			// The text is turned on its side, so the width comes from the glyph height, plus 5 px
			// of slack. A height of 18 with 4 px padding on each side gives 31.
			result = textBounds.height() + getPaddingLeft() + getPaddingRight() + 5;

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min( result, specSize );
			}
		}

		return result;
	}

	private void initPaint() {
		paint = new TextPaint();
		paint.setAntiAlias( true );
		paint.setTextSize( 15 );
		paint.setColor( Color.BLACK );
		paint.setTextAlign( Paint.Align.CENTER );
		paint.setTypeface( Typeface.DEFAULT );

		// Starting with "" keeps onMeasure() and onDraw() from ever seeing a null text.
		setText( "" );
		setPadding( super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), super
				.getPaddingBottom() );
	}

	private int measureHeight(final int measureSpec) {
		final int specMode = MeasureSpec.getMode( measureSpec );
		final int specSize = MeasureSpec.getSize( measureSpec );

		/*
		 * Ascent is used to shift the text when drawing it rotated.
		 */
		ascent = (int) paint.ascent();

		int result = specSize;
		if (specMode != MeasureSpec.EXACTLY) {
			// The height comes from the text's horizontal length, because rotation turns it
			// upright.
			result = textBounds.width() + getPaddingTop() + getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min( result, specSize );
			}
		}

		return result;
	}

	/**
	 * Assign the text to be rotated. Only supports single line text with no
	 * checks for text size.
	 * 
	 * @param value
	 */
	private void setText(final String value) {
		text = value;

		requestLayout();
		invalidate();
	}

	/**
	 * Set the text color.
	 * 
	 * @param color
	 */
	private void setTextColor(final int color) {
		paint.setColor( color );

		invalidate();
	}

	/**
	 * Set the text size directly, without specifying its units.
	 * 
	 * @param size
	 */
	private void setTextSize(final int size) {
		paint.setTextSize( size );

		requestLayout();
		invalidate();
	}

	/**
	 * Set the text style to normal, bold, italic etc.
	 * 
	 * @param typeface
	 */
	private void setTypeFace(final Typeface typeface) {
		paint.setTypeface( typeface );

		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw( canvas );

		// Draw on a rotated canvas
		float top = getPaddingTop() + textBounds.width() / 2.0f;
		// Subtracting the negative ascent moves the baseline right by the ascent height, so the
		// glyphs clear the left padding. Padding 4 with ascent -14 puts it at x = 18. Centered
		// alignment is why top adds half the text length.
		canvas.translate( getPaddingLeft() - ascent, top );
		// -90 degrees makes the text read from bottom to top.
		canvas.rotate( -90 );
		canvas.drawText( text, 0, 0, paint );
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Bounds must be current before measureWidth() and measureHeight() read them.
		paint.getTextBounds( text, 0, text.length(), textBounds );

		final int measureWidth = measureWidth( widthMeasureSpec );
		final int measureHeight = measureHeight( heightMeasureSpec );

		setMeasuredDimension( measureWidth, measureHeight );
	}
}
