package com.telnelia.cuxiaopeiyin.base.listener;

/**
 * Called once the user has agreed to a notice or an agreement.
 */
public interface AgreementListener {
    void onAgree();
}
