// Stand-in for the Alibaba realtime speech SDK: the recognition request (app key, vocabulary,
// response mode and the access key); the local recognizer keeps it but needs none of it.
package com.alibaba.idst.nls.realtime.internal.protocol;

public class NlsRequest {
    private String appkey;
    private String vocabularyId;
    private String responseMode = "normal";
    private String keyId;
    private String keySecret;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setVocabularyId(String vocabularyId) {
        this.vocabularyId = vocabularyId;
    }

    public void setResponseMode(String responseMode) {
        this.responseMode = responseMode;
    }

    public void authorize(String keyId, String keySecret) {
        this.keyId = keyId;
        this.keySecret = keySecret;
    }
}
