// Stand-in for the package installer's side of a session (no system installer here): Robolectric's
// session shadow, which also keeps the APK the app writes, so that ./run's `installer SUCCESS`
// installs what was committed.
package messaging;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    /** The APK of the last committed session. */
    static volatile File committed;
    File written;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        OutputStream session = super.openWrite(name, offsetBytes, lengthBytes);
        written = File.createTempFile("session", ".apk");
        written.deleteOnExit();
        // Bytes reach only this temp file, not the session stream, which close just closes; on
        // Android that stream carries the APK to the installer.
        return new FileOutputStream(written) {
            @Override
            public void close() throws IOException {
                super.close();
                session.close();
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        super.commit(statusReceiver);
        committed = written;
    }
}
