/*
 * Reads the engine's call log into one group per number, and passes call-log and unread-count
 * events to every registered listener, one of which is NotifyManager. A CopyOnWriteArrayList holds
 * the listeners, so they can be registered while a notification loop is running.
 */
package com.lanvilio.common;

import com.lanvilio.common.data.CallLogGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ylLogic.CallLog;
import ylLogic.dataCallLog;

/**
 * The engine's call log, grouped by number, and the count of unread missed calls.
 */
public class CalllogManager {
    private static CalllogManager sInstance;
    private final List<CalllogListener> mLsnrs = new CopyOnWriteArrayList<>();

    public interface CalllogListener {
        void onCalllogChanged();

        void onUnreadChanged(int count);
    }

    public static synchronized CalllogManager getInstance() {
        if (sInstance == null) {
            sInstance = new CalllogManager();
        }
        return sInstance;
    }

    public void registerListener(CalllogListener listener) {
        // Registering a listener twice has no effect, so it is called only once per event.
        if (!mLsnrs.contains(listener)) {
            mLsnrs.add(listener);
        }
    }

    /** Newest first, one group per number whose name or number matches key, at most max groups. */
    public List<CallLogGroup> searchCallLog(int max, String key) {
        Map<String, CallLogGroup> groups = new LinkedHashMap<>();
        // Every matching record is fetched, because grouping by number happens afterwards and the
        // limit counts groups, not records.
        for (dataCallLog log : CallLog.getCallLogList(key, Integer.MAX_VALUE)) {
            // The first record seen for a number creates its group and gives it its name, and the
            // LinkedHashMap keeps that first-seen order. Once max groups exist, new numbers are
            // skipped but the loop runs on. With max 0 the result is empty.
            if (!groups.containsKey(log.m_strNumber) && groups.size() < max) {
                groups.put(log.m_strNumber, new CallLogGroup(log.m_strNumber, log.m_strName));
            }
        }
        return new ArrayList<>(groups.values());
    }

    public void notifyCalllogChanged() {
        for (CalllogListener l : mLsnrs) {
            l.onCalllogChanged();
        }
    }

    /** The engine's count of unread missed calls. */
    public void simulateUnread(int count) {
        // Each listener gets the count unchanged; NotifyManager shows it, or clears its
        // notification when it is 0 or less.
        for (CalllogListener l : mLsnrs) {
            l.onUnreadChanged(count);
        }
    }
}
