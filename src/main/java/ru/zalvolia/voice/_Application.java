/*
 * Holds state shared across the app. onCreate builds one thread-safe HTTP client and a
 * SignalingClient, and the image loader is built on first use. It also keeps the call service's
 * listener and caches encrypted per-wmid stores for the life of the process. The wmid and ZCX
 * values live in the default preferences with "" as their default. onCreate installs crash
 * reporting and the Bouncy Castle provider before creating the network objects, and onTerminate
 * shuts the loader and connection manager down.
 */
package ru.zalvolia.voice;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.utils.StorageUtils;

import unnamed.AvatarLoader;
import unnamed.CacheEntry;
import unnamed.CallEventListener;
import unnamed.CryptoUtils;
import unnamed.DeviceIdResolver;
import unnamed.MemoryBackedStore;
import unnamed.NotificationHelper;
import unnamed.Prefs;
import unnamed.SecurityFixes;
import unnamed.SignalingClient;

public class _Application extends Application {
    public WeakHashMap weakRefs = new WeakHashMap();
    /**
     * Filled only by getSecureStorage and searched linearly; entries are only ever added.
     */
    private final ArrayList cacheEntries = new ArrayList();
    private ImageLoader imageLoader;
    public SignalingClient callManager;
    private HttpClient httpClient;
    private CallEventListener serviceListener;
    boolean started = false;

    /**
     * Builds wmid + "_cl.dat"; for example, "123" gives "123_cl.dat". This names the encrypted
     * store's file.
     */
    private String clientLogFileName(String wmid) {
        StringBuilder builder = new StringBuilder(wmid.length() + 7);
        builder.append(wmid);
        builder.append('_');
        builder.append('c');
        builder.append('l');
        builder.append('.');
        builder.append('d');
        builder.append('a');
        builder.append('t');
        return builder.toString();
    }

    /**
     * Same pattern with "_co.dat"; this names the SharedPreferences file that holds the store's id
     * and key.
     */
    private String contactFileName(String wmid) {
        StringBuilder builder = new StringBuilder(wmid.length() + 7);
        builder.append(wmid);
        builder.append('_');
        builder.append('c');
        builder.append('o');
        builder.append('.');
        builder.append('d');
        builder.append('a');
        builder.append('t');
        return builder.toString();
    }

    private void initImageLoader() {
        // LIFO order with one worker below normal priority makes the most recently requested image
        // load first. Images go to an unlimited disk cache with hash-code file names, and
        // AvatarLoader does the downloading.
        ImageLoaderConfiguration config = (new ImageLoaderConfiguration.Builder(this)).tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory().threadPriority(4).threadPoolSize(1)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this), getCacheDir(), new HashCodeFileNameGenerator()))
                .imageDownloader(new AvatarLoader(this)).imageDecoder(new BaseImageDecoder(false)).build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(config);
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public HttpClient createHttpClient(int connectionTimeout, int socketTimeout, boolean threadSafe) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        BasicHttpParams httpParams = new BasicHttpParams();
        // If the helper throws, the same version is set directly under the "http.protocol.version"
        // parameter.
        try {
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        } catch (Throwable e) {
            httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        }

        HttpProtocolParams.setUserAgent(httpParams, "Android");
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // Redirects are not followed. Each route gets at most 3 connections, with 6 in total, and
        // the retry handler allows 0 retries, so a failed request is not resent.
        HttpClientParams.setRedirecting(httpParams, false);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(3));
        ConnManagerParams.setMaxTotalConnections(httpParams, 6);
        ClientConnectionManager connectionManager;
        // ThreadSafeClientConnManager allows concurrent requests, while SingleClientConnManager
        // serves one connection at a time.
        if (threadSafe) {
            connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        } else {
            connectionManager = new SingleClientConnManager(httpParams, schemeRegistry);
        }
        DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        return httpClient;
    }

    public void saveWmid(String wmid) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("wmid", wmid).commit();
    }

    public void logException(Throwable tr) {
        Crashlytics.logException(tr);
    }

    public void setServiceListener(CallEventListener listener) {
        this.serviceListener = listener;
    }
    public String getWmid() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("wmid", "");
    }

    public void saveZcx(String zcx) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ZCX", zcx).commit();
    }
    public String getZcx() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("ZCX", "");
    }

    /**
     * Returns null for a null wmid. On a cache hit it returns the existing store. On a miss it
     * loads or creates the id and key in that wmid's own preferences file, builds a new store and
     * caches it.
     */
    public MemoryBackedStore getSecureStorage(String wmid) {
        MemoryBackedStore store = null;
        if (wmid != null) {
            int length = wmid.length();
            Iterator iter = this.cacheEntries.iterator();

            CacheEntry entry;
            do {
                if (!iter.hasNext()) {
                    SharedPreferences prefs = this.getSharedPreferences(this.contactFileName(wmid), 0);
                    String storedId = prefs.getString("gtnx", (String) null);
                    String storedKey = prefs.getString("gtny", (String) null);
                    // A new id comes from the device id or its fallback. When the digest is
                    // non-null, its characters 4 through 39 (36 characters) are used; otherwise
                    // the raw id is kept.
                    if (storedId == null) {
                        DeviceIdResolver resolver = new DeviceIdResolver();
                        String id = resolver.getDeviceIdOrFallback(this);
                        String digest = CryptoUtils.digest(id);
                        if (digest != null) {
                            id = digest.substring(4, 40);
                        }
                        Prefs.putString(prefs, "gtnx", id);
                        storedId = id;
                    }
                    byte[] keyBytes;
                    // The key is generated once and saved encoded; later misses decode the saved
                    // string.
                    if (storedKey == null) {
                        keyBytes = CryptoUtils.generateKey();
                        String keyStr = CryptoUtils.encode(keyBytes);
                        Prefs.putString(prefs, "gtny", keyStr);
                    } else {
                        keyBytes = CryptoUtils.decode(storedKey);
                    }
                    try {
                        store = new MemoryBackedStore(this, clientLogFileName(wmid), storedId, "AES/CBC/PKCS5Padding", keyBytes, null);
                    } catch (RuntimeException ex) {
                        logException(ex);
                    }
                    if (store != null) {
                        this.cacheEntries.add(new CacheEntry(wmid, store));
                    }
                    return store;
                }
                entry = (CacheEntry) iter.next();
            } while(!(entry.key.length() == length && entry.key.regionMatches(0, wmid, 0, length)));
            return entry.cache;
        }
        return store;
    }

    public CallEventListener getServiceListener() {
        return this.serviceListener;
    }

    @Override
    public void onCreate() {
        Crashlytics.start(this);
        SecurityFixes.apply();
        Security.addProvider(new BouncyCastleProvider());
        // Connect and read timeouts are 20 s and 40 s, given in milliseconds; the client is
        // thread-safe because it is shared.
        this.httpClient = this.createHttpClient(20000, 40000, true);
        this.callManager = new SignalingClient(this);
        // On API 23 and later, a notification is shown at startup whenever the "p3GnZ" preference
        // is absent or false.
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if(!prefs.getBoolean("p3GnZ", false)) {
                NotificationHelper.showSecondaryErrorNotification(this);
            }
        }
    }

    @Override
    public void onTerminate() {
        if(this.imageLoader != null) {
            this.imageLoader.destroy();
        }
        this.shutdownHttpClient();
        super.onTerminate();
    }

    public void shutdownHttpClient() {
        if (this.httpClient != null) {
            this.httpClient.getConnectionManager().shutdown();
        }
    }

    public boolean isBluetoothEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BlueToothEnabled", false);
    }
    public ImageLoader getImageLoader() {
        // The loader is created lazily on the first call.
        if(this.imageLoader == null) {
            this.initImageLoader();
        }
        return this.imageLoader;
    }
}
