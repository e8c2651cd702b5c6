/*
 * Checks that a word added to the server's sensitive-word list reaches RemoteConfig when a screen
 * starts again after every screen has stopped, with idleDelay set to 0 in the config's cache.
 */
package com.telnelia.cuxiaopeiyin;

import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AboutUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyApplicationTest extends AppTestBase {

    @Test
    public void aConfigChangeArrivesOnTheFirstStartAfterTheIdleDelay() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.initServices();
        RemoteConfig config = RemoteConfig.getInstance(app);
        config.cache.addProperty("idleDelay", 0);
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        server.sensitiveWords.add("传销");
        screen.pause().stop();   // no screen is visible: the idle timer runs out at once
        // Half a second of wall-clock time passes before the restart, and the main looper is not
        // run during it.
        Thread.sleep(500);
        screen.start();
        waitFor(() -> config.getSensitiveWords().contains("传销"));
    }
}
