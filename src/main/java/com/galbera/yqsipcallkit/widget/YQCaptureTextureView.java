/*
 * Capture texture view set to black-bars display mode without top-right alignment, which logs each
 * aspect-ratio change and carries a flag saying whether it shows local video.
 */
package com.galbera.yqsipcallkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.galbera.yqsipcallkit.R;
import com.galbera.yqsipcallkit.utils.LogKt;

import org.linphone.mediastream.video.capture.CaptureTextureView;

public class YQCaptureTextureView extends CaptureTextureView {
    private static final String TAG = "YQCaptureTextureView";

    /**
     * Package-private so YQPlaneView can set it directly on views it creates in code.
     */
    int belong;//本地或者远程 1 本地，2远程

    public YQCaptureTextureView(Context context) {
        this(context,null);
    }

    public YQCaptureTextureView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YQCaptureTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set after super so these values replace whatever the base constructor chose.
        mDisplayMode = CaptureTextureView.DisplayMode.BLACK_BARS;
        mAlignTopRight = false;
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.YQCaptureTextureView);
            // Defaults to 1 (local) when the attribute is missing. With no attrs at all it stays
            // 0, and isLocal returns false unless YQPlaneView marks it as its local view.
            belong = typedArray.getInt(R.styleable.YQCaptureTextureView_yq_belong, 1);
            // Recycled only after the value is read, handing the array back for reuse.
            typedArray.recycle();
        }
    }

    @Override
    public void setAspectRatio(int width, int height) {
        super.setAspectRatio(width, height);
        LogKt.Loges(TAG, "setAspectRatio width = "+ width + " height = " + height);
    }

    public boolean isLocal() {
        // Only 1 counts as local; 0 and 2 both give false.
        return belong ==1;
    }
}
