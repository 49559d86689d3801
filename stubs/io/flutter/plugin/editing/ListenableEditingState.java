// Stand-in for Flutter's ListenableEditingState (a library fragment no job reaches): called members only.
package io.flutter.plugin.editing;

import android.view.View;
import textinput.EditState;

public class ListenableEditingState {
    public ListenableEditingState(EditState state, View view) {
    }

    public void a(Object listener) {
    }

    public void e(Object listener) {
    }

    public void f(EditState state) {
    }
}
