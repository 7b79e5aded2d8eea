// Stand-in for androidx.core.content.ContextCompat (served only as an AAR): the one member the
// screens call, getColor, handed on to the framework's Context.getColor.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
