package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Signs out before each test; clicks, types and signs in the way the login screens do. */
public abstract class LoginTestBase extends AppTestBase {

    @Before
    public void signedOut() {
        UserInfo.userId = "";
        UserInfo.sid = "";
    }

    /** A tap, then the main looper runs (ButterKnife's debounce re-arms there). */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button of a dialog that shows this text. */
    static void clickText(Dialog dialog, String label) {
        View button = find(dialog.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Signs in by phone as the SMS screen does once its code checked out; returns the user id. */
    protected static String smsLogin(String phone) {
        AtomicReference<String> result = new AtomicReference<>();
        LoginManager.create(RuntimeEnvironment.getApplication()).loginBySms(phone, new LoginManager.LoginCallback() {
            @Override
            public void onSuccess() {
                result.set("");
            }

            @Override
            public void onFailed(String errorMessage) {
                result.set(errorMessage);
            }
        });
        waitFor(() -> result.get() != null);
        assertEquals("", result.get());
        return UserInfo.userId;
    }
}
