/*
 * Holds a teacher's presence state, with an accessor for each field. Its static helper maps a
 * heartbeat presence string plus a queue length to one of the numeric status codes 1 to 3.
 */
package com.dalnebex.answeronline.android.vo;

import com.calvovel.im.common.presence.TeacherStatusType;

import java.util.List;

public class TeacherState {

	public static final int	WAIT	= 1;
	public static final int	IDLE	= 2;
	public static final int	OFFLINE	= 3;
	public static final int	VACATION	= 4;
	//老师状态状态:1:待命 2:忙碌 3:离线 4:假期（分别取首字母对应计算）
	private String nextWorkTime; //离线3 的参数（下次上班时间）
	private int balance; //离线3 的参数（离下次上班时间）
	private int isAnswerTime; //离线3 的参数（是否在回答时间段，只用作判断是否显示下次上班时间）
	private String statusName; //排队状态:1:待命 2:忙碌 3:离线 4:假期（分别取首字母对应计算）
	private int status;
	private int waitNum; //等待（忙碌）人数
	private int abilitysNumber;//老师具有的能力总数
	private List<TeacherAbility> teacherAbilitys;//老师具有的能力
	
	public int getAbilitysNumber() {
		return abilitysNumber;
	}
	public void setAbilitysNumber(int abilitysNumber) {
		this.abilitysNumber = abilitysNumber;
	}
	public List<TeacherAbility> getTeacherAbilitys() {
		return teacherAbilitys;
	}
	public void setTeacherAbilitys(List<TeacherAbility> teacherAbilitys) {
		this.teacherAbilitys = teacherAbilitys;
	}
	public int getIsAnswerTime() {
		return isAnswerTime;
	}
	public void setIsAnswerTime(int isAnswerTime) {
		this.isAnswerTime = isAnswerTime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public int getWaitNum() {
		return waitNum;
	}
	public void setWaitNum(int waitNum) {
		this.waitNum = waitNum;
	}
	public int getBalance() {
		return balance;
	}
	public void setBalance(int balance) {
		this.balance = balance;
	}
	public String getNextWorkTime() {
		return nextWorkTime;
	}
	public void setNextWorkTime(String nextWorkTime) {
		this.nextWorkTime = nextWorkTime;
	}
	/**
	 * Checked case by case: null or the offline string gives OFFLINE (3). The free or login string
	 * with a count of 0 or less gives IDLE (2). Anything else stays WAIT (1), including those two
	 * strings with a count above 0. For example, (free, -1) gives 2, (free, 4) gives 1 and (null,
	 * 0) gives 3. VACATION is never returned here.
	 */
	public static final int getStatusCode(String answerStatus, int teacherAnswerQueueCount) {
//		1:待命 2:忙碌 3:离线 4:假期（分别取首字母对应计算）
		int statusCode = WAIT;
		//心跳设置的状态，为空时视为离线
		if(answerStatus != null && !answerStatus.equals(TeacherStatusType.qa_offline_teacher.toString())){
			// Matching uses the toString form of the TeacherStatusType constants, so renaming
			// those constants or changing their toString changes this mapping.
			if ( ( (answerStatus != null && answerStatus.equals(TeacherStatusType.qa_free_teacher.toString()) )
					|| answerStatus.equals(TeacherStatusType.qa_login_teacher.toString()) )
					&& teacherAnswerQueueCount <= 0) {
				//队列数 -1? -1:等等操作失败; 0:空闲 >0:队列中
				//-1也当成空闲状态(待命)
				statusCode = IDLE;
			}
		}else {
			statusCode = OFFLINE;
		}
		return statusCode;
	}
}
