/*
 * Lists the kinds of message exchanged in the question-and-answer chat, each with a numeric code.
 */
package com.calvovel.im.common.message;

public enum MessageType {

	interrupted(101),//	学生端主动终端连接
	recoverVoice(213),//	老师端主动恢复连接
	requestVoice(400),//	老师端主动发起连接
	beginTransaction(401),//学生端回复老师端主动发起连接
	requestTransaction(403),//	计费拨打后，交易开始。
	requestChargingTransaction(404),
	thirdPartyRequestVoice(601), //	老师端发送询问通道的消息到学生端
	
	recoverTransaction(800),
	presence(801),//获取老师的状态,获取QA服务状态,但是不返回个人状态
	message(802),//聊天记录消息
	queue(803),//获取个人状态，不返回QA服务队列信息
	file(804), //在线答疑内文件上传
	boardTime(805),//交予黑板请求
	fileReceived(806),//返回文件上传成功标示
	
	disableBoard(203),//让白板失效
	enableBoard(204),//让白板生效
	teacherQuitSystem(807),//老师主动退出
	synchronizeN707Screen(207);
	

	public int getCode() {
		return code;
	}

	private int code;

	private MessageType(int code) {
		this.code = code;
	}

	/**
	 * Scans all constants for a matching code and returns null when none matches; all codes are
	 * distinct, so at most one constant fits.
	 */
	public static MessageType getMessageType(int code) {
		MessageType result = null;
		for (MessageType m : MessageType.values()) {
			if (m.getCode() == code) {
				result = m;
				break;
			}
		}
		return result;
	}
}
