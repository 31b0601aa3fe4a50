/*
 * Draws a seek bar whose progress line is thinned to a 10-pixel strip and whose thumb carries the
 * current value as a percentage label. onDraw holds progress to 10..110 and shows it minus 10, so
 * the label runs from 0% to 100%.
 */
package com.seldero.xz.seldero.BlueToothUtils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class NumSeekbar extends SeekBar {
    private Paint paint;
    public NumSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(45);
        paint.setColor(Color.WHITE);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = this.getThumb().getBounds();
        Rect progressRect = this.getProgressDrawable().getBounds();
        int halfHeight = (progressRect.bottom - progressRect.top)/2;
        // Shrinks the progress drawable to a 10-pixel strip centred in its old bounds; e.g. bounds
        // 0..60 give halfHeight 30 and a strip from 25 to 35.
        this.getProgressDrawable().setBounds(progressRect.left, progressRect.top + halfHeight - 5, progressRect.right, progressRect.top + halfHeight + 5);
        int height = rect.height();

        // The size is reset on every draw because the 110 case below lowers it to 40.
        paint.setTextSize(45);
        // Clamp the progress to the 10..110 range
        if(this.getProgress() <= 10 || this.getProgress() >= 110){
            if(this.getProgress() <= 10){
                this.setProgress(10);
            }
            // Any progress at or above 110 reaches this check and is set to 110; e.g. 115 becomes
            // 110.
            if(this.getProgress() >= 100 ){
                this.setProgress(110);
            }
        }
        String progressText = " "+(this.getProgress() - 10) + "%";
        // Progress 10..19 gives one digit, so extra spaces pad the label; e.g. 15 gives "  5% ".
        if (this.getProgress() >= 10 && this.getProgress() < 20){
            progressText = "  "+(this.getProgress() - 10) + "%" + " ";
        }
        else if(this.getProgress() >= 110){
            progressText = this.getProgress() - 10 + "%";
            paint.setTextSize(40);
        }
        float ascent = getLineAscent(paint);
        float textHeight = getLineTextHeight(paint);
        // The text starts 10 pixels left of the thumb; since ascent is negative, top - ascent +
        // (height - textHeight) / 2 centres the text's line box vertically on the thumb.
        canvas.drawText(
                progressText,
                rect.left -10,
                rect.top - ascent + (height - textHeight) / 2f,
                paint);
    }

    // Text ascent (distance above the baseline, negative)
    private float getLineAscent(Paint p){
        return p.ascent();
    }

    // Text height
    private float getLineTextHeight(Paint p){
        return p.descent() - p.ascent();
    }
}
