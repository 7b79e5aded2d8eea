package ru.jaltavel.abc2023;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * One row of a screen's parameter list (name, value, wait gears) and the editor a tap on it opens,
 * chosen by the row's type code.
 * The screen writes the value text and the wait image itself; the row only reports edits through
 * the callback registered with BtnParamStringCBInit, read when the edit is done. Every callback
 * comes from a tap, so it runs on the main thread. Cancel sends nothing.
 */
public class BtnParamString extends LinearLayout {

    public interface InterfaceBtnParamString {
        void callingBackGoto(int id);
        void callingBack(int id, int val);
        void callingBackCommand(int id, int val);
        void callingBackString(int id, byte[] str);
    }

    /** One slot for the visible screen; building a row leaves it as it is. */
    private static InterfaceBtnParamString callBack;

    public static void BtnParamStringCBInit(InterfaceBtnParamString cb) {
        callBack = cb;
    }

    private final Context ctx;
    private final int id;
    private final int type;
    private final String[] list;
    private final KeyListener keys;
    private final int inputType;
    private final InputFilter[] filters;
    private final TextView TVParamName;
    private final TextView TVParamVal;
    private final ImageView IVParamVal_wait;
    /** Type 12: 1 from a start until the screen reports the device idle with setPoolCmd(0). */
    private int poolCmd = 0;
    private Dialog dialog;

    public BtnParamString(Context ctx, int id, String name, int type) {
        this(ctx, id, name, type, null, null, 0, null);
    }

    public BtnParamString(Context ctx, int id, String name, int type, String[] list) {
        this(ctx, id, name, type, list, null, 0, null);
    }

    public BtnParamString(Context ctx, int id, String name, int type, KeyListener keys, int inputType, InputFilter[] filters) {
        this(ctx, id, name, type, null, keys, inputType, filters);
    }

    /** initVal is the caller's "not entered" mark (10000) at construction: the PIN field starts empty. */
    public BtnParamString(Context ctx, int id, String name, int type, int initVal, KeyListener keys, int inputType, InputFilter[] filters) {
        this(ctx, id, name, type, null, keys, inputType, filters);
    }

    private BtnParamString(Context ctx, int id, String name, int type, String[] list, KeyListener keys, int inputType, InputFilter[] filters) {
        super(ctx);
        this.ctx = ctx;
        this.id = id;
        this.type = type;
        this.list = list;
        this.keys = keys;
        this.inputType = inputType;
        this.filters = filters;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(16, 24, 16, 24);
        LayoutInflater.from(ctx).inflate(R.layout.btn_param_row, this, true);
        TVParamName = findViewById(R.id.btn_param_name);
        TVParamVal = findViewById(R.id.btn_param_val);
        IVParamVal_wait = findViewById(R.id.btn_param_wait);
        TVParamName.setText(name);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tap();
            }
        });
    }

    public TextView getTVParamVal() { return TVParamVal; }
    public TextView getTVParamName() { return TVParamName; }
    public ImageView getIVParamVal_wait() { return IVParamVal_wait; }

    public void setPoolCmd(int cmd) { poolCmd = cmd; }

    /**
     * The row runs no timer of its own: its editors are driven by taps. What it has pending is an
     * open editor, so this closes it unanswered and nothing reaches a stopping screen.
     */
    public void TimerCancel() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private void Tap() {
        switch (type) {
            case 0: case 22:
                if (callBack != null) callBack.callingBackGoto(id);
                break;
            case 2: EditNum(); break;
            case 8: EditTime(true); break;
            case 12: AskCmd(); break;
            case 13: AskReset(); break;
            case 17: EditTime(false); break;
            case 18: case 20: case 21: EditTyped(); break;
            case 19: case 35: Choose(); break;
            default: break; // 36: shows only
        }
    }

    private void Send(int val) {
        if (callBack != null) callBack.callingBack(id, val);
    }

    private void Command(int cmd) {
        if (callBack != null) callBack.callingBackCommand(id, cmd);
    }

    /** A dialog holding layout, titled with the row's name, whose cancel button sends nothing. */
    private Dialog Open(int layout) {
        TimerCancel();
        final Dialog d = new Dialog(ctx, R.style.DialogStyle);
        d.setContentView(layout);
        ((TextView) d.findViewById(R.id.btn_param_title)).setText(TVParamName.getText());
        d.findViewById(R.id.btn_param_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });
        dialog = d;
        return d;
    }

    private void Close(Dialog d) {
        d.dismiss();
        if (dialog == d) dialog = null;
    }

    /** Type 2 (and 12's value): a seek bar over param[id]'s min..max as they are now; ± by step, else 1. */
    private void EditNum() {
        final PoolParam p = GlobalParam.param[id];
        final int min = p.GetValMin();
        final int step = p.GetStep() > 0 ? p.GetStep() : 1;
        final Dialog d = Open(R.layout.btn_param_seek);
        final SeekBar seekBar = d.findViewById(R.id.btn_param_seek_bar);
        final TextView TV_set_val = d.findViewById(R.id.btn_param_set_val);
        ((TextView) d.findViewById(R.id.btn_param_min_val)).setText(p.GetValMinStr());
        ((TextView) d.findViewById(R.id.btn_param_max_val)).setText(p.GetValMaxStr());
        // Progress is value - min, so the bar itself keeps the value within min..max.
        seekBar.setMax(p.GetValMax() - min);
        seekBar.setProgress(p.GetVal() - min);
        TV_set_val.setText(GlobalParam.StrFormat(min + seekBar.getProgress(), p.GetPoint()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TV_set_val.setText(GlobalParam.StrFormat(min + progress, p.GetPoint()));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        d.findViewById(R.id.btn_param_minus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(seekBar.getProgress() - step);
            }
        });
        d.findViewById(R.id.btn_param_plus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(seekBar.getProgress() + step);
            }
        });
        d.findViewById(R.id.btn_param_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(d);
                Send(min + seekBar.getProgress());
            }
        });
        d.show();
    }

    /**
     * Type 17: minutes of the day from param[id] on hour and minute pickers, 00:00..23:59, and 24:00
     * (1440) too where param[id]'s max reaches 1440. Type 8: date and time from the phone clock, written
     * to param[40..45] (minute, hour, weekday 1 = Monday .. 7 = Sunday, day, month, year % 100)
     * before callingBack(40, 0).
     */
    private void EditTime(final boolean withDate) {
        final Dialog d = Open(R.layout.btn_param_time);
        final DatePicker date = d.findViewById(R.id.btn_param_date);
        final TimePicker time = d.findViewById(R.id.btn_param_time);
        final NumberPicker hour = d.findViewById(R.id.btn_param_hour);
        final NumberPicker minute = d.findViewById(R.id.btn_param_minute);
        time.setIs24HourView(true);
        if (withDate) {
            Calendar now = Calendar.getInstance();
            date.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            d.findViewById(R.id.btn_param_hour_minute).setVisibility(View.GONE);
            date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            time.setHour(now.get(Calendar.HOUR_OF_DAY));
            time.setMinute(now.get(Calendar.MINUTE));
        } else {
            // The last minute offered: 24:00 where the max reaches it, else 23:59.
            int last = GlobalParam.param[id].GetValMax() >= 24 * 60 ? 24 * 60 : 24 * 60 - 1;
            int v = GlobalParam.param[id].GetVal();
            if (v < 0 || v > last) v = 0;
            hour.setMaxValue(last / 60);
            hour.setValue(v / 60);
            minute.setMaxValue(v < 24 * 60 ? 59 : 0);
            minute.setValue(v % 60);
            hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    minute.setMaxValue(newVal < 24 ? 59 : 0);
                }
            });
        }
        d.findViewById(R.id.btn_param_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(d);
                if (!withDate) {
                    Send(hour.getValue() * 60 + minute.getValue());
                    return;
                }
                Calendar c = Calendar.getInstance();
                c.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                GlobalParam.param[40].SetVal(time.getMinute());
                GlobalParam.param[41].SetVal(time.getHour());
                GlobalParam.param[42].SetVal((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
                GlobalParam.param[43].SetVal(date.getDayOfMonth());
                GlobalParam.param[44].SetVal(date.getMonth() + 1);
                GlobalParam.param[45].SetVal(date.getYear() % 100);
                if (callBack != null) callBack.callingBack(40, 0);
            }
        });
        d.show();
    }

    /** Type 12: start while no command is in progress, else stop; ids 46..50 also edit the value. */
    private void AskCmd() {
        final Dialog d = Open(R.layout.btn_param_ask);
        Button act = d.findViewById(R.id.btn_param_act);
        act.setText(poolCmd == 0 ? R.string.btn_param_start : R.string.btn_param_stop);
        act.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(d);
                if (poolCmd == 0) {
                    poolCmd = 1;
                    Command(1);
                } else {
                    Command(0);
                }
            }
        });
        if (id >= 46 && id <= 50) {
            View value = d.findViewById(R.id.btn_param_value);
            value.setVisibility(View.VISIBLE);
            value.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Close(d);
                    EditNum();
                }
            });
        }
        d.show();
    }

    /** Type 13: a reset, sent as command 1 once confirmed. */
    private void AskReset() {
        final Dialog d = Open(R.layout.btn_param_ask);
        ((TextView) d.findViewById(R.id.btn_param_title)).append(" " + ctx.getString(R.string.btn_param_reset_ask));
        Button act = d.findViewById(R.id.btn_param_act);
        act.setText(R.string.btn_param_reset);
        act.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(d);
                Command(1);
            }
        });
        d.show();
    }

    /** Types 19 and 35: entries 0..length-1; 35 adds each entry inverted, sent as index + 100. */
    private void Choose() {
        if (list == null) return;
        final int n = list.length;
        String[] items = new String[type == 35 ? 2 * n : n];
        for (int i = 0; i < items.length; i++)
            items[i] = i < n ? list[i] : list[i - n] + ctx.getString(R.string.btn_param_inv);
        final Dialog d = Open(R.layout.btn_param_list);
        ListView lv = d.findViewById(R.id.btn_param_list);
        lv.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Close(d);
                Send(position < n ? position : position - n + 100);
            }
        });
        d.show();
    }

    /**
     * Types 18 (a 4-digit PIN), 20 (text, sent as its bytes) and 21 (a number within param[id]'s
     * min..max). The key listener limits the keys; the input type only picks the keyboard, so
     * nothing is masked (the screens show these values in clear).
     */
    private void EditTyped() {
        final Dialog d = Open(R.layout.btn_param_text);
        final EditText et = d.findViewById(R.id.btn_param_edit);
        int t = inputType;
        if (keys != null) {
            et.setKeyListener(keys);
            if ((t & InputType.TYPE_MASK_CLASS) == 0) t |= keys.getInputType() & InputType.TYPE_MASK_CLASS;
        }
        et.setRawInputType(t);
        if (filters != null) et.setFilters(filters);
        if (type == 20) et.setText(GlobalParam.param[id].GetValString());
        if (type == 21) et.setText(Integer.toString(GlobalParam.param[id].GetVal()));
        d.findViewById(R.id.btn_param_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = et.getText().toString();
                if (type == 20) {
                    Close(d);
                    if (callBack != null) callBack.callingBackString(id, s.getBytes());
                    return;
                }
                if (type == 18) {
                    if (!s.matches("[0-9]{4}")) {
                        et.setError(ctx.getString(R.string.btn_param_pin_err));
                        return;
                    }
                    Close(d);
                    Send(Integer.parseInt(s));
                    return;
                }
                PoolParam p = GlobalParam.param[id];
                long val;
                try {
                    val = Long.parseLong(s);
                } catch (NumberFormatException e) {
                    val = Long.MIN_VALUE;
                }
                if (val < p.GetValMin() || val > p.GetValMax()) {
                    et.setError(p.GetValMinStr() + ".." + p.GetValMaxStr());
                    return;
                }
                Close(d);
                Send((int) val);
            }
        });
        d.show();
    }
}
