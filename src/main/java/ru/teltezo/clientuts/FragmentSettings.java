/*
 * Builds the settings screen: a refresh-interval slider, a track-color picker, balance and payment
 * buttons shown only when an account is saved, a web-site button and a sign-out button. The slider
 * value lives in progress. It is loaded from CommonSettings when the view is created and written
 * back only when it differs from old_value_refresh, the value captured when the fragment last
 * became visible. The write happens in onPause or when setUserVisibleHint reports the fragment
 * hidden, and only the hidden path also restarts MainActivity's timer. view_created is true only
 * between onResume and onPause, and it gates both writes.
 */
package ru.teltezo.clientuts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import petrov.kristiyan.colorpicker.ColorPicker;

public final class FragmentSettings extends Fragment {

    private static final String WEB_PAGE_URL = "http://www.vendor.example/";

    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static FragmentSettings instance = null;

    private boolean view_created = false;
    /**
     * Baseline captured when the fragment last became visible; a changed interval is saved only if
     * progress differs from it.
     */
    private int old_value_refresh = 0;

    private TextView sl_slider_val = null;
    private SeekBar sl_slider = null;
    /**
     * Interval in CommonSettings' units, not the raw seek-bar position: the bar's zero stands for
     * MIN_REFRESH_INTERVAL.
     */
    private int progress  = CommonSettings.DEF_REFRESH_INTERVAL;

    private TextView SELCOLOR = null;
    private Button butBalance = null;

    public static FragmentSettings getInstance() {
        if (instance == null) instance = new FragmentSettings();
        return instance;
    }

    private void displayCurrentValue() {
        if (sl_slider_val != null) sl_slider_val.setText("" + progress);
    }

    private void setCurrentPos() {
        // Inverse of getCurrentPos: the bar is placed at progress minus the minimum interval.
        if (sl_slider != null) sl_slider.setProgress(progress - CommonSettings.MIN_REFRESH_INTERVAL);
    }

    private void getCurrentPos() {
        // Rounds the bar down to a 5-step above the minimum; for example, a raw position of 23
        // gives 23/5 = 4 by integer division, 4*5 = 20, so progress becomes MIN_REFRESH_INTERVAL +
        // 20.
        if (sl_slider != null) progress = CommonSettings.MIN_REFRESH_INTERVAL + (sl_slider.getProgress()/5)*5;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        sl_slider_val = view.findViewById(R.id.sl_slider_val);
        sl_slider = view.findViewById(R.id.sl_slider);
        sl_slider.setMax(CommonSettings.MAX_REFRESH_INTERVAL); // 15-300
        sl_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int new_progress, boolean fromUser) {
               // The comparison is made after rounding, so the label is rewritten only when the
               // value crosses a 5-step, not on every small drag.
               int old_progress = progress;
               getCurrentPos();
               if (old_progress != progress) displayCurrentValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The saved value is loaded first and then used to place the bar and label; setProgress
        // can fire onProgressChanged, which re-derives progress from the bar and so rounds it to a
        // 5-step.
        progress = CommonSettings.getSaveRefreshInterval(getContext());
        setCurrentPos();
        displayCurrentValue();

        SELCOLOR = view.findViewById(R.id.selTrackColor);
        SELCOLOR.setBackgroundColor(CommonSettings.getTraceColor(getContext()));
        SELCOLOR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swatch and the picker button both open the same chooser.
                colorChooser();
            }
        });

        Button butColorPicker = view.findViewById(R.id.butColorPicker);
        butColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorChooser();
            }
        });

        butBalance = view.findViewById(R.id.butBalance);
        butBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First char of the balance string is a status flag, 'W' means warning
                String str_balance = CommonSettings.getBalance(getContext());
                // A tap re-reads the balance from CommonSettings before redrawing, so the button
                // also refreshes the shown value.
                butBalance.setText(getString(R.string.BALANCE) + ": " + str_balance.substring(1));
                if (str_balance.charAt(0) == 'W')
                    butBalance.setTextColor(getResources().getColor(R.color.colorWarning));
                else
                    butBalance.setTextColor(getResources().getColor(R.color.colorNormal));
            }
        });

        Button btnPayment = view.findViewById(R.id.butPayment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the payment page in whichever app handles VIEW intents, with the saved
                    // account as the acc query value; any failure to start it is swallowed.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://uts.vendor.example/payment_avangard/AV?cmd=start&acc=" + CommonSettings.getSavedAccount(getContext())));
                    startActivity(webIntent);
                } catch (Exception ex) {}
            }
        });

        String acc = CommonSettings.getSavedAccount(getContext());
        // With no saved account (an empty string), both buttons are hidden; otherwise the balance
        // is drawn once here with the same flag rule as the tap handler.
        if (acc.equals("")) {
            butBalance.setVisibility(View.GONE);
            btnPayment.setVisibility(View.GONE);
        } else {
            butBalance.setVisibility(View.VISIBLE);
            String str_balance = CommonSettings.getBalance(getContext());
            butBalance.setText(getString(R.string.BALANCE) + ": " + str_balance.substring(1));
            if (str_balance.charAt(0) == 'W')
                butBalance.setTextColor(getResources().getColor(R.color.colorWarning));
            else
                butBalance.setTextColor(getResources().getColor(R.color.colorNormal));
            btnPayment.setVisibility(View.VISIBLE);
        }

        Button butSite = view.findViewById(R.id.butSite);
        butSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE_URL));
                    startActivity(webIntent);
                } catch (Exception ex) { }
            }
        });

        Button butSignout = view.findViewById(R.id.butSignout);
        butSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out only sends the logout request through HttpUtils and changes nothing on
                // this screen itself.
                HttpUtils.getInstance(getContext()).sendXMLRequest(HttpUtils.R_LOGOUT, HttpUtils.LOGOUT, false);
            }
        });

        butSite.setText(getString(R.string.WEB_SITE));
        return view;
    }

    private void colorChooser() {
        final ColorPicker colorPicker = new ColorPicker(getActivity());
        colorPicker.setTitle(getString(R.string.TRACK_COLOR));
        // Only CommonSettings.COLOR_SET is offered, with the saved trace color preselected.
        colorPicker.setColors(CommonSettings.COLOR_SET);
        colorPicker.setDefaultColorButton(CommonSettings.getTraceColor(getContext()));
        colorPicker.show();
        colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color) {
                // A reported color of 0 leaves both the swatch and the saved color unchanged; any
                // other color updates both together.
                if (color != 0) {
                    SELCOLOR.setBackgroundColor(color);
                    CommonSettings.setTraceColor(getContext(), color);
                }
            }
            @Override
            public void onCancel(){}
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        view_created = true;
    }

    @Override
    public final void onPause() {
        // A changed interval is saved here, but unlike the hidden path in setUserVisibleHint this
        // does not restart the timer.
        if (view_created && old_value_refresh!=progress)
            CommonSettings.setSaveRefreshInterval(getContext(), progress);
        view_created = false;
        super.onPause();
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setCurrentPos();
            displayCurrentValue();
            // New baseline for change detection: later saves compare progress against this value.
            old_value_refresh = progress;
        } else {
            // Hiding saves only after onResume has run and the value has changed, then restarts
            // MainActivity's timer so the new interval takes effect.
            if (view_created && old_value_refresh!=progress) {
                CommonSettings.setSaveRefreshInterval(getContext(), progress);
                MainActivity.main_activity.restartTimerStarted();
            }
        }
    }
}
