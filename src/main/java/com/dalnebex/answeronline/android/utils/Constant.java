/*
 * Holds the service endpoints and the shared settings the client reads. Every URL is built once,
 * when the class loads, by appending a path to BASEURL, and the whiteboard tags are int codes 0 to
 * 5. The URL fields, needToGoToHome and subjectMap are non-final statics that any code can change
 * at run time.
 */
package com.dalnebex.answeronline.android.utils;

import com.dalnebex.answeronline.android.vo.SubjectBitMap;
import com.dalnebex.callteacher.mobile.R;

import java.util.HashMap;

public class Constant {
    /**
     * The endpoints below concatenate their paths straight onto this value, so they rely on it
     * ending in a slash; subjects, for example, becomes BASEURL followed by subjects.
     */
    public final static String BASEURL = "http://service.example/";
    public final static String IMG_BASE_URL = "http://media.example/sns/";
    //学生 、老师 openfire 密码
    public final static String OPENFIRE_PASSWORD = "YOUR_OPENFIRE_PASSWORD";
    /**
     * 返回微讲台的正常情况
     */
    public static final int OPEN_WHITEBOARD_TAG_NORMAL = 0;
    /**
     * 返回微讲台的等候中的情况
     */
    public static final int OPEN_WHITEBOARD_TAG_WAITING = 1;
    /**
     * 返回微讲台的直接进入答疑
     */
    public static final int OPEN_WHITEBOARD_TAG_ANSWER = 2;
    public static final int OPEN_WHITEBOARD_TAG_RESTOR_QUENE=3;
    public static final int OPEN_WHITEBOARD_TAG_RESTOR_ANSWER=4;
    public static final int OPEN_WHITEBOARD_TAG_OBSERVER=5;
    /**
     * 科目
     */
    public static String subjectListUrl = BASEURL + "subjects";
    /**
     * 设置默认学科年级
     */
    public static String timeSlotUrl = BASEURL + "settings";
    /**
     * 刚刚使用过的老师
     */
    public static String latelyTeacherUrl = BASEURL + "student/teachers/recent/";
    /**
     * 在线的老师
     */
    public static String onLineTeacherUrl = BASEURL + "teachers/online/";
    /**
     * 搜索老师
     */
    public static String searchTeachersUrl = BASEURL + "teachers";
    /**
     * 获取老师科目
     */
    public static String teacherSubjectUrl = BASEURL + "teacher/subjects";
    /**
     * 提问历史记录
     */
    public static String searchHistoryUrl = BASEURL + "student/qa/history/";
    /**
     * 年级选择
     */
    public static String answerGradeList = BASEURL + "grades";
    /**
     * 排队
     */
    public static String settleTeacherUrl = BASEURL + "qa/queue/line";
    /**
     * 获取老师信息
     */
    public static String getTeacherInfo = BASEURL + "teacher";
    /**
     * 获取学生信息
     */
    public static String answerStudentInfo = BASEURL + "student";
    /**
     * 答疑评分
     */
    public static String answerPoint = BASEURL + "qa/ranking";
    /**
     * 计算排队
     */
    public static String cacalLineUrl = settleTeacherUrl;
    /**
     * 获取计时
     */
    public static String getAnswerTime=BASEURL + "qa/balance";
    
    //异常退出之后的恢复: 查询上一个答疑是否异常，然会作相应恢复
    public static String execptionEscCheck=BASEURL + "answer"; 
    public static String execptionEscResume=BASEURL + "qa/resume";
    /**
     * Copies the string getTeacherInfo holds at load time, so reassigning getTeacherInfo later
     * does not change it; cacalLineUrl behaves the same way with settleTeacherUrl.
     */
    public static String getTeacherQueue = getTeacherInfo;
    
    /**
     * A custom action string, distinct from the platform's android.net.conn.CONNECTIVITY_CHANGE.
     */
    public static String CONNECTIVITY_ACTION="android.dalnebex.net.conn.CONNECTIVITY_CHANGE";
    public static boolean needToGoToHome = false;
    /**
     * 年级学科
     */
    public static HashMap<Integer, SubjectBitMap> subjectMap = new HashMap<Integer, SubjectBitMap>();
    static {
        // Key 0 is the only entry added at load; the map stays mutable, so other keys can be added
        // later.
        subjectMap.put(0, new SubjectBitMap(R.drawable.small_duoke,R.drawable.appicon));
    }
}
