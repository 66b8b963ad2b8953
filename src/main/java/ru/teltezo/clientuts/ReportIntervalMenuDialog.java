/*
 * Shows the period menu for the report type chosen in ReportMenuDialog, then builds and sends the
 * report request. prepareReportIntervalMenu fills the static item labels and then shows the
 * dialog, and onCreateDialog reads those labels, so that call must come first. A click fills the
 * HttpUtils.REPORT template from the selected unit, ReportMenuDialog.REPORT_NAME and a millisecond
 * range, or hands the custom-range choice to CommonUtils.setTimeInterval.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class ReportIntervalMenuDialog extends DialogFragment {

    /**
     * Item labels in display order; each label's index is the which value handled in onClick.
     */
    private static String[] MENU_NAMES;

    /**
     * The context only resolves label strings; the dialog itself is shown through
     * MainActivity.main_activity's fragment manager.
     */
    public static void prepareReportIntervalMenu(Context context) {
        MENU_NAMES = new String[3];
        MENU_NAMES[0] = context.getString(R.string.FOR_TODAY);
        MENU_NAMES[1] = context.getString(R.string.FOR_YESTERDAY);
        MENU_NAMES[2] = context.getString(R.string.FOR_INTERVAL);
        ReportIntervalMenuDialog dialog = new ReportIntervalMenuDialog();
        dialog.show(MainActivity.main_activity.getSupportFragmentManager(), "reportmenu");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);

        // The title dereferences FragmentMap.CURRENT_UNIT, so a unit must be selected before the
        // dialog is built.
        builder.setTitle(getContext().getString(R.string.REPORT) + " :: " + FragmentMap.CURRENT_UNIT.title)
            .setItems(MENU_NAMES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    long time = System.currentTimeMillis();
                    long from = CommonUtils.getCalendarStartOfDay(time).getTimeInMillis();
                    // to is the end of the current calendar day and is read only by the today
                    // choice; from is also the basis for yesterday.
                    long to = CommonUtils.getCalendarEndOfDay(time).getTimeInMillis();

                    String final_str;
                    String report_req;

                    // текст запроса
                    final_str = HttpUtils.REPORT.replace("#IDENT#", FragmentMap.CURRENT_UNIT.ident + "");

                    // String.replace swaps every occurrence of a placeholder: #IDENT# is filled
                    // above, then #REP#, #FROM# and #TO# for each fixed choice.
                    switch (which) {
                        case 0:
                            // за сегодня
                            report_req = final_str.replace("#REP#", ReportMenuDialog.REPORT_NAME)
                                             .replace("#FROM#", from + "")
                                             .replace("#TO#", to + "");
                            HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_REPORT, report_req, false);
                            break;
                        // From the start of the day before today to the millisecond before today's
                        // start, so a day of 23 or 25 hours is covered whole.
                        case 1:
                            // за вчера
                            report_req = final_str.replace("#REP#", ReportMenuDialog.REPORT_NAME)
                                             .replace("#FROM#", CommonUtils.getCalendarStartOfDay(from - 1).getTimeInMillis() + "")
                                             .replace("#TO#", (from - 1) + "");
                            // Worked example: if today starts at T, TO is T-1 and FROM is the
                            // start of the day containing T-1, which is T-86400000 for a 24-hour
                            // day.
                            HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_REPORT, report_req, false);
                            break;
                        // Passes false here, while the trace menu passes true for its own custom
                        // choice; this dialog sends no request in this case.
                        case 2:
                            // за произвольный интервал
                            CommonUtils.setTimeInterval(getActivity(), false);
                            break;
                    }
                }
            });
        return builder.create();
    }

}
