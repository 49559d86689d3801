// Stand-in for Flutter's TextInputPlugin (a library fragment no job reaches): called members only.
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import textinput.EditState;
import textinput.InputConfiguration;

public class TextInputPlugin {
    public View a;
    public InputMethodManager b;
    public input.InputTarget e;
    public InputConfiguration f;
    public ListenableEditingState h;
    public boolean i;
    public Rect m;
    public EditState o;
    public boolean p;

    public void c() {
    }

    public void d(InputConfiguration configuration) {
    }
}
