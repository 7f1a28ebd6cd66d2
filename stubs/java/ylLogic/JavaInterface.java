// Stand-in for the native call engine's start-up binding (ylLogic): Init posts OnInitFinish (or
// OnNativeError when FarEnd.failInit set a code) through the given Handler.
package ylLogic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class JavaInterface {
    private static final JavaInterface sInstance = new JavaInterface();

    public static JavaInterface getInstance() {
        return sInstance;
    }

    public void Init(Context context, Handler handler) {
        synchronized (Engine.class) {
            Engine.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }
        final int error = context == null ? -1 : Engine.initErrorCode;
        Engine.log("init " + (error == 0 ? "ok" : "error " + error));
        Engine.post(new Runnable() {
            @Override
            public void run() {
                TalkLogicEvent.NativeInitEvent l = TalkListenerManager.sInit;
                if (error != 0) {
                    if (l != null) {
                        l.OnNativeError(error);
                    }
                    return;
                }
                Engine.inited = true;
                if (l != null) {
                    l.OnInitFinish();
                }
            }
        });
    }

    /** The first non-loopback IPv4 address of this machine. */
    public String getIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
            return InetAddress.getLoopbackAddress().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /** 0 Chinese, 1 English, taken from the default locale. */
    public static int getLanguageType() {
        return Locale.getDefault().getLanguage().equals("zh") ? 0 : 1;
    }
}
