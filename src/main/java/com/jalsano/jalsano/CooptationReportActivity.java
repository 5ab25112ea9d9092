package com.jalsano.jalsano;

/**
 * CooptationReportActivity.java : a report of type "cooptation", titled by the "title" extra
 */
public class CooptationReportActivity extends ReportingActivity {

    public CooptationReportActivity() {
        super("cooptation", "title");
    }
}
