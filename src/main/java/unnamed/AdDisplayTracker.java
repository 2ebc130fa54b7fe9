/*
 * Reports the end of an ad display and then requests the next ad for the same popup view. When the
 * dispatcher delivers a completion, onComplete measures how long the current ad was shown, sends a
 * display-end event and then calls fetchAd. The fetch callback fills the popup with the next ad.
 * The popup view is the shared state, read and written through static accessors on AdPopupView.
 */
package unnamed;

import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.AdRequester;
import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.EventTracker;
import com.renlara.sdk.other.EventType;
import com.renlara.sdk.other.TaskDispatcher;
import com.renlara.sdk.other.TrackingEvent;

public final class AdDisplayTracker extends TaskDispatcher
{
    AdPopupView ad;

    public AdDisplayTracker(final AdPopupView ad)
    {
        this.ad = ad;
    }

    private synchronized void fetchAd()
    {
        AdRequester.getInstance().request(this.ad.getContext(), new AdFetchCallback(this));
    }

    @Override
    public Object execute(final Object... args)
    {
        return null;
    }

    @Override
    public void reset()
    {
        AdPopupView.setClosing(this.ad, false);
    }

    @Override
    public void onComplete(final Object result, final String name)
    {
        if (AdPopupView.getAdDetail(this.ad) != null)
        {
            // Shown time adds the time since the display started to any earlier elapsed time; e.g.
            // start 10000, now 13000 and elapsed 2000 give 5000 ms. Elapsed is then cleared so the
            // next ad counts from zero.
            final int shownTime = (int)(System.currentTimeMillis() - AdPopupView.getDisplayStartTime(this.ad) + AdPopupView.getElapsedTime(this.ad));
            AdPopupView.setElapsedTime(this.ad, 0);
            final TrackingEvent trackingEvent = new TrackingEvent(EventType.AD_DISPLAY_END.code, AdPopupView.getAdDetail(this.ad).adToken);
            int duration = shownTime;
            // A negative result is reported as a duration of 0.
            if (shownTime < 0)
            {
                duration = 0;
            }
            trackingEvent.addParam("duration", duration);
            EventTracker.track(this.ad.getContext(), trackingEvent, AdPopupView.getAdDetail(this.ad).adBillingMode.intValue());
            RenlaraSdk.getInstance().addFilter(AdPopupView.getAdDetail(this.ad).taskId, true);
        }
        // This runs even when no ad detail is set, so a new fetch follows every completion.
        this.fetchAd();
    }
}
