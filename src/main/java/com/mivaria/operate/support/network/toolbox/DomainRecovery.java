/*
 * Fails over between groups of interchangeable hosts and later returns each group to its primary
 * host. register builds one DomainCycle per group plus a host-to-position map, and resumes on any
 * secondary host still saved in the properties record. lookup rewrites a URL's host to the host
 * its group uses now. reportHttp and reportWebView count failures on the current host and switch
 * to the next host after three. Each switch saves the new host with a restore time one hour ahead
 * and schedules a check that either returns the group to its primary or extends the wait. register
 * must run first: until then lookup returns URLs unchanged and reports are ignored.
 */
package com.mivaria.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Prediction;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DomainRecovery {

    public static final String RECORD_FILE_NAME = "recovery_record.properties";

    public static final int HTTP_ERROR_THRESHOLD = 400;

    public static final int WEBVIEW_ERROR_THRESHOLD = -12;

    /**
     * A fair lock, so waiting threads get it in arrival order. It guards the record file and is
     * reentrant, which lets nested calls take it again.
     */
    public final ReentrantLock lock = new ReentrantLock(true);

    public RecoveryRecord record;

    public DomainCycle[] cycles;

    /**
     * Maps every registered host to its group and position. Filled by register with put, so a host
     * listed in two groups keeps only the later position.
     */
    public final Map<String, Index> indexByHost = new ConcurrentHashMap<>();

    public Listener listener;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public String lookup(String url) {
        if (isNotReady()) {
            logMessage("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        String host = extractHost(url);
        if (host == null) {
            logMessage("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        DomainRecovery.Index index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.cycleIndex];
            DomainRecovery.Domain domain = cycle.currentDomain();

            // 检查是否可以直接回退到第一组
            if (cycle.shouldRestore()) {
                // shouldRestore has already reset the cycle, but domain still holds the secondary
                // host read before the reset, so that host's saved entry is what gets dropped.
                record.remove(domain.url);
                logMessage("[DomainRecovery] restore domain directly: %s(%s)\n", domain.url, url);
            }

            // 如果域名不一致，替换域名
            String current = cycle.currentDomain().url;
            if (!current.equals(host)) {
                // String.replace swaps every occurrence of the host text, including any in the
                // path or query.
                String replaced = url.replace(host, current);
                logMessage("[DomainRecovery] lookup url '%s', and get '%s'\n", url, replaced);
                return replaced;
            }
        }

        return url;
    }

    /**
     * 注册方案，必须调用
     *
     * @param domainGroup 需要故障转移的域名列表
     * @param checkGroup  为每组域名添加的可用性检查接口，可为空
     * @param filePath    记录文件所在目录
     */
    public void register(String[][] domainGroup, String[] checkGroup, String filePath, Listener listener) {
        this.listener = listener;

        File file = new File(filePath, RECORD_FILE_NAME);
        // The file is created first because RecoveryRecord keeps properties only for a file it can
        // access. Without the file, every later write of the record would be skipped.
        SdkFileIO.touchIfNeed(file);
        record = new RecoveryRecord(file.getAbsolutePath());

        int m = domainGroup.length;
        cycles = new DomainRecovery.DomainCycle[m];
        // Expired entries are deleted from the file here, so the cycles only see hosts whose
        // restore time is still ahead.
        Map<String, Long> validEntries = record.loadValidEntries();
        for (int i = 0; i < m; i++) {
            String[] domains = domainGroup[i];

            String check = null;
            // checkGroup may be shorter than domainGroup. Groups past its end get no check API and
            // return to their primary only through lookup, once their time is up.
            if (checkGroup.length > i) {
                check = checkGroup[i];
            }

            // DomainCycle is an inner class that uses record and handler, so record must already
            // be set at this point.
            cycles[i] = new DomainCycle(domains, check, validEntries);
            for (int j = 0; j < domains.length; j++) {
                indexByHost.put(domains[j], new DomainRecovery.Index(i, j));
            }
        }
        logMessage("[DomainRecovery] domain registered: %s\n", indexByHost);
    }

    /**
     * 上报域名访问异常, Http Error
     *
     * @param url        访问失败的url
     * @param statusCode error Code
     */
    public void reportHttp(String url, int statusCode) {
        reportFailure(url, statusCode, code -> code >= HTTP_ERROR_THRESHOLD);
    }

    /**
     * 上报域名访问异常, WebView error
     *
     * @param url       访问失败的url
     * @param errorCode error Code
     */
    public void reportWebView(String url, int errorCode) {
        reportFailure(url, errorCode, code -> code < WEBVIEW_ERROR_THRESHOLD);
    }

    /**
     * Counts a failure only when the prediction accepts the code, a network is available, and the
     * host is registered and is the one its group uses now. Reports about a host the group has
     * already left are ignored. The third counted failure (DEFAULT_BREAK_THRESHOLD) moves the
     * cycle to its next host, and the listener receives the reported host and the new one.
     */
    public final void reportFailure(String url, int code, Prediction<Integer> prediction) {
        if (isNotReady()) {
            logMessage("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        // With no network every request fails, so failures are not counted; otherwise an offline
        // device would cycle through its hosts.
        if (Device.noAvailableNetwork()) {
            logMessage("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        if (host == null) {
            return;
        }

        if (prediction.test(code)) {
            Index index = findIndex(host);
            if (index != null) {
                DomainCycle cycle = cycles[index.cycleIndex];
                int currentJ = cycle.usingIndex;
                int j = index.domainIndex;
                if (currentJ == j) {
                    DomainRecovery.Domain domain = cycle.getDomain(j);
                    domain.markBroken();
                    logMessage("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);
                    if (domain.isBroken()) {
                        DomainRecovery.Domain next = cycle.switchDomain();
                        listener.onChanged(host, next.url);
                    }
                } else {
                    logMessage("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
                }
            }
        }
    }

    public final boolean isNotReady() {
        return cycles == null || record == null;
    }

    public Index findIndex(String host) {
        return indexByHost.get(host);
    }

    /**
     * Strings beginning with http are parsed as URLs. Any other string containing a dot is taken
     * as a bare host. Anything else, or a URL that fails to parse, gives null.
     */
    public String extractHost(String url) {
        String host = null;
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                URL uri = new URL(url);
                host = uri.getHost();
            } else if (url.contains(".")) {
                host = url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    public final void logMessage(String format, Object... args) {
        // 日志输出已关闭
    }

    /**
     * Failure counter for one host. markBroken adds one per counted report and isBroken turns true
     * at three. The count is cleared only when the cycle switches away from this host.
     */
    public static class Domain {

        public final int breakThreshold;

        public static final int DEFAULT_BREAK_THRESHOLD = 3;

        public int breakCount;

        public final String url;

        public Domain(String url) {
            this.url = url;
            this.breakThreshold = DEFAULT_BREAK_THRESHOLD;
            this.breakCount = 0;
        }

        public void markBroken() {
            breakCount++;
            System.out.printf("Domain broken: %s, %d\n", url, breakCount);
        }

        public boolean isBroken() {
            return breakCount >= breakThreshold;
        }

        public void resetBreakCount() {
            this.breakCount = 0;
        }

        @Override
        public String toString() {
            return "[" + url + "', bkThreshold=" + breakThreshold + ", bkCount=" + breakCount + "]";
        }
    }

    /**
     * Position of a registered host: cycleIndex selects the DomainCycle in cycles, and domainIndex
     * selects the host inside it.
     */
    public static class Index {

        public int cycleIndex;

        public int domainIndex;

        public Index(int cycleIndex, int domainIndex) {
            this.cycleIndex = cycleIndex;
            this.domainIndex = domainIndex;
        }

        @Override
        public String toString() {
            return "Index{i=" + cycleIndex + ", j=" + domainIndex +
                    '}';
        }
    }

    /**
     * One group of hosts, with the primary at position 0. usingIndex and restoreAt describe the
     * current choice and are changed by switchDomain, resetCycle and the scheduled checks. The
     * record mirrors them, so a restart resumes on the same secondary host.
     */
    public class DomainCycle {

        public static final long DEFAULT_RESTORE_DELAY_MS = 60 * 60 * 1000; // 1 hour

        public Runnable restoreTask;

        // 本组域名，第一个为主域名
        public final Domain[] domains;

        // 指向当前正在使用的域名的索引
        public int usingIndex = 0;

        // 回到第一组的时间
        public long restoreAt = Long.MAX_VALUE;

        // 检查用的 API
        public final String checkApi;

        // 是否已进行过首次检查
        public boolean checked = false;

        /**
         * Starts on the primary, then moves to any later host that has a saved entry; if several
         * hosts in the group have entries, the last one wins. The primary itself is never taken
         * from the record.
         */
        public DomainCycle(String[] domains, String checkApi, Map<String, Long> recordValidEntries) {
            int domainNum = domains.length;
            this.domains = new Domain[domainNum];
            this.checkApi = checkApi;

            for (int i = 0; i < domainNum; i++) {
                String domain = domains[i];
                this.domains[i] = new Domain(domain);

                if (i == 0) {
                    continue;
                }

                if (recordValidEntries.containsKey(domain)) {
                    usingIndex = i;
                    Long restoreAt = recordValidEntries.get(domain); // 有效的记录
                    if (restoreAt != null) {
                        this.restoreAt = restoreAt;
                        // The entry was already filtered to lie in the future, so the delay is the
                        // time left: an entry 20 minutes ahead schedules the check in about 20
                        // minutes.
                        scheduleRestore(restoreAt - System.currentTimeMillis());
                    } else {
                        this.restoreAt = System.currentTimeMillis() + DEFAULT_RESTORE_DELAY_MS;
                        scheduleRestore(DEFAULT_RESTORE_DELAY_MS);
                        record.put(domain, this.restoreAt);
                    }
                }
            }
        }

        public Domain currentDomain() {
            return domains[usingIndex];
        }

        /**
         * @return 是否已到恢复时间并直接回退到主域名
         */
        public boolean shouldRestore() {
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                resetCycle();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }

        /**
         * Returns to the primary with no restore time and cancels any check pending on the
         * main-thread handler. The record file is not touched here.
         */
        public final void resetCycle() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        public Domain switchDomain() {
            Domain current = domains[usingIndex];
            // Only the host being left is cleared, so it starts again from zero if the cycle comes
            // back to it.
            current.resetBreakCount();
            // Equals (usingIndex + 1) % length and wraps to the primary after the last host: with
            // three hosts, index 2 becomes 0.
            usingIndex = ++usingIndex % domains.length;
            Domain next = domains[usingIndex];

            restoreAt = System.currentTimeMillis() + DEFAULT_RESTORE_DELAY_MS;
            // The record holds one entry per group, so the old host's entry is replaced by the new
            // host with a restore time one hour ahead.
            record.replaceKey(current.url, next.url, restoreAt);
            // scheduleRestore returns at once when the switch wrapped to the primary or the group
            // has no check API.
            scheduleRestore(DEFAULT_RESTORE_DELAY_MS);
            log(DomainRecovery.this, "[DomainRecovery] domain changed '%s' -> '%s'\n", current.url, next.url);
            return next;
        }

        public Domain getDomain(int index) {
            return domains[index];
        }

        /**
         * 延迟时间后自动检查接口可用性
         *
         * @param delay delay time in millis seconds
         */
        public void scheduleRestore(long delay) {
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }

            log(DomainRecovery.this, "[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);
            // Only one check is kept pending per cycle: an earlier one is cancelled before the new
            // one is posted.
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }
            restoreTask = new Runnable() {
                @Override
                public void run() {
                    String url = DomainCycle.this.currentDomain().url;
                    log(DomainRecovery.this, "[DomainCycle] check primary domain use %s\n", checkApi);
                    // On success the group goes back to its primary. On any failure, extendDomain
                    // moves restoreAt one hour ahead, saves it under the current host and
                    // schedules the next check.
                    Request.get().api(checkApi).recoverable(false)
                            .execute(new AlListener<Response>() {
                                @Override
                                public void onFinished(AlResult<Response> result) {
                                    if (result.success()) {
                                        resetCycle();
                                        log(DomainRecovery.this, "[DomainCycle] restored '%s'->'%s' after check", url, currentDomain().url);
                                    } else {
                                        extendDomain();
                                    }

                                }
                            });
                }

                private void extendDomain() {
                    String current = currentDomain().url;
                    restoreAt = System.currentTimeMillis() + DEFAULT_RESTORE_DELAY_MS;
                    record.put(current, restoreAt);
                    log(DomainRecovery.this, "[DomainCycle] extend domain %s to %s\n", current, restoreAt);
                    scheduleRestore(DEFAULT_RESTORE_DELAY_MS);
                }
            };
            // Posted on the main looper, so the check and its resetCycle run on the main thread.
            handler.postDelayed(restoreTask, delay);
        }

        /**
         * 延迟时间后自动检查接口可用性 java sdk 用
         *
         * @param delay delay time in millis seconds
         */
        public void scheduleCheck(long delay) {
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }

            log(DomainRecovery.this, "[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);
            restoreTask = new Runnable() {
                @Override
                public void run() {
                    String url = DomainCycle.this.currentDomain().url;
                    log(DomainRecovery.this, "[DomainCycle java] check primary domain use %s\n", checkApi);
                    try {
                        URL uri = new URL(checkApi);
                        URLConnection connection = uri.openConnection();
                        connection.setRequestProperty("accept", "*/*");
                        connection.setRequestProperty("connection", "Keep-Alive");
                        connection.setRequestProperty("user-agent", "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        // available() gives only the bytes that can be read now; it can be 0 even
                        // when the response has a body, so at least one byte is asked for and read
                        // waits for it.
                        byte[] bs = new byte[Math.max(1, inputStream.available())];

                        // 第一次检查只延期，不恢复
                        if (!checked) {
                            checked = true;
                            inputStream.close();
                            extendDomain();
                            return;
                        }

                        // Reading any byte of body counts as the primary being back. An empty body
                        // extends the wait, just as a failed request does.
                        if (inputStream.read(bs) > 0) {
                            resetCycle();
                            log(DomainRecovery.this, "[DomainCycle java] restored '%s'->'%s' after check", url, currentDomain().url);
                        } else {
                            extendDomain();
                        }
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 检查请求失败同样延期，之后再查
                        extendDomain();
                    }
                }

                private void extendDomain() {
                    String current = currentDomain().url;
                    restoreAt = System.currentTimeMillis() + DEFAULT_RESTORE_DELAY_MS;
                    log(DomainRecovery.this, "[DomainCycle java] extend domain %s to %s\n", current, restoreAt);
                    record.put(current, restoreAt);
                    scheduleCheck(DEFAULT_RESTORE_DELAY_MS);
                }
            };
            // Each call creates a new single-thread executor; shut down at once, it still runs the
            // scheduled check and then lets its thread end.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(restoreTask, delay, TimeUnit.MILLISECONDS);
            executor.shutdown();
        }

    }

    public static void log(DomainRecovery domainRecovery, String msg, Object... args) {
        domainRecovery.logMessage(msg, args);
    }

    public interface Listener {

        /**
         * Called when a group switches hosts: from is the reported failing host, and to is the
         * host now in use.
         */
        void onChanged(String from, String to);

    }

    /**
     * Persists each secondary host in use against the epoch-millisecond time at which its group
     * may return to the primary. It works only when the file was accessible at construction;
     * otherwise properties stays null, every method does nothing and loadValidEntries returns an
     * empty map. Each change rewrites the whole file.
     */
    public class RecoveryRecord {

        public final String filePath;

        public Properties properties;

        /**
         * 如果文件存在，会同步加载并缓存
         */
        public RecoveryRecord(String filePath) {
            this.filePath = filePath;
            File file = new File(filePath);
            if (SdkFileIO.accessible(file)) {
                properties = SdkProperties.load(file);
            }
        }

        public void remove(Object key) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(key);
                    SdkProperties.store(new File(filePath), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Returns the entries whose time is still ahead and deletes expired ones, each deletion
         * rewriting the file. Values that are not numbers are skipped but left in the file.
         */
        public Map<String, Long> loadValidEntries() {
            Map<String, Long> entriesMap = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return entriesMap;
            }

            lock.lock();
            try {
                // 遍历副本，过期记录会在循环中被删除
                Set<Object> keys = new HashSet<>(properties.keySet());

                for (Object key : keys) {
                    String value = (String) properties.get(key);
                    if (value != null) {
                        try {
                            long saveTime = Long.parseLong(value);
                            if (saveTime < System.currentTimeMillis()) {
                                // remove takes the same lock again, which a reentrant lock allows.
                                remove(key);
                            } else {
                                entriesMap.put((String) key, saveTime);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            return entriesMap;
        }

        /**
         * Both changes are made in memory before a single write, so the stored file never holds
         * the old and new host together.
         */
        public void replaceKey(String oldKey, String newKey, long value) {
            if (isLoaded()) {
                properties.remove(oldKey);
                properties.put(newKey, String.valueOf(value));
                SdkProperties.store(new File(filePath), properties);
            }
        }

        public void put(String secondary, long restoreAt) {
            if (isLoaded()) {
                properties.put(secondary, String.valueOf(restoreAt));
                SdkProperties.store(new File(filePath), properties);
            }
        }

        public final boolean isLoaded() {
            return properties != null;
        }
    }

}
