/*
 * Shows message records in a list and handles taps on them. getView fills the title and date,
 * hides the time label for SYSTEM and PROMOTION messages, and colours the title by the read flag.
 * onItemClick reports an unread message as read through a POST request, then opens a detail screen
 * chosen by message type. The list may be null, and then no rows are shown; setMessageBeans swaps
 * the list and redraws.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.AnswerDelayDetailActivity;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.android.phone.MessageDetailsActivity;
import com.dalnebex.callteacher.datastructure.MessageBean;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.MessageSendParser;
import com.dalnebex.callteacher.widget.MessageRemindView;

import java.util.List;

public class MessageListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater myInflater;
	private Context context;

	private List<MessageBean> messageBeans;
	/**
	 * Reassigned on every getView call, so it refers only to the row bound most recently.
	 */
	private TitleHolderView holder;

	/**
	 * Replaced by a new badge on each changeReadStatus call.
	 */
	private MessageRemindView messageUnread;

	public MessageListAdapter(Context context, List<MessageBean> messageBeans) {
		this.context = context;
		this.messageBeans = messageBeans;
		myInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return messageBeans != null ? messageBeans.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return messageBeans != null ? messageBeans.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			holder = new TitleHolderView();
			convertView = myInflater.inflate(R.layout.fragment_message_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.timetitle = (TextView) convertView.findViewById(R.id.time_title);

			convertView.setTag(holder);
		} else {
			holder = (TitleHolderView) convertView.getTag();
		}
		if (messageBeans != null && messageBeans.size() > 0) {
			MessageBean bean = messageBeans.get(position);
			String type = bean.getMsgType();
			// The literal is compared first, so a null type counts as neither SYSTEM nor PROMOTION
			// and the time label is shown.
			if ("SYSTEM".equals(type) || "PROMOTION".equals(type)) {
				holder.timetitle.setVisibility(View.GONE);
			} else {
				holder.timetitle.setVisibility(View.VISIBLE);
			}
			holder.title.setText(bean.getMsgTitle());

			holder.time.setText(bean.getDateAdd());

			// Only 0 means unread and gets Black; any other flag value renders in textGray.
			if (bean.getIsRead() == 0) {
				holder.title.setTextColor(context.getResources().getColor(R.color.Black));
			} else {
				holder.title.setTextColor(context.getResources().getColor(R.color.textGray));
			}
		}
		return convertView;
	}

	/**
	 * Attaches a new MessageRemindView badge to the given view. Flags 0 and 1 each set a literal
	 * label and their own background. Any other value keeps the badge's defaults, but the badge is
	 * still sized 10, given position code 4 and shown.
	 */
	private void changeReadStatus(final int readOrNot, View view) {
		messageUnread = new MessageRemindView(context, view);
		switch (readOrNot) {
		case 0:
			messageUnread.setText("未读");
			messageUnread.setBackgroundResource(R.drawable.message_countsmallsecond);
			break;
		case 1:
			messageUnread.setText("已读");
			messageUnread.setBackgroundResource(R.drawable.message_countsmallsecond2_read);
			break;
		}
		messageUnread.setTextSize(10);
		messageUnread.setBadgePosition(4);
		messageUnread.show();
	}

	/**
	 * getView fills only title, time and timetitle.
	 */
	class TitleHolderView {
		LinearLayout unreadLayout;
		TextView title, time;
		TextView timetitle;
		int position;
	}

	public void setMessageBeans(List<MessageBean> messageBeans) {
		this.messageBeans = messageBeans;
		notifyDataSetChanged();
	}

	/**
	 * arg2 indexes messageBeans directly, so it must equal the list position; header rows in the
	 * list view would shift it.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (messageBeans != null && messageBeans.size() > 0) {
			MessageBean bean = messageBeans.get(arg2);
			String type = bean.getMsgType();

			// The request is sent and navigation goes on without waiting. bean's read flag is left
			// as it is, so the row keeps its Black title until setMessageBeans supplies new data.
			if (bean.getIsRead() == 0) {// 未读状态进行已读跳转
				readMessageRequest(String.valueOf(bean.getMsgId()));
			}

			// SYSTEM and PROMOTION open MessageDetailsActivity with the URL under "url" and the
			// title under "type". LIMITANSWER opens AnswerDelayDetailActivity with the reference
			// id as a string. Any other type only triggers the read request. Starting an activity
			// this way needs an Activity context, or a new-task flag.
			if ("SYSTEM".equals(type) || "PROMOTION".equals(type)) {
				Intent intent = new Intent();
				intent.putExtra("url", bean.getMsgUrl());
				intent.putExtra("type", bean.getMsgTitle());
				intent.setClass(context, MessageDetailsActivity.class);
				context.startActivity(intent);
			} else if ("LIMITANSWER".equals(type)) {
				Intent intent = new Intent(context, AnswerDelayDetailActivity.class);
				intent.putExtra("QUESTIONID", String.valueOf(bean.getMsgRefId()));
				context.startActivity(intent);
			}
		}
	}

	private void readMessageRequest(String id) {
		RequestParameter rq = RequestParameter.build("https://api.example/app/user/changeMsg");
		// The stored token is split on spaces, and the second part is sent. A stored value with no
		// space, or the "" default, sends no request.
		String[] tokenParts = context.getApplicationContext().getSharedPreferences("userInform", Context.MODE_PRIVATE)
				.getString("access_token", "").split(" ");
		if (tokenParts.length < 2) {
			return;
		}
		// The request carries the token part and the message id as its two parameters.
		rq.put("access_token", tokenParts[1]);

		rq.put("id", id);
		// The callbacks only print to standard output. cOnParser runs the raw response through
		// MessageSendParser, and cOnFinished prints that result.
		NetCenter.getInstance().post(rq, new CompressAsyncHttpResponseHandler<String>(context) {

			@Override
			protected void cOnCompleted(RequestParameter request) {
			}

			@Override
			protected void cOnFinished(RequestParameter request, String t) {
				System.out.println("===send cOnFinished===" + t);
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception e) {
				System.out.println("===send cOnFailed===" + e);
			}

			@Override
			protected String cOnParser(String content) throws Exception {
				String b = new MessageSendParser().parse(content);
				return b;
			}
		});
	}
}
