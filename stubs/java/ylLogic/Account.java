// Stand-in for the native call engine's account API (ylLogic binding): cloud / YMS log-in succeeds for a
// non-empty number, password and server and fails otherwise; states go to CloudAccountEvent.
package ylLogic;

public class Account {
    public static final int STATE_REGISTERING = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_UNREGISTERING = 4;
    public static final int STATE_UNREGISTERED = 5;

    static int sState = STATE_UNREGISTERED;
    static String sNumber = "";
    static String sServer = "";
    static boolean sYms;

    public static void loginCloud(String number, String password, String server) {
        login(number, password, server, null);
    }

    /** YMS log-in; the proxy server may be empty. */
    public static void loginYms(String number, String password, String server, String proxy) {
        login(number, password, server, proxy == null ? "" : proxy);
    }

    private static void login(String number, String password, String server, String proxy) {
        final boolean ok = !empty(number) && !empty(password) && !empty(server);
        synchronized (Engine.class) {
            sState = ok ? STATE_REGISTERED : STATE_FAILED;
            sNumber = ok ? number : "";
            sServer = ok ? server : "";
            sYms = ok && proxy != null;
        }
        Engine.log((proxy != null ? "loginYms " : "loginCloud ") + number + " @ " + server
                + (proxy != null ? " proxy " + proxy : "") + (ok ? " ok" : " failed"));
        if (ok) {
            Directory.load();
            CallLog.refreshNames();
        } else {
            Directory.clear();
        }
        fire(STATE_REGISTERING);
        fire(ok ? STATE_REGISTERED : STATE_FAILED);
        if (ok) {
            Engine.post(new Runnable() {
                @Override
                public void run() {
                    if (TalkListenerManager.sPhoneBook != null) {
                        TalkListenerManager.sPhoneBook.OnCloudPhoneBookChanged(true);
                    }
                    if (TalkListenerManager.sData != null) {
                        TalkListenerManager.sData.OnCallLogCloudName();
                    }
                }
            });
        }
    }

    public static void logout() {
        boolean wasRegistered;
        synchronized (Engine.class) {
            wasRegistered = sState == STATE_REGISTERED;
            sState = STATE_UNREGISTERED;
            sNumber = "";
            sServer = "";
            sYms = false;
        }
        Directory.clear();
        Engine.log("logout");
        if (wasRegistered) {
            fire(STATE_UNREGISTERING);
        }
        fire(STATE_UNREGISTERED);
    }

    public static int getState() {
        return sState;
    }

    public static boolean isYms() {
        return sYms;
    }

    /** The address the account reaches the server from, or "" when not registered. */
    public static String getNatInfo() {
        return sState == STATE_REGISTERED ? JavaInterface.getInstance().getIp() : "";
    }

    /** An IP-direct / SIP account; empty names clear it. */
    public static void setSipAccount(int index, String registerName, String userName, String password,
                                     String server, int transport) {
        boolean clear = empty(registerName) && empty(userName);
        LogicInterface.setConfig("sip." + index, clear ? "" : userName + "@" + server + " transport " + transport);
    }

    private static void fire(final int state) {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sAccount != null) {
                    TalkListenerManager.sAccount.OnCloudAccountStateChanged(state);
                }
            }
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
