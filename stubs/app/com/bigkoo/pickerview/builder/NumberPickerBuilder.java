// Stand-in for the NumberPickerBuilder the app uses with Android-PickerView: builds a dialog with a
// top row (Cancel, title, Submit) over a WheelView of numbers, each shown with the label after it.
// Submit reports the wheel's index and the number there, then dismisses; Cancel only dismisses.
// Tests find the views in the dialog's content by tag: "cancel", "title", "submit" and "wheel".
package com.bigkoo.pickerview.builder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerBuilder {
    /** Told the selected index into the data list and the number at that index. */
    public interface OnNumberSelectListener {
        void onNumberSelect(int option, Integer value);
    }

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private final Context context;
    private OnNumberSelectListener listener;
    private String title = "";
    private String label = "";
    private int itemsVisible = 7;
    private int titleColor = Color.BLACK;
    private int cancelColor = 0xFF057DFF;
    private int submitColor = 0xFF057DFF;
    private int textColorCenter = 0xFF2A2A2A;
    private List<Integer> datas = new ArrayList<>();
    private int selected;
    private float lineSpacing = 1.6f;
    private boolean dialog = true;

    public NumberPickerBuilder(Context context) { this.context = context; }
    public NumberPickerBuilder setNumberSelectListener(OnNumberSelectListener l) { listener = l; return this; }
    public NumberPickerBuilder setTitleText(String t) { title = t == null ? "" : t; return this; }
    public NumberPickerBuilder setLabel(String l) { label = l == null ? "" : l; return this; }
    public NumberPickerBuilder setItemsVisible(int n) { itemsVisible = n; return this; }
    public NumberPickerBuilder setTitleColor(int c) { titleColor = c; return this; }
    public NumberPickerBuilder setCancelColor(int c) { cancelColor = c; return this; }
    public NumberPickerBuilder setSubmitColor(int c) { submitColor = c; return this; }
    public NumberPickerBuilder setTextColorCenter(int c) { textColorCenter = c; return this; }
    public NumberPickerBuilder setDatas(List<Integer> d) { datas = d == null ? new ArrayList<>() : d; return this; }
    /** Index into the data list; out-of-range values (e.g. -1 from indexOf) select the nearest end. */
    public NumberPickerBuilder setSelectedItem(int index) { selected = index; return this; }
    public NumberPickerBuilder setLineSpacingMultiplier(float m) { lineSpacing = m; return this; }
    /** true: a centred dialog; false: a full-width sheet at the bottom of the screen. */
    public NumberPickerBuilder isDialog(boolean d) { dialog = d; return this; }

    public Dialog build() {
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(14);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = text(context.getString(android.R.string.cancel), cancelColor, "cancel", pad);
        TextView titleView = text(title, titleColor, "title", pad);
        titleView.setGravity(Gravity.CENTER);
        TextView submit = text(context.getString(android.R.string.ok), submitColor, "submit", pad);
        top.addView(cancel, new LinearLayout.LayoutParams(WRAP, WRAP));
        top.addView(titleView, new LinearLayout.LayoutParams(0, WRAP, 1f));
        top.addView(submit, new LinearLayout.LayoutParams(WRAP, WRAP));
        root.addView(top, new LinearLayout.LayoutParams(MATCH, WRAP));

        List<String> shown = new ArrayList<>();
        for (Integer d : datas) shown.add(d + label);
        final WheelView wheel = new WheelView(context);
        wheel.setTag("wheel");
        wheel.setAdapter(new ArrayWheelAdapter<>(shown));
        wheel.setCyclic(false);
        wheel.setItemsVisible(itemsVisible);
        wheel.setLineSpacingMultiplier(lineSpacing);
        wheel.setTextColorCenter(textColorCenter);
        wheel.setCurrentItem(selected);
        root.addView(wheel, new LinearLayout.LayoutParams(MATCH, WRAP));

        cancel.setOnClickListener(v -> dlg.dismiss());
        submit.setOnClickListener(v -> {
            int option = wheel.getCurrentItem();
            if (listener != null && option >= 0 && option < datas.size()) {
                listener.onNumberSelect(option, datas.get(option));
            }
            dlg.dismiss();
        });
        dlg.setContentView(root);
        dlg.setCanceledOnTouchOutside(true);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setGravity(dialog ? Gravity.CENTER : Gravity.BOTTOM);
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            w.setLayout(dialog ? width : MATCH, WRAP);
        }
        return dlg;
    }

    private TextView text(String s, int color, String tag, int pad) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTag(tag);
        return tv;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }
}
