/*
 * Shows the report type menu for the selected unit and, after a choice, opens the period menu.
 * prepareReportMenu fills the static labels before showing the dialog. A click stores the chosen
 * report key in REPORT_NAME, which ReportIntervalMenuDialog reads when it builds the request, so
 * the key is set before that dialog opens.
 */
package ru.teltezo.clientuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class ReportMenuDialog extends DialogFragment {

    /**
     * Labels indexed like the switch in onClick: motion, speed, zones, fuel.
     */
    private static String[] MENU_NAMES;

    // имя последнего запрошенного отчета
    public static String REPORT_NAME = "";

    public static void prepareReportMenu(Context context) {
        MENU_NAMES = new String[4];
        MENU_NAMES[0] = context.getString(R.string.REPORT_MOTION);
        MENU_NAMES[1] = context.getString(R.string.REPORT_SPEED);
        MENU_NAMES[2] = context.getString(R.string.REPORT_ZONES);
        MENU_NAMES[3] = context.getString(R.string.REPORT_FUEL);
        ReportMenuDialog dialog = new ReportMenuDialog();
        dialog.show(MainActivity.main_activity.getSupportFragmentManager(), "reportmenu");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);

        // The title dereferences FragmentMap.CURRENT_UNIT, so a unit must already be selected.
        builder.setTitle(getContext().getString(R.string.REPORT) + " :: " + FragmentMap.CURRENT_UNIT.title)
            .setItems(MENU_NAMES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The list has only indices 0 to 3, so every click sets a key, and the value
                    // stays in REPORT_NAME until the next choice.
                    switch (which) {
                        case 0:
                            REPORT_NAME = "Motion";
                            break;
                        case 1:
                            REPORT_NAME = "SpeedControl";
                            break;
                        case 2:
                            REPORT_NAME = "Geofence";
                            break;
                        case 3:
                            REPORT_NAME = "Fuel";
                            break;
                    }

                    // показываем меню с периодом запросов
                    ReportIntervalMenuDialog.prepareReportIntervalMenu(getContext());
                }
            });
        return builder.create();
    }

}
