// Stand-in for url_launcher's WebViewActivity (a library fragment no job reaches): called members only.
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
