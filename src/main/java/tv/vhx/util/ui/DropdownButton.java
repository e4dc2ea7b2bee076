/*
 * An image view that shows a fixed expand icon and turns its selected state into a rotation:
 * selecting turns the icon half a turn over 200 ms, and deselecting turns it back upright. Each
 * constructor applies the same icon and centering, so inflated and code-built instances look
 * alike.
 */
package tv.vhx.util.ui;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.vhx.R;

public class DropdownButton extends AppCompatImageView {

    private final static long ANIMATION_DURATION = 200;

    private final float ROTATION_ANGLE = 180;

    public DropdownButton(Context context) {
        super(context);
        setupDrawable();
    }

    public DropdownButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupDrawable();
    }

    public DropdownButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDrawable();
    }

    private void setupDrawable() {
        setImageResource(R.drawable.icon_info_expand);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    public void setSelected(boolean selected) {
        // The targets are absolute angles, so calling setSelected(true) twice leaves the icon at
        // 180 degrees rather than turning it further.
        super.setSelected(selected);
        if (selected) {
            ViewCompat.animate(this).rotation(ROTATION_ANGLE).setDuration(ANIMATION_DURATION).start();
        } else {
            ViewCompat.animate(this).rotation(0).setDuration(ANIMATION_DURATION).start();
        }
    }
}
