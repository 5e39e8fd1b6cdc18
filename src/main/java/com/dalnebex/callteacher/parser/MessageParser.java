/*
 * Builds a MessageAllBean from a JSON message list once checkError passes. The totals are copied
 * only when total is positive, then each records entry becomes a MessageBean. An empty title is
 * replaced with a fixed system-message label.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.MessageAllBean;
import com.dalnebex.callteacher.datastructure.MessageBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends BaseParser<MessageAllBean> {

	@Override
	public MessageAllBean parse(String response) throws RemoteException {
		String err = checkError(response);

		if (err != null) {
			throw new RemoteException(err);
		}

		MessageAllBean messageBeans = new MessageAllBean();
		try {
			JSONObject json = new JSONObject(response);
			int total = json.optInt("total");
			long unreadTotal = json.optLong("unreadTotal");
			// With total 0 or missing, the bean is returned before unreadTotal is set, even if
			// unreadTotal is non-zero.
			if (total <= 0) {
				return messageBeans;
			}
			messageBeans.setTotal(total);
			messageBeans.setUnreadTotal(unreadTotal);
			
			// getJSONArray throws rather than returning null when records is missing, so that case
			// ends in the catch with the totals already set.
			JSONArray array = json.getJSONArray("records");
			if (array == null || array.length() <= 0) {
				return messageBeans;
			}
			List<MessageBean> list = new ArrayList<MessageBean>();
			for (int i = 0; i < array.length(); i++) {
				MessageBean messageBean = new MessageBean();
				JSONObject ob = array.getJSONObject(i);
				String title = ob.optString("msgTitle");
				// optString never returns null, so only empty and single-space titles are
				// replaced, and other whitespace titles are kept.
				if(title!=null && !"".equals(title) && !" ".equals(title)){
					messageBean.setMsgTitle(title);
				}else{
					messageBean.setMsgTitle("系统消息");
				}
				
				messageBean.setMsgUrl(ob.optString("msgUrl"));
				messageBean.setUserName(ob.optString("username"));

				messageBean.setMsgRefId(ob.optLong("msgRefId"));
				messageBean.setMsgId(ob.optLong("msgId"));
				messageBean.setMsgType(ob.optString("msgType"));
				messageBean.setDateAdd(ob.optString("dateAdd"));
				messageBean.setIsRead(ob.optInt("isRead"));
				list.add(messageBean);
			}
			// The list is attached only after every record parses, so a bad record leaves the bean
			// without messages.
			messageBeans.setMessages(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messageBeans;
	}

}
