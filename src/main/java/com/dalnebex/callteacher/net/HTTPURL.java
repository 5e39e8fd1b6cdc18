/*
 * Holds the addresses the app's requests go to. The first three are final: two are built by
 * appending a path to SERVICE_API_URL. The later fields are mutable statics, so any code can
 * reassign them at runtime, and some are written out in full instead of being derived from the
 * base.
 */
package com.dalnebex.callteacher.net;

public class HTTPURL {

    public static final String SERVICE_API_URL = "http://service.example/zyb/api/";
    public static final String SERVICE_REQUEST_URL_ASKLIST = SERVICE_API_URL
            + "myAsksList";// 问题列表
    public static final String SERVICE_REQUEST_URL_EXISTINPAD = SERVICE_API_URL
            + "existInPad";// 判断是否存在Android设备下

    public static String REQUEST_URL = SERVICE_API_URL + "ask";// 首次提问
    public static String QUESTION_DETAIL_URL = SERVICE_API_URL + "askDetail";// 问题详情地址
    public static String QUESTION_FOLLOW_URL = "https://service.example//zyb/api/plusask";// 追问
    public static String QUESTION_PRICE_URL = "http://service.example//settings/product/ANSWER_OFFLINE";// 问题价格
    public static String QUESTION_SUBJECT_URL = "http://service.example/subjects/offline";
}
