package com.telnelia.cuxiaopeiyin.member.auth;

/**
 * The screen-side owner of an invite or login request. InviteCallbackAdapter holds it from
 * construction and hands it back to InviteToEarnCashActivity.handleSuccess with the reply.
 */
public class AuthPresenter {
}
