/*
 * Static helpers for the client screens. They request any runtime permissions not yet granted,
 * turn epoch-second timestamps into display strings, shorten the selected unit's title for the map
 * tab, and open a unit's position in an external map. The time-interval dialog reads and writes
 * the shared fields time_from and time_to through its four picker buttons. On OK it either asks
 * FragmentTracking for a trace or fills the HttpUtils.REPORT template and sends it. Dialogs are
 * built on MainActivity.main_activity, so that field must be set before they are shown.
 */
package ru.teltezo.clientuts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class CommonUtils {
    /**
     * Reset to 0 on each call on SDK 23 or later, then set to the number of permissions actually
     * requested. It stays 0 when everything is already granted.
     */
    public static int COUNT_LOCKED_PERMISSIONS; // Кол-во запрашиваемых разрешений
    /**
     * Runtime permissions exist only from this API level. On older systems checkPermissions does
     * nothing and leaves the count untouched.
     */
    private static final int MIN_PERM_REQ_OS = 23; // Минимальная версия андроид для запроса разрешений
    /**
     * Request code passed to requestPermissions, so the activity's result callback receives this
     * same value.
     */
    private static final int PERM_REQUSET_ID = 12; // ID запроса

    /**
     * Seconds since the epoch, not milliseconds. 0 means "never chosen": setTimeInterval then
     * fills both fields with today's bounds. Being static, the last chosen interval survives
     * between dialog openings.
     */
    private static int time_from; // Время "от" (используется при запросе трека и онлайн отчетов)
    private static int time_to;   // Время "до" (используется при запросе трека и онлайн отчетов)

    /*
     * Функция запрашивает разрешения у пользователя при запуске приложения
     */
    public static void checkPermissions(AppCompatActivity activity) {
        try {
            if (Build.VERSION.SDK_INT >= MIN_PERM_REQ_OS) {

                Context context = activity.getBaseContext();

                COUNT_LOCKED_PERMISSIONS = 0; // Кол-во запрашиваемых разрешений
                String[] PERMISSION;
                ArrayList<String> perm = new ArrayList<>();

                // Each check adds a permission only if it is not granted, so the request array
                // keeps the order of these checks and never repeats an entry.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.VIBRATE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.INTERNET);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.ACCESS_NETWORK_STATE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.ACCESS_WIFI_STATE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                    perm.add(Manifest.permission.WAKE_LOCK);
                }

                // The system is asked only when something is missing. For example, if only the two
                // location permissions are denied, the array and COUNT_LOCKED_PERMISSIONS both
                // hold 2.
                if (perm.size() > 0) {
                    PERMISSION = new String[perm.size()];
                    PERMISSION = perm.toArray(PERMISSION);
                    COUNT_LOCKED_PERMISSIONS = PERMISSION.length;

                    ActivityCompat.requestPermissions(activity, PERMISSION, PERM_REQUSET_ID);
                }
            }
        } catch(Exception e) {}
    }

    /*
     *  Процедура выводит диалог с указанием типа ошибки
     *  title - заголовок
     *  message - сообщение
     */
    public static void warningDialog(String title, String message) {

        // A positive button with a null listener just closes the dialog.
        new AlertDialog.Builder(MainActivity.main_activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(MainActivity.main_activity.getString(R.string.OK), null)
                .show();
    }

    /**
     * The argument is in seconds. Multiplying by 1000L promotes to long, so current timestamps
     * near two billion seconds do not overflow int. Output uses the default locale and time zone,
     * e.g. 86400 becomes one day after the epoch in local time.
     */
    public static String getFormatedTime(int time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM,dd yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(time*1000L));
    }

    /**
     * Unlike the formatters, this takes milliseconds and returns 00:00:00.000 of the same local
     * day.
     */
    public static Calendar getCalendarStartOfDay(long time) {
        Calendar C = Calendar.getInstance();
        C.setTimeInMillis(time);
        C.set(Calendar.HOUR_OF_DAY, 0);
        C.set(Calendar.MINUTE, 0);
        C.set(Calendar.SECOND, 0);
        C.set(Calendar.MILLISECOND, 0);
        return C;
    }

    /**
     * Last millisecond of the same local day. Together with getCalendarStartOfDay it spans the
     * whole day containing time.
     */
    public static Calendar getCalendarEndOfDay(long time) {
        Calendar C = Calendar.getInstance();
        C.setTimeInMillis(time);
        C.set(Calendar.HOUR_OF_DAY, 23);
        C.set(Calendar.MINUTE, 59);
        C.set(Calendar.SECOND, 59);
        C.set(Calendar.MILLISECOND, 999);
        return C;
    }

    /**
     * Date only, from epoch seconds. Used for the date-button labels in the interval dialog.
     */
    public static String getFrmDate(int time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM,dd yyyy", Locale.getDefault());
        return sdf.format(new Date(time*1000L));
    }
    /**
     * Hour and minute in 24-hour form from epoch seconds, used for the time-button labels.
     */
    public static String getFrmTime(int time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(time*1000L));
    }

    /*
     * Возвращает заголовок для контекстного меню
     */
    public static String getContextTitle(String title) {
        // With no selected unit the given title is returned as is. Otherwise the argument is
        // ignored and the unit's title is used instead.
        if (FragmentMap.CURRENT_UNIT == null)
            return title;
        else {
            title = FragmentMap.CURRENT_UNIT.title;
            // A 15-character title becomes its first 12 characters plus "...". A title of exactly
            // 12 characters is returned whole.
            if (title.length() > 12)
                return title.substring(0, 12) + "...";
            else
                return title;
        }
    }
    /*
     * Определение временного интервала для получения онлайн отчета или трека
     */
    public static void setTimeInterval(final Activity activity, final boolean trace) {
        // Стандартный флоу созданияя диалогового окна
        View view = View.inflate(activity, R.layout.dialog_timeinterval, null);
        // The dialog is built on MainActivity.main_activity, while the pickers below use the
        // activity argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main_activity);
        builder.setPositiveButton(MainActivity.main_activity.getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both choices convert the stored seconds to milliseconds before passing them on.
                if (trace) {
                    FragmentTracking.getInstance().requestForTrace(time_from * 1000L, time_to * 1000L);
                } else {
                    // Формируем запрос онлайн репорта
                    String cmd = HttpUtils.REPORT;

                    // Each placeholder in the request template is replaced by plain string
                    // replacement. This needs FragmentMap.CURRENT_UNIT to be non-null and
                    // ReportMenuDialog.REPORT_NAME to be set when OK is tapped.
                    cmd = cmd.replace("#IDENT#", ""+FragmentMap.CURRENT_UNIT.ident);
                    cmd = cmd.replace("#REP#", ReportMenuDialog.REPORT_NAME);
                    cmd = cmd.replace("#FROM#", ""+(time_from*1000L));
                    cmd = cmd.replace("#TO#", ""+(time_to*1000L));

                    HttpUtils.getInstance(activity.getBaseContext()).sendXMLRequest(HttpUtils.R_REPORT, cmd, false);
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        // The dialog is created before its view is attached. setView is called just before show,
        // after the buttons are wired and labelled.
        AlertDialog dialog = builder.create();

        final Button btn_dt_frm = view.findViewById(R.id.date_from_button);
        btn_dt_frm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The picker starts from the stored "from" value. Only year, month and day are
                // replaced, so the time of day already chosen is kept.
                final Calendar CALENDAR = Calendar.getInstance();
                CALENDAR.setTimeInMillis(time_from * 1000L);
                new DatePickerDialog(activity, R.style.DialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                CALENDAR.set(Calendar.YEAR, year);
                                CALENDAR.set(Calendar.MONTH, month);
                                CALENDAR.set(Calendar.DAY_OF_MONTH, day);
                                // The milliseconds are divided back into whole seconds and written
                                // to the shared field. The label is then refreshed from the new
                                // value.
                                time_from = (int)(CALENDAR.getTimeInMillis()/1000L);
                                btn_dt_frm.setText(CommonUtils.getFrmDate(time_from));
                            }
                        }, CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH), CALENDAR.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Only hour and minute are replaced, so the seconds of the earlier value remain. The final
        // false opens the picker in 12-hour mode.
        final Button btn_tm_frm = view.findViewById(R.id.time_from_button);
        btn_tm_frm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar CALENDAR = Calendar.getInstance();
                CALENDAR.setTimeInMillis(time_from * 1000L);
                TimePickerDialog tpd = new TimePickerDialog(activity, R.style.DialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
                                CALENDAR.set(Calendar.MINUTE, minute);
                                time_from = (int)(CALENDAR.getTimeInMillis()/1000L);
                                btn_tm_frm.setText(CommonUtils.getFrmTime(time_from));
                            }
                        }, CALENDAR.get(Calendar.HOUR_OF_DAY), CALENDAR.get(Calendar.MINUTE), false);
                tpd.setTitle("");
                tpd.show();
            }
        });
        // Same date flow as for "from", but it reads and writes time_to.
        final Button btn_dt_to = view.findViewById(R.id.date_to_button);
        btn_dt_to.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar CALENDAR = Calendar.getInstance();
                CALENDAR.setTimeInMillis(time_to * 1000L);
                new DatePickerDialog(activity, R.style.DialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                CALENDAR.set(Calendar.YEAR, year);
                                CALENDAR.set(Calendar.MONTH, month);
                                CALENDAR.set(Calendar.DAY_OF_MONTH, day);
                                time_to = (int)(CALENDAR.getTimeInMillis()/1000L);
                                btn_dt_to.setText(CommonUtils.getFrmDate(time_to));
                            }
                        }, CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH), CALENDAR.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Kept seconds matter here. Today's default end is 23:59:59, so choosing 18:30 yields
        // 18:30:59.
        final Button btn_tm_to = view.findViewById(R.id.time_to_button);
        btn_tm_to.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar CALENDAR = Calendar.getInstance();
                CALENDAR.setTimeInMillis(time_to * 1000L);
                TimePickerDialog tpd = new TimePickerDialog(activity, R.style.DialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
                                CALENDAR.set(Calendar.MINUTE, minute);
                                time_to = (int)(CALENDAR.getTimeInMillis()/1000L);
                                btn_tm_to.setText(CommonUtils.getFrmTime(time_to));
                            }
                        }, CALENDAR.get(Calendar.HOUR_OF_DAY), CALENDAR.get(Calendar.MINUTE), false);
                tpd.setTitle("");
                tpd.show();
            }
        });

        // On the first opening the interval is today: from 00:00:00 to 23:59:59 local time. Later
        // openings reuse whatever was picked last.
        if (time_from == 0) {
            long currTime = System.currentTimeMillis();
            time_from = (int)(getCalendarStartOfDay(currTime).getTimeInMillis()/1000L);
            time_to = (int)(getCalendarEndOfDay(currTime).getTimeInMillis()/1000L);
        }

        // Labels are set only after the defaults above, so they always show the values the OK
        // handler will send.
        btn_dt_frm.setText(getFrmDate(time_from));
        btn_tm_frm.setText(getFrmTime(time_from));
        btn_dt_to.setText(getFrmDate(time_to));
        btn_tm_to.setText(getFrmTime(time_to));

        dialog.setView(view);
        dialog.show();
    }

    public static void openYandexMap(Activity activity, ModelUnit unit) {
        try {
            // The unit's position string is appended to the query as the search text. Any failure,
            // such as no app able to handle the view intent, is ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.yandex.ru/?text="+unit.position));
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
