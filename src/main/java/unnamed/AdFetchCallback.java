/*
 * Handles the response to an ad request made for a popup view. The background step takes the next
 * ad, reports it and loads its images; the main-thread callbacks then start the popup's auto-close
 * timer. On an empty response, a failure or an error response, the auto-close delay is set to
 * 15000 ms. The ad detail and the delay are stored on the owner's popup view, so onSuccess sees
 * what handleInBackground wrote.
 */
package unnamed;

import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.EventTracker;
import com.renlara.sdk.other.EventType;
import com.renlara.sdk.other.ImageLoader;
import com.renlara.sdk.other.Logger;
import com.renlara.sdk.other.AdResponse;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.ResponsePacket;
import com.renlara.sdk.other.ResponseStatus;
import com.renlara.sdk.other.TrackingEvent;

final class AdFetchCallback extends RequestCallback
{
    /**
     * The owner's ad field is the popup that every callback here updates.
     */
    private AdDisplayTracker owner;

    AdFetchCallback(final AdDisplayTracker owner)
    {
        super(AdResponse.class);
        this.owner = owner;
    }

    @Override
    public Object handleInBackground(final Object data, final ResponsePacket packet)
    {
        final AdResponse response = (AdResponse)data;
        // A null or empty response leaves the current ad detail as it was and only sets the
        // fallback delay.
        if (response == null || response.ads.isEmpty())
        {
            AdPopupView.setAutoCloseDelay(this.owner.ad, 15000);
            return null;
        }
        // The first ad is taken off the response list, so the list shrinks by one.
        AdPopupView.setAdDetail(this.owner.ad, response.ads.remove(0));
        final TrackingEvent trackingEvent = new TrackingEvent(EventType.AD_FETCHED.code, AdPopupView.getAdDetail(this.owner.ad).adToken);
        EventTracker.track(this.owner.ad.getContext(), trackingEvent, AdPopupView.getAdDetail(this.owner.ad).adBillingMode.intValue());
        // The ad's task id is added with false here; AdDisplayTracker adds it with true when the
        // display ends.
        RenlaraSdk.getInstance().addFilter(AdPopupView.getAdDetail(this.owner.ad).taskId, false);
        // Either image may come back null; onSuccess checks the picture before rotating.
        AdPopupView.getAdDetail(this.owner.ad).iconBitmap = ImageLoader.getInstance().loadBitmap(AdPopupView.getAdDetail(this.owner.ad).appIconUrl, true);
        AdPopupView.getAdDetail(this.owner.ad).adBitmap = ImageLoader.getInstance().loadBitmap(AdPopupView.getAdDetail(this.owner.ad).pictureUrl, true);
        // The delay is logged before it is replaced below.
        Logger.debug(this, "startLoadAd() mDisplayDuration=" + AdPopupView.getAutoCloseDelay(this.owner.ad));
        // The duration is in seconds and the delay is in milliseconds; e.g. 8 becomes 8000.
        AdPopupView.setAutoCloseDelay(this.owner.ad, AdPopupView.getAdDetail(this.owner.ad).effectiveAdDuration.intValue() * 1000);
        // The resource-downloaded event is sent only when the picture loaded; null is returned in
        // both cases.
        if (AdPopupView.getAdDetail(this.owner.ad).adBitmap != null)
        {
            final TrackingEvent resourceEvent = new TrackingEvent(EventType.AD_RES_DOWNLOADED.code, AdPopupView.getAdDetail(this.owner.ad).adToken);
            EventTracker.track(this.owner.ad.getContext(), resourceEvent, AdPopupView.getAdDetail(this.owner.ad).adBillingMode.intValue());
            return null;
        }
        return null;
    }

    @Override
    public void onFailure(final Exception ex)
    {
        AdPopupView.setAutoCloseDelay(this.owner.ad, 15000);
        // This uses the same fallback as onResponseError: a 15 second delay, then the timer
        // starts.
        AdPopupView.startAutoClose(this.owner.ad);
    }

    @Override
    public void onResponseError(final Object data, final ResponsePacket packet, final ResponseStatus status)
    {
        AdPopupView.setAutoCloseDelay(this.owner.ad, 15000);
        AdPopupView.startAutoClose(this.owner.ad);
    }

    @Override
    public void onSuccess(final Object data, final ResponsePacket packet, final Object metadata)
    {
        // The images rotate only when an ad with its image is present. Otherwise this 15000 ms
        // replaces any delay set in handleInBackground.
        if (AdPopupView.getAdDetail(this.owner.ad) != null && AdPopupView.getAdDetail(this.owner.ad).adBitmap != null)
        {
            AdPopupView.rotateAdImages(this.owner.ad);
        }
        else
        {
            AdPopupView.setAutoCloseDelay(this.owner.ad, 15000);
        }
        // The timer starts in both branches.
        AdPopupView.startAutoClose(this.owner.ad);
    }
}
