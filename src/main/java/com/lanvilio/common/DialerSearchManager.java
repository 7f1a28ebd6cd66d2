/*
 * Runs a dialer search on a background AsyncTask and hands the results to a callback on the main
 * thread. The search first collects call-log matches, then local phonebook matches, then, when the
 * cloud profile is logged in and the key is non-empty, either flat cloud contacts or org-tree
 * entries, depending on ContactManager.getCloudDirType(). Nothing is searched until NativeInit
 * reports the native layer as initialised. Tasks run on a shared cached pool, so several searches
 * can be in flight at once, and the single manager instance is created lazily by getInstance.
 */
package com.lanvilio.common;

import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.lanvilio.common.data.CallLogGroup;
import com.lanvilio.common.data.CloudProfile;
import com.lanvilio.common.data.SearchExtParams;
import com.lanvilio.common.data.SearchResult;
import com.lanvilio.utils.PerformanceTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ylLogic.Contact;
import ylLogic.PhoneBookData;
import ylLogic.dataOrgTreeNode;

public class DialerSearchManager {

    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls still create only one instance.
     */
    private static DialerSearchManager sInstance;

    private static final String TAG = DialerSearchManager.class.getSimpleName();

    /**
     * A cached pool replaces AsyncTask's default serial executor, so a slow search does not hold
     * back the next one; the thread factory is given the name "Logic-Job" and the background
     * priority.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool(new PriorityThreadFactory(
            "Logic-Job", Process.THREAD_PRIORITY_BACKGROUND));

    public static synchronized DialerSearchManager getInstance() {
        if (sInstance == null) {
            sInstance = new DialerSearchManager();
        }
        return sInstance;
    }

    /**
     * Returns null and never calls the callback when the native layer is not initialised;
     * otherwise returns the task it has already started. startIndex and count are used only by the
     * org-tree branch.
     */
    public AsyncTask search(final String searchKey, final int startIndex, final int count,
                            final CallBack<List[]> callBack) {
        if (!NativeInit.isInited()) {
            DebugLog.e(TAG, "search Native not inited!");
            return null;
        }
        AsyncTask<Void, Integer, Object> task = new AsyncTask<Void, Integer, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                DebugLog.i(TAG, "search " + searchKey);
                PerformanceTrack.startTrack("dialer search");
                List[] results = null;
                // A null key becomes "" for the local searches, but the cloud check below tests
                // the original searchKey, so a null or empty key never reaches the cloud.
                String key = searchKey != null ? searchKey : "";
                try {
                    // The array is created before any search runs, so if a search throws, the
                    // callback still receives an array whose slots are all null; slot 3 is never
                    // filled in either case.
                    results = new List[4];
                    List<SearchResult> localList = new ArrayList<>();
                    List<SearchResult> phonebookList = new ArrayList<>();
                    List<SearchResult> cloudList = new ArrayList<>();

                    //search local logs
                    List<CallLogGroup> logList = CalllogManager.getInstance().searchCallLog(15, key);
                    if (logList != null) {
                        for (CallLogGroup log : logList) {
                            SearchResult searchResult = new SearchResult();
                            searchResult.name = log.getName();
                            searchResult.number = log.getNumber();
                            // Call-log results are tagged with type 1, while contact results carry
                            // the phonebook's own type.
                            searchResult.type = 1;
                            searchResult.setCallLogGroup(log);
                            localList.add(searchResult);
                        }
                    }

                    //search local contacts
                    PhoneBookData[] pbDatas = Contact.searchContactList(key);
                    if (pbDatas != null) {
                        for (PhoneBookData pbData : pbDatas) {
                            SearchResult searchResult = new SearchResult();
                            searchResult.name = pbData.m_strUserName;
                            searchResult.number = pbData.m_strUserNumber;
                            searchResult.type = pbData.m_eType;
                            // Keeps the native record handle alongside the result so the contact
                            // can be found again from it.
                            searchResult.mId = pbData.m_nativeData;
                            phonebookList.add(searchResult);
                        }
                    }

                    //search cloud contacts
                    CloudProfile cloudProfile = SettingsManager.getInstance().getCloudProfile();
                    if (!TextUtils.isEmpty(searchKey) && cloudProfile != null && cloudProfile.isLoged()) {
                        // Type 1 reads flat cloud contacts and type 2 reads the org tree; any
                        // other value leaves cloudList empty.
                        int cloudDirType = ContactManager.getCloudDirType();
                        if (cloudDirType == 1) {
                            PhoneBookData[] cloudPbDatas = Contact.searchCloudContact(key);
                            if (cloudPbDatas != null) {
                                for (PhoneBookData pbData : cloudPbDatas) {
                                    SearchResult searchResult = new SearchResult();
                                    // Cloud entries without a name show their number as the name,
                                    // so a result never has an empty label when a number exists.
                                    if (TextUtils.isEmpty(pbData.m_strUserName)) {
                                        searchResult.name = pbData.m_strUserNumber;
                                    } else {
                                        searchResult.name = pbData.m_strUserName;
                                    }
                                    searchResult.number = pbData.m_strUserNumber;
                                    searchResult.type = pbData.m_eType;
                                    searchResult.mId = pbData.m_nativeData;
                                    cloudList.add(searchResult);
                                }
                            }
                        } else if (cloudDirType == 2) {
                            // Names and leaves are turned off and the result is paged by
                            // startIndex and count; for example, startIndex 20 and count 10 asks
                            // for the third page of ten.
                            SearchExtParams searchParams = new SearchExtParams().disableGetName().disableGetLeaves().setSearchIndex(startIndex).setSearchResultCount(count);
                            dataOrgTreeNode rootNode = Contact.searchOrgTree(key, "", searchParams.toJson());
                            // Only grandchildren of the root become results: each child of the
                            // root is treated as a group, and groups with no children are skipped.
                            if (rootNode != null && rootNode.m_listChildren != null) {
                                for (dataOrgTreeNode node : rootNode.m_listChildren) {
                                    if (node.m_listChildren == null || node.m_listChildren.length <= 0) {
                                        continue;
                                    }
                                    for (dataOrgTreeNode child : node.m_listChildren) {
                                        SearchResult searchResult = new SearchResult();
                                        searchResult.name = child.m_strName;
                                        searchResult.number = child.m_strNumber;
                                        // A node of type 8 maps to result type 520; every other
                                        // node type maps to 512.
                                        if (child.m_iType == 8)
                                            searchResult.type = 520;
                                        else
                                            searchResult.type = 512;
                                        cloudList.add(searchResult);
                                    }
                                }
                            }
                        }
                    }

                    results[0] = localList;
                    results[1] = phonebookList;
                    results[2] = cloudList;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.e(TAG, "search exception:" + e.getLocalizedMessage());
                }
                PerformanceTrack.endTrackWithWarning("dialer search");
                return results;
            }

            @Override
            protected void onPostExecute(Object results) {
                // Runs on the main thread after doInBackground; with a null callback the results
                // are dropped.
                if (callBack != null && results != null) {
                    callBack.onSuccess((List[]) results);
                }
            }
        };
        task.executeOnExecutor(sExecutor);
        return task;
    }


    public List<SearchResult> search(String key) {
        return null;
    }

    /**
     * 异步回调接口
     *
     * @param <Result> 返回的数据类型
     */
    public interface CallBack<Result> {
        /**
         * Only a success path exists; failures reach the caller as null list slots, or, when the
         * native layer is not ready, as no call at all.
         */
        void onSuccess(Result result);
    }
}
