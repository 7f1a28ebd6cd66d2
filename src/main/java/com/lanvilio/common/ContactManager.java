/*
 * Connects the app's Contact and OrgNode models to the native ylLogic contact layer. It covers
 * local and cloud phone-book search, local contact add, edit and delete, recent history contacts,
 * a number-to-name cache and the cloud organization tree. The lazily created singleton registers
 * its CloudPhoneBookEvent object with TalkListenerManager when constructed, and passes those
 * native events on to the registered OnCloudPhoneBookChangeListener objects. Name lookups go
 * through an LruCache keyed by a "C" or "L" prefix plus the number; add, delete and edit evict the
 * entries for the numbers involved, so later lookups query the native layer again.
 * Organization-tree helpers are static and convert native dataOrgTreeNode trees recursively; their
 * async variants post Jobs to ThreadPool and call a CallBack only while its Releasable is not
 * released.
 */
package com.lanvilio.common;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import com.lanvilio.common.data.Contact;
import com.lanvilio.common.data.OrgNode;
import com.lanvilio.common.data.OrgNodeData;
import com.lanvilio.common.data.SearchExtParams;
import com.lanvilio.logic.R;
import com.lanvilio.utils.Job;
import com.lanvilio.utils.PerformanceTrack;
import com.lanvilio.utils.PinYinUtils;
import com.lanvilio.utils.ThreadPool;
import com.lanvilio.vcm.logic.response.GetTreeNodeInfoByIdsResponse;
import com.lanvilio.vcm.logic.util.LogicManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ylLogic.PhoneBookData;
import ylLogic.PhoneNumPair;
import ylLogic.TalkListenerManager;
import ylLogic.TalkLogicEvent;
import ylLogic.dataContact;
import ylLogic.dataHistoryContact;
import ylLogic.dataOrgTreeNode;

/**
 * The name cache and listener list live on the singleton instance, while the converters and
 * org-tree helpers are static and can be called before any instance exists.
 */
public class ContactManager {
    private static final String TAG = "ContactManager";
    private static ContactManager sInstance = null;
    /**
     * Copy-on-write storage lets the notify loops iterate a snapshot without locking, while
     * register and unregister, which are synchronized, change the list from other threads.
     */
    private List<OnCloudPhoneBookChangeListener> mLsnrs = new CopyOnWriteArrayList<>();
    /**
     * Holds at most 50 entries, evicting the least recently used. The key is a source prefix plus
     * the raw number, so one number can have both a cloud entry "C1001" and a local entry "L1001"
     * at the same time.
     */
    private LruCache<String, String> mContactNameCache = new LruCache<>(50);

    /**
     * The two prefixes keep names found in the cloud apart from names found locally; releaseCache
     * removes both for a number.
     */
    private static final String CONTACT_CLOUD_PREFIX = "C";
    private static final String CONTACT_LOCAL_PREFIX = "L";

    /**
     * Entries whose first letter is "#" sort after every other entry and are ordered among
     * themselves by pinyin. Otherwise, when the first letters match, a Chinese name sorts before a
     * non-Chinese one; every remaining case compares pinyin strings. For example, first letters
     * "Z" and "#" give -1, so Z comes first, and two "A" names where only the left one is Chinese
     * give -1 whatever their pinyin.
     */
    public static final Comparator<Contact> COMPARATOR = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            String lf = lhs.getFirstLetter();
            String rf = rhs.getFirstLetter();

            if (lf.equals("#") || rf.equals("#")) {
                if (lf.equals("#") && rf.equals("#")) {
                    return lhs.getPinyin().compareTo(rhs.getPinyin());
                } else if (lf.equals("#")) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                // The Chinese check applies only when the first letters are equal and exactly one
                // side is Chinese; two Chinese names, or two non-Chinese names, fall through to
                // the pinyin comparison.
                if (lf.equals(rf) && lhs.isChinese() && !rhs.isChinese()) {
                    return -1;
                } else if (lf.equals(rf) && !lhs.isChinese() && rhs.isChinese()) {
                    return 1;
                } else {
                    return lhs.getPinyin().compareTo(rhs.getPinyin());
                }
            }
        }
    };

    /**
     * Implementations are called synchronously from mCloudPhoneBookEvent's callbacks, on whatever
     * thread delivers those callbacks.
     */
    public interface OnCloudPhoneBookChangeListener {
        void onCloudPhoneBookEnableChanged(boolean enable);

        void onCloudPhoneBookChange();
    }


    /**
     * mCloudPhoneBookEvent appears later in the source, but Java runs every instance field
     * initializer before the constructor body, so it is already set when it is registered here.
     */
    private ContactManager() {
        TalkListenerManager.setCloudPhoneBookEventListener(mCloudPhoneBookEvent);
    }

    /**
     * Creation is synchronized so only one instance is made. Because the constructor hooks the
     * native event listener, no cloud events reach listeners until something has called
     * getInstance.
     */
    public synchronized static ContactManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactManager();
        }
        return sInstance;
    }


    /**
     * The contains check stops duplicate registration, so a listener receives each event once.
     */
    public synchronized void registerListener(OnCloudPhoneBookChangeListener listener) {
        if (!mLsnrs.contains(listener)) {
            mLsnrs.add(listener);
        }
    }

    public synchronized void unregisterListener(OnCloudPhoneBookChangeListener listener) {
        mLsnrs.remove(listener);
    }


    /**
     * An empty keyword with isCloud false makes search return every local contact, sorted by
     * COMPARATOR.
     */
    public List<Contact> getAllLocaleContact() {
        PerformanceTrack.startTrack("search contact local");
        List<Contact> contacts = search("", false, false);
        PerformanceTrack.endTrackWithWarning("search contact local");
        return contacts;
    }

    /**
     * VMR-type entries are included because the exclude flag is passed as false; the size is
     * logged for diagnostics.
     */
    public List<Contact> getAllCloudContact() {
        PerformanceTrack.startTrack("search contact cloud");
        List<Contact> cList = search("", true, false);
        DebugLog.i(TAG, "cloud contact size " + cList.size());
        PerformanceTrack.endTrackWithWarning("search contact cloud");
        return cList;
    }

    /**
     * Evicts both the cloud and the local cache entry for each of the contact's numbers.
     * getNumbers is iterated directly, so the contact must carry a numbers list.
     */
    private void refreshContactNameCache(Contact contact) {
        if (contact == null) {
            return;
        }
        for (Contact.NumberItem item : contact.getNumbers()) {
            releaseCache(item.number);
        }
    }

    /**
     * Lookup order: the cloud cache entry (only when includeCloud is set), then the local cache
     * entry, then a native local search by number, cached under "L", then, when includeCloud is
     * set, a cloud lookup, cached under "C". A miss returns the number itself, and a null number
     * returns "". Example: for "2001" with no cache entries and no local match, a cloud answer
     * "Ann" is stored as "C2001" and returned, and the next call returns it from the cloud entry
     * without a native call.
     */
    private String getCachedName(String number, boolean includeCloud) {
        if (number == null) {
            DebugLog.e(TAG, "getCachedName number is null");
            return "";
        }

        if (includeCloud == true) {
            String name = mContactNameCache.get(CONTACT_CLOUD_PREFIX + number);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }

        String name = mContactNameCache.get(CONTACT_LOCAL_PREFIX + number);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (TextUtils.isEmpty(name)) {
            final Contact contact = searchLocalContactByNumber(number);
            if (contact != null) {
                name = contact.getName();
                mContactNameCache.put(CONTACT_LOCAL_PREFIX + number, name);
                DebugLog.i(TAG, "build cache " + CONTACT_LOCAL_PREFIX + number + " " + name);
                return name;
            }
            // Local-only lookups stop here and return the raw number, without asking the cloud.
            if (includeCloud == false) {  // 只在本地找
                return number;
            }
            // Empty cloud results are not cached, so a number with no name is looked up again on
            // every call.
            name = getInstance().getCloudNameByNumber(number);
            if (!TextUtils.isEmpty(name)) {
                mContactNameCache.put(CONTACT_CLOUD_PREFIX + number, name);
                DebugLog.i(TAG, "build cache " + CONTACT_CLOUD_PREFIX + number + " " + name);
                return name;
            }
        }
        return number;
    }

    /**
     * Looks in both the cloud and the local sources.
     */
    public String getCachedName(String number) {
        return getCachedName(number, true);
    }

    /**
     * Never consults the cloud, neither its cache entries nor the native cloud lookup.
     */
    public String getLocalCacheName(String number) {
        return getCachedName(number, false);
    }

    /**
     * Unlike getCachedName, this reads both cache entries but never runs the native local search,
     * and it returns "" rather than the number when nothing is found.
     */
    public String getCloudCacheName(String number) {
        if (number == null) {
            DebugLog.e(TAG, "getCloudCacheName number is null");
            return "";
        }

        String name = mContactNameCache.get(CONTACT_CLOUD_PREFIX + number);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        // return local cache
        name = mContactNameCache.get(CONTACT_LOCAL_PREFIX + number);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        // find in cloud
        if (TextUtils.isEmpty(name)) {
            name = getInstance().getCloudNameByNumber(number);
            if (!TextUtils.isEmpty(name)) {
                mContactNameCache.put(CONTACT_CLOUD_PREFIX + number, name);
                DebugLog.i(TAG, "build cache " + CONTACT_CLOUD_PREFIX + number + " " + name);
                return name;
            }
        }
        return "";
    }

    /**
     * Null or empty numbers are ignored; otherwise both prefixed entries are dropped, so the next
     * lookup goes to the native layer.
     */
    public void releaseCache(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        mContactNameCache.remove(CONTACT_CLOUD_PREFIX + number);
        mContactNameCache.remove(CONTACT_LOCAL_PREFIX + number);
    }

    /**
     * The source depends on the settings: with the contact module enabled the native cloud lookup
     * answers, otherwise the app's outer interface findContactName does. The call is timed.
     */
    public String getCloudNameByNumber(String number) {
        PerformanceTrack.startTrack("getCloudNameByNumber");
        String name;
        if (SettingsManager.getInstance().getEnableContactModule()) {
            name = ylLogic.Contact.getCloudNameByNumber(number);
        } else {
            name = AppWrapper.getInstance().getOutInterface().findContactName(number);
        }
        PerformanceTrack.endTrackWithWarning("getCloudNameByNumber");
        return name;
    }

    /**
     * 区分本地联系人和云联系人
     */
    public List<Contact> search(String keyword, boolean isCloud, boolean IsExcludeVmr) {
        // An empty list, not null, is returned when the native layer is not initialized.
        List<Contact> contacts = new ArrayList<>();
        if (!NativeInit.isInited()) {
            DebugLog.e(TAG, "search Native not inited!");
            return contacts;
        }

        PerformanceTrack.startTrack("search contact");
        DebugLog.i(TAG, "search " + keyword);
        // A null keyword is treated as "", which the native search handles as a request for all
        // entries.
        if (keyword == null) {
            keyword = "";
        }
        // The account check runs once before the loop, so every entry in one search gets the same
        // type mapping.
        boolean usingYmsAccount = CloudManager.getInstance().isUsingYmsAccount();
        if (isCloud) {
            PerformanceTrack.startTrack("SearchContactCloud");
            PhoneBookData[] pData = ylLogic.Contact.searchCloudContact(keyword);
            if (pData != null) {
                PerformanceTrack.startTrack("SearchContactCloudConvert");
                for (int i = 0; i < pData.length; i++) {
                    PhoneBookData tempData = pData[i];
                    Contact contact = new Contact();
                    // Cloud contacts get their 1-based position in this native result as their id.
                    // Local contacts instead take the native handle m_nativeData as their id,
                    // through convertContact.
                    contact.setId(i + 1);
                    // Only native types 512 and 520 are kept. 512 becomes Contact type 2 when a
                    // YMS account is in use and 1 otherwise; 520 becomes type 3 unless
                    // IsExcludeVmr is set. An excluded 520 entry also falls through to the error
                    // log below.
                    if (tempData.m_eType == 512) {
                        contact.setType(usingYmsAccount ? 2 : 1);
                        convertContact(tempData, contact);
                        contacts.add(contact);
                    } else if (tempData.m_eType == 520 && !IsExcludeVmr) {
                        contact.setType(3);
                        convertContact(tempData, contact);
                        contacts.add(contact);
                    } else {
                        DebugLog.e(TAG, "search item type is error,type is : " + tempData.m_eType + ",userName is :" + tempData.m_strUserName + ",userNumber is: " + tempData.m_strUserNumber);
                    }
                }
                PerformanceTrack.endTrackWithWarning("SearchContactCloudConvert");
            }
            PerformanceTrack.endTrackWithWarning("SearchContactCloud");
        } else {
            PerformanceTrack.startTrack("SearchContactLocal");
            PhoneBookData[] pData = ylLogic.Contact.searchContact(keyword);
            if (pData != null) {
                PerformanceTrack.startTrack("SearchContactLocalConvert");
                for (PhoneBookData phoneBookData : pData) {
                    // Only native type 4 rows are kept. Each row is expanded through its native
                    // handle into a full dataContact, so the id, group and every number come from
                    // that record rather than from the search row.
                    if (phoneBookData.m_eType == 4) {
                        Contact contact = new Contact();
                        contact.setType(0);
                        dataContact dContact = ylLogic.Contact.toContactData(phoneBookData.m_nativeData);
                        if (dContact != null) {
                            convertContact(dContact, contact);
                            contacts.add(contact);
                        } else {
                            DebugLog.e(TAG, "nativeContact is null!");
                        }
                    }
                }
                PerformanceTrack.endTrackWithWarning("SearchContactLocalConvert");
            }
            PerformanceTrack.endTrackWithWarning("SearchContactLocal");
        }
        // Sorting happens after conversion in both branches, so cloud ids follow the native order,
        // not the sorted order.
        Collections.sort(contacts, COMPARATOR);
        PerformanceTrack.endTrackWithWarning("search contact");
        return contacts;
    }

    /**
     * Returns null when the native layer is not initialized or no contact matches; a null number
     * is searched as "".
     */
    public Contact searchLocalContactByNumber(String number) {
        if (!NativeInit.isInited()) {
            DebugLog.e(TAG, "searchByNumber Native not inited!");
            return null;
        }

        Contact contact = null;
        PerformanceTrack.startTrack("searchByNumber");
        DebugLog.i(TAG, "search " + number);
        if (number == null) {
            number = "";
        }
        dataContact dContact = ylLogic.Contact.searchContactByNumber(number);
        if (dContact != null) {
            contact = new Contact();
            convertContact(dContact, contact);
        }
        PerformanceTrack.endTrackWithWarning("searchByNumber");
        return contact;
    }

    /**
     * 按name查找本地联系人
     */
    public Contact searchContactByName(String name) {
        // Same contract as searchLocalContactByName's number counterpart: null when the native
        // layer is not ready or nothing matches, and a null name is searched as "".
        if (!NativeInit.isInited()) {
            DebugLog.e(TAG, "searchContactByName Native not inited!");
            return null;
        }

        Contact contact = null;
        PerformanceTrack.startTrack("searchContactByName");
        if (name == null) {
            name = "";
        }
        dataContact dContact = ylLogic.Contact.searchContactByName(name);
        if (dContact != null) {
            contact = new Contact();
            convertContact(dContact, contact);
        }
        PerformanceTrack.endTrackWithWarning("searchContactByName");
        return contact;
    }

    /**
     * Cached names for the incoming numbers are evicted first. The contact is then sent to the
     * native layer, and the record the native add returns is written back into the same Contact,
     * including its id. The caller's object is returned, not a copy.
     */
    public Contact add(Contact contact) {
        PerformanceTrack.startTrack("add contact");
        refreshContactNameCache(contact);
        dataContact dContact = new dataContact();
        convertContact(contact, dContact);
        convertContact(ylLogic.Contact.addContact(dContact), contact);
        PerformanceTrack.endTrackWithWarning("add contact");
        return contact;
    }

    public boolean delete(Contact contact) {
        // A zero id is rejected before any native call, because the native delete and update
        // address the contact by this id.
        if (contact.getId() == 0) {
            throw new IllegalArgumentException("contact.id == 0");
        }

        PerformanceTrack.startTrack("delete contact");
        refreshContactNameCache(contact);
        DebugLog.i(TAG, "delete " + contact.getName());
        boolean res = ylLogic.Contact.deleteContact(contact.getId());
        PerformanceTrack.endTrackWithWarning("delete contact");
        return res;
    }

    /**
     * Before updating, the contact as currently stored natively is loaded by id and its numbers
     * are evicted, and then the new numbers are evicted. This way numbers that were removed and
     * numbers that were added both get fresh name lookups.
     */
    public boolean edit(Contact contact) {
        if (contact.getId() == 0) {
            throw new IllegalArgumentException("contact.id == 0");
        }

        PerformanceTrack.startTrack("edit contact");
        refreshContactNameCache(toContact(contact.getId()));
        refreshContactNameCache(contact);
        DebugLog.i(TAG, "edit " + contact.toString());
        dataContact dContact = new dataContact();
        convertContact(contact, dContact);
        boolean res = ylLogic.Contact.updateContact(contact.getId(), dContact);
        PerformanceTrack.endTrackWithWarning("edit contact");
        return res;
    }

    /**
     * The Contact is converted to the history record format before the native call; a null contact
     * yields a record with only default values.
     */
    public void addHistoryContact(Contact contact) {
        dataHistoryContact dHistoryContact = new dataHistoryContact();
        convertHistoryContact(contact, dHistoryContact);
        ylLogic.Contact.addHistoryContact(dHistoryContact);
    }

    public void deleteHistoryContact(long nativeData) {
        ylLogic.Contact.deleteHistoryContact(nativeData);
    }

    public List<Contact> getHistoryContactList() {
        // Each row is expanded through toHistoryContact using its native handle, so the ids of the
        // returned contacts are the handles that deleteHistoryContact expects. The argument 13 is
        // the same one that deleteAllHistoryContact passes.
        PhoneBookData[] phoneBookContactList = ylLogic.Contact.getHistoryContactList(13);
        List<Contact> contactList = new ArrayList<>();
        if (phoneBookContactList != null) {
            for (PhoneBookData contactData : phoneBookContactList) {
                contactList.add(toHistoryContact(contactData.m_nativeData));
            }
        }
        return contactList;
    }

    public boolean deleteAllHistoryContact() {
        return ylLogic.Contact.deleteAllHistoryContact(13);
    }

    /**
     * A timed pass-through to the native matchSubKey.
     */
    public String matchSubKey(String namepyKey, String numberKey, boolean is_old) {
        PerformanceTrack.startTrack("matchSubKey");
        String key = ylLogic.Contact.matchSubKey(namepyKey, numberKey, is_old);
        PerformanceTrack.endTrackWithWarning("matchSubKey");
        return key;
    }

    /**
     * Maps Contact types 0, 1, 2 and 3 to history types 1, 2, 4 and 8. Any other Contact type
     * leaves m_iType unchanged. A null numbers list produces an empty number array, and a null
     * contact leaves the record untouched.
     */
    public static void convertHistoryContact(Contact contact, dataHistoryContact historyContact) {
        if (contact == null) {
            return;
        }
        switch (contact.getType()) {
            case 0:
                historyContact.m_iType = 1;
                break;
            case 1:
                historyContact.m_iType = 2;
                break;
            case 2:
                historyContact.m_iType = 4;
                break;
            case 3:
                historyContact.m_iType = 8;
                break;
        }
        int length = contact.getNumbers() == null ? 0 : contact.getNumbers().size();
        historyContact.m_listNumber = new String[length];
        for (int i = 0; i < length; i++) {
            Contact.NumberItem numberItem = contact.getNumbers().get(i);
            historyContact.m_listNumber[i] = numberItem.number;
        }
        historyContact.m_strName = contact.getName();
    }

    /**
     * The reverse mapping, with history types 1, 2, 4 and 8 becoming Contact types 0, 1, 2 and 3.
     * Each NumberItem takes the history type as its type. With no stored name, the first number
     * becomes the name; for example, numbers ["300"] give the name "300".
     */
    public static void convertHistoryContact(dataHistoryContact historyContact, Contact contact) {
        if (historyContact.m_listNumber != null) {
            contact.setNumbers(new ArrayList<Contact.NumberItem>());
            for (String item : historyContact.m_listNumber) {
                contact.getNumbers().add(new Contact.NumberItem(item, historyContact.m_iType));
            }
        }
        switch (historyContact.m_iType) {
            case 1:
                contact.setType(0);
                break;
            case 2:
                contact.setType(1);
                break;
            case 4:
                contact.setType(2);
                break;
            case 8:
                contact.setType(3);
                break;
        }

        if (!TextUtils.isEmpty(historyContact.m_strName)) {
            contact.setName(historyContact.m_strName);
        } else if (contact.getNumbers() != null && contact.getNumbers().size() > 0) {
            contact.setName(contact.getNumbers().get(0).number);
        }

    }

    /**
     * The Contact id is set to the native handle. Pinyin is the uppercased native abbreviation,
     * with PinYinUtils as the fallback when that is empty. The Chinese flag is set when the
     * uppercased name differs from the pinyin: "Tom" with pinyin "TOM" is not Chinese, while a
     * name in Chinese characters never equals its Latin pinyin.
     */
    public static void convertContact(dataContact dataContact, Contact contact) {
        contact.setId(dataContact.m_nativeData);

        contact.setGroup(dataContact.m_mskGroup);
        contact.setName(dataContact.m_strDisplayName);
        if (!TextUtils.isEmpty(dataContact.m_strJianPin)) {
            contact.setPinyin(dataContact.m_strJianPin.toUpperCase());
        } else {
            DebugLog.e(TAG, dataContact.m_strDisplayName + "逻辑层简拼为空");
            contact.setPinyin(PinYinUtils.getPingYin(dataContact.m_strDisplayName).toUpperCase());
        }
        contact.setChinese(!contact.getName().toUpperCase().equals(contact.getPinyin()));

        // The numbers list is replaced only when the native list is present; otherwise the Contact
        // keeps whatever numbers it already had.
        if (dataContact.m_listNumber != null) {
            contact.setNumbers(new ArrayList<Contact.NumberItem>());
            convertPhoneNumberPair(dataContact.m_listNumber, contact.getNumbers());
        }
    }

    /**
     * Cloud rows carry a single number. An empty user name falls back to the number. The
     * NumberItem type is the native row type, such as 512 or 520, not a phone-number type. The
     * pinyin fallback still uses m_strUserName even when the name came from the number.
     */
    private static void convertContact(PhoneBookData phoneBookData, Contact contact) {
        if (TextUtils.isEmpty(phoneBookData.m_strUserName)) {
            contact.setName(phoneBookData.m_strUserNumber);
        } else {
            contact.setName(phoneBookData.m_strUserName);
        }
        if (!TextUtils.isEmpty(phoneBookData.m_strJianPin)) {
            contact.setPinyin(phoneBookData.m_strJianPin.toUpperCase());
        } else {
            DebugLog.e(TAG, phoneBookData.m_strUserName + "逻辑层简拼为空");
            contact.setPinyin(PinYinUtils.getPingYin(phoneBookData.m_strUserName).toUpperCase());
        }
        contact.setChinese(!contact.getName().toUpperCase().equals(contact.getPinyin()));

        if (!TextUtils.isEmpty(phoneBookData.m_strUserNumber)) {
            contact.setNumbers(new ArrayList<Contact.NumberItem>());
            contact.getNumbers().add(new Contact.NumberItem(phoneBookData.m_strUserNumber, phoneBookData.m_eType));
        }
    }

    /**
     * Only the group, numbers, id and display name are copied; pinyin and the Chinese flag are not
     * sent. With null numbers, m_listNumber keeps whatever value the dataContact already held.
     */
    private static void convertContact(Contact contact, dataContact dataContact) {
        dataContact.m_mskGroup = contact.getGroup();
        if (contact.getNumbers() != null) {
            dataContact.m_listNumber = new PhoneNumPair[contact.getNumbers().size()];
            convertPhoneNumberPair(contact.getNumbers(), dataContact.m_listNumber);
        }
        dataContact.m_nativeData = contact.getId();
        dataContact.m_strDisplayName = contact.getName();
    }

    /**
     * Always returns a non-null Contact; an unknown handle leaves it with default fields.
     */
    public static Contact toContact(long nativeData) {
        Contact contact = new Contact();
        dataContact dataContact = ylLogic.Contact.toContactData(nativeData);
        if (dataContact != null) {
            convertContact(dataContact, contact);
        }
        return contact;
    }

    /**
     * The id is set before the native lookup, so an unknown handle still yields a Contact carrying
     * that id.
     */
    public static Contact toHistoryContact(long nativeData) {
        Contact contact = new Contact();
        contact.setId(nativeData);
        dataHistoryContact historyContact = ylLogic.Contact.toHistoryContact(nativeData);
        if (historyContact != null) {
            convertHistoryContact(historyContact, contact);
        }
        return contact;
    }

    /**
     * Appends to the caller's list and keeps the native order.
     */
    private static void convertPhoneNumberPair(PhoneNumPair[] pair, List<Contact.NumberItem> numberItems) {
        for (PhoneNumPair p : pair) {
            numberItems.add(new Contact.NumberItem(p.m_strNum, p.m_iType));
        }
    }

    /**
     * The caller must size pair to numberItems.size(); each slot is filled by index.
     */
    private static void convertPhoneNumberPair(List<Contact.NumberItem> numberItems, PhoneNumPair[] pair) {
        for (int i = 0; i < numberItems.size(); i++) {
            Contact.NumberItem numberItem = numberItems.get(i);
            PhoneNumPair p = new PhoneNumPair();
            p.m_iType = numberItem.type;
            p.m_strNum = numberItem.number;
            pair[i] = p;
        }
    }

    /**
     * Logs every local contact through a full native search, so its cost grows with the size of
     * the phone book.
     */
    public void dump() {
        DebugLog.i(TAG, "dump contact list:");
        for (Contact contact : getAllLocaleContact()) {
            DebugLog.i(TAG, contact.toString());
        }
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so listeners that register or unregister
     * during a notification do not disturb the loop.
     */
    private void notifyCloudPhoneBookChanged() {
        for (OnCloudPhoneBookChangeListener l : mLsnrs) {
            l.onCloudPhoneBookChange();
        }
    }

    /**
     * Gives every callback an empty body, so callers can override only the event they need.
     */
    public static class OnCloudPhoneBookChangeListenerAdapter implements OnCloudPhoneBookChangeListener {

        @Override
        public void onCloudPhoneBookEnableChanged(boolean enable) {

        }

        @Override
        public void onCloudPhoneBookChange() {

        }
    }

    /**
     * Receives native cloud phone-book events and forwards them to every listener in mLsnrs.
     */
    private TalkLogicEvent.CloudPhoneBookEvent mCloudPhoneBookEvent = new TalkLogicEvent.CloudPhoneBookEvent() {
        // 云端电话本开关变化
        @Override
        public void OnCloudPhoneBookEnableChanged(boolean enable) {
            // Enable changes are forwarded as they are, with no cache or state update here.
            DebugLog.i(TAG, "OnCloudPhoneBookEnableChanged " + enable);
            for (OnCloudPhoneBookChangeListener lsnr : mLsnrs) {
                lsnr.onCloudPhoneBookEnableChanged(enable);
            }
        }

        // 联系人更新
        @Override
        public void OnCloudPhoneBookChanged(boolean bChanged) {
            DebugLog.i(TAG, "OnCloudPhoneBookChanged hasChange=" + bChanged);
            // A change event with bChanged false is only logged. When it is true, listeners are
            // notified first and the user name is refreshed afterwards.
            if (bChanged) {
                PerformanceTrack.startTrack("OnCloudPhoneBookChanged");
                notifyCloudPhoneBookChanged();
                CloudManager.getInstance().updateUserName();
                PerformanceTrack.endTrackWithWarning("OnCloudPhoneBookChanged");
            }
        }

        // 云联系人分页加载
        @Override
        public void OnCloudPhoneBookPageLoad(int LoadNumbers) {
            // Each page that loads triggers a full change notification whatever the count, so
            // listeners may see several notifications while the cloud phone book loads.
            DebugLog.i(TAG, "OnCloudPhoneBookPageLoad LoadNumbers=" + LoadNumbers);
            PerformanceTrack.startTrack("OnCloudPhoneBookPageLoad");
            notifyCloudPhoneBookChanged();
            PerformanceTrack.endTrackWithWarning("OnCloudPhoneBookPageLoad");
        }
    };

    // Made with the class, since the static getOrgRoot may run before any instance exists.
    private static Executor sSingleExecutor = Executors.newSingleThreadExecutor();

    /**
     * 获取组织树跟
     */
    public static AsyncTask getOrgRoot(final boolean ExcludeVMR, final CallBack<OrgNode, Void> callBack) {
        // Root loads go to the single-thread executor, so they run one at a time in the order they
        // were submitted.
        return ThreadPool.post(new Job<OrgNode>("getOrgRoot") {
            @Override
            public OrgNode run() {
                return syncGetOrgRoot(ExcludeVMR);
            }

            @Override
            public void finish(OrgNode orgNodeData) {
                // Nothing is delivered when the callback is null, has no Releasable, or has been
                // released. A null root is reported as onFailure(null).
                if (callBack != null && callBack.getReleasable() != null
                        && !callBack.getReleasable().isRelease()) {
                    if (orgNodeData != null) {
                        callBack.onSuccess(orgNodeData);
                    } else {
                        callBack.onFailure(null);
                    }
                }
            }
        }, sSingleExecutor);

    }

    /**
     * 获取同步组织树跟
     */
    public static OrgNode syncGetOrgRoot(boolean ExcludeVMR) {
        // An empty id asks the native layer for the root. A missing root, or one without an id,
        // yields null.
        dataOrgTreeNode orgTreeNode = ylLogic.Contact.getOrgNodeInfo("");
        if (orgTreeNode == null || TextUtils.isEmpty(orgTreeNode.m_strId)) {
            return null;
        }
        return convertDataOrgTreeNode(orgTreeNode, null, ExcludeVMR);
    }

    /**
     * Builds the node, marks its load status as 2 and links it to the given parent. Native types
     * 1, 2 and 4 are kept, 8 maps to 3, 16 maps to 5, and anything else becomes -1. Children are
     * converted recursively with this node as their parent. The children list stays unset when the
     * native node has none.
     */
    public static OrgNode convertDataOrgTreeNode(dataOrgTreeNode orgTreeNode, OrgNode parent,boolean ExcludeVmr) {
        OrgNode orgNode = new OrgNode();
        orgNode.setDataLoadStatus(2);
        orgNode.setNodeId(orgTreeNode.m_strId);
        orgNode.setParent(parent);
        orgNode.setParentId(orgTreeNode.m_strParentId);
        orgNode.setOldId(orgTreeNode.m_strOldId);
        orgNode.setI18nKey(orgTreeNode.m_strI18nKey);

        switch (orgTreeNode.m_iType) {
            case 1:
                orgNode.setType(1);
                break;
            case 2:
                orgNode.setType(2);
                break;
            case 4:
                orgNode.setType(4);
                break;
            case 8:
                orgNode.setType(3);
                break;
            case 16:
                orgNode.setType(5);
                break;
            default:
                orgNode.setType(-1);
        }

        OrgNodeData orgNodeData = new OrgNodeData();
        orgNodeData.setName(orgTreeNode.m_strName);
        orgNodeData.setNamePinyin(orgTreeNode.m_strNamePinyin);
        orgNodeData.setNamePinyinAlis(orgTreeNode.m_strNamePinyinAlia);
        orgNodeData.setEmail(orgTreeNode.m_strEmail);
        orgNodeData.setIndex(orgTreeNode.m_iIndex);
        orgNodeData.setExtension(orgTreeNode.m_strExtension);
        orgNodeData.setNumber(orgTreeNode.m_strNumber);
        orgNodeData.setCount(orgTreeNode.m_iLeavesNum);

        orgNode.setData(orgNodeData);
        if (orgTreeNode.m_listChildren != null) {
            List<OrgNode> children = new ArrayList<>();
            OrgNode child;
            for (dataOrgTreeNode dChildTreeNode : orgTreeNode.m_listChildren) {

                // The name is read only when ExcludeVmr is set, because of short-circuit
                // evaluation. A child whose name is the VMR root key or a fixed Chinese name, or
                // whose native type is 8, is left out, and its leaf count is subtracted from this
                // node. Example: a count of 120 with an excluded child holding 20 leaves becomes
                // 100.
                if (ExcludeVmr
                        &&(dChildTreeNode.m_strName.equals("phone.book.vmr.root.name")
                            ||dChildTreeNode.m_strName.equals("亿联云视讯体验大厅与技术支持")
                            ||dChildTreeNode.m_iType == 8)) {
                    // 如果排除vmr，则vmr节点不加入树节点，并且在父节点的count中扣除vmr成员数量
                    orgNodeData.setCount(orgNodeData.getCount() - dChildTreeNode.m_iLeavesNum);
                }
                else {
                    child = convertDataOrgTreeNode(dChildTreeNode, orgNode, ExcludeVmr);
                    children.add(child);
                }

            }
            orgNode.setChildren(children);
        }
        return orgNode;
    }

    /**
     * 组织树异步获取子节点
     *
     * @param nodeId   分支节点nodeId
     */
    public static AsyncTask getOrgChildNodeList(final String nodeId, final boolean excludeVmr, final CallBack<List<OrgNode>, Void> callBack) {
        // This posts without sSingleExecutor, so it does not queue behind root loads.
        return ThreadPool.post(new Job<List<OrgNode>>("getOrgChildNodeList") {
            @Override
            public List<OrgNode> run() {
                // Conversion runs on the worker thread; finish then delivers the list under the
                // same released-callback checks as getOrgRoot.
                return syncGetOrgChildNodeList(nodeId, excludeVmr);
            }

            @Override
            public void finish(List<OrgNode> orgNodeDataList) {
                // Nothing is delivered when the callback is null, has no Releasable, or has been
                // released.
                if (callBack != null && callBack.getReleasable() != null
                        && !callBack.getReleasable().isRelease()) {
                    if (orgNodeDataList != null) {
                        callBack.onSuccess(orgNodeDataList);
                    } else {
                        callBack.onFailure(null);
                    }
                }
            }
        });
    }

    /**
     * 组织树同步获取子节点
     *
     * @param nodeId 分支节点nodeId
     */
    public static List<OrgNode> syncGetOrgChildNodeList(String nodeId,boolean excludeVmr) {
        // Returns an empty list when the node is unknown or has no children. Each child is
        // converted with its whole subtree and a null parent.
        List<OrgNode> orgNodeDataList = new ArrayList<>();
        dataOrgTreeNode dataOrgTreeNode = ylLogic.Contact.getOrgNodeInfo(nodeId);
        if (dataOrgTreeNode != null && dataOrgTreeNode.m_listChildren != null) {
            for (dataOrgTreeNode dataItem : dataOrgTreeNode.m_listChildren) {
                orgNodeDataList.add(convertDataOrgTreeNode(dataItem, null,excludeVmr));
            }
        }
        return orgNodeDataList;
    }

    /**
     * 组织树异步获取节点下的所有叶子节点
     *
     * @param nodeId   分支节点
     */
    public static AsyncTask getUserByOrgId(final String nodeId, final CallBack<List<OrgNode>, String> callBack) {

        // Runs on ThreadPool's default executor, not on sSingleExecutor.
        return ThreadPool.post(new Job<List<OrgNode>>("") {
            @Override
            public List<OrgNode> run() {
                // The list is filled by getLeafNode on the worker thread and handed to finish.
                List<OrgNode> nodeList = new ArrayList<>();
                PerformanceTrack.startTrack("getUserByOrgId");
                getLeafNode(nodeId, null, nodeList);
                PerformanceTrack.endTrackWithWarning("getUserByOrgId");
                return nodeList;
            }

            @Override
            public void finish(List<OrgNode> treeNode) {
                if (callBack != null && callBack.getReleasable() != null
                        && !callBack.getReleasable().isRelease()) {
                    if (treeNode != null) {
                        callBack.onSuccess(treeNode);
                    } else {
                        callBack.onFailure(null);
                    }
                }
            }
        });
    }

    /**
     * Leaves are collected depth-first, with VMR children always excluded. A child of type 1 is
     * fetched again by id and descended into. All other children are appended. A start node that
     * is not a branch is appended itself, and an id the native layer does not know adds nothing.
     */
    public static void getLeafNode(String nodeId, OrgNode parent, List<OrgNode> nodeList) {
        dataOrgTreeNode orgTreeNode = ylLogic.Contact.getOrgNodeInfo(nodeId);
        if (orgTreeNode == null) {
            return;
        }
        // Conversion with exclusion enabled drops VMR children, and subtracts their leaf counts,
        // before the loop below sees them.
        OrgNode orgNode = convertDataOrgTreeNode(orgTreeNode, parent, true);
        if (orgNode.getType() == 1) {
            for (OrgNode child : orgNode.getChildren()) {
                if (child.getType() == 1) {
                    // Each branch is fetched again from the native layer by id and converted with
                    // the current node as its parent. Every branch level therefore costs one more
                    // native call.
                    getLeafNode(child.getNodeId(), orgNode, nodeList);   //分支节点递归
                } else {
                    nodeList.add(child);
                }
            }
        } else {
            nodeList.add(orgNode);
        }
    }

    /**
     * Returns 0 when the native layer is not initialized; otherwise the value comes straight from
     * the native layer.
     */
    public static int getCloudDirType() {
        if (!NativeInit.isInited()) {
            DebugLog.e(TAG, "getCloudDirType Native is not Init!");
            return 0;
        }

        int type = ylLogic.Contact.getCloudDirType();
        DebugLog.d(TAG, "CloudDirType = " + type);
        return type;
    }


    /**
     * An empty value means the id has not been fetched yet. getMyId queries the native layer only
     * while it is empty, so an empty native result is queried again on every call. clearMyId
     * resets it to force a new fetch.
     */
    private static String sMyId = "";

    public static String getMyId() {
        PerformanceTrack.startTrack("ContactManager getMyId");
        if (TextUtils.isEmpty(sMyId)) {
            sMyId = ylLogic.Contact.getMyId();
            DebugLog.d(TAG, "myId = " + sMyId);
        }
        PerformanceTrack.endTrackWithWarning("ContactManager getMyId");
        return sMyId;
    }


    public static void clearMyId() {
        sMyId = "";
    }

    /**
     * A non-empty i18nKey is checked first against the root keys, and the fixed Chinese title is
     * matched only when the key is none of those. If that gives nothing, the title itself is
     * checked against the same keys and the fixed name, and otherwise it is returned unchanged.
     * For example, key "" with title "phone.book.vmr.root.name" gives the VMR string resource, and
     * key "x" with title "Sales" gives "Sales". title must be non-null whenever the key does not
     * match.
     */
    public static String localizeDepartName(String title,String i18nKey) {
        String localName = "";

        if (!TextUtils.isEmpty(i18nKey)) {
            if (i18nKey.equals("phone.book.device.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_vcs);
            }
            else if (i18nKey.equals("phone.book.vmr.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_vmr);
            }
            else if (i18nKey.equals("phone.book.staff.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_contacts);
            }
            else if (i18nKey.equals("phone.book.thirdparty.root.name") || i18nKey.equals("phone.book.externalcontacts.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_third);
            }
            else if (title.equals("亿联云视讯体验大厅与技术支持")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_service);
            }
            else {
                localName = "";
            }
        }

        if (TextUtils.isEmpty(localName)) {
            if (title.equals("phone.book.device.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_vcs);
            }
            else if (title.equals("phone.book.vmr.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_vmr);
            }
            else if (title.equals("phone.book.staff.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_contacts);
            }
            else if (title.equals("phone.book.thirdparty.root.name") || title.equals("phone.book.externalcontacts.root.name")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_org_third);
            }
            else if (title.equals("亿联云视讯体验大厅与技术支持")) {
                localName = AppWrapper.getApp().getResources().getString(R.string.yllg_service);
            }
            else {
                localName = title;
            }
        }

        return localName;
    }



    /**
     * The search parameters are serialized to JSON, and searchExtParams must be non-null. Only the
     * grandchildren of the search root are returned: the children of each top-level result are
     * flattened into one list. No VMR exclusion is applied.
     */
    public List<OrgNode> syncSearchOrgTree(final String keyword,SearchExtParams searchExtParams) {
        List<OrgNode> orgNodeDataList = new ArrayList<>();
        dataOrgTreeNode dataOrgTreeNode = ylLogic.Contact.searchOrgTree(keyword, "",searchExtParams.toJson());
        if (dataOrgTreeNode != null && dataOrgTreeNode.m_listChildren != null) {
            for (dataOrgTreeNode dataItem : dataOrgTreeNode.m_listChildren) {
                if (dataItem != null) {
                    OrgNode orgNode = convertDataOrgTreeNode(dataItem, null,false);
                    if (orgNode!= null&&orgNode.getChildren()!=null&&orgNode.getChildren().size()>0){
                        orgNodeDataList.addAll(orgNode.getChildren());
                    }
                }

            }
        }
        return orgNodeDataList;
    }

    /**
     * 不包含本地联系人搜索时调用。过滤vmr。
     */
    public List<OrgNode> syncSearchOrgTreeWithoutLocal(final String keyword, int searchPageIndex, int searchResultPageSize) {
        List<OrgNode> orgNodeDataList = new ArrayList<>();
        // Names and leaves are disabled, the "vmr" type is filtered out natively, and the page
        // index and size are set. The conversion below also runs with exclusion enabled, so VMR
        // nodes are removed on this side too.
        SearchExtParams searchExtParams = new SearchExtParams().disableGetName().disableGetLeaves().addFilterOutType("vmr").setSearchIndex(searchPageIndex).setSearchResultCount(searchResultPageSize);
        DebugLog.e("searchOrgWhithoutLocal", searchExtParams.toJson());
        dataOrgTreeNode dataOrgTreeNode = ylLogic.Contact.searchOrgTree(keyword, "", searchExtParams.toJson());
        if (dataOrgTreeNode != null && dataOrgTreeNode.m_listChildren != null) {
            for (dataOrgTreeNode dataItem : dataOrgTreeNode.m_listChildren) {
                if (dataItem != null) {
                    OrgNode orgNode = convertDataOrgTreeNode(dataItem, null,true);
                    if (orgNode.getChildren() != null && orgNode.getChildren().size() >= 1) {
                        if (orgNode != null&&orgNode.getChildren()!=null&&orgNode.getChildren().size()>0){
                            orgNodeDataList.addAll(orgNode.getChildren());
                        }
                    }
                }
            }
        }
        return orgNodeDataList;
    }


    /**
     * Returns null for an unknown id; otherwise converts the whole subtree with a null parent and
     * no VMR exclusion.
     */
    public OrgNode syncGetOrgNodeInfo(final String nodeId) {
        dataOrgTreeNode orgTreeNode = ylLogic.Contact.getOrgNodeInfo(nodeId);
        return orgTreeNode == null ? null : convertDataOrgTreeNode(orgTreeNode, null,false);
    }


    /**
     * Queries by id through LogicManager rather than ylLogic.Contact. A failed response, or one
     * without a body or node list, yields an empty list, and null entries are skipped.
     */
    public List<OrgNode> syncGetOrgNodeByUid(ArrayList<String> uids) {
        List<OrgNode> orgNodeList = new ArrayList<>();
        GetTreeNodeInfoByIdsResponse.Body body = null;
        GetTreeNodeInfoByIdsResponse rsp = LogicManager.getTreeNodeInfoByIds(uids);
        if (ModelUtil.isSuccess(rsp) && rsp.getBody() != null && rsp.getBody().getListOrgTreeNode() != null) {
            body = rsp.getBody();
            for (GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode treeNode : body.getListOrgTreeNode()) {
                if (treeNode == null) {
                    continue;
                }
                OrgNode orgNode = ModelUtil.convertGetTreeNodeInfoByIdsResult(treeNode);
                orgNodeList.add(orgNode);
            }
        }
        return orgNodeList;
    }
}
