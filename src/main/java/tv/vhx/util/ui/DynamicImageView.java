/*
 * An image view that fills the width it is offered and takes its height from the drawable's aspect
 * ratio, shrinking both sides when that height would exceed the max height.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class DynamicImageView extends AppCompatImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            // The height spec is ignored. For example, a 300 px width with a 200x100 drawable
            // gives a height of ceil(300*100/200) = 150.
            int scaledWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int scaledHeight = (int) Math.ceil(((float) scaledWidth * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth()));
            // With a max height of 120, the example above becomes 120 high and ceil(120*200/100) =
            // 240 wide, which keeps the ratio.
            if (scaledHeight > getMaxHeight()) {
                scaledHeight = getMaxHeight();
                scaledWidth = (int) Math.ceil(((float) scaledHeight * imageDrawable.getIntrinsicWidth() / imageDrawable.getIntrinsicHeight()));
            }
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
