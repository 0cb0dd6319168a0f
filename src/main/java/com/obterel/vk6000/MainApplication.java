/*
 * Sets up the process-wide state that the rest of the app reaches through static members: the
 * application context, a bitmap cache, the Ethernet, string and CoAP helpers, the RBS dialog
 * holders and per-day log files. On the panel models it also sets up a radar handler (VK330A
 * only), an IP change service, and the UDP, TCP and CoAP servers. onCreate must run first, because
 * most of the static helpers read the context it stores and getRequestQueue uses the socket
 * factory it builds. Log writes from any thread meet under one lock, and stream slots are handed
 * out under their own lock. The dismiss and loading-dialog helpers do their dialog work on the
 * main thread.
 */
package com.obterel.vk6000;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.obterel.vk6000.Activities.DedicatedMode.DedicatedManagementActivity;
import com.obterel.vk6000.Activities.ModeSelectActivity;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.COAP.CoapHandler;
import com.obterel.vk6000.NetworkModule.COAP.CoapModule;
import com.obterel.vk6000.NetworkModule.HTTP.ConnectRequest;
import com.obterel.vk6000.NetworkModule.UDP.DiscoveryThread;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Utils.AppLifecycleHandler;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.IPChangeDetectionService;
import com.obterel.vk6000.Utils.RBSUtils.RBSDialogHandler;
import com.obterel.vk6000.Utils.RBSUtils.RBSIdentityAllDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSIdentityCardDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSIdentityPinCodeDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSInfoDialog;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingContent;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomInfo;
import com.obterel.vk6000.Utils.RadarHandler;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.Unizon.RBSTCPServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Application object. Everything the other classes use lives in static members that onCreate
 * fills in, starting with the context.
 */
public class MainApplication extends Application {
    private static final String TAG = "MainApplication";

    // Log files: <external files>/VK6KLogs/<yyyyMMdd>/<HHmmss>.vklog, one line per message,
    // "yyyy-MM-dd kk:mm:ss:SSS" + " " + message (the format LoadLogContentFragment reads).
    public static final String LOG_FOLDER = "VK6KLogs";
    public static final String LOG_EXTENSION = ".vklog";
    /**
     * In SimpleDateFormat, kk is the 1–24 hour field, so a line written just after midnight shows
     * hour 24. The file name below uses HH, which runs 0–23.
     */
    private static final String LOG_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss:SSS";

    // Native video decoder slots handed to VKTextureView (tutorial02 naInit's stream index).
    private static final int MAX_VIDEO_STREAMS = 4;

    /**
     * The context is null until onCreate. writeLogLine checks for that and then logs to logcat
     * only, but the other helpers that read the context do not check.
     */
    private static Context context;

    public static RBSDialogHandler m_handler;
    public static CoapModule m_coapModule;
    public static CoapHandler m_coapHandler;
    public static LruCache<String, Bitmap> mLruCache;
    public static EthernetSettings mEthManager;
    /**
     * mEthManager and m_ethernetSettings hold the same instance, set together in onCreate.
     */
    public static EthernetSettings m_ethernetSettings;
    public static StringTransformer m_stringTransformer;
    /**
     * Both of these shared collections are final, so they are never replaced, only changed. The
     * map keeps entries in insertion order.
     */
    public static final Map<String, MeetingContent> m_currentMeetingData = new LinkedHashMap<>();
    public static final List<RoomInfo> m_meetingIndexData = new ArrayList<>();

    public static RBSInfoDialog m_rbsInfoDialog;
    public static RBSIdentityCardDialog m_rbsIdentityCardDialog;
    public static RBSIdentityPinCodeDialog m_rbsIdentityPinCodeDialog;
    public static RBSIdentityAllDialog m_rbsIdentityAllDialog;
    private static ProgressDialog m_rbsLoadingDialog;

    public static int floating_xIndex = 0;
    public static int floating_yIndex = 0;

    /**
     * The flags are volatile so that a value set on one thread is seen by the next read on another
     * thread. They are only ever set and read whole.
     */
    private static volatile boolean bDemo = false;
    private static volatile boolean bQuickCmd = false;
    private static volatile boolean bWeakWifi = false;
    /**
     * The count is guarded by the class lock through its synchronized getter and setter. A caller
     * that reads and then sets it still makes two separate locked steps.
     */
    private static int runProgRequestCount = 0;
    private static volatile UIPage currentPage;
    private static volatile Activity currentActivity;

    private static RequestQueue mRequestQueue;
    private static SSLSocketFactory trustAllSocketFactory;
    private static RadarHandler m_radarHandler;
    /**
     * true marks a decoder slot in use. Slot i is handed out by acquireStreamIdx and freed by
     * recycleStreamIdx.
     */
    private static final boolean[] streamSlots = new boolean[MAX_VIDEO_STREAMS];
    /**
     * Filled by getChecksum on its first successful read and reused after that.
     */
    private static String mChecksum;

    /**
     * Guards logWriter, logDay and logFileName, which writeLogLine and saveLog both change.
     */
    private static final Object logLock = new Object();
    private static BufferedWriter logWriter;
    /**
     * Holds the day (yyyyMMdd) the open file belongs to. When it is null, the next line goes to a
     * newly named file.
     */
    private static String logDay;
    private static String logFileName;

    private static RBSTCPServer m_tcpServer;
    /**
     * Each server field is null until its start method runs and again after its stop method. The
     * start methods test that null to avoid starting a second instance.
     */
    private static UdpDiscoveryResponder m_udpServer;

    @Override
    public void onCreate() {
        // First: ViewerActivity's static initialisers read getContext() when the class loads.
        context = getApplicationContext();
        super.onCreate();
        // Each start of the app writes a new log file
        saveLog(true);

        // This runs before anything can call getRequestQueue, which builds its HTTP stack with
        // trustAllSocketFactory. If the setup throws, the factory stays null.
        trustBoxCertificates();

        // The cache gets an eighth of the heap limit, counted in KiB to match sizeOf. For example,
        // with maxMemory of 268435456 bytes the limit is 268435456 / 1024 / 8 = 32768 KiB. Above
        // that, the least recently used bitmaps are evicted.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size is in KiB, the same unit as the limit. Integer division means a bitmap
                // smaller than 1 KiB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        m_stringTransformer = new StringTransformer();
        m_ethernetSettings = new EthernetSettings();
        mEthManager = m_ethernetSettings;
        m_handler = new RBSDialogHandler();
        m_coapModule = new CoapModule();
        m_coapHandler = new CoapHandler();

        registerActivityLifecycleCallbacks(new AppLifecycleHandler());

        // VK330A_IDENTIFY is also one of the identifiers in IsATENDevice's list. That model
        // therefore gets both the radar handler and the services and servers below.
        if (IsATENDeviceVK330A()) {
            m_radarHandler = new RadarHandler();
            m_radarHandler.enablePIR();
            m_radarHandler.startDetectThreadIfNeeded();
        }

        if (IsATENDevice()) {
            // The servers start at each process launch on a panel. The UDP and TCP start methods
            // return early if an instance already exists.
            startService(new Intent(this, IPChangeDetectionService.class));
            startUDPServer();
            startTCPServer();
            startCoAPServer();
        }
    }

    public static Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------- log files

    public static void appendLog(String msg) {
        writeLogLine(msg);
    }

    /**
     * A null or empty id logs the message alone. Otherwise the id goes in brackets before it, so
     * id "A1" and message "done" give "[A1] done".
     */
    public static void appendLogWithId(String msg, String id) {
        if (id == null || id.isEmpty())
            writeLogLine(msg);
        else
            writeLogLine("[" + id + "] " + msg);
    }

    /**
     * Writes the lines still buffered to the log file and closes it. With newFile the next line
     * starts a new file; otherwise it is appended to the same one.
     */
    public static void saveLog(boolean newFile) {
        // Closing under logLock keeps writeLogLine on another thread from writing to a writer that
        // is being closed.
        synchronized (logLock) {
            closeLogWriter();
            // Clearing logDay makes writeLogLine's day check fail, so the next line gets a new
            // HHmmss file name even on the same day. With newFile false, logFileName and logDay
            // are kept and the same file is reopened in append mode.
            if (newFile)
                logDay = null;
        }
    }

    private static void writeLogLine(String msg) {
        // Every message reaches logcat, including those logged before the context is set and those
        // whose file write fails.
        Log.d(TAG, msg);
        if (context == null)
            return;
        Calendar now = Calendar.getInstance();
        // \R matches any line break, so a message of several lines stays one log line: "a\nb" is
        // written as "a b". The same instant now also picks the day folder and the file name.
        String line = new SimpleDateFormat(LOG_TIME_FORMAT, Locale.US).format(now.getTime()) + " " + msg.replaceAll("\\R", " ");
        synchronized (logLock) {
            try {
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now.getTime());
                // The file is reopened when no writer is open (the first line, after saveLog, or
                // after an I/O error) or when the date has changed since the file was opened.
                if (logWriter == null || !day.equals(logDay)) {
                    closeLogWriter();
                    File root = context.getExternalFilesDir(null);
                    // Without external storage the line is dropped and the writer stays null, so
                    // the next call tries again.
                    if (root == null)
                        return;
                    File folder = new File(root, LOG_FOLDER + File.separator + day);
                    if (!folder.isDirectory() && !folder.mkdirs())
                        return;
                    // A new name is taken only on a new day or after saveLog(true). For example, a
                    // first line at 09:15:30 opens <day>/091530.vklog. After saveLog(false) or an
                    // error on the same day, that name is reused and the file is appended to.
                    if (logFileName == null || !day.equals(logDay))
                        logFileName = new SimpleDateFormat("HHmmss", Locale.US).format(now.getTime()) + LOG_EXTENSION;
                    logDay = day;
                    logWriter = new BufferedWriter(new FileWriter(new File(folder, logFileName), true));
                }
                logWriter.write(line);
                logWriter.newLine();
                // Each line is flushed as soon as it is written, so the file keeps every line even
                // if the process ends abruptly.
                logWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, "appendLog failed", e);
                // Dropping the writer here makes the next call reopen the file.
                closeLogWriter();
            }
        }
    }

    private static void closeLogWriter() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "close log failed", e);
            }
            // The writer is set to null even when close threw, so the next write opens a fresh
            // one.
            logWriter = null;
        }
    }

    // ---------------------------------------------------------------- flags and holders

    public static boolean isDemo() {
        return bDemo;
    }

    public static void setDemo(boolean demo) {
        bDemo = demo;
    }

    public static boolean isQuickCmd() {
        return bQuickCmd;
    }

    public static void setQuickCmd(boolean quickCmd) {
        bQuickCmd = quickCmd;
    }

    public static boolean isWeakWifi() {
        return bWeakWifi;
    }

    public static void setWeakWifi(boolean weakWifi) {
        bWeakWifi = weakWifi;
    }

    public static synchronized int getRunProgRequestCount() {
        return runProgRequestCount;
    }

    public static synchronized void setRunProgRequestCount(int count) {
        runProgRequestCount = count;
    }

    public static UIPage getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(UIPage page) {
        currentPage = page;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Returns the lowest free slot and marks it used. For example, with slots 0 and 2 in use it
     * returns 1. With every slot taken it returns -1, which the caller has to handle.
     */
    public static int acquireStreamIdx() {
        synchronized (streamSlots) {
            for (int i = 0; i < streamSlots.length; i++) {
                if (!streamSlots[i]) {
                    streamSlots[i] = true;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Indexes out of range, including -1 from a failed acquire, are ignored. Freeing a slot that
     * is already free changes nothing.
     */
    public static void recycleStreamIdx(int idx) {
        synchronized (streamSlots) {
            if (idx >= 0 && idx < streamSlots.length)
                streamSlots[idx] = false;
        }
    }

    // ---------------------------------------------------------------- screen and scaling

    /**
     * Size in real pixels of the drawing area of the activity in front, or of the whole display
     * before any activity has been laid out.
     */
    public static Point getActivityDisplaySize() {
        // currentActivity is read once into a local because another thread may change it during
        // this method.
        Activity activity = currentActivity;
        if (activity != null && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            // A decor view that has not been laid out reports 0, so the display size is used until
            // the first layout.
            if (decor.getWidth() > 0 && decor.getHeight() > 0)
                return new Point(decor.getWidth(), decor.getHeight());
        }
        return getDeviceResolution();
    }

    public static Point getDeviceResolution() {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize counts the whole display, system bars included.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Design pixels of the current page to screen pixels: the page is fitted whole, keeping its
     * aspect, so the smaller of the two axis ratios wins.
     */
    public static double getScaleRatio() {
        UIPage page = currentPage;
        // Without a page, or with a page whose width or height is zero or negative, no scaling is
        // applied.
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0)
            return 1.0;
        Point size = getActivityDisplaySize();
        // Example: a 1280x800 page on a 1920x1080 area gives ratios 1.5 and 1.35. The smaller one,
        // 1.35, is used, so the page fills the height exactly.
        return Math.min(size.x / (double) page.getWidth(), size.y / (double) page.getHeight());
    }

    /**
     * Margin that centres the scaled page: half the space left on each axis.
     */
    public static Point getOffsetXY() {
        UIPage page = currentPage;
        if (page == null)
            return new Point(0, 0);
        double ratio = getScaleRatio();
        Point size = getActivityDisplaySize();
        // Continuing the example: 1280 × 1.35 = 1728 gives an x offset of (1920 − 1728) / 2 = 96.
        // 800 × 1.35 = 1080 gives a y offset of 0.
        return new Point((int) ((size.x - page.getWidth() * ratio) / 2),
                (int) ((size.y - page.getHeight() * ratio) / 2));
    }

    public static Point convertScaledLayoutParam(Point wh) {
        double ratio = getScaleRatio();
        // The result is truncated, so 100x50 at ratio 1.35 becomes 135x67.
        return new Point((int) (wh.x * ratio), (int) (wh.y * ratio));
    }

    // ---------------------------------------------------------------- bitmaps

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The sample size stays 1 when neither side is larger than requested.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The loop doubles the sample size while both halved sides, divided by it, still reach
            // the request. The result is the largest power of two that keeps both sides at least
            // the requested size. Example: 4000x3000 for 1000x750 has halves 2000x1500; sizes 1
            // and 2 pass, and at 4 the width test 500 ≥ 1000 fails, so the sample size is 4 and
            // the image decodes to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight and
        // returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Demo mode: the viewer's images come from assets, scaled to the object's size.
     */
    public static Bitmap getBitmapFromAsset(String assetPath, int width, int height) {
        // try-with-resources closes the asset stream whether decoding succeeds or not.
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A zero or negative size keeps the bitmap at its decoded size. An asset that cannot
            // be decoded returns null.
            if (bitmap == null || width <= 0 || height <= 0)
                return bitmap;
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            Log.e(TAG, "asset " + assetPath, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- network

    /**
     * The boxes serve HTTPS with self-signed certificates, so every HTTPS connection of the app
     * trusts them (Volley's HurlStack, and the HttpsURLConnection the IP-table upload opens).
     */
    private static void trustBoxCertificates() {
        // Installs, as the process default for HttpsURLConnection, a TLS context whose trust
        // manager accepts any server chain, and a hostname verifier that accepts any host. The
        // same socket factory is kept for getRequestQueue.
        try {
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new SecureRandom());
            trustAllSocketFactory = sslContext.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(trustAllSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            Log.e(TAG, "SSL setup failed", e);
        }
    }

    /**
     * The queue is built and started on the first call only. The method is synchronized so that
     * two threads cannot each build one. Responses are cached on disk under the volley folder in
     * the cache directory.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            File cacheDir = new File(context.getCacheDir(), "volley");
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir),
                    new BasicNetwork(new HurlStack(null, trustAllSocketFactory)));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public static String getMacAddr() {
        return m_ethernetSettings.getMacAddr();
    }

    // ---------------------------------------------------------------- device

    public static boolean IsATENDevice() {
        String identify = DeviceInfo.getDeviceIdentify();
        // Compares the device identify string, ignoring case, with the five panel identifiers. Any
        // other device gets false.
        for (String panel : new String[]{ConnectRequest.VKT100_IDENTIFY, ConnectRequest.VK430_IDENTIFY,
                ConnectRequest.VK330_IDENTIFY, ConnectRequest.VK320_IDENTIFY, ConnectRequest.VK330A_IDENTIFY}) {
            if (panel.equalsIgnoreCase(identify))
                return true;
        }
        return false;
    }

    public static boolean IsATENDeviceVK330A() {
        return ConnectRequest.VK330A_IDENTIFY.equalsIgnoreCase(DeviceInfo.getDeviceIdentify());
    }

    public static RadarHandler getRadarHandler() {
        return m_radarHandler;
    }

    /**
     * Does nothing when no radar handler exists, which is the case unless IsATENDeviceVK330A was
     * true in onCreate.
     */
    public static void EnableRadarPIR(boolean enable) {
        if (m_radarHandler == null)
            return;
        if (enable) {
            m_radarHandler.enablePIR();
            m_radarHandler.startDetectThreadIfNeeded();
        } else {
            m_radarHandler.disablePIR();
            m_radarHandler.stopDetectThread();
        }
    }

    // The panel firmware reads this system setting; "" (never set) counts as enabled.
    private static final String PHYSICAL_BUTTON_SETTING = "physical_button_status";

    /**
     * Writing a system setting can be refused, for example without the write-settings permission.
     * Any such exception is only logged, so the caller cannot tell that the write failed.
     */
    public static void disablePhysicalButtons(boolean disable) {
        try {
            Settings.System.putString(context.getContentResolver(), PHYSICAL_BUTTON_SETTING,
                    disable ? "disabled" : "enabled");
        } catch (Exception e) {
            Log.e(TAG, "disablePhysicalButtons", e);
        }
    }

    public static String getPhysicalButtonStatus() {
        String status = Settings.System.getString(context.getContentResolver(), PHYSICAL_BUTTON_SETTING);
        return status == null ? "" : status;
    }

    /**
     * On the panels, flushes written files to storage so that they survive a power cut.
     */
    public static void runSyncForVKDevice() {
        if (!IsATENDevice())
            return;
        try {
            // waitFor blocks the calling thread until the sync process ends.
            Runtime.getRuntime().exec("sync").waitFor();
        } catch (Exception e) {
            Log.e(TAG, "sync", e);
        }
    }

    /**
     * CRC32 of the installed package file, shown to the user and written into reports.
     */
    public static synchronized String getChecksum() {
        // A failed read returns "" and leaves mChecksum null, so the next call reads the file
        // again.
        if (mChecksum == null) {
            CRC32 crc = new CRC32();
            try (FileInputStream in = new FileInputStream(context.getPackageCodePath())) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, and the loop stops on any count that is not
                // positive.
                while ((n = in.read(buffer)) > 0)
                    crc.update(buffer, 0, n);
                // %08X pads to eight upper-case hex digits; for example, 0x1A2B becomes 00001A2B.
                mChecksum = String.format("%08X", crc.getValue());
            } catch (IOException e) {
                Log.e(TAG, "checksum", e);
                return "";
            }
        }
        return mChecksum;
    }

    /**
     * True only if every certificate the package is signed with is this project's own signing
     * certificate (BuildConfig.SIGNING_CERT_SHA256, taken from the build's certificate).
     */
    public static boolean checkAppSignature(Context ctx) {
        try {
            Signature[] signers;
            PackageManager pm = ctx.getPackageManager();
            // Android 9 (P) and later report the signers through signingInfo. Earlier releases use
            // the signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null)
                    return false;
                signers = info.signingInfo.getApkContentsSigners();
            } else {
                signers = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // A package with no signers is treated as a mismatch.
            if (signers == null || signers.length == 0)
                return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature signer : signers) {
                StringBuilder hex = new StringBuilder();
                // digest also resets the MessageDigest, so the one instance serves each signer in
                // turn. Each byte becomes two lower-case hex digits, and the comparison ignores
                // case.
                for (byte b : md.digest(signer.toByteArray()))
                    hex.append(String.format("%02x", b));
                if (!BuildConfig.SIGNING_CERT_SHA256.equalsIgnoreCase(hex.toString()))
                    return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "checkAppSignature", e);
            return false;
        }
    }

    public static boolean checkEmulator() {
        // The result is true if any single test matches. The last test needs BRAND and DEVICE both
        // to start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    /**
     * Panels open the screen of the chosen mode: none chosen yet goes to the mode choice,
     * dedicated mode to its management screen. Control mode (false) lets StartActivity go on.
     */
    public static boolean switchActivityByPref(Activity activity) {
        String mode;
        try {
            // If the preference file fails its integrity check, control mode is assumed and
            // StartActivity carries on.
            mode = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.MODE_IDX);
        } catch (FileIntegrityException e) {
            return false;
        }
        Class<?> target;
        // Only the exact value "dedicatedMode" selects dedicated mode. Any other non-empty value
        // means control mode and returns false.
        if (mode.isEmpty())
            target = ModeSelectActivity.class;
        else if (mode.equals("dedicatedMode"))
            target = DedicatedManagementActivity.class;
        else
            return false;
        activity.startActivity(new Intent(activity, target));
        // The calling activity is finished so that Back does not return to it.
        activity.finish();
        return true;
    }

    // ---------------------------------------------------------------- services and overlay

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by class name only. On newer Android releases, getRunningServices
        // lists only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isRbsFloatingBtnRunning() {
        FloatingService service = FloatingService.getInstance();
        // True only when a FloatingService instance exists and its bRBSInfo flag is set.
        return service != null && service.bRBSInfo;
    }

    /**
     * Starts the floating button, or has the running one read its settings again.
     */
    public static void showFloatingButton(Context ctx) {
        // Without the overlay permission nothing happens, and the caller is not told.
        if (Settings.canDrawOverlays(ctx))
            FloatingService.startFloatingService(ctx);
    }

    // ---------------------------------------------------------------- RBS dialogs

    private static void runOnMainThread(Runnable r) {
        // On the main thread the work runs at once. From any other thread it is posted to the main
        // looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    public static void ShowRbsLoadingDialogSafety() {
        runOnMainThread(() -> {
            try {
                if (m_rbsLoadingDialog == null) {
                    // The dialog is built once from the application context, so its window is
                    // typed as an application overlay. Any failure here is caught and logged.
                    m_rbsLoadingDialog = new ProgressDialog(context);
                    m_rbsLoadingDialog.setCancelable(false);
                    m_rbsLoadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                // The isShowing check keeps repeated calls from showing the dialog twice.
                if (!m_rbsLoadingDialog.isShowing())
                    m_rbsLoadingDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "ShowRbsLoadingDialogSafety", e);
            }
        });
    }

    private static void dismissSafety(final android.app.Dialog dialog) {
        // Dialogs that were never created are skipped.
        if (dialog == null)
            return;
        runOnMainThread(() -> {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "dismiss", e);
            }
        });
    }

    public static void DismissRbsLoadingDialogSafety() {
        dismissSafety(m_rbsLoadingDialog);
    }

    public static void DismissRbsInfoDialogSafety() {
        dismissSafety(m_rbsInfoDialog);
    }

    public static void DismissRbsIdentificationDialogSafety() {
        dismissSafety(m_rbsIdentityCardDialog);
        dismissSafety(m_rbsIdentityPinCodeDialog);
        dismissSafety(m_rbsIdentityAllDialog);
    }

    /**
     * Dismisses in this order: the info dialog, the three identity dialogs, then the loading
     * dialog.
     */
    public static void DismissAllRbsDialog() {
        DismissRbsInfoDialogSafety();
        DismissRbsIdentificationDialogSafety();
        DismissRbsLoadingDialogSafety();
    }

    // ---------------------------------------------------------------- servers (panels only)

    public static synchronized void startUDPServer() {
        // A second start while a responder exists does nothing. After stopUDPServer, a new
        // responder binds the port again.
        if (m_udpServer != null)
            return;
        m_udpServer = new UdpDiscoveryResponder();
        m_udpServer.start();
    }

    public static synchronized void stopUDPServer() {
        if (m_udpServer != null) {
            m_udpServer.close();
            m_udpServer = null;
        }
    }

    public static synchronized void startTCPServer() {
        if (m_tcpServer != null)
            return;
        m_tcpServer = new RBSTCPServer();
        m_tcpServer.executeOnExecutor(RBSTCPServer.THREAD_POOL_EXECUTOR);
    }

    public static synchronized void stopTCPServer() {
        if (m_tcpServer != null) {
            m_tcpServer.stop();
            m_tcpServer = null;
        }
    }

    /**
     * Starts the handler built in onCreate, so this must not be called before onCreate.
     */
    public static void startCoAPServer() {
        m_coapHandler.start();
    }

    public static void stopCoAPServer() {
        m_coapHandler.stop();
    }

    /**
     * Answers the discovery probe (DiscoveryTask's packet on its port) with a reply in the layout
     * DiscoveryThread reads: the probe echoed, this panel's model name at byte 23 (16 bytes, zero
     * padded) and at byte 39 the low byte of the sum of bytes 0 to 38.
     */
    private static class UdpDiscoveryResponder extends Thread {
        // DiscoveryThread gives these as positions in its hex text, two characters per byte.
        static final int MODEL_NAME_OFFSET = DiscoveryThread.UDP_MODEL_NAME_IDX / 2;
        static final int MODEL_NAME_LEN = DiscoveryThread.UDP_MODEL_NAME_LEN / 2;
        static final int CHECKSUM_OFFSET = DiscoveryThread.UDP_CHKSUM_IDX / 2;
        private final DatagramSocket socket;

        UdpDiscoveryResponder() {
            super("UdpDiscoveryResponder");
            DatagramSocket s = null;
            try {
                // The socket is created unbound so that SO_REUSEADDR can be set before bind; the
                // option has effect only if set before binding.
                s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(DiscoveryTask.DISCOVERY_PORT));
            } catch (IOException e) {
                Log.e(TAG, "UDP server", e);
                // On failure the socket stays null and run returns at once, so the panel answers
                // no probes.
                if (s != null)
                    s.close();
                s = null;
            }
            socket = s;
        }

        void close() {
            if (socket != null)
                socket.close();
        }

        static byte[] buildReply(byte[] probe, String modelName) {
            // The reply is CHECKSUM_OFFSET + 1 bytes long, which is 40 bytes with the checksum at
            // byte 39 and zeros wherever nothing is copied.
            byte[] reply = new byte[CHECKSUM_OFFSET + 1];
            // At most MODEL_NAME_OFFSET bytes of the probe are copied; a shorter probe leaves the
            // rest zero.
            System.arraycopy(probe, 0, reply, 0, Math.min(probe.length, MODEL_NAME_OFFSET));
            byte[] name = modelName.getBytes(StandardCharsets.US_ASCII);
            // A name longer than MODEL_NAME_LEN is cut off. A shorter one leaves the zero padding
            // the array started with.
            System.arraycopy(name, 0, reply, MODEL_NAME_OFFSET, Math.min(name.length, MODEL_NAME_LEN));
            int sum = 0;
            // Bytes 0 to CHECKSUM_OFFSET − 1 are added as unsigned values. The cast keeps the low
            // eight bits, so a sum of 0x1F3 is stored as 0xF3.
            for (int i = 0; i < CHECKSUM_OFFSET; i++)
                sum += reply[i] & 0xFF;
            reply[CHECKSUM_OFFSET] = (byte) sum;
            return reply;
        }

        @Override
        public void run() {
            if (socket == null)
                return;
            // One buffer is reused for every receive. A datagram longer than 64 bytes is cut to
            // the buffer's length by receive.
            byte[] buffer = new byte[64];
            // The loop ends once close() closes the socket from another thread. The blocked
            // receive then throws, and that exception is not logged because the socket is already
            // closed.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    if (!isProbe(request))
                        continue;
                    // The reply echoes DiscoveryTask.sendData, which equals the received probe
                    // once isProbe has passed. It is sent back to the sender's address and port.
                    byte[] reply = buildReply(DiscoveryTask.sendData, DeviceInfo.getDeviceName());
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    if (!socket.isClosed())
                        Log.e(TAG, "UDP server", e);
                }
            }
        }

        private static boolean isProbe(DatagramPacket p) {
            byte[] probe = DiscoveryTask.sendData;
            // Only a datagram equal byte for byte to DiscoveryTask.sendData counts. The comparison
            // starts at the packet's offset, and anything else is ignored without a reply.
            if (p.getLength() != probe.length)
                return false;
            for (int i = 0; i < probe.length; i++) {
                if (p.getData()[p.getOffset() + i] != probe[i])
                    return false;
            }
            return true;
        }
    }
}
