/*
 * Wraps the answering service's HTTP calls for the student client. Each public method builds a
 * parameter map and hands it, with an inline ResponseParser, to HttpUtils. It then returns
 * whatever that parser stored in a one-element array or a static field by the time the request
 * call returned. So results fall back to a preset default whenever the parser never ran or threw
 * part way. Some methods also read or write the userInform SharedPreferences or ConstantVa, and
 * the two interrupted-answer checks keep their Context in a shared static that their parsers use.
 */
package com.dalnebex.answeronline.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.calvovel.im.common.presence.AnswerStatusType;
import com.dalnebex.answeronline.android.aidl.Teacher;
import com.dalnebex.answeronline.android.vo.AnswerTime;
import com.dalnebex.answeronline.android.vo.TeacherAbility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerServiceHttps {

    private static final String TAG = "AnswerServiceHttps";

    /**
     * Last teacher built by imTeacherInfo; it is shared by all callers, so each call overwrites
     * it.
     */
    static Teacher teacher;
    static int number;
    /**
     * 存放读取后的老师答疑能力
     */
    private static List<TeacherAbility> teacherAbilitys;
    
    /**
     * Written only by the getAnswerTime parser, and only after both fields parse, so a partial
     * reply leaves it null.
     */
    private static AnswerTime answerTime;

    static String answerSerialNumber;
    /**
     * Set by getLastAnswerResumeInfo and lastAnswerIsException before their requests; the
     * lastAnswerIsException parser writes preferences through this field rather than through its
     * parameter.
     */
    private static Context mContext;
    
    /**
     * 排队后关闭
     * 
     * @param queneId the answerId
     * @param context 上下文
     * @return boolean 是否成功关闭
     */
    public final static boolean closeQueue(Context context, final String queneId) {
        // One-element array so the anonymous parser can set the result; it stays false unless the
        // parser ran and the reply's message equals success.
        final boolean[] isSuccess = new boolean[1];
        final Map<String, String> map = new HashMap<String, String>();

        // 学生用户名
        SharedPreferences sp = context.getSharedPreferences("userInform", 0);
        String username = sp.getString("username", sp.getString("nickname", "")); // the older screens keep it as nickname
        map.put("username", username);

        Log.d(TAG, "on close queue, queue id is: " + queneId);

        map.put("answerId", queneId);
        try {
            HttpUtils.executeDELETERequest(context, Constant.settleTeacherUrl, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);
                    Log.i("HttpUtils", str);
                    JSONObject jsonObj = new JSONObject(str);
                    // get returns an Object, so equals compares it with the string; a non-string
                    // or differently cased message gives false, and a missing key throws
                    // JSONException.
                    isSuccess[0] = jsonObj.get("message").equals("success");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read after executeDELETERequest returns; if that call threw, the trace was printed and
        // false is returned.
        return isSuccess[0];
    }   

    /**
     * 评分
     * 
     * map中存放answerId和打分point
     */
    public static boolean answerPoint(Context context, Map<String, String> map) {
        // Success means the reply's status field is exactly 100; any other value, or a reply never
        // parsed, leaves false.
        final boolean[] isSuccess = new boolean[1];
        Log.e("answerPoint", "answerPoing answerId:"+map.get("answerId")+"--point:"+map.get("point"));
        try {
            HttpUtils.executePostRequest(context, Constant.answerPoint, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);
                    JSONObject jsonObj = new JSONObject(str);
                    int message = jsonObj.getInt("status");
                    isSuccess[0] = message==100;
                }
            });
            // Message 104 goes to MyUtils.handlerAll whenever the request call returns without
            // throwing, whether or not the rating succeeded; an exception skips it.
            Message msg=new Message();
            msg.what=104;
            MyUtils.handlerAll.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess[0];
    }

    /**
     * 根据老师id获取老师信息
     * 
     * @param context 上下文
     * @return Teacher
     */
    public static Teacher imTeacherInfo(Context context, final String teacherId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("teacherId", teacherId);
        // executeGetRequest catches its own failures, so the last teacher is cleared first.
        teacher = null;
        try {
            HttpUtils.executeGetRequest(context, Constant.getTeacherInfo, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);
                    JSONObject jsonObject = new JSONObject(str);
                    JSONObject mTeacherObject = jsonObject.getJSONObject("user");                  
                    teacher = new Teacher();
                    // The id comes from the argument, not the reply, so a non-numeric teacherId
                    // throws here and leaves teacher null.
                    teacher.setUserId(Long.parseLong(teacherId));
                    teacher.setUserName(mTeacherObject.getString("username"));
                    teacher.setUserPwd(mTeacherObject.getString("password"));
                    // Without a portrait key the head picture stays unset rather than pointing at
                    // the bare image base URL.
                    if(mTeacherObject.has("portrait"))
                    teacher.setHeadPic(Constant.IMG_BASE_URL+mTeacherObject.getString("portrait"));
                }
            });
        } catch (Exception e) {
        }
        return teacher;
    }

    /**
     * 获取对应id的老师的真实名字
     * 
     * @param context　上下文
     * @param teacherId 老师id
     * @return 老师真实姓名
     */   
    public static String getTeacherRealName(Context context, String teacherId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("teacherId", teacherId);
        // Stays empty if the request throws; otherwise it takes ret[0], which is still empty if
        // the parser never set it or fullName was missing.
        String trueName = "";
        final String[] ret={""};
        try {
            HttpUtils.executeGetRequest(context, Constant.getTeacherInfo, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);
                    JSONObject jsonObject = new JSONObject(str);
                    JSONObject mTeacherObject = jsonObject.getJSONObject("user");
                    ret[0] = mTeacherObject.getString("fullName");
                }
            });   
            trueName = ret[0];
        } catch (Exception e) {}
        return trueName;
    }    
    
    /**
     * 根据老师id获取相片地址
     * @param context 上下文
     * @param teacherId 老师id
     * @return 返回老师大头贴地址
     */
    public static String getTeacherPicUrl(Context context, String teacherId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("teacherId", teacherId);
        String url = "";
        final String[] ret={""};
        try {
            HttpUtils.executeGetRequest(context, Constant.getTeacherInfo, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);
                    JSONObject jsonObject = new JSONObject(str);
                    String strt = jsonObject.getJSONObject("user").getString("portrait");
                    ret[0]=strt;
                }
            });
            // The prefix is added even if ret[0] stayed empty, so an unparsed reply yields
            // IMG_BASE_URL alone and only an exception returns empty; a portrait of a/b.jpg gives
            // IMG_BASE_URL followed by a/b.jpg.
            url = Constant.IMG_BASE_URL + ret[0];
        } catch (Exception e) {}
        return url;
    } 
    
    /**
     * Asks the service whether the answer saved under answerSerialNumber can be resumed, returning
     * {answerRecoverable, answerBegan}, both false when the request or parsing fails. The username
     * sent here is read from the nickname key.
     */
    public static boolean[] getLastAnswerResumeInfo(Context context)
    {
        MyUtils.myLog("AnswerServiceHttps", context+" , lastAnswerIsExc check...");
        final boolean[] ret = {false,false};
        
        try {                  
            mContext = context;
            // Read as an Integer and sent as its decimal text; this local hides the static
            // answerSerialNumber field.
            Object answerSerialNumber = MyUtils.getMySP(context, "userInform", "answerSerialNumber", Integer.class);
                        
            Map<String, String> map = new HashMap<String, String>();
            map.put("answerId", String.valueOf(answerSerialNumber));
            map.put("username", String.valueOf(MyUtils.getMySP(context, "userInform", "nickname", String.class)));
            HttpUtils.executePostRequest(mContext, Constant.execptionEscResume, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);                    
                    JSONObject jsonObj = new JSONObject(str);
                    // The two flags are read in order, so if answerBegan is missing ret[0] is
                    // already set while ret[1] stays false.
                    ret[0] = jsonObj.getBoolean("answerRecoverable");
                    ret[1] = jsonObj.getBoolean("answerBegan");                    
                }
            });               
        } catch (Exception e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerCanResume Exception ..."+e.getMessage());
        }

        return ret;
    }
    
    /**
     * Checks whether the last saved answer ended interrupted and, if so, stores in userInform what
     * reopening the whiteboard needs; the outcome is left in ConstantVa.isExceptionNeedToRestore.
     */
    public static void lastAnswerIsException(Context context)
    {
        MyUtils.myLog("AnswerServiceHttps", context+" , lastAnswerIsExc check...");
        try {
            // Cleared first so a skipped check or a failed request reports that nothing needs
            // restoring.
            ConstantVa.isExceptionNeedToRestore = false;            
            mContext = context;
            Object answerSerialNumber = MyUtils.getMySP(context, "userInform", "answerSerialNumber", Integer.class);
            
            //-1表示为退出正常
            if (null != answerSerialNumber && (Integer)answerSerialNumber!= -1)
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("answerId", String.valueOf(answerSerialNumber));
                HttpUtils.executeGetRequest(mContext, Constant.execptionEscCheck, map, new HttpUtils.ResponseParser() {
                    @Override
                    public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                        String str = HttpUtils.convertStreamToString(inputStream);                    
                        JSONObject jsonObj = new JSONObject(str);
                        String status = jsonObj.getString("status");
    
                        // Compared with the enum constant's toString text; any other status leaves
                        // the flag false and writes no preferences.
                        ConstantVa.isExceptionNeedToRestore = status.equals(AnswerStatusType.qa_status_interrupted.toString());
                        
                        if (ConstantVa.isExceptionNeedToRestore)//异常退出，重新进入白板所必须信息
                        {                                           
                            // gradeId arrives as a string and is stored as an int, while subjectId
                            // is stored as the string. The flag is already true here, so a
                            // JSONException in these writes leaves it true with only the earlier
                            // keys saved.
                            MyUtils.setMySP(mContext, "userInform", "gradeId", 
                                    Integer.parseInt(jsonObj.getJSONObject("grade").getString("gradeId")));
                            MyUtils.setMySP(mContext, "userInform", "subjectId", 
                                    jsonObj.getJSONObject("subject").getString("subjectId"));
                            String subjectName = jsonObj.getJSONObject("subject").getString("name");
                            MyUtils.setMySP(mContext, "userInform","subjectName", subjectName==null?"":subjectName);
                            String teacherName = jsonObj.getJSONObject("teacher").getJSONObject("user").getString("fullName");
                            MyUtils.setMySP(mContext, "userInform", "teacherName", teacherName==null?"":teacherName);
                            String portrait = null;
                            MyUtils.setMySP(mContext, "userInform", "teacherPic", portrait == null?"":portrait);
                            MyUtils.setMySP(mContext, "userInform", "teacherId", jsonObj.getJSONObject("teacher").getJSONObject("user").getString("id"));
                        }                     
                    }
                });               
            }
        } catch (IOException e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerIsExc IOException ..."+e.getMessage());
        } catch (JSONException e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerIsExc JSONException ..."+e.getMessage());
        } catch (Exception e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerIsExc Exception ..."+e.getMessage());
        }
    }
    
    /**
     * Fetches the answer time and card balance for the given query map, returning null on failure
     * or when the parser does not finish. Only IOException and JSONException are caught here; any
     * other exception reaches the caller.
     */
    public static AnswerTime getAnswerTime(Context context, Map<String, String> map){
        AnswerTime time = null;
        answerTime = null;
        try {            
            HttpUtils.executeGetRequest(context, Constant.getAnswerTime, map, new HttpUtils.ResponseParser() {
                @Override
                public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                    String str = HttpUtils.convertStreamToString(inputStream);  
                    Log.e("debug: ", str);
                    JSONObject jsonObj = new JSONObject(str);
                    // Built in a local and published only after both ints parse.
                    AnswerTime read = new AnswerTime();
                    read.answerTime = jsonObj.getInt("answerTime");
                    read.balance = jsonObj.getJSONObject("dalnebexBalance").getInt("cardBalance");
                    answerTime = read;
                }
            });   
            time = answerTime;
        } catch (IOException e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerIsExc JSONException ..."+e.getMessage());
        } catch (JSONException e) {
            MyUtils.myLog("AnswerServiceHttps", "lastAnswerIsExc JSONException ..."+e.getMessage());
        }
        return time;
    }
    
    /**
     * 根据老师id和年级id获取对应能力
     * 
     * @param context 上下文
     */
    public final static List<TeacherAbility> getTeacherAbilitys(final Context context, final long teacherId, final int gradeId) {
        // Reset first so a failed request returns null rather than the previous caller's list.
        teacherAbilitys = null;
        try {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("teacherId", String.valueOf(teacherId));
            // The stored gradeId is what the server receives, while the filter below compares
            // against the gradeId argument.
            map.put("gradeId", (MyUtils.getMySP(context, "userInform", "gradeId", Integer.class))
                    .toString());

                HttpUtils.executeGetRequest(context, Constant.getTeacherInfo, map, new HttpUtils.ResponseParser() {
                    @Override
                    public void parseResponse(InputStream inputStream) throws IOException, JSONException {
                        String str = HttpUtils.convertStreamToString(inputStream);
                        JSONObject jsonObject = new JSONObject(str);
                        JSONArray mAbilityarray = jsonObject.getJSONArray("teacherAnswerAbilities");
                        // Created only once the abilities array is found, so a reply without it
                        // returns null, while a reply with no matching entries returns an empty
                        // list.
                        teacherAbilitys = new ArrayList<TeacherAbility>();
                        for (int ii = 0; ii < mAbilityarray.length(); ii++) {
                            JSONObject aJsonObject = (JSONObject) mAbilityarray.opt(ii);

                            // Keeps entries with status 1 whose grade equals gradeId; for gradeId
                            // 3, the entries {status 1, grade 3}, {status 0, grade 3} and {status
                            // 1, grade 4} yield only the first.
                            if (aJsonObject.getInt("status") == 1) {
                                // 加上年级限制                      
                                int gradeIdOfAblility = aJsonObject.getJSONObject("grade").getInt("gradeId");
                                if (gradeIdOfAblility == gradeId) {
                                    TeacherAbility teacherAbility = new TeacherAbility();
                                    JSONObject obj = aJsonObject.getJSONObject("subject");  //使用subject的列表
                                    teacherAbility.setSubjectId(obj.getInt("subjectId"));                                   
                                    teacherAbility.setSubjectName(obj.getString("name"));
                                    teacherAbilitys.add(teacherAbility);
                                }
                            }
                        }                      
                    }
                });            
        } catch (Exception e) {
        }
        // Because the list is filled in place, a JSON error part way through the loop returns the
        // entries added before it.
        return teacherAbilitys;
    }
  
}
