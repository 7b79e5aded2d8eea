package ru.jaltavel.abc2023;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The status line of the entry (ESC) and Work screens: a vertical list with
 * one line per state whose bit is set in the status bytes of the last frame, worded like the
 * model's LogAlarmStr table, "НОРМА" when none is set, and the disinfection mode where the model
 * sends one. Each family's bits are read the way that model's Work screen reads them.
 */
public class StatusString extends LinearLayout {

    private static final int COLOR_ALARM = 0xFFC62828;   // state lines; the rest keep the theme's colour

    /** One shown state: status argument (1 = first status byte), bit mask (any set bit counts), text. */
    private static final class Bit {
        final int arg;
        final int mask;
        final String text;

        Bit(int arg, int mask, String text) {
            this.arg = arg;
            this.mask = mask;
            this.text = text;
        }
    }

    // ACCWork.java:1765-1921
    private static final Bit[] ACC = {
            new Bit(1, 0x01, "Датч. pH выкл."), new Bit(1, 0x04, "Датч. Cl выкл."), new Bit(1, 0x10, "Датч. Rx выкл."),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x80, "Нет потока"),
            new Bit(3, 0x10, "Авария фильтра"), new Bit(3, 0x40, "Кран заблокирован"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Недост.доз. Cl"), new Bit(4, 0x08, "Недост.доз. o2"),
            new Bit(4, 0x10, "Недост.доз. Floc"), new Bit(4, 0x20, "Недост.доз. Alg"),
            new Bit(7, 0x20, "Авария датч. pH"), new Bit(7, 0x40, "Авария датч. Cl"), new Bit(7, 0x80, "Авария датч. Rx")
    };

    // DominatorWork.java:1685-1796: filter is bit 6 of the third byte, the blocked valve bit 7 of the first.
    private static final Bit[] DOMINATOR = {
            new Bit(1, 0x01, "Датч. pH выкл."), new Bit(1, 0x04, "Датч. Cl выкл."), new Bit(1, 0x10, "Датч. Rx выкл."),
            new Bit(1, 0x80, "Кран заблокирован"),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x80, "Нет потока"), new Bit(3, 0x40, "Авария фильтра"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Недост.доз. Cl"), new Bit(4, 0x08, "Недост.доз. o2"),
            new Bit(4, 0x10, "Недост.доз. Floc"), new Bit(4, 0x20, "Недост.доз. Alg"),
            new Bit(7, 0x20, "Авария датч. pH"), new Bit(7, 0x40, "Авария датч. Cl"), new Bit(7, 0x80, "Авария датч. Rx")
    };

    // DozBoxWork.java:1545-1674: as ACC, without the blocked valve.
    private static final Bit[] DOZBOX = {
            new Bit(1, 0x01, "Датч. pH выкл."), new Bit(1, 0x04, "Датч. Cl выкл."), new Bit(1, 0x10, "Датч. Rx выкл."),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x80, "Нет потока"), new Bit(3, 0x10, "Авария фильтра"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Недост.доз. Cl"), new Bit(4, 0x08, "Недост.доз. o2"),
            new Bit(4, 0x10, "Недост.доз. Floc"), new Bit(4, 0x20, "Недост.доз. Alg"),
            new Bit(7, 0x20, "Авария датч. pH"), new Bit(7, 0x40, "Авария датч. Cl"), new Bit(7, 0x80, "Авария датч. Rx")
    };

    // JuniorWork.java:1929-2095 and JuniorProWork.java:1372-1517 read the same bits: flow is bit 6,
    // sensor faults are in the sixth byte, no filter or valve.
    private static final Bit[] JUNIOR = {
            new Bit(1, 0x01, "Датч. pH выкл."), new Bit(1, 0x04, "Датч. Cl выкл."), new Bit(1, 0x10, "Датч. Rx выкл."),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x40, "Нет потока"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Недост.доз. Cl"), new Bit(4, 0x08, "Недост.доз. o2"),
            new Bit(4, 0x10, "Недост.доз. Floc"), new Bit(4, 0x20, "Недост.доз. Alg"),
            new Bit(6, 0x20, "Авария датч. pH"), new Bit(6, 0x40, "Авария датч. Cl"), new Bit(6, 0x80, "Авария датч. Rx")
    };

    // SP3Work.java:1008-1050 and SP10Work.java:1026-1083 read the same bits. Bit 2 of the fourth
    // byte raises both electrode lines, as on those screens.
    private static final Bit[] SP3 = {
            new Bit(1, 0x01, "Датч. pH выкл."),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x10, "Авария фильтра"), new Bit(3, 0x40, "Кран заблокирован"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Загрязн. эл. Cu"), new Bit(4, 0x04, "Загрязн. эл. Ag"),
            new Bit(6, 0x40, "Авария датч. pH")
    };

    // SP5Work.java:885-942: as SP3, but the pH sensor fault is bit 5 of the seventh byte.
    private static final Bit[] SP5 = {
            new Bit(1, 0x01, "Датч. pH выкл."),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x10, "Авария фильтра"), new Bit(3, 0x40, "Кран заблокирован"),
            new Bit(4, 0x01, "Недост.доз. pH"), new Bit(4, 0x06, "Загрязн. эл. Cu"), new Bit(4, 0x04, "Загрязн. эл. Ag"),
            new Bit(7, 0x20, "Авария датч. pH")
    };

    // SPBLWork.java:517-535; the other bytes are not read by any SPBL screen.
    private static final Bit[] SPBL = {
            new Bit(1, 0x80, "Кран заблокирован"),
            new Bit(3, 0x01, "Внешняя блокировка"), new Bit(3, 0x80, "Нет потока"), new Bit(3, 0x40, "Авария фильтра")
    };

    /**
     * The device code is not needed: each family's screens call their own static method, which
     * picks the bits (SPBL even shares code 1 with Dominator).
     */
    public StatusString(Context context, int device_code) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Clears the line; the next status frame fills it again. */
    public void resetState() {
        removeAllViews();
    }

    public static void StatusStringACC(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(ACC, new byte[]{s1, s2, s3, s4, s5, s6, s7}, modeLine(disinf_mode));
    }

    public static void StatusStringDominator(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(DOMINATOR, new byte[]{s1, s2, s3, s4, s5, s6, s7}, modeLine(disinf_mode));
    }

    public static void StatusStringDozBox(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(DOZBOX, new byte[]{s1, s2, s3, s4, s5, s6, s7}, modeLine(disinf_mode));
    }

    public static void StatusStringJunior(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(JUNIOR, new byte[]{s1, s2, s3, s4, s5, s6, s7}, modeLine(disinf_mode));
    }

    public static void StatusStringJuniorPro(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(JUNIOR, new byte[]{s1, s2, s3, s4, s5, s6, s7}, modeLine(disinf_mode));
    }

    // SP3, SP5 and SP10 screens never set disinf_mode and always pass 0, which would wrongly read
    // as CL-RX on an ionisation device, so these three show no mode line.
    public static void StatusStringSP3(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(SP3, new byte[]{s1, s2, s3, s4, s5, s6, s7}, null);
    }

    public static void StatusStringSP5(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(SP5, new byte[]{s1, s2, s3, s4, s5, s6, s7}, null);
    }

    public static void StatusStringSP10(StatusString s, byte s1, byte s2, byte s3, byte s4, byte s5, byte s6, byte s7, int disinf_mode) {
        s.show(SP3, new byte[]{s1, s2, s3, s4, s5, s6, s7}, null);
    }

    public static void StatusStringSPBL(StatusString s, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8, byte b9, byte b10) {
        s.show(SPBL, new byte[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b10}, null);
    }

    /** Any code may arrive (the screens pass the raw signed byte); an unknown one shows "---". */
    private static String modeLine(int disinf_mode) {
        boolean known = disinf_mode >= 0 && disinf_mode < GlobalParam.DisinfModeShort.length;
        return "Дезинфекция: " + (known ? GlobalParam.DisinfModeShort[disinf_mode] : "---");
    }

    private void show(Bit[] table, byte[] status, String mode_line) {
        removeAllViews();
        boolean any = false;
        for (Bit bit : table) {
            if ((status[bit.arg - 1] & bit.mask) != 0) {
                addLine(bit.text, true);
                any = true;
            }
        }
        if (!any) addLine("НОРМА", false);
        if (mode_line != null) addLine(mode_line, false);
    }

    private void addLine(String text, boolean alarm) {
        TextView line = new TextView(getContext());
        line.setText(text);
        if (alarm) line.setTextColor(COLOR_ALARM);
        addView(line);
    }
}
