package co.minevik.android.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Transparent overlay laid over an activity's content. It consumes no touch, so the views
 * under it still get every event.
 */
public final class TouchInterceptLayout extends FrameLayout {

    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
