/*
 * Shared layout constants: Spacing values in left, top, right, bottom order, three LinearLayout
 * parameter sets and three packed ARGB colors. Classes pick them up by implementing the interface,
 * as RoundedTableLayout and DateTimeView do. Each Spacing is one shared object with setTop and
 * setBottom, so code that needs a changed copy clones it first, as CommandRow does with its
 * padding.
 */
package app.ui.config;

import android.graphics.Color;
import android.widget.LinearLayout;

import app.ui.view.Spacing;

public interface ThemeValues {

    /**
     * Uniform insets for small chips up to the banner, with horizontal values at or above vertical
     * ones; for example, buttonPadding is 15 at the sides and 8 at top and bottom.
     */
    Spacing cardPadding     = new Spacing(5, 5, 5, 5);

    Spacing buttonPadding   = new Spacing(15, 8, 15, 8);

    Spacing chipPadding     = new Spacing(6, 3, 6, 3);

    Spacing itemPadding      = new Spacing(8, 6, 8, 6);

    Spacing dialogPadding   = new Spacing(14, 12, 14, 12);

    Spacing sheetPadding = new Spacing(14, 12, 14, 12);

    Spacing sectionPadding   = new Spacing(18, 16, 18, 16);

    Spacing headerPadding    = new Spacing(22, 20, 22, 20);

    Spacing bannerPadding    = new Spacing(26, 24, 26, 24);

    Spacing hairlinePadding  = new Spacing(2, 2, 2, 2);

    Spacing dividerPadding    = new Spacing(2, 2, 2, 2);

    Spacing badgePadding    = new Spacing(3, 3, 3, 3);

    Spacing tagPadding      = new Spacing(3, 3, 3, 3);

    Spacing iconPadding     = new Spacing(4, 4, 4, 4);

    Spacing gutterPadding    = new Spacing(5, 5, 5, 5);

    Spacing tilePadding      = new Spacing(6, 6, 6, 6);

    /**
     * Vertical-only paddings whose bottom is twice the top, e.g. verticalPaddingL is 5 above and
     * 10 below; verticalGapM and verticalGapMAlt hold the same values.
     */
    Spacing verticalPaddingS   = new Spacing(0, 2, 0, 4);

    Spacing verticalPaddingM   = new Spacing(0, 3, 0, 6);

    Spacing verticalGapM       = new Spacing(0, 4, 0, 8);

    Spacing verticalGapMAlt   = new Spacing(0, 4, 0, 8);

    Spacing verticalPaddingL   = new Spacing(0, 5, 0, 10);

    Spacing verticalPaddingXL  = new Spacing(0, 6, 0, 12);

    Spacing verticalPaddingXXL = new Spacing(0, 7, 0, 14);

    Spacing NO_PADDING = new Spacing(0, 0, 0, 0);


    /**
     * Top and bottom gaps grow with the index, from 15 above and 25 below up to 110 and 140.
     */
    Spacing sectionGap1     = new Spacing(0, 15, 0, 25);

    Spacing sectionGap2     = new Spacing(0, 40, 0, 50);

    Spacing sectionGap3     = new Spacing(0, 65, 0, 80);

    Spacing sectionGap4     = new Spacing(0, 80, 0, 100);

    Spacing sectionGap5     = new Spacing(0, 95, 0, 120);

    Spacing sectionGap6     = new Spacing(0, 110, 0, 140);

    Spacing NO_MARGIN = new Spacing(0, 0, 0, 0);

    Spacing bottomSpacing20 = new Spacing(0, 0, 0, 20);

    Spacing bottomSpacing30 = new Spacing(0, 0, 0, 30);

    Spacing bottomSpacing40 = new Spacing(0, 0, 0, 40);

    Spacing bottomSpacing50 = new Spacing(0, 0, 0, 50);

    Spacing bottomSpacing60 = new Spacing(0, 0, 0, 60);

    Spacing bottomSpacing70 = new Spacing(0, 0, 0, 70);

    Spacing compactPadding     = new Spacing(4, 2, 4, 2);

    /**
     * Each LayoutParams constant is a single object, so every view given the same constant shares
     * that instance.
     */
    LinearLayout.LayoutParams MATCH_WRAP_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);


    LinearLayout.LayoutParams MATCH_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);


    /**
     * The trailing 1 is the layout weight, so the view takes a share of leftover space along the
     * parent's orientation.
     */
    LinearLayout.LayoutParams MATCH_WRAP_WEIGHTED_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);


    /**
     * GREY_COLOR is opaque mid grey, TRANSPARENT_COLOR has alpha 0, and SELECTION_COLOR has alpha
     * 50 of 255, so it only tints what lies beneath.
     */
    int GREY_COLOR = Color.rgb(0xAA, 0xAA, 0xAA);

    int TRANSPARENT_COLOR = Color.argb(0, 0, 0, 0);

    int SELECTION_COLOR = Color.argb(50, 0, 85, 150);
}
