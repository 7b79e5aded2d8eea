// Stand-in for androidx.appcompat.app.AppCompatActivity (served only as an AAR, which Maven puts on
// no class path). The screens use nothing beyond android.app.Activity, so it adds nothing.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
