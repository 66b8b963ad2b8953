// Stand-in for the colour picker library of the same name (stubs/, not the real library; no
// registry here serves it): a dialog with the title, one plain swatch per colour with the chosen
// one marked, OK and Cancel. OK reports the chosen swatch's position and colour (-1 and 0 when
// none is chosen); Cancel calls onCancel().
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPicker {
    private static final int PER_ROW = 5;
    private static final String MARK = "\u2713";

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private String title;
    private int[] colors = new int[0];
    private int chosen = -1;
    private int defaultColor;
    private OnChooseColorListener listener;
    private Button[] swatches;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setDefaultColorButton(int color) {
        defaultColor = color;
    }

    public void setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
    }

    public void show() {
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        swatches = new Button[colors.length];
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            final int position = i;
            swatches[i] = new Button(activity);
            swatches[i].setTag(position);
            swatches[i].setBackgroundColor(colors[i]);
            // Dark text on light colours, light text on dark ones, so the mark stays readable.
            swatches[i].setTextColor(Color.red(colors[i]) * 299 + Color.green(colors[i]) * 587 + Color.blue(colors[i]) * 114 > 150000 ? Color.BLACK : Color.WHITE);
            swatches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(position);
                }
            });
            row.addView(swatches[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (colors[i] == defaultColor && chosen < 0) choose(i);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onChooseColor(chosen, chosen < 0 ? 0 : colors[chosen]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel();
                    }
                })
                .show();
    }

    private void choose(int position) {
        if (chosen >= 0) swatches[chosen].setText("");
        chosen = position;
        swatches[chosen].setText(MARK);
    }
}
