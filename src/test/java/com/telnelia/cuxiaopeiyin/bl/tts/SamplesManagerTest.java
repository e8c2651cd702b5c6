/*
 * Exercises the shared SamplesManager instance together with the sample versions stored in
 * SettingsStore and the "sampleVersion" property served from RemoteConfig's cache. Each test moves
 * those versions to force a refresh, a download or a cache drop. It then either counts listener
 * callbacks or polls the sample files on disk, where each line holds one sample. The singleton,
 * the settings and the files all outlive a test. So the @After step serves again the version read
 * at construction and sets both local versions one below it, which leaves the library out of date
 * for the next test.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamplesType;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamplesType;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The sample library that the start screen refreshes (records, texts and their types). */
public class SamplesManagerTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SamplesManager samples = SamplesManager.instance();
    /**
     * Read when the test instance is built, before this test changes the cache, so it holds the
     * version normally served.
     */
    private final int served = RemoteConfig.getInstance(app).getRecordSamplesVersion();

    @After
    public void serveTheOldVersionAndLoadAgain() {
        RemoteConfig.getInstance(app).cache.addProperty("sampleVersion", served);
        SettingsStore.getInstance().setRecordSamplesVersion(served - 1);
        SettingsStore.getInstance().setTextSamplesVersion(served - 1);
    }

    @Test
    public void aRefreshOfCachedSamplesStillAnswersLaterCallers() {
        // Single-element arrays let the anonymous listeners bump counts that the waitFor lambdas
        // read.
        int[] texts = {0}, records = {0};
        SamplesManager.TextSamplesListener text = new SamplesManager.TextSamplesListener() {
            @Override
            public void onSuccess(TextSamples s) {
                texts[0]++;
            }

            @Override
            public void onFail() {
            }
        };
        SamplesManager.RecordSamplesListener record = new SamplesManager.RecordSamplesListener() {
            @Override
            public void onSuccess(RecordSamples s) {
                records[0]++;
            }

            @Override
            public void onFail() {
            }
        };
        // Both refreshes run before the getters register, so the first wait needs each listener
        // answered at least once.
        samples.onRefresh("text");
        samples.onRefresh("record");
        samples.getTextSamples(text);
        samples.getRecordSamples(record);
        waitFor(() -> texts[0] > 0 && records[0] > 0);
        // Home refreshes the texts again, with the library cached and current
        samples.onRefresh("text");
        samples.onRefresh("record");
        samples.getTextSamples(text);
        samples.getRecordSamples(record);
        waitFor(() -> texts[0] > 1 && records[0] > 1);
    }

    @Test
    public void typesLoadedAfterAVersionBumpLeaveTheSamplesToDownload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File recordFile = new File(AppPaths.getRecordSamplesPath());
        File textFile = new File(AppPaths.getTextSamplesPath());
        SettingsStore settings = SettingsStore.getInstance();
        // One past the higher local version, so both kinds see a newer served version; for
        // example, local 4 and 5 give 6.
        int next = Math.max(settings.getRecordSamplesVersion(), settings.getTextSamplesVersion()) + 1;
        RemoteConfig.getInstance(app).cache.addProperty("sampleVersion", next);
        samples.onRefresh("record");
        samples.onRefresh("text");
        // Both stored versions must reach next and both files must hold two lines, as this
        // server's library has.
        waitFor(() -> settings.getRecordSamplesVersion() == next && settings.getTextSamplesVersion() == next
                && lines(recordFile) == 2 && lines(textFile) == 2);
        // the library on the phone falls behind: one sample each, and the server serves a new version
        keepFirstLine(recordFile);
        keepFirstLine(textFile);
        // Serving next + 1 makes the type loads below run against a bumped version.
        RemoteConfig.getInstance(app).cache.addProperty("sampleVersion", next + 1);
        int[] types = {0};
        samples.getRecordSamplesType(new SamplesManager.RecordSamplesTypeListener() {
            @Override
            public void onSuccess(RecordSamplesType t) {
                types[0]++;
            }

            @Override
            public void onFail() {
                // onFail counts too, so the wait ends whether a type load succeeds or fails.
                types[0]++;
            }
        });
        samples.getTextSamplesType(new SamplesManager.TextSamplesTypeListener() {
            @Override
            public void onSuccess(TextSamplesType t) {
                types[0]++;
            }

            @Override
            public void onFail() {
                types[0]++;
            }
        });
        // Taken after the getters, which may already have answered from cache, so the wait counts
        // only the two load calls.
        int before = types[0];
        samples.loadRecordSamplesType();
        samples.loadTextSamplesType();
        waitFor(() -> types[0] == before + 2);
        samples.loadRecordSamples();
        samples.loadTextSamples();
        // Loading the samples after the types must bring each file back to two lines, so the type
        // load left the samples still to download.
        waitFor(() -> lines(recordFile) == 2 && lines(textFile) == 2);
    }

    @Test
    public void anOfflineUnreadableTextCacheIsDroppedNotReadAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File textFile = new File(AppPaths.getTextSamplesPath());
        textFile.getParentFile().mkdirs();
        // A single line that CipherUtils encrypts but whose plaintext is not JSON, so reading it
        // fails after decryption.
        Files.write(textFile.toPath(), (CipherUtils.encrypt("not json", "CHANGEME") + "\n").getBytes(StandardCharsets.UTF_8));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the loader has only the local
        // file to use.
        shadowOf(network).setActiveNetworkInfo(null);
        // The local version equals the old served one while the server offers one newer, so a load
        // is due but cannot reach the network.
        SettingsStore.getInstance().setTextSamplesVersion(served);
        RemoteConfig.getInstance(app).cache.addProperty("sampleVersion", served + 1);
        samples.loadTextSamples();
        // The unreadable file must be deleted rather than kept for a later read.
        assertFalse(textFile.exists());
    }

    private static int lines(File file) {
        try {
            // A missing file or a read error counts as zero lines, so the polls keep waiting
            // instead of throwing.
            return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void keepFirstLine(File file) throws Exception {
        List<String> all = Files.readAllLines(file.toPath());
        Files.write(file.toPath(), (all.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
