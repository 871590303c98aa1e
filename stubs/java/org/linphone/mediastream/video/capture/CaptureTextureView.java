/* Stand-in for the Linphone SDK's CaptureTextureView, see README: a TextureView that measures itself to the
 * aspect ratio it is given. */
package org.linphone.mediastream.video.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class CaptureTextureView extends TextureView {
    public enum DisplayMode { BLACK_BARS, OCCUPY_ALL_SPACE }

    protected DisplayMode mDisplayMode = DisplayMode.BLACK_BARS;
    protected boolean mAlignTopRight = true;
    private int ratioWidth;
    private int ratioHeight;

    public CaptureTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    /** Fits the largest size of the given ratio inside the space offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Ignores mDisplayMode: OCCUPY_ALL_SPACE letterboxes here, unlike the SDK, which fills the
        // space.
        if (ratioWidth > 0 && ratioHeight > 0) {
            if (width * ratioHeight < height * ratioWidth) {
                height = width * ratioHeight / ratioWidth;
            } else {
                width = height * ratioWidth / ratioHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
