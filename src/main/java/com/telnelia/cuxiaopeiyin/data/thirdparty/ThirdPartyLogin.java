package com.telnelia.cuxiaopeiyin.data.thirdparty;

/**
 * Result of a sign-in through a third party or e-mail.
 */
public class ThirdPartyLogin {

    public interface LoginListener {
        void onSuccess();

        void onFailed(String result);
    }
}
