// Stand-in for the call engine's Java binding: changed conference members (only ModelUtil reads it).
package com.lanvilio.vcm.logic.response;

public class GetChangeMemberInfoResponse {
    public static class Body {
        /** A changed member carries the same fields as a listed one. */
        public static class MemberInfoList extends GetMemberInfoListResponse.Body.MemberInfoList {
        }
    }
}
