package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Covers the camera preview with a colour, leaving clear the centred square that the scanner
 * decodes when an overlay is shown (the square of ScannerView.computeFramingRect).
 */
public class OverlayView extends View {

    private final Paint paint = new Paint();

    public OverlayView(Activity activity, int color) {
        super(activity);
        this.paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int minDimension = Math.min(width, height);
        int maxDimension = Math.max(width, height);
        int side = (maxDimension / 2 > minDimension ? 2 * minDimension : maxDimension) / 2;

        int left = (width - side) / 2;
        int top = (height - side) / 2;
        int right = left + side;
        int bottom = top + side;

        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);
    }
}
