/*
 * The hosts the app talks to: the signed backend API, the text-to-speech service, the legacy
 * command gateway and the Aliyun Green text scan endpoint. Each defaults to the address the code
 * was written with; a run or a test points it at another server by setting the field (or the
 * matching system property, read once here).
 */
package com.telnelia.cuxiaopeiyin.api.points;

public final class ApiHosts {
    /** Backend host; an ApiPath prefix and "/c=...&v=...&a=...&t=..." follow it. */
    public static String API = System.getProperty("cuxiaopeiyin.host.api", "https://api.example");
    /** Text-to-speech service base; "c=<code>&v=9.1&a=...&t=..." follows it directly. */
    public static String TTS = System.getProperty("cuxiaopeiyin.host.tts", "https://tts.service.example/tts/api/");
    /** Legacy command gateway (HttpClient); the code names no host of its own, so it is API's. */
    public static String GATEWAY = System.getProperty("cuxiaopeiyin.host.gateway", API);
    /** Aliyun Green endpoint domain of the text scan. */
    public static String GREEN = System.getProperty("cuxiaopeiyin.host.green", "green.cn-shanghai.aliyuncs.com");

    private ApiHosts() {
    }
}
