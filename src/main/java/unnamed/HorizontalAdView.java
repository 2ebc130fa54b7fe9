package unnamed;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.DensityUtils;
import com.renlara.sdk.other.DrawableUtils;
import com.renlara.sdk.other.ResourceUtils;

/**
 * Ad layout with the image switcher filling the view and a download button in the bottom-right
 * corner. Switcher and button clicks both go to the AdPopupView.
 */
public final class HorizontalAdView extends RelativeLayout
{
    public final AdPopupView ad;
    public ViewSwitcher switcher;
    public ImageView downloadButton;

    public HorizontalAdView(final AdPopupView ad, final Context context)
    {
        super(context);
        this.ad = ad;
        this.setId(101);
        this.setLayoutParams(AdPopupView.getPaddedLayoutParams(ad));
        this.setBackgroundDrawable(ResourceUtils.loadDrawable(this.getContext(), "main_bg_horizontal.png"));
        final int padding = DensityUtils.dpToPx(this.getContext(), 5.0f);
        this.setPadding(padding, padding, padding, padding);
        this.switcher = AdPopupView.getSwitcher(ad);
        this.switcher.setId(108);
        // The switcher fills the parent (-1 is MATCH_PARENT) and is centred in it (rule 13,
        // CENTER_IN_PARENT).
        final RelativeLayout.LayoutParams switcherParams = new RelativeLayout.LayoutParams(-1, -1);
        switcherParams.addRule(13);
        this.switcher.setLayoutParams(switcherParams);
        this.switcher.setOnClickListener(ad);
        this.addView(this.switcher);
        this.downloadButton = new ImageView(this.getContext());
        this.downloadButton.setId(111);
        this.downloadButton.setScaleType(ImageView.ScaleType.FIT_XY);
        final RelativeLayout.LayoutParams immediateParams = AdPopupView.createSizedParams(ad, 130, 130);
        // Rules 12 and 11 pin the button to the parent's bottom and right edges, on top of the
        // switcher.
        immediateParams.addRule(12);
        immediateParams.addRule(11);
        this.downloadButton.setLayoutParams(immediateParams);
        this.downloadButton.setImageDrawable(DrawableUtils.createStateDrawable(this.getContext(), "horizontal_download_pressed.png", "horizontal_download_normal.png"));
        this.downloadButton.setOnClickListener(ad);
        this.addView(this.downloadButton);
    }

    public void refresh()
    {
        // Clears any bottom padding that VerticalAdView.refresh may have left on the shared
        // content layout.
        AdPopupView.getContentLayout(this.ad).setPadding(0, 0, 0, 0);
        // The download button is VISIBLE (0) only for action type 2. Otherwise it is GONE (8).
        if (2 == AdPopupView.getAdDetail(this.ad).actionType.intValue())
        {
            this.downloadButton.setVisibility(0);
        }
        else
        {
            this.downloadButton.setVisibility(8);
        }
    }
}
