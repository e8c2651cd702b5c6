package com.telnelia.cuxiaopeiyin.coin.check;

import android.text.TextUtils;

/**
 * Tells whether the account a prompt was shown for is still the one logged in.
 */
public class RelationChecker {

    /**
     * @return true when both the owner id and the guest id are unchanged since the prompt was shown
     */
    public static boolean checkRelation(String ownerAtShow, String guestAtShow, String ownerNow, String guestNow) {
        return TextUtils.equals(ownerAtShow, ownerNow) && TextUtils.equals(guestAtShow, guestNow);
    }
}
