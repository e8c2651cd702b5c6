/*
 * Opens the about screen and checks its title, app name and version through LoginTestBase's text
 * helper; "版本 1.0" expects version 1.0 from the test package.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;

import com.telnelia.cuxiaopeiyin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutUsActivityTest extends LoginTestBase {

    @Test
    public void showsTheAppNameAndVersionFromThePackage() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("关于我们", text(activity, R.id.m_title_tv));
        assertEquals("配音", text(activity, R.id.m_app_name_tv));
        assertEquals("版本 1.0", text(activity, R.id.m_version_tv));
    }
}
