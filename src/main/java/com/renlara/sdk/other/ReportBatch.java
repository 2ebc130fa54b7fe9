package com.renlara.sdk.other;

import java.util.List;

/**
 * Events sent together in one report, with the number of times the batch was resent.
 */
public class ReportBatch extends BaseModel {

    public List<TrackingEvent> events;

    @JsonField(name = "retry_count")
    public int retryCount;
}
