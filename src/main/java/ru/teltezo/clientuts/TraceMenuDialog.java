/*
 * Shows the trace period menu for the selected unit and asks FragmentTracking for a trace over the
 * chosen range. prepareTraceMenu fills the static labels and shows the dialog, which reads them in
 * onCreateDialog, so that call comes first. The fixed choices become millisecond bounds computed
 * from the current time. The custom choice goes to CommonUtils.setTimeInterval.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class TraceMenuDialog extends DialogFragment {

    /**
     * Labels in display order; each label's index is the which value handled in onClick.
     */
    private static String[] MENU_NAMES;

    public static void prepareTraceMenu(Context context) {
        MENU_NAMES = new String[5];
        MENU_NAMES[0] = context.getString(R.string.FOR_1HOUR);
        MENU_NAMES[1] = context.getString(R.string.FOR_3HOUR);
        MENU_NAMES[2] = context.getString(R.string.FOR_TODAY);
        MENU_NAMES[3] = context.getString(R.string.FOR_YESTERDAY);
        MENU_NAMES[4] = context.getString(R.string.FOR_INTERVAL);
        TraceMenuDialog dialog = new TraceMenuDialog();
        dialog.show(MainActivity.main_activity.getSupportFragmentManager(), "tracemenu");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);

        // The title dereferences FragmentMap.CURRENT_UNIT, so a unit must be selected before the
        // dialog is built.
        builder.setTitle(getContext().getString(R.string.TRACE) + " :: " + FragmentMap.CURRENT_UNIT.title)
            .setItems(MENU_NAMES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    long time = System.currentTimeMillis();
                    long from = CommonUtils.getCalendarStartOfDay(time).getTimeInMillis();
                    // from and to bound the current calendar day; the first two choices ignore
                    // them and end their range at the current time instead.
                    long to = CommonUtils.getCalendarEndOfDay(time).getTimeInMillis();

                    switch (which) {
                        case 0:     // за 1 час
                            // 3600000 ms is one hour, so at time t the range is t-3600000 to t.
                            FragmentTracking.getInstance().requestForTrace(time - 3600000L, time);
                            break;
                        case 1:     // за 3 часа
                            // 10800000 ms is three hours, so the range is t-10800000 to t.
                            FragmentTracking.getInstance().requestForTrace(time - 10800000L, time);
                            break;
                        case 2:     // сегодня
                            FragmentTracking.getInstance().requestForTrace(from, to);
                            break;
                        case 3:     // вчера
                            // Shifts both of today's bounds back by exactly 86400000 ms, i.e. 24
                            // hours.
                            FragmentTracking.getInstance()
                                .requestForTrace(from - 86400000L, to - 86400000L);
                            break;
                        case 4:     // произвольный интервал
                            // Passes true, while the report period menu passes false for its
                            // custom choice.
                            CommonUtils.setTimeInterval(getActivity(), true);
                            break;
                    }
                }
            });
        return builder.create();
    }

}
