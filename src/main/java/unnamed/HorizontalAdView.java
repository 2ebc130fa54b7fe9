/*
 * Builds the landscape ad layout: the popup's shared image switcher fills the frame, and a
 * download button sits over it in the bottom-right corner. The constructor lays out the views
 * once, and refresh adapts them to the ad currently set on the popup. Clicks on the switcher and
 * on the button both go to the popup view.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.DensityUtils;
import com.renlara.sdk.other.DrawableUtils;
import com.renlara.sdk.other.ResourceUtils;

public final class HorizontalAdView extends RelativeLayout
{
    public final AdPopupView ad;
    public ViewSwitcher switcher;
    public ImageView downloadButton;

    public HorizontalAdView(final AdPopupView ad, final Context context)
    {
        super(context);
        this.ad = ad;
        // Fixed ids identify these views; this view is 101, the switcher 108 and the button 111.
        this.setId(101);
        this.setLayoutParams(AdPopupView.getPaddedLayoutParams(ad));
        this.setBackgroundDrawable(ResourceUtils.loadDrawable(this.getContext(), "main_bg_horizontal.png"));
        // 5 dp is converted to pixels for the screen density and used as padding on every side.
        final int padding = DensityUtils.dpToPx(this.getContext(), 5.0f);
        this.setPadding(padding, padding, padding, padding);
        // The switcher comes from the popup, so it is the same instance the popup rotates images
        // in.
        this.switcher = AdPopupView.getSwitcher(ad);
        this.switcher.setId(108);
        // The switcher fills the parent and is centred in it.
        final RelativeLayout.LayoutParams switcherParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        switcherParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.switcher.setLayoutParams(switcherParams);
        this.switcher.setOnClickListener(ad);
        this.addView(this.switcher);
        this.downloadButton = new ImageView(this.getContext());
        this.downloadButton.setId(111);
        this.downloadButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // The button is sized through the popup helper at 130 by 130.
        final RelativeLayout.LayoutParams buttonParams = AdPopupView.createSizedParams(ad, 130, 130);
        // The button is pinned to the parent's bottom and right edges, on top of the switcher.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.downloadButton.setLayoutParams(buttonParams);
        // The state drawable shows the pressed image while the button is pressed and the normal
        // image otherwise.
        this.downloadButton.setImageDrawable(DrawableUtils.createStateDrawable(this.getContext(), "horizontal_download_pressed.png", "horizontal_download_normal.png"));
        this.downloadButton.setOnClickListener(ad);
        this.addView(this.downloadButton);
    }

    /**
     * An ad detail must be set on the popup, because its action type is read without a null check.
     */
    public void refresh()
    {
        // All padding of the popup's content layout is zeroed, while VerticalAdView keeps 55 dp at
        // the bottom for ads that are not type 2.
        AdPopupView.getContentLayout(this.ad).setPadding(0, 0, 0, 0);
        // The download button is visible only for action type 2. Otherwise it is gone.
        if (2 == AdPopupView.getAdDetail(this.ad).actionType.intValue())
        {
            this.downloadButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.downloadButton.setVisibility(View.GONE);
        }
    }
}
