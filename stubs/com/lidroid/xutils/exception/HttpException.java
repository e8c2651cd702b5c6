/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException.
 */
package com.lidroid.xutils.exception;

/**
 * Carries no exception code, unlike xUtils's HttpException.
 */
public class HttpException extends Exception {

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
