package com.jalsano.jalsano;

/**
 * OpportunityReportActivity.java : a report of type "opportunity", titled by the "title" extra
 */
public class OpportunityReportActivity extends ReportingActivity {

    public OpportunityReportActivity() {
        super("opportunity", "title");
    }
}
