/*
 * Builds the portrait ad layout: the popup's shared image switcher on top and, below it, an app
 * row with a round icon, a name, a size and a download button. The constructor creates every view
 * once and links them by id through RelativeLayout rules. refresh then shows or hides the app row
 * and fills it from the ad currently set on the popup. Clicks on the switcher and on the download
 * button go to the popup view, and refresh also sets the bottom padding of the popup's content
 * layout.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.BitmapUtils;
import com.renlara.sdk.other.ColorUtils;
import com.renlara.sdk.other.DensityUtils;
import com.renlara.sdk.other.DrawableUtils;
import com.renlara.sdk.other.ResourceUtils;

public final class VerticalAdView extends RelativeLayout
{
    /**
     * This is the popup whose ad detail and content layout refresh reads.
     */
    public final AdPopupView ad;
    public ViewSwitcher switcher;
    private ImageView icon;
    /**
     * The icon box is kept so refresh can hide it together with its background, not just the
     * image.
     */
    private View iconContainer;
    private TextView titleView;
    private TextView sizeView;
    public ImageView downloadButton;
    /**
     * The container is kept so refresh hides the download button together with its box.
     */
    private RelativeLayout downloadContainer;

    public VerticalAdView(final AdPopupView ad, final Context context)
    {
        super(context);
        this.ad = ad;
        // The rules below use these ids: 102 is the icon box, 104 the title and 109 the download
        // box. This view is 100 and the switcher 107.
        this.setId(100);
        this.setLayoutParams(AdPopupView.getPaddedLayoutParams(ad));
        this.setBackgroundDrawable(ResourceUtils.loadDrawable(this.getContext(), "main_bg.png"));
        final int padding = DensityUtils.dpToPx(this.getContext(), 8.0f);
        this.setPadding(padding, padding, padding, padding);
        // The switcher is shared with the popup, which rotates images in it.
        this.switcher = AdPopupView.getSwitcher(ad);
        this.switcher.setId(107);
        // Fills the width, aligned left, and sits above the icon container (id 102).
        final RelativeLayout.LayoutParams switcherParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        switcherParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        switcherParams.addRule(RelativeLayout.ABOVE, 102);
        this.switcher.setLayoutParams(switcherParams);
        this.switcher.setOnClickListener(ad);
        this.addView(this.switcher);
        final RelativeLayout iconContainer = new RelativeLayout(this.getContext());
        iconContainer.setId(102);
        // The icon box is pinned to the bottom-left with its content centred.
        final RelativeLayout.LayoutParams iconParams = AdPopupView.createSizedParams(ad, 62, 62);
        // A 5 dp margin separates the switcher from the icon box.
        iconParams.topMargin = DensityUtils.dpToPx(this.getContext(), 5.0f);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconContainer.setLayoutParams(iconParams);
        iconContainer.setGravity(Gravity.CENTER);
        iconContainer.setBackgroundDrawable(ResourceUtils.loadDrawable(this.getContext(), "icon_bg.png"));
        final int iconPadding = DensityUtils.dpToPx(this.getContext(), 5.0f);
        // The icon box has 5 dp padding on three sides and 8 dp at the bottom.
        iconContainer.setPadding(iconPadding, iconPadding, iconPadding, DensityUtils.dpToPx(this.getContext(), 8.0f));
        (this.icon = new ImageView(this.getContext())).setId(103);
        this.icon.setScaleType(ImageView.ScaleType.FIT_XY);
        final RelativeLayout.LayoutParams iconImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The icon fills its container and is centred.
        iconImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.icon.setLayoutParams(iconImageParams);
        iconContainer.addView(this.icon);
        this.iconContainer = iconContainer;
        this.addView(this.iconContainer);
        (this.titleView = new TextView(this.getContext())).setId(104);
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = DensityUtils.dpToPx(this.getContext(), 8.0f);
        titleParams.topMargin = DensityUtils.dpToPx(this.getContext(), 5.0f);
        // The title sits right of the icon, left of the download container (id 109), and
        // top-aligned with the icon.
        titleParams.addRule(RelativeLayout.RIGHT_OF, 102);
        // Id 109 is referenced before the download box is added; RelativeLayout resolves the ids
        // at layout time, so the order of the addView calls does not matter.
        titleParams.addRule(RelativeLayout.LEFT_OF, 109);
        titleParams.addRule(RelativeLayout.ALIGN_TOP, 102);
        this.titleView.setLayoutParams(titleParams);
        // Text sizes are in sp: 18 for the title and 15 for the size line.
        this.titleView.setTextSize(18.0f);
        this.titleView.setTextColor(ColorUtils.getTitleColor());
        this.titleView.setSingleLine();
        // The name stays on one line, and a long name is cut with marquee ellipsizing.
        this.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.addView(this.titleView);
        (this.sizeView = new TextView(this.getContext())).setId(105);
        final RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sizeParams.topMargin = DensityUtils.dpToPx(this.getContext(), 5.0f);
        // The size text goes below the title, left-aligned with it, and stops before the download
        // container.
        sizeParams.addRule(RelativeLayout.BELOW, 104);
        sizeParams.addRule(RelativeLayout.LEFT_OF, 109);
        sizeParams.addRule(RelativeLayout.ALIGN_LEFT, 104);
        this.sizeView.setLayoutParams(sizeParams);
        this.sizeView.setTextSize(15.0f);
        this.sizeView.setTextColor(ColorUtils.getSubtitleColor());
        this.sizeView.setSingleLine();
        this.addView(this.sizeView);
        final RelativeLayout downloadContainer = new RelativeLayout(this.getContext());
        downloadContainer.setId(109);
        // The download area is a fixed 125 dp wide, right-aligned and top-aligned with the icon.
        final int downloadWidth = DensityUtils.dpToPx(this.getContext(), 125.0f);
        final RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(downloadWidth, LayoutParams.WRAP_CONTENT);
        downloadParams.leftMargin = DensityUtils.dpToPx(this.getContext(), 5.0f);
        downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        downloadParams.addRule(RelativeLayout.ALIGN_TOP, 102);
        downloadContainer.setLayoutParams(downloadParams);
        downloadContainer.setGravity(Gravity.CENTER);
        (this.downloadButton = new ImageView(this.getContext())).setId(110);
        // FIT_CENTER keeps the button image's aspect ratio inside the fixed-width box, unlike
        // FIT_XY in the horizontal view.
        this.downloadButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.downloadButton.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.downloadButton.setImageDrawable(DrawableUtils.createStateDrawable(this.getContext(), "vertical_download_pressed.png", "vertical_download_normal.png"));
        this.downloadButton.setOnClickListener(ad);
        downloadContainer.addView(this.downloadButton);
        this.downloadContainer = downloadContainer;
        this.addView(this.downloadContainer);
    }

    /**
     * An ad detail must be set on the popup, because its fields are read without a null check.
     */
    public void refresh()
    {
        int bottomPadding;
        // Only action type 2 shows the app row. Every other type hides it.
        if (2 == AdPopupView.getAdDetail(this.ad).actionType.intValue())
        {
            this.titleView.setVisibility(View.VISIBLE);
            this.sizeView.setVisibility(View.VISIBLE);
            this.iconContainer.setVisibility(View.VISIBLE);
            this.downloadContainer.setVisibility(View.VISIBLE);
            // TextUtils.isEmpty treats null as empty, and an empty name sets the text to "", so no
            // name from a previous ad stays visible.
            if (!TextUtils.isEmpty(AdPopupView.getAdDetail(this.ad).appName))
            {
                this.titleView.setText(AdPopupView.getAdDetail(this.ad).appName);
            }
            else
            {
                this.titleView.setText("");
            }
            if (!TextUtils.isEmpty(AdPopupView.getAdDetail(this.ad).appSize))
            {
                // The size string is passed through DensityUtils.formatSize before it is shown.
                this.sizeView.setText(DensityUtils.formatSize(AdPopupView.getAdDetail(this.ad).appSize));
            }
            else
            {
                this.sizeView.setText("");
            }
            if (AdPopupView.getAdDetail(this.ad).iconBitmap != null)
            {
                // A loaded icon is cropped to a circle; with no icon the default drawable is
                // shown. Both branches keep the bottom padding at 0.
                this.icon.setImageBitmap(BitmapUtils.transform(AdPopupView.getAdDetail(this.ad).iconBitmap, BitmapUtils.CIRCLE));
                bottomPadding = 0;
            }
            else
            {
                this.icon.setImageDrawable(ResourceUtils.loadDrawable(this.getContext(), "renlara_icon_default.png"));
                bottomPadding = 0;
            }
        }
        else
        {
            this.titleView.setVisibility(View.GONE);
            this.sizeView.setVisibility(View.GONE);
            this.iconContainer.setVisibility(View.GONE);
            this.downloadContainer.setVisibility(View.GONE);
            // When the app row is hidden, 55 dp of bottom space is kept in the content layout.
            bottomPadding = 55;
        }
        // Only the bottom padding is set, converted from dp to pixels; the left, top and right
        // padding are zeroed.
        AdPopupView.getContentLayout(this.ad).setPadding(0, 0, 0, DensityUtils.dpToPx(this.getContext(), bottomPadding));
    }
}
