/*
 * Adjust event whose revenue setter takes a boxed Double and passes it straight to AdjustEvent.
 */
package com.drarovex.Adjust;

import com.adjust.sdk.AdjustEvent;

public class AdjustEventWrapper extends AdjustEvent {

    public AdjustEventWrapper(String eventToken) {
        super(eventToken);
    }

    public void setRevenue(Double amount, String currency) {
        super.setRevenue(amount, currency);
    }
}
