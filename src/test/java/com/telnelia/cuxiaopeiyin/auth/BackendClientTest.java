/*
 * Drives the app's network clients against the server object inherited from AppTestBase. Before
 * each test, a visitor sign-in with command 10008 stores the returned userid and sid in UserInfo's
 * static fields, and later requests rely on those fields. Each request reports into a Reply, and
 * await polls until that Reply's text is set, so a test reads either the reply body or a "failed"
 * string. The cases cover ApiClient requests, AuthHelper command numbers, TtsSynthesizer returning
 * an MP3 URL that is then downloaded, and the way each client fails on an unknown command.
 */
package com.telnelia.cuxiaopeiyin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.api.points.TtsSynthesizer;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

/** The app's backend client (signed API, command table, legacy gateway, TTS service) against the stand-in. */
public class BackendClientTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects what a request reports: the reply, or "failed[ code]: message". */
    private static class Reply implements ResultCallback {
        /**
         * Stays null until a callback fires; await treats any non-null value as done, so each
         * Reply serves exactly one request.
         */
        String text;

        @Override
        public void onSuccess(String result) {
            text = result;
        }

        @Override
        public void onFailed(String msg) {
            text = "failed: " + msg;
        }

        @Override
        public void onFailed(String code, String msg) {
            // The two-argument failure keeps the code in the text, so unknownCommandsFail can tell
            // the two clients' failure paths apart.
            text = "failed " + code + ": " + msg;
        }
    }

    private static String await(Reply reply) {
        waitFor(() -> reply.text != null);
        return reply.text;
    }

    @Before
    public void signInAsVisitor() {
        Reply reply = new Reply();
        // Command 10008 with an empty JSON body answers with data.userid and data.sid; the bill
        // test files its order under that userid.
        ApiClient.sendRequestWithVersion(context, ApiPath.BASE_API.getPath(), "10008", "{}", "10.0", reply);
        JsonObject data = JsonParser.parseString(await(reply)).getAsJsonObject().getAsJsonObject("data");
        UserInfo.userId = data.get("userid").getAsString();
        UserInfo.sid = data.get("sid").getAsString();
    }

    @Test
    public void signedRequestsReachTheServerEncrypted() {
        Reply reply = new Reply();
        ApiClient.sendAppRequest(context, ApiPath.RIGHTS.getPath(), "10006", "", reply);
        JsonObject data = JsonParser.parseString(await(reply)).getAsJsonObject().getAsJsonObject("data");
        // Pins what a freshly signed-in visitor gets: vipstatus "-1" and 2000 remaining in the
        // first numberdetail entry.
        assertEquals("-1", data.get("vipstatus").getAsString());
        assertEquals("2000", data.getAsJsonArray("numberdetail").get(0).getAsJsonObject().get("remainingquantity").getAsString());
    }

    @Test
    public void commandTableTurnsBillsIntoHistory() {
        JsonObject order = new JsonObject();
        order.addProperty("userid", UserInfo.userId);
        order.addProperty("outtradeno", "T1");
        order.addProperty("title", "月度会员");
        order.addProperty("fee", "18.00");
        order.addProperty("status", "2");
        // The order goes straight into the server's orders map, keyed by its trade number and
        // owned by the current visitor, so command 1030 has one bill to return.
        server.orders.put("T1", order);
        Reply reply = new Reply();
        AuthHelper.request(context, "1030", "", reply);
        JsonObject result = JsonParser.parseString(await(reply)).getAsJsonObject();
        // The reply renames fields: outtradeno comes back as tradeno and title as description, and
        // a status of "0" sits at the top level.
        JsonObject bill = result.getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals("T1", bill.get("tradeno").getAsString());
        assertEquals("月度会员", bill.get("description").getAsString());
        assertEquals("0", result.get("status").getAsString());
    }

    @Test
    public void sampleListsAreSentPlainAndMustCarryItems() {
        Reply reply = new Reply();
        AuthHelper.request(context, "1024", "", reply);
        JsonObject result = JsonParser.parseString(await(reply)).getAsJsonObject();
        assertTrue(result.getAsJsonArray("items").size() > 0);
    }

    @Test
    public void ttsServiceSynthesizesAnMp3() throws Exception {
        Reply reply = new Reply();
        TtsSynthesizer.synthesize(context, "12001", "{\"text\":\"你好\",\"anchor\":\"sijia\"}", reply);
        JsonObject data = JsonParser.parseString(await(reply)).getAsJsonObject();
        // The returned rawMp3Url is fetched with a plain URL stream, and more than 1000 bytes
        // counts as real audio.
        try (InputStream in = new URL(data.get("rawMp3Url").getAsString()).openStream()) {
            assertTrue(in.readAllBytes().length > 1000);
        }
    }

    @Test
    public void unknownCommandsFail() {
        Reply signed = new Reply();
        ApiClient.sendAppRequest(context, ApiPath.BASE.getPath(), "99999", "", signed);
        // The clients fail differently: ApiClient gives code "500" through the two-argument
        // onFailed, while AuthHelper gives only a message that names the command.
        assertEquals("failed 500: 请求参数异常，请重试", await(signed));
        Reply gateway = new Reply();
        AuthHelper.request(context, "9999", "{}", gateway);
        assertEquals("failed: 未知命令 9999", await(gateway));
    }
}
