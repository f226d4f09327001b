// Stand-in for the Adjust attribution SDK's AdjustAttribution: the tracker an install is credited to.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;

    /** An install credited to no campaign. */
    static AdjustAttribution organic() {
        AdjustAttribution a = new AdjustAttribution();
        a.trackerToken = "organic";
        a.trackerName = "Organic";
        a.network = "Organic";
        a.campaign = "";
        a.adgroup = "";
        a.creative = "";
        a.clickLabel = "";
        return a;
    }

    @Override
    public String toString() {
        return "tt:" + trackerToken + " tn:" + trackerName + " net:" + network + " cam:" + campaign
                + " adg:" + adgroup + " cre:" + creative + " cl:" + clickLabel;
    }
}
