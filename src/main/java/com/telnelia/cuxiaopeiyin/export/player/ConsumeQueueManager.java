/*
 * Replays coin consumptions saved in a cache file, sending them one at a time through PayManager.
 * restoreFromCache does nothing offline. Otherwise it loads the cached entries into the queue,
 * deletes the file and starts the head entry. startConsume's callback dequeues that entry on
 * success and on failure alike, then starts the new head. As a result, entries are sent strictly
 * in order and a failed entry is not retried.
 */
package com.telnelia.cuxiaopeiyin.export.player;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ConsumeCoinInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.google.gson.Gson;

import java.io.File;

/**
 * 消费队列管理
 */

public class ConsumeQueueManager {
    /**
     * Holds pending entries; the head is the one being sent, and it stays queued until its
     * PayManager callback returns.
     */
    ControlQueue queue;
    private static ConsumeQueueManager instance = null;
    private Context context;

    public ConsumeQueueManager(Context context) {
        this.context = context;
        queue = new ControlQueue();
    }

    public static ConsumeQueueManager getInstance(Context context) {
        if (null == instance) {
            synchronized (ConsumeQueueManager.class) {
                if (null == instance) {
                    instance = new ConsumeQueueManager(context);
                }
            }
        }
        return instance;
    }

    private void startConsume(String coins, String descinfo, String type) {
        PayManager.getInstance(context)
                .refreshCoinAccount(new PayManager.RefreshListener() {
                    @Override
                    public void onSuccess() {
                        // Removes the entry just sent; the chain of calls stops once the queue is
                        // empty.
                        queue.deQueue();
                        if (!queue.QueueEmpty()) {
                            ConsumeCoinInfo mdl = (ConsumeCoinInfo) queue.QueuePeek();
                            startConsume(mdl.consumecoins, mdl.descinfo, mdl.consumetype);
                        }
                    }

                    @Override
                    public void onFailed() {
                        queue.deQueue();
                        if (!queue.QueueEmpty()) {
                            ConsumeCoinInfo mdl = (ConsumeCoinInfo) queue.QueuePeek();
                            startConsume(mdl.consumecoins, mdl.descinfo, mdl.consumetype);
                        }
                    }
                }, coins, descinfo, type, true);
    }

    public void restoreFromCache() {
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }
        String filePath = AppPaths.getConsumeCachePath();
        File consumeFile = new File(filePath);
        if (consumeFile.exists()) {
            // restore from cache
            ConsumeCoinInfo uel = new Gson()
                    .fromJson(
                            CommonUtils.readCacheFile(filePath, "consumeCache"),
                            ConsumeCoinInfo.class);
            // A cache that cannot be read, or holds no entry, has nothing to replay.
            if (uel == null || uel.list == null || uel.list.isEmpty()) {
                consumeFile.delete();
                return;
            }
            // Clearing first drops anything left from an earlier replay. Because the file is
            // deleted before sending, the queue then holds the only copy of these entries.
            queue.clear();
            consumeFile.delete();
            for (int ii = 0; ii < uel.list.size(); ++ii) {
                queue.enQueue(uel.list.get(ii));
            }
            // Only the head is started here; the callbacks start the rest in turn.
            ConsumeCoinInfo mdl = (ConsumeCoinInfo) queue.QueuePeek();
            startConsume(mdl.consumecoins, mdl.descinfo, mdl.consumetype);
        }
    }
}
