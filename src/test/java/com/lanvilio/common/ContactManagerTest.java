/*
 * Tests the contact manager singleton across local contacts, sorting, the cloud phone book, call
 * history and the organisation tree, with SdkTestSupport starting the SDK before each test and
 * logging in where cloud data is needed. The contact helper builds a Contact with one number, and
 * names flattens a mixed list of Contact and OrgNode into display names, so orderings can be
 * compared as string lists. The org-tree tests use the static async calls, awaited through
 * SdkTestSupport.await and into, as well as the synchronous sync* lookups. The last two tests feed
 * hand-built native tree nodes and response objects straight into the converters.
 */
package com.lanvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvilio.common.data.Contact;
import com.lanvilio.common.data.OrgNode;
import com.lanvilio.common.data.SearchExtParams;
import com.lanvilio.logic.R;
import com.lanvilio.vcm.logic.response.GetTreeNodeInfoByIdsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ylLogic.dataHistoryContact;
import ylLogic.dataOrgTreeNode;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    /**
     * Fetched once when the test object is created; it is the same singleton in every test.
     */
    private final ContactManager cm = ContactManager.getInstance();

    @Before
    public void setUp() {
        SdkTestSupport.start();
    }

    private static Contact contact(String name, String number, int type) {
        Contact c = new Contact();
        c.setName(name);
        c.setType(type);
        c.getNumbers().add(new Contact.NumberItem(number, 0));
        return c;
    }

    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            // Anything that is not a Contact is cast to OrgNode, so any other item type throws
            // ClassCastException.
            out.add(o instanceof Contact ? ((Contact) o).getName() : ((OrgNode) o).getData().getName());
        }
        return out;
    }

    @Test
    public void localContactsAddEditDeleteSearchAndCacheNames() {
        Contact zhang = contact("张三", "13900000001", 0);
        Contact amy = contact("Amy", "13900000002", 0);
        cm.add(zhang);
        cm.add(amy);
        // add() writes a positive id into each passed contact, and the two ids differ.
        assertTrue(zhang.getId() > 0 && amy.getId() != zhang.getId());
        // An empty key returns every local contact, with Amy before 张三. The key "zs" finds only 张三
        // even though neither name contains it.
        assertEquals(Arrays.asList("Amy", "张三"), names(cm.search("", false, false)));
        assertEquals(Collections.singletonList("张三"), names(cm.search("zs", false, false)));
        assertEquals("张三", cm.searchLocalContactByNumber("13900000001").getName());
        assertEquals("13900000002", cm.searchContactByName("Amy").getSerialNumber());

        // Cached names follow edits. An unknown number resolves to itself in the local cache and
        // to "" in the cloud cache.
        assertEquals("Amy", cm.getCachedName("13900000002"));
        amy.setName("Amelia");
        assertTrue(cm.edit(amy));
        assertEquals("Amelia", cm.getCachedName("13900000002"));
        assertEquals("13900000009", cm.getLocalCacheName("13900000009"));
        assertEquals("", cm.getCloudCacheName("13900000009"));

        assertTrue(cm.delete(amy));
        // Once the contact is deleted, the cached name falls back to the number itself.
        assertEquals("13900000002", cm.getCachedName("13900000002"));
        try {
            // A contact that was never added has id 0; delete() throws IllegalArgumentException
            // and leaves the stored list unchanged.
            cm.delete(contact("Nobody", "1", 0));
            fail("id 0 must be refused");
        } catch (IllegalArgumentException expected) {
            assertEquals(Collections.singletonList("张三"), names(cm.getAllLocaleContact()));
        }
    }

    @Test
    public void comparatorPutsHashLastAndChineseBeforeLatinOfTheSameLetter() {
        // Each pair is a pinyin key, also used as the name, and a Chinese flag.
        String[][] items = {{"9X", "false"}, {"BOB", "false"}, {"ALICE", "false"}, {"8Y", "true"}, {"AZ", "true"}, {"ZS", "true"}};
        List<Contact> list = new ArrayList<>();
        for (String[] item : items) {
            Contact c = contact(item[0], "", 0);
            c.setPinyin(item[0]);
            c.setChinese(Boolean.parseBoolean(item[1]));
            list.add(c);
        }
        // Letter groups run A, B, Z, with keys starting with digits last (8Y before 9X). Inside A
        // the Chinese "AZ" comes before the Latin "ALICE", although ALICE sorts first
        // alphabetically.
        Collections.sort(list, ContactManager.COMPARATOR);
        assertEquals(Arrays.asList("AZ", "ALICE", "BOB", "ZS", "8Y", "9X"), names(list));
    }

    @Test
    public void cloudContactsMapTypesAndPhoneBookChangesReachListeners() throws Exception {
        final AtomicInteger changes = new AtomicInteger();
        ContactManager.OnCloudPhoneBookChangeListener l = new ContactManager.OnCloudPhoneBookChangeListenerAdapter() {
            @Override
            public void onCloudPhoneBookChange() {
                changes.incrementAndGet();
            }
        };
        // The listener is registered only around login, so exactly one phone book change is
        // counted.
        cm.registerListener(l);
        SdkTestSupport.login(1, false);
        cm.unregisterListener(l);
        assertEquals(1, changes.get());
        assertEquals("张伟", SettingsManager.getInstance().getCloudProfile().userName);
        assertEquals(1, ContactManager.getCloudDirType());

        List<Contact> all = cm.search("", true, false);
        assertEquals(7, all.size());
        // Cloud contacts whose number starts with "9" get type 3, all others type 1. Setting the
        // last search flag narrows the seven results to five.
        for (Contact c : all) {
            assertEquals(c.getSerialNumber().startsWith("9") ? 3 : 1, c.getType());
        }
        assertEquals(5, cm.search("", true, true).size());
        assertEquals("王芳", cm.getCloudNameByNumber("1003"));

        // Logging in again with the second argument true changes the type of the first "wang" hit
        // to 2.
        SdkTestSupport.login(1, true);
        assertEquals(2, cm.search("wang", true, false).get(0).getType());
    }

    @Test
    public void historyContactsAddListDeleteOneAndAll() {
        // History comes back newest first, and the contact with an empty name is listed under its
        // number, 1004.
        cm.addHistoryContact(contact("张三", "13900000001", 0));
        cm.addHistoryContact(contact("", "1004", 2));
        cm.addHistoryContact(contact("周会", "9001", 3));
        List<Contact> list = cm.getHistoryContactList();
        assertEquals(Arrays.asList("周会", "1004", "张三"), names(list));
        assertEquals(3, list.get(0).getType());

        cm.deleteHistoryContact(list.get(1).getId());
        assertEquals(Arrays.asList("周会", "张三"), names(cm.getHistoryContactList()));
        assertTrue(cm.deleteAllHistoryContact());
        assertTrue(cm.getHistoryContactList().isEmpty());
    }

    @Test
    public void historyTypesMapBothWays() {
        // Types 0..3 become single bits 1 << type (0→1, 1→2, 2→4, 3→8) and convert back to the
        // same type.
        for (int type = 0; type < 4; type++) {
            dataHistoryContact d = new dataHistoryContact();
            ContactManager.convertHistoryContact(contact("n", "1", type), d);
            assertEquals(1 << type, d.m_iType);
            Contact back = new Contact();
            back.setType(-1);
            ContactManager.convertHistoryContact(d, back);
            assertEquals(type, back.getType());
        }
        dataHistoryContact d = new dataHistoryContact();
        // Type 9 has no bit, so the existing 16 in the target is left as it was.
        d.m_iType = 16;
        ContactManager.convertHistoryContact(contact("n", "1", 9), d);
        assertEquals(16, d.m_iType);
    }

    @Test
    public void orgTreeRootChildrenLeavesSearchNodesByUidAndMyId() throws Exception {
        SdkTestSupport.login(2, false);
        AtomicReference<OrgNode> root = new AtomicReference<>();
        // Without the flag the root counts 7 leaves in 4 children; with it (below) 5 leaves in 3
        // children.
        SdkTestSupport.await(ContactManager.getOrgRoot(false, SdkTestSupport.<OrgNode, Void>into(root)), root);
        assertEquals(7, root.get().getData().getCount());
        assertEquals(4, root.get().getChildren().size());
        OrgNode staff = root.get().getChildren().get(0);
        // The first child's name is localised through its i18n key to the yllg_org_contacts
        // string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yllg_org_contacts),
                ContactManager.localizeDepartName(staff.getData().getName(), staff.getI18nKey()));

        SdkTestSupport.await(ContactManager.getOrgRoot(true, SdkTestSupport.<OrgNode, Void>into(root)), root);
        assertEquals(5, root.get().getData().getCount());
        assertEquals(3, root.get().getChildren().size());

        AtomicReference<List<OrgNode>> list = new AtomicReference<>();
        // The child list of "staff" holds its sub-department and its direct user. getUserByOrgId
        // also returns users deeper down: 张伟, Lily Li, 王芳.
        SdkTestSupport.await(ContactManager.getOrgChildNodeList("staff", false, SdkTestSupport.<List<OrgNode>, Void>into(list)), list);
        assertEquals(Arrays.asList("研发部", "王芳"), names(list.get()));
        SdkTestSupport.await(ContactManager.getUserByOrgId("staff", SdkTestSupport.<List<OrgNode>, String>into(list)), list);
        assertEquals(Arrays.asList("张伟", "Lily Li", "王芳"), names(list.get()));
        // An unknown org id yields an empty list from the async call and null from the sync
        // lookup.
        SdkTestSupport.await(ContactManager.getUserByOrgId("gone", SdkTestSupport.<List<OrgNode>, String>into(list)), list);
        assertTrue(list.get().isEmpty());
        assertNull(cm.syncGetOrgNodeInfo("gone"));

        // Both searches return org nodes in the same order, but only syncSearchOrgTree includes
        // 周会.
        assertEquals(Arrays.asList("张伟", "Lily Li", "王芳", "会议室", "周会", "赵强"),
                names(cm.syncSearchOrgTree("1", new SearchExtParams())));
        assertEquals(Arrays.asList("张伟", "Lily Li", "王芳", "会议室", "赵强"), names(cm.syncSearchOrgTreeWithoutLocal("1", 0, 10)));

        // Results keep the request order: u2→2, v1→3, rd→1, d1→4, t1→5.
        List<OrgNode> byUid = cm.syncGetOrgNodeByUid(new ArrayList<>(Arrays.asList("u2", "v1", "rd", "d1", "t1")));
        int[] types = new int[byUid.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = byUid.get(i).getType();
        }
        assertEquals(Arrays.toString(new int[]{2, 3, 1, 4, 5}), Arrays.toString(types));
        assertEquals("u1", ContactManager.getMyId());
    }

    /**
     * Id and name are both the given string, and a childless node gets null children rather than
     * an empty array.
     */
    private static dataOrgTreeNode node(String name, int type, int leaves, dataOrgTreeNode... children) {
        dataOrgTreeNode n = new dataOrgTreeNode();
        n.m_strId = name;
        n.m_strName = name;
        n.m_iType = type;
        n.m_iLeavesNum = leaves;
        n.m_listChildren = children.length == 0 ? null : children;
        return n;
    }

    @Test
    public void excludingVmrDropsItsNodesAndSubtractsTheirLeaves() {
        // The root has 30 leaves. Excluding VMR drops the node with the VMR root name (5 leaves)
        // and Hall (type 8, 1 leaf), so 30-5-1=24. Inside Staff, Room (type 8) is dropped as well,
        // so 24-1=23.
        dataOrgTreeNode root = node("Org", 1, 30, node("phone.book.vmr.root.name", 1, 5), node("Hall", 8, 1),
                node("Staff", 1, 24, node("Room", 8, 1), node("Ann", 2, 1)));
        OrgNode all = ContactManager.convertDataOrgTreeNode(root, null, false);
        assertEquals(30, all.getData().getCount());
        assertEquals(3, all.getChildren().size());
        OrgNode noVmr = ContactManager.convertDataOrgTreeNode(root, null, true);
        assertEquals(24, noVmr.getData().getCount());
        assertEquals(Collections.singletonList("Staff"), names(noVmr.getChildren()));
        assertEquals(23, noVmr.getChildren().get(0).getData().getCount());
    }

    @Test
    public void nodeTypesMapFromTheTreeAndFromTheByUidResponse() {
        // Native type bits 1, 2, 4, 8, 16, 32 and the matching uid type strings convert to the
        // same SDK types 1, 2, 4, 3, 5, -1; the last one stands for anything unmapped.
        int[] nativeTypes = {1, 2, 4, 8, 16, 32};
        String[] uidTypes = {"ONT_ORG", "ONT_STAFF", "ONT_DEVICE", "ONT_VMR", "ONT_THIRDPARTY", "ONT_OTHER"};
        int[] expected = {1, 2, 4, 3, 5, -1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ContactManager.convertDataOrgTreeNode(node("n", nativeTypes[i], 1), null, false).getType());
            GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode n = new GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode();
            n.type = uidTypes[i];
            assertEquals(expected[i], ModelUtil.convertGetTreeNodeInfoByIdsResult(n).getType());
        }
        // A response with nothing set does not count as a success.
        assertFalse(ModelUtil.isSuccess(new GetTreeNodeInfoByIdsResponse()));
    }
}
