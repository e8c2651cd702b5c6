package com.telnelia.cuxiaopeiyin.ui.main;

import static org.junit.Assert.assertNotNull;

import com.telnelia.cuxiaopeiyin.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void startsFromTheLauncher() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(controller.get());
    }
}
