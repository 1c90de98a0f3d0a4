package com.mivorio.dev450419.app798359;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// View that, when a Canvas is hardware-accelerated (i.e. Canvas.isHardwareAccelerated() is true),
// sets the maximum texture size to the values returned by Canvas.getMaximumBitmapWidth() and
// Canvas.getMaximumBitmapHeight().
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // LinearLayout skips onDraw by default; enabling it lets one draw read the texture limits.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setWillNotDraw(false); // enable onDraw
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // This runs on software canvases too, so a non-accelerated first draw leaves TextureLimits
        // unchanged.
        setWillNotDraw(true); // stop receiving calls to onDraw()
    }
}
