/*
 * A header layout that inflates a title, a subtitle and an HTML description, and lets a tap on the
 * header toggle the description between its clamped line count and its full length.
 * setDescriptionHtml stores the HTML and rebuilds the description through resetDescriptionView.
 * That rebuild restores the clamp, adds a one-shot ellipsize listener that shows the expand button
 * only when text is cut off, and installs the header click handler. setAlwaysExpanded fires that
 * handler once and then disables clicks. Set before any description, it only records the flag, and
 * setDescriptionHtml applies it later.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.vhx.R;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.TexViewHeightCalculator;

public class ExpandableHeaderView extends RelativeLayout {

    private String descriptionHtml;

    /**
     * Collapsed line limit, shared by the reset path and the click handler. Zero means it has not
     * been read from the description view yet.
     */
    private int originalMaxLines;

    private TextView titleTextView;

    private TextView subtitleTextView;

    private boolean alwaysExpanded = false;

    public ExpandableHeaderView(Context context) {
        super(context);
        initViews();
    }

    public ExpandableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.expandable_header_view, this);

        titleTextView = findViewById(R.id.title);
        subtitleTextView = findViewById(R.id.subtitle);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleTextView.setText(subtitle);
    }

    /**
     * html must not be null, because resetDescriptionView calls isEmpty on it.
     */
    public void setDescriptionHtml(String html) {
        descriptionHtml = html;
        resetDescriptionView();
        // A new description stays expanded in always-expanded mode.
        if (alwaysExpanded) {
            setAlwaysExpanded(true);
        }
    }

    private void resetDescriptionView() {

        // Deselecting here puts the toggle back to collapsed, so the next click always expands.
        final View expandButton = findViewById(R.id.description_expand_button);
        expandButton.setSelected(false);

        final EllipsizingTextView descriptionTextView = findViewById(R.id.description);

        if (SizeHelper.isTablet(getContext())) {
            float textSize = getResources().getDimension(R.dimen.tablet_description_font_size);
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // The limit is captured from the layout only once, so later resets restore it even after
        // an expansion has set it to Integer.MAX_VALUE.
        if (originalMaxLines == 0) {
            originalMaxLines = descriptionTextView.getMaxLines();
        }
        descriptionTextView.setMaxLines(originalMaxLines);

        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The listener removes itself after the first report, so the button's visibility reflects
        // only the first layout of the new text. Each reset adds a fresh listener.
        descriptionTextView.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
            @Override
            public void ellipsizeStateChanged(boolean ellipsized) {
                expandButton.setVisibility(ellipsized && !alwaysExpanded ? View.VISIBLE : View.GONE);
                descriptionTextView.removeEllipsizeListener(this);
            }
        });

        View infoHeaderView = findViewById(R.id.video_info_header);

        if (!descriptionHtml.isEmpty()) {
            infoHeaderView.setClickable(true);
            infoHeaderView.setOnClickListener(new View.OnClickListener() {

                // Zero until the first click, which makes the block below run only on that click
                // for this handler instance.
                private float descriptionCurrentHeight = 0;

                @Override
                public void onClick(View view) {
                    View expandButton = view.findViewById(R.id.description_expand_button);
                    expandButton.setSelected(!expandButton.isSelected());

                    TextView descriptionView = ExpandableHeaderView.this.findViewById(R.id.description);
                    final Spanned spanned = Html.fromHtml(descriptionHtml);

                    if (descriptionCurrentHeight == 0) {
                        // This records the collapsed limit before any expansion changes it, since
                        // the field is shared with resetDescriptionView.
                        originalMaxLines = descriptionView.getMaxLines();
                        descriptionCurrentHeight = TexViewHeightCalculator.getHeight(descriptionView, spanned, view.getWidth());
                    }

                    if (expandButton.isSelected()) {
                        // Integer.MAX_VALUE lifts the line limit. The text is set again in both
                        // branches so the view lays out again under the new limit.
                        descriptionView.setMaxLines(Integer.MAX_VALUE);
                        descriptionView.setText(spanned);
                    } else {
                        descriptionView.setMaxLines(originalMaxLines);
                        descriptionView.setText(spanned);
                    }
                }
            });
            descriptionTextView.setText(Html.fromHtml(descriptionHtml));
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            // With an empty description, the header stops responding and both the text and its
            // button are hidden.
            infoHeaderView.setClickable(false);
            descriptionTextView.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
        }
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
        if (alwaysExpanded) {
            View headerView = findViewById(R.id.video_info_header);
            // callOnClick toggles the selection, so this expands only when the button is
            // deselected, as it is right after resetDescriptionView. Clicks are disabled
            // afterwards so a tap cannot collapse the text.
            headerView.callOnClick();
            headerView.setClickable(false);
            headerView.setFocusable(false);
            findViewById(R.id.description_expand_button).setVisibility(View.GONE);
        }
    }
}
