/*
 * Turns status names back into student or teacher state constants, and splits combined
 * 'txId#status#roomId' strings; both methods are stateless.
 */
package com.calvovel.im.common.presence;

public class QAStatusTypeHelper 
{
	public static QAStatusType getType(String typeString, QAStatusTypeIdentityType ... identityTypes)	
	{
		QAStatusType type = null; 
		// With no side given, student names are tried first by scanning the constants, so an
		// unknown name falls through to TeacherStatusType.valueOf, which throws
		// IllegalArgumentException.
		if (identityTypes == null || identityTypes.length == 0) {
			for (StudentStatusType s : StudentStatusType.values() )
				if (s.toString().equals(typeString))
					type = StudentStatusType.valueOf(typeString);
			
			if (type == null)
				type = TeacherStatusType.valueOf(typeString);
		}
		else {
			// Only the first side argument counts; any side other than student is treated as
			// teacher.
			if (identityTypes[0] == QAStatusTypeIdentityType.student)
				type = StudentStatusType.valueOf(typeString);
			else
				type = TeacherStatusType.valueOf(typeString);
		}
		return type;
	}
	
	/**
	 * Splits "txId#status#roomId" into txId, status and roomId, in that order.
	 */
	public static String[] parse(String status)	{
		if (status == null || status.length() < 3) {
			throw new IllegalArgumentException("error input:" + status);
		}
		
		String[] result = new String[3];
		int indexFirst = status.indexOf('#');
		if (indexFirst < 0) {
			throw new IllegalArgumentException("error input:" + status);
		}
		
		String txId = status.substring(0, indexFirst);
		String temp = status.substring(indexFirst + 1);
		int indexSecond = temp.indexOf('#');
		if (indexSecond < 0) {
			throw new IllegalArgumentException("error input:" + status);
		}
		
		String sta = temp.substring(0, indexSecond);
		// The room part keeps any further '#': 't1#qa_login_student#r9#x' yields 't1',
		// 'qa_login_student' and 'r9#x'.
		String roomId = temp.substring(indexSecond + 1);
		
		result[0] = txId;
		result[1] = sta;
		result[2] = roomId;
		
		return result;		
	}
}
