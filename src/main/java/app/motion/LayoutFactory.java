/*
 * Builds Android views in code. createScrollLayout nests a ScrollView and vertical LinearLayouts
 * under a parent, optionally over a wallpaper image that loadImageDrawable reads from the assets,
 * and returns the innermost layout for callers to fill. styleProgressBar wraps a ProgressBar in a
 * column with a rounded fill in the message color, converted through toHexColor, and an optional
 * label. densityScale and scaleByPercent turn the screen density into a percentage factor for
 * sizes. Layout params and padding come from constants inherited through ThemeValues.
 */
package app.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mdmobiasbancadigipass.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.dto.ExtendedMessage;

import app.ui.config.ThemeValues;
import app.ui.view.Spacing;
import app.ui.view.TextViewFactory;
import app.ui.view.WallpaperDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * LayoutFactory — static view-building helpers for the Activities.
 */
public class LayoutFactory implements ThemeValues {

    // ------------------------------------------------------------------ //
    //  Color utilities                                                     //
    // ------------------------------------------------------------------ //

    /**
     * Builds a hex color string from RGB components.
     * Example: toHexColor(255, 0, 153) → "#ff0099"
     */
    public static String toHexColor(int red, int green, int blue) {
        // Integer.toHexString adds no leading zeros and does not clamp, so a channel is padded
        // only when it has one digit: toHexColor(10, 200, 5) gives "0a", "c8", "05" and so
        // "#0ac805", while 256 would give the three digits "100".
        String r = Integer.toHexString(red);
        String g = Integer.toHexString(green);
        String b = Integer.toHexString(blue);
        return "#"
            + (r.length() == 1 ? "0" + r : r)
            + (g.length() == 1 ? "0" + g : g)
            + (b.length() == 1 ? "0" + b : b);
    }

    // ------------------------------------------------------------------ //
    //  Density / scale helpers                                             //
    // ------------------------------------------------------------------ //

    public static int densityScale(DisplayMetrics metrics) {
        // Upper bounds are inclusive: 200 dpi falls in the 161–240 range and gives 100, 320 gives
        // 150, and anything above 480 gives 600.
        final int dpi = metrics.densityDpi;
        if (dpi <= 120) return 25;
        if (dpi <= 160) return 40;
        if (dpi <= 240) return 100;
        if (dpi <= 320) return 150;
        if (dpi <= 480) return 300;
        return 600;
    }

    @SuppressLint("NewApi")
    public static LinearLayout createScrollLayout(ViewGroup parent,
                                                  String imageName,
                                                  Rgb backgroundColor,
                                                  String imagePosition,
                                                  boolean center,
                                                  boolean fillParent) throws ControllerException {
        // All views are created with the Activity returned by DPMobileApplication.getCurrentActivity(), not with
        // the parent's context.
        Activity activity = DPMobileApplication.getCurrentActivity();

        // Only with fillParent does the ScrollView get MATCH_PARAMS; otherwise addView gives it
        // its new parent's default layout params.
        ScrollView scrollView = new ScrollView(activity);
        if (fillParent) {
            scrollView.setLayoutParams(MATCH_PARAMS);
        }

        LinearLayout screenLayout = new LinearLayout(activity);
        screenLayout.setOrientation(LinearLayout.VERTICAL);
        screenLayout.setLayoutParams(MATCH_PARAMS);

        // When imageName and backgroundColor are both null, neither branch runs, nothing is added
        // to parent, and this detached screenLayout is returned.
        LinearLayout contentLayout = screenLayout;

        // Image branch builds parent → outerLayout → imageContainer (wallpaper background) →
        // scrollView → mainLayout and returns mainLayout.
        if (imageName != null) {
            BitmapDrawable image = loadImageDrawable(imageName);
            LinearLayout imageContainer = new LinearLayout(activity);
            imageContainer.setOrientation(LinearLayout.VERTICAL);
            imageContainer.setLayoutParams(MATCH_PARAMS);
            if (center) {
                // With fillParent also set, the second setGravity replaces CENTER_VERTICAL, so
                // FILL_VERTICAL is what remains.
                imageContainer.setGravity(Gravity.CENTER_VERTICAL);
                if (fillParent) imageContainer.setGravity(Gravity.FILL_VERTICAL);
            }
            LinearLayout outerLayout = new LinearLayout(activity);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.setLayoutParams(MATCH_PARAMS);
            WallpaperDrawable wallpaper = new WallpaperDrawable(imageContainer, image, imagePosition);
            // Only for "logo" is outerLayout painted with backgroundColor, which must then be
            // non-null; other positions leave outerLayout unpainted.
            if ("logo".equals(imagePosition)) {
                // The channels are passed to Color.rgb as red, green, blue. The same order
                // is used everywhere in this class.
                outerLayout.setBackgroundColor(Color.rgb(
                    backgroundColor.getRed(),
                    backgroundColor.getGreen(),
                    backgroundColor.getBlue()));
            }
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable;
            // the @SuppressLint("NewApi") on the method keeps lint from flagging the newer call.
            if (Build.VERSION.SDK_INT < 16) {
                imageContainer.setBackgroundDrawable(wallpaper);
            } else {
                imageContainer.setBackground(wallpaper);
            }
            // A transparent ScrollView lets the wallpaper on imageContainer show through behind
            // the content.
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            scrollView.setScrollbarFadingEnabled(true);
            imageContainer.addView(scrollView);
            outerLayout.addView(imageContainer);
            LinearLayout mainLayout = createColumnLayout(activity);
            contentLayout = mainLayout;
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
            scrollView.addView(mainLayout);
            // Only outerLayout is attached to parent; the ScrollView reaches the hierarchy through
            // imageContainer.
            parent.addView(outerLayout);
        } else if (backgroundColor != null) {
            // Color branch builds parent → scrollView → mainLayout, and the same color is set on
            // both the ScrollView and, through applyBackground, mainLayout.
            scrollView.setBackgroundColor(Color.rgb(
                backgroundColor.getRed(),
                backgroundColor.getGreen(),
                backgroundColor.getBlue()));
            // Here the scrollbar stays visible, where the image branch lets it fade.
            scrollView.setScrollbarFadingEnabled(false);
            LinearLayout mainLayout = createColumnLayout(activity);
            contentLayout = mainLayout;
            scrollView.addView(mainLayout);
            applyBackground(backgroundColor, mainLayout);
            parent.addView(scrollView);
        }

        // This gravity replaces the TOP | CENTER_HORIZONTAL that createColumnLayout set on the
        // returned layout.
        if (center) {
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            if (fillParent) contentLayout.setGravity(Gravity.FILL_VERTICAL);
        }

        return contentLayout;
    }

    private static LinearLayout createColumnLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.TRANSPARENT);
        // setGravity below replaces the whole gravity, so the horizontal part ends up
        // CENTER_HORIZONTAL rather than FILL_HORIZONTAL.
        layout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Spacing.applyPadding(layout, cardPadding);
        layout.setLayoutParams(MATCH_WRAP_PARAMS);
        layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return layout;
    }

    // ------------------------------------------------------------------ //
    //  Background helpers                                                  //
    // ------------------------------------------------------------------ //

    public static void applyBackground(Rgb rgb, ViewGroup view) {
        // rgb must be non-null. Its channels are taken as red, green, blue.
        view.setBackgroundColor(Color.rgb(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
    }

    // ------------------------------------------------------------------ //
    //  Percentage-based scaling                                            //
    // ------------------------------------------------------------------ //

    /** @param pct percentage of 100 */
    public static int scaleByPercent(int pct) {
        // densityScale of the screen is a percentage factor. For example, with 150, pct 10
        // gives 10 * 1.5 + 0.5 = 15.5, which becomes 15.
        double density = densityScale(Resources.getSystem().getDisplayMetrics()) / 100.0;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest integer; pct 0
        // gives 0 on any screen.
        return (int)(pct * density + 0.5);
    }

    // ------------------------------------------------------------------ //
    //  Progress bar                                                        //
    // ------------------------------------------------------------------ //

    @SuppressLint("NewApi")
    public static void styleProgressBar(ProgressBar progressBar,
                                        ExtendedMessage message,
                                        LinearLayout layout,
                                        int max,
                                        boolean add,
                                        ArrayList<View> views) {
        // This container, not the bar itself, is what gets added to layout and to views.
        LinearLayout containerLayout = new LinearLayout(DPMobileApplication.getCurrentActivity());
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setLayoutParams(MATCH_PARAMS);
        progressBar.setMax(max);
        // message.getColor() supplies the bar color.
        String colorHex = toHexColor(
            message.getColor().getRed(),
            message.getColor().getGreen(),
            message.getColor().getBlue());
        // RoundRectShape takes eight outer radii, an x and a y radius for each of the four
        // corners, so every corner is rounded by 5 pixels.
        float[] corners = {5, 5, 5, 5, 5, 5, 5, 5};
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(corners, null, null));
        // parseColor accepts "#rrggbb", so channels need to be within 0..255 for the string
        // toHexColor builds to parse as red, green, blue.
        shape.getPaint().setColor(Color.parseColor(colorHex));
        // ProgressBar sets its progress drawable's level from progress over max, and a horizontal
        // ClipDrawable anchored LEFT shows that share of the rounded shape from the left edge.
        ClipDrawable clipDrawable = new ClipDrawable(shape,
            Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);
        Drawable background;
        // getDrawable(int) is deprecated from API 22, where the overload with a Theme argument,
        // null here, is used instead.
        if (Build.VERSION.SDK_INT < 22) {
            background = DPMobileApplication.getCurrentActivity()
                .getResources()
                .getDrawable(android.R.drawable.progress_horizontal);
        } else {
            background = DPMobileApplication.getCurrentActivity()
                .getResources()
                .getDrawable(android.R.drawable.progress_horizontal, null);
        }
        if (android.os.Build.VERSION.SDK_INT < 16) {
            progressBar.setBackgroundDrawable(background);
        } else {
            progressBar.setBackground(background);
        }
        progressBar.setId(R.id.progress_bar);
        // addView throws IllegalStateException if progressBar already has a parent, so the bar
        // must be passed in detached.
        containerLayout.addView(progressBar);
        // The label is added only when CryptoUtil.isNullOrEmpty rejects the text from message.getLabel().getText().
        if (!CryptoUtil.isNullOrEmpty(message.getLabel().getText())) {
            TextView textView = TextViewFactory.createTextView(
                DPMobileApplication.getCurrentActivity(),
                message.getLabel().getText(),
                message.getLabel().getStyle(),
                null);
            containerLayout.addView(textView);
            // The label style goes both to TextViewFactory and, after the view is attached, to
            // TextStyler.applyStyle.
            TextStyler.applyStyle(textView, message.getLabel().getStyle());
        }
        layout.addView(containerLayout);
        // The container is added to layout either way; views receives it only when add is true.
        if (add) views.add(containerLayout);
    }

    // ------------------------------------------------------------------ //
    //  Asset loading                                                       //
    // ------------------------------------------------------------------ //

    /**
     * Loads a bitmap from the "images/" folder of the APK assets.
     */
    public static BitmapDrawable loadImageDrawable(String imageName) throws ControllerException {
        // Starting at null lets the finally block tell whether open succeeded.
        InputStream inputStream = null;
        try {
            inputStream = DPMobileApplication.getAssetManager().open("images/" + imageName);
            // BitmapDrawable decodes the stream in its constructor, so the stream can be closed
            // once this returns.
            return new BitmapDrawable(
                DPMobileApplication.getCurrentActivity().getResources(),
                inputStream);
        } catch (IOException e) {
            // A missing or unreadable asset becomes a ControllerException naming the image, with
            // the IOException as its cause.
            throw new ControllerException(
                "The application was unable to get the image file: " + imageName, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // An exception thrown from finally replaces the pending outcome, so a close
                    // failure discards a drawable that was already decoded and also replaces the
                    // ControllerException thrown above.
                    throw new ControllerException(
                        "Unable to finalize the image reading process.", e);
                }
            }
        }
    }
}
