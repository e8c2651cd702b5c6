package com.telnelia.cuxiaopeiyin.data.account;


/**
 * One item the account owns, by id.
 */
public class AccountItem {
    public String accountId = "";

    public AccountItem(String accountId) {
        this.accountId = accountId;
    }
}
