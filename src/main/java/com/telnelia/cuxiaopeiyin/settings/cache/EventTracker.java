/*
 * Turns app actions into analytics events. Each report method builds one descriptive string from
 * its arguments and passes it, with a fixed event ID, to logEvent, which hands both to
 * MobclickAgent.onEvent using the application context.
 */
package com.telnelia.cuxiaopeiyin.settings.cache;

import android.content.Context;

import java.util.Map;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.umeng.analytics.MobclickAgent;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

/**
 * 事件上报工具类，提供各类事件的上报方法
 */
public class EventTracker {

    /**
     * 上报导出主播事件
     * @param authorId 主播ID
     * @param nickName 主播昵称
     */
    public static void reportExportEvent(String authorId, String nickName) {
        try {
            // Export and select events share the event ID user_intent and differ only in their
            // text prefix.
            logEvent(MyApplication.getContext(), "user_intent",
                    "导出事件 主播id:" + authorId + ";主播名:" + nickName);

        }  catch (Exception e) {
            // Any exception, for example from obtaining the context, is reported and not rethrown,
            // so tracking does not break the caller.
            Logger.e(e.getMessage());
        }
    }

    /**
     * 上报选择主播事件
     * @param cateType 分类类型
     * @param authorId 主播ID
     * @param nickName 主播昵称
     */
    public static void reportSelectEvent(String cateType, String authorId, String nickName) {
        try {
            logEvent(MyApplication.getContext(), "user_intent",
                    "选择主播事件 主播id:" + authorId + ";主播名:" + nickName + ";分类名:" + cateType);

        }  catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * 通用事件上报方法
     * @param eventType 事件类型
     * @param content 事件内容
     */
    public static void reportEvent(String eventType, String content) {
        try {
            // Generic events all go under report_utils, with the type and content joined as
            // eventType:X;content:Y.
            logEvent(MyApplication.getContext(), "report_utils",
                    "eventType:" + eventType + ";content:" + content);

        }  catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * 底层事件日志记录（友盟统计）
     * @param context 上下文
     * @param eventId 事件ID
     * @param eventName 事件名称
     */
    public static void logEvent(Context context, String eventId, String eventName) {
        // 使用友盟统计
        MobclickAgent.onEvent(context, eventId, eventName);
    }

    /**
     * Event with several named values, e.g. the voice and text of a super-VIP preview.
     */
    public static void logEvent(Context context, String eventId, Map<String, String> values) {
        MobclickAgent.onEvent(context, eventId, values);
    }
}
