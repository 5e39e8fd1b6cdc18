/*
 * Collects the app's shared static constants: a file name and key names for saved user data,
 * endpoint addresses built by appending paths to a few base addresses, a built-in JSON tree of
 * grades, integer whiteboard state codes, and names and notes for purchasable packages. Every
 * field is static final and set from literals or other such fields, so each is a compile-time
 * constant that javac copies into the classes reading it; a changed value reaches those classes
 * only after they are recompiled. The default grade JSON holds a top-level "data" array of nodes
 * with name and id. Most nodes carry a children array, but id 17 has none, so code reading it must
 * allow a missing children key. The password login address spells out its own https host rather
 * than reusing the http account base.
 */
package com.dalnebex.callteacher.utils;

import android.annotation.SuppressLint;

/**
 * Turns off Android lint's UseSparseArrays check for the whole class; it has no effect at runtime.
 */
@SuppressLint("UseSparseArrays")
public class Constant {
	/**
	 * 手机客户端预授权Token
	 */
	public static final String APPLICATION_TOKEN = "Bearer YOUR_APPLICATION_TOKEN";

	/**
	 * Preferences文件
	 */
	public static final String PREF_FILE_NAME = "userInform";
	/**
	 * 年级ID
	 */
	public static final String PREF_KEY_GRADE_ID = "gradeID";
	/**
	 * 用户ID
	 */
	public static final String PREF_KEY_STUDENT_ID = "userId";
	/**
	 * 用户名
	 */
	public static final String PREF_KEY_STUDENT_NAME = "username";

	/**
	 * 用户全名
	 */
	public static final String PREF_KEY_STUDENT_FULLNAME = "fullname";

	/**
	 * 用户昵称
	 */
	public static final String PREF_KEY_NICKNAME = "nickname";
	/**
	 * 登录名
	 */
	public static final String PREF_KEY_LOGIN_NAME = "user_login_name";
	/**
	 * 头像URL
	 */
	public static final String PREF_KEY_PORTRAIT = "portrait";
	/**
	 * 访问TOKEN
	 */
	public static final String PREF_KEY_ACCESS_TOKEN = "access_token";
	/**
	 * 年级名称
	 */
	public static final String PREF_KEY_GRADE_NAME = "grade_name";
	/**
	 * 年级数据
	 */
	public static final String PREF_KEY_GRADES_DATA = "grade_date";

	/**
	 * 老师姓名
	 */
	public static final String PREF_KEY_TEACHER_NAME = "teacherName";
	/**
	 * 老师头像
	 */
	public static final String PREF_KEY_TEACHER_PIC = "teacherPic";

	/**
	 * 标准年级
	 */
	public static final String PREF_KEY_SERVER_GRADE = "PREF_KEY_SERVER_GRADE";
	/**
	 * In this group each key's string equals the constant's own name, and that string is what
	 * stored entries are filed under, so changing it leaves data saved under the old string
	 * unreachable through the new key.
	 */
	public static final String PREF_KEY_ANSWER_LIMIT_GRADE = "PREF_KEY_ANSWER_LIMIT_GRADE";
	public static final String PREF_KEY_ANSWER_LIMIT_GRADE_NAME = "PREF_KEY_ANSWER_LIMIT_GRADE_NAME";

	/**
	 * These answer-grade keys use strings distinct from the limit-grade keys above, so both grades
	 * can be stored side by side without overwriting each other.
	 */
	public static final String PREF_KEY_ANSWER_GRADE = "PREF_KEY_ANSWER_GRADE";
	public static final String PREF_KEY_ANSWER_GRADE_NAME = "PREF_KEY_ANSWER_GRADE_NAME";
	public static final String PREF_KEY_THEME_COLOR = "PREF_KEY_THEME_COLOR";
	public static final String PREF_KEY_THEME_SELECTOR = "PREF_KEY_THEME_SELECTOR";

	/**
	 * 科目ID
	 */
	public static final String PREF_KEY_SUBJECT_ID = "subjectId";
	/**
	 * 科目名称
	 */
	public static final String PREF_KEY_SUBJECT_NAME = "subjectName";
	/**
	 * These current-subject keys differ from subjectId and subjectName above, so a value saved
	 * under one pair is not visible through the other.
	 */
	public static final String PREF_KEY_CURRENT_SUBJECT_NAME = "PREF_KEY_CURRENT_SUBJECT_NAME";
	public static final String PREF_KEY_CURRENT_SUBJECT_ID = "PREF_KEY_CURRENT_SUBJECT_ID";

	public static final String PREF_KEY_SUBJECT_JSON = "PREF_KEY_SUBJECT_JSON";
	public static final String PREF_KEY_STUDENT_JSON = "PREF_KEY_STUDENT_JSON";
	public static final String PREF_KEY_BALANCE_JSON = "PREF_KEY_BALANCE_JSON";

	/**
	 * Unlike the keys just above, this string is lower-case with underscores; lookups match the
	 * exact string, so case matters.
	 */
	public static final String PREF_KEY_NO_ASKING_FOR_NEW_UPDATE = "no_asking_for_new_update";

	/**
	 * 客服电话
	 */
	public static final String OZINGTEL = "4000-000-000";
	/**
	 * 官方网站
	 */
	public static final String OZINGWEBSITE = "http://parent-site.example/";

	/**
	 * 站点URL
	 */
	public static final String OZINGALIURL = "http://mirror.parent-site.example/";
	/**
	 * 基础访问URL
	 */
	public static final String OZINGBASEURL = "http://service.app-backend.example/";

	/**
	 * 用户信息URL
	 */
	public static final String USERBASEURL = "http://accounts.app-backend.example/";
	/**
	 * 用户名检查URL
	 */
	public static final String URL_USERNAME_CHECK = "http://accounts.app-backend.example/user/check";
	/**
	 * ONLINE 教师
	 */
	public static final String URL_ONLINE = OZINGBASEURL + "teachers/online/";

	/**
	 * 最近的教师
	 */
	public static final String URL_RECENT = OZINGBASEURL
			+ "student/teachers/recent/";
	/**
	 * 所有科目URL
	 */
	public static final String URL_SUBJECTS = OZINGBASEURL + "subjects";
	/**
	 * 科目级别URL
	 */
	public static final String URL_GRADES = OZINGBASEURL + "grades";

	/**
	 * 离线版级别
	 */
	public static final String URL_GRADES_OFFLINE = OZINGBASEURL
			+ "grades/offline";
	/**
	 * 排名接口
	 */
	public static final String URL_RANKING = OZINGBASEURL + "qa/ranking";

	/**
	 * 排队接口
	 */
	public static final String URL_QUEUE_LINE = OZINGBASEURL + "qa/queue/line";

	/**
	 * 帳戶查詢
	 */
	public static final String URL_BALANCE = OZINGBASEURL + "qa/balance";

	/**
	 * 搜索接口
	 */
	public static final String URL_SEARCHER = OZINGBASEURL + "teachers";

	/**
	 * 问答历史
	 */
	public static final String URL_HISTORY = OZINGBASEURL
			+ "student/qa/history/";

	/**
	 * 获取预订单信息的URL
	 */
	public static final String URL_BUILD_SIGN_URL = OZINGBASEURL
			+ "payment/mobile/express";
	/**
	 * Openfire登录密码
	 */
	public static final String OPENFIRE_PASSWORD = "YOUR_OPENFIRE_PASSWORD";
	/**
	 * 教师信息URL
	 */
	public static final String URL_TEACHER_STATES = OZINGBASEURL + "teacher";

	/**
	 * 教师简介URL
	 */
	public static final String URL_TEACHER_ABILITY = OZINGBASEURL
			+ "teacher/subjects";
	/**
	 * 支付接口
	 */
	public static final String URL_PAY_URL = OZINGBASEURL + "payment/mobile";

	/**
	 * 注册或更新URL
	 */
	public static final String URL_REGISTER_OR_UPDATE = USERBASEURL
			+ "dalnebex/anking/user";
	/**
	 * 建立问答关系
	 */
	public static final String URL_CHARGE = USERBASEURL + "dalnebex/user/consume";
	/**
	 * 问答执行异常检查结束编号
	 */
	public static final String URL_EXECPTION_ESC_CHECK = OZINGBASEURL
			+ "answer";
	/**
	 * 问答执行异常恢复执行
	 */
	public static final String URL_EXECPTION_ESC_RESUME = OZINGBASEURL
			+ "qa/resume";

	/**
	 * 我的老师
	 */
	public static final String URL_FAVORITE_TEACHER = OZINGBASEURL
			+ "student/teachers/favorite";
	/**
	 * 名师推荐
	 */
	public static final String URL_FAMOUS_TEACHER = OZINGBASEURL
			+ "teachers/recommendation";
	/**
	 * 密码更新URL
	 */
	public static final String URL_USER_UPDATE_PASSWORD = USERBASEURL
			+ "dalnebex/user/passwd";

	/**
	 * 版本检查URL
	 */
	public static final String URL_VERSION_CHECK = OZINGBASEURL
			+ "dalnebex/android/app-update";

	/**
	 * 重置密码URL
	 */
	public static final String URL_USER_RESET_PASSWORD = OZINGBASEURL
			+ "dalnebex/mobile/user/newpassword";
	/**
	 * 用户设置
	 */
	public static final String URL_SETTINGS = OZINGBASEURL + "settings";

	/**
	 * 用户头像更新URL
	 */
	public static final String URL_AVATAR_UPDATE = OZINGBASEURL
			+ "dalnebex/student/mobilePortrait";

	/**
	 * 图片的URL
	 */
	public static final String IMG_BASE_URL = "http://media.app-site.example/sns/";
	/**
	 * An alias rather than a separate address: portraits resolve against the same base as other
	 * images, so changing IMG_BASE_URL moves both.
	 */
	public static final String TEACHER_PORTRAIT_BASE_URL = IMG_BASE_URL;

	/**
	 * 用户更新URL
	 */
	public static final String URL_USER_UPDATE = USERBASEURL
			+ "dalnebex/mobile/user";

	/**
	 * 反馈URL
	 */
	public static final String URL_USER_FEEDBACK = OZINGBASEURL
			+ "student/feedback";

	/**
	 * 用户余额URL
	 */
	public static final String URL_USER_BLANCE = USERBASEURL
			+ "dalnebex/user/balance";

	/**
	 * 用户信息URL
	 */
	public static final String URL_USER_INFO = OZINGBASEURL + "student";

	/**
	 * 消息状态更新URL
	 */
	public static final String URL_USER_SEND_MESSAGE_FLAG = OZINGBASEURL
			+ "dalnebex/user/changeMsg";

	/**
	 * 用户所有消息
	 */
	public static final String URL_USER_ALL_MESSAGE = OZINGBASEURL
			+ "dalnebex/user/allMsg";

	/**
	 * 用户所有未读消息数
	 */
	public static final String URL_USER_ALL_UNREADMESSAGE_COUNT = OZINGBASEURL
			+ "dalnebex/user/unReadAccount";
	/**
	 * 省份查询URL
	 */
	public static final String URL_PROVINCES = OZINGBASEURL + "dalnebex/provinces";
	/**
	 * 城市查询URL
	 */
	public static final String URL_CITIES = OZINGBASEURL + "dalnebex/cities";
	/**
	 * 区县查询URL
	 */
	public static final String URL_COUNTIES = OZINGBASEURL + "dalnebex/counties";

	/**
	 * 用户消费URL
	 */
	public static final String URL_USER_CONSUME = USERBASEURL
			+ "dalnebex/user/consume";

	/**
	 * 登录URL
	 */
	public static final String URL_LOGIN_BY_PASSWORD = "https://accounts.app-backend.example/"
			+ "user/access_token";

	/**
	 * TOKEN检查链接
	 */
	public static final String URL_LOGIN_BY_TOKEN = USERBASEURL
			+ "user/access_token/validation";
	/**
	 * Each base address ends in a slash, so the path suffixes below start without one; adding a
	 * leading slash to a suffix would put a double slash into the joined address.
	 */
	public static final String URL_PRODUCT_HISTORY_LIST = USERBASEURL
			+ "dalnebex/user/product/history";
	/**
	 * The card product list is built on the service base, while the card and product histories
	 * around it use the account base; the chosen base decides which host a request reaches.
	 */
	public static final String URL_CHARGE_PRO_LIST = OZINGBASEURL
			+ "dalnebex/card/products";
	public static final String URL_CARD_HISTORY_LIST = USERBASEURL
			+ "dalnebex/user/card/history";
	public static final String URL_PACKAGE_LIST = USERBASEURL
			+ "dalnebex/user/packages";
	public static final String URL_DALNEBEX_PACKAGE = USERBASEURL
			+ "dalnebex/packages";
	public static final String URL_BALANCE_CHECK = USERBASEURL
			+ "dalnebex/user/answeronlineblance";
	/**
	 * URL_CARD_LIST is the account base followed directly by dalnebex/user/cards, the two parts
	 * joined exactly as written with nothing inserted.
	 */
	public static final String URL_CARD_LIST = USERBASEURL + "dalnebex/user/cards";
	public static final String URL_CHARGE_CARD = USERBASEURL + "dalnebex/card/redeem";
	/**
	 * The order-building address sits on the service base, even though the card redeem address
	 * just above sits on the account base.
	 */
	public static final String URL_CHARGE_ORDER_BUILD = OZINGBASEURL
			+ "dalnebex/card/payment/gateway/mobile";
	/**
	 * 年级默认值JSON数据
	 */
	public static final String DATA_GRADES_DEFAULT = "{\"data\":[" + "{"
			+ "\"name\":\"小学\"," + "\"id\":1," + "\"children\":[" + "{"
			+ "\"name\":\"一年级\"," + "\"id\":2" + "}," + "{"
			+ "\"name\":\"二年级\"," + "\"id\":3" + "}," + "{"
			+ "\"name\":\"三年级\"," + "\"id\":4" + "}," + "{"
			+ "\"name\":\"四年级\"," + "\"id\":5" + "}," + "{"
			+ "\"name\":\"五年级\"," + "\"id\":6" + "}," + "{"
			+ "\"name\":\"六年级\"," + "\"id\":7" + "}" + "]" + "}," + "{"
			+ "\"name\":\"初中\"," + "\"id\":8," + "\"children\":[" + "{"
			+ "\"name\":\"六年级\"," + "\"id\":9" + "}," + "{"
			+ "\"name\":\"七年级\"," + "\"id\":10" + "}," + "{"
			+ "\"name\":\"八年级\"," + "\"id\":11" + "}," + "{"
			+ "\"name\":\"九年级\"," + "\"id\":12" + "}" + "]" + "}," + "{"
			+ "\"name\":\"高中\"," + "\"id\":13," + "\"children\":[" + "{"
			+ "\"name\":\"高一\"," + "\"id\":14" + "}," + "{"
			+ "\"name\":\"高二\"," + "\"id\":15" + "}," + "{"
			+ "\"name\":\"高三\"," + "\"id\":16" + "}" + "]" + "}," + "{"
			+ "\"name\":\"中专技校\"," + "\"id\":17" + "}," + "{"
			+ "\"name\":\"大学\"," + "\"id\":18," + "\"children\":[" + "{"
			+ "\"name\":\"大一\"," + "\"id\":19" + "}," + "{"
			+ "\"name\":\"大二\"," + "\"id\":20" + "}," + "{"
			+ "\"name\":\"大三\"," + "\"id\":21" + "}" + "]" + "}" + "]"
			+ "}";
	/**
	 * 白板打开状态
	 */
	public static final int OPEN_WHITEBOARD_TAG_NORMAL = 0; // 空闲
	/**
	 * Whiteboard states are plain int codes running from 0 (idle) through 5 (observing); nothing
	 * ties them to a type, so any new state needs a number not already used here.
	 */
	public static final int OPEN_WHITEBOARD_TAG_WAITING = 1; // 在课堂等待
	public static final int OPEN_WHITEBOARD_TAG_ANSWER = 2; // 在课堂回答
	public static final int OPEN_WHITEBOARD_TAG_RESTOR_QUENE = 3; // 在课堂等待恢复
	public static final int OPEN_WHITEBOARD_TAG_RESTOR_ANSWER = 4; // 在课堂回答恢复
	public static final int OPEN_WHITEBOARD_TAG_OBSERVER = 5; // 在课堂观察

	// 购买套餐名称与备注
	public static final String TAOCAN_SHISHIDAYI = "实时答疑套餐";
	public static final String TAOCAN_XIANSHIDAYI = "限时答疑套餐";
	public static final String TAOCAN_YUEDUXUEBA = "月度学霸套餐";
	public static final String TAOCAN_BEIZHU_SHISHIDAYI = "200分钟实时答疑";
	public static final String TAOCAN_BEIZHU_XIANSHIDAYI = "限时答疑10次";
	/**
	 * The note is two parts joined by a carriage return and line feed, so it shows as two lines
	 * wherever line breaks are honoured.
	 */
	public static final String TAOCAN_BEIZHU_YUEDUXUEBA = "30天不限次限时答疑" + "\r\n"
			+ "有效期：购买之日起30天";
	/**
	 * The note on the next line follows the same two-part pattern, carriage return and line feed
	 * included, as the monthly package note.
	 */
	public static final String TAOCAN_QIRIXUESHEN = "7日学神套餐";
	public static final String TAOCAN_BEIZHU_QIRIXUESHEN = "7天不限次限时答疑" + "\r\n"
			+ "有效期：购买之日起7天";

}
