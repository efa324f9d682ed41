// Stand-in for the Adjust SDK's event (com.adjust.sdk.AdjustEvent): keeps its token and revenue.
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) { this.eventToken = eventToken; }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public Double getRevenue() { return revenue; }
    public String getCurrency() { return currency; }
}
