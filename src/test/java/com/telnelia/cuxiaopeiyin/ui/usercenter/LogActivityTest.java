/*
 * Writes two log files into the app's external files folder and points LogPaths at them. Sharing
 * the main log must send ACTION_SEND to package com.tencent.mm with a stream extra. Clearing must
 * delete both files, and opening the second log afterwards must report that the file does not
 * exist.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.LogPaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LogActivityTest extends AppTestBase {

    @Test
    public void sharesTheLogToWeChatAndClearsBothLogs() throws Exception {
        // the paths are fixed when LogPaths loads; this test's storage is another folder
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File log = new File(dir, "log.txt");
        File debug = new File(dir, "al_log/debug.log");
        // Both static paths are set before the activity is built so that the screen works on these
        // files.
        LogPaths.logFilePath = log.getPath();
        LogPaths.debugLogPath = debug.getPath();
        // The al_log subfolder is made first; otherwise Files.write cannot create debug.log.
        debug.getParentFile().mkdirs();
        Files.write(log.toPath(), "log".getBytes());
        Files.write(debug.toPath(), "debug".getBytes());
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();

        activity.findViewById(R.id.m_log_ll).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        // Only the presence of the stream extra is checked, not which file it points to.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.m_clear_ll).performClick();
        assertEquals("日志已清除!", ShadowToast.getTextOfLatestToast());
        // Clearing must remove both files, not only the main log.
        assertFalse(log.exists() || debug.exists());

        activity.findViewById(R.id.m_al_log_ll).performClick();
        // With debug.log gone, the al_log entry reports a missing file instead of opening it.
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
    }
}
