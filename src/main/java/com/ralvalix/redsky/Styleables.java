package com.ralvalix.redsky;

/**
 * Styleable attribute indices for RotatedTextView
 *
 */
public final class Styleables {
	
    /**
     * Each index constant is a position in the RotatedTextView array below.
     */
    public static final class RotatedTextStyleable {
        /** <p>This symbol is the offset where the {@link R.attr#text}
    attribute's value can be found in the {@link #RotatedTextView} array.
    @attr description */
        public static final int RotatedTextView_text = 0;
        /** <p>This symbol is the offset where the {@link R.attr#textColor}
    attribute's value can be found in the {@link #RotatedTextView} array.
    @attr description */
        public static final int RotatedTextView_textColor = 1;
        /** <p>This symbol is the offset where the {@link R.attr#textSize}
    attribute's value can be found in the {@link #RotatedTextView} array.
    @attr description */
        public static final int RotatedTextView_textSize = 2;
        /** <p>This symbol is the offset where the {@link R.attr#textStyle}
    attribute's value can be found in the {@link #RotatedTextView} array.
    @attr description */
        public static final int RotatedTextView_textStyle = 3;
        
        /**
         * Order must match the index constants: position 0 is text, 1 textColor, 2 textSize, 3
         * textStyle. Reordering breaks lookups by index.
         */
        public static final int[] RotatedTextView = {		
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
    };

}
