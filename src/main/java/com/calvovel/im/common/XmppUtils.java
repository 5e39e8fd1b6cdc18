/*
 * Wraps one Smack XMPP connection for a student client in a question-and-answer queue. connect()
 * builds the connection from GlobalConfig, opens the shared preferences and registers the packet
 * listener; login() then authenticates and announces a login presence. The listener turns incoming
 * JSON message bodies and teacher presence statuses into new student presences, broadcasts and
 * Handler messages, so both handlers should be set before packets arrive. The connection, the
 * preferences and strTeacherId are shared by the listener and the presence methods, which depend
 * on connect() having run first.
 */
package com.calvovel.im.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.message.QueueInfo;
import com.calvovel.im.common.presence.StudentStatusType;
import com.calvovel.im.common.presence.TeacherStatusType;
import com.calvovel.im.common.utils.GlobalConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Singleton XmppUtils
 *
 */
public class XmppUtils {

	private static final String TAG = "XmppUtils";

    /**
     * Built lazily by getInstance and cleared by disconnect, so the next getInstance after a
     * disconnect starts with every field empty.
     */
    private static XmppUtils me = null;

    private XMPPConnection connection;
    /**
     * Assigned only inside connect() when no connection is up; the listener and both presence
     * methods read it.
     */
    private SharedPreferences sp;

    /**
     * username and password are kept so the no-argument login() can repeat the last credentials.
     */
    private String username;
    private String password;
    private String courseId;
    /**
     * Set from the first queue entry when the student is assigned, then read by the presence
     * branches as the teacher to report.
     */
    private String strTeacherId;
	private String strTeacherName;
	private String strRoomName;
	private ArrayList<DiscoverItems.Item> listDiscoverItems;
	private MultiUserChat muc;
	private ChatManager chatManager;
	private Collection<HostedRoom> roominfos;

    private Context ctx;
    /**
     * handle receives arg1 codes 401, 206 and 200; handleUI receives 3333, 300, 1001, 1000, 1002
     * and 1003.
     */
    private Handler handle;
    private Handler handleUI;
    private String qaTxId;
    
    public Handler getHandle() {
		return handle;
	}

	public void setHandle(Handler handle) {
		this.handle = handle;
	}

	public Handler getHandleUI() {
		return handleUI;
	}

	public void setHandleUI(Handler handleUI) {
		this.handleUI = handleUI;
	}

    public void setQaTxId(String qaTxId){
    	this.qaTxId = qaTxId;
    }
    
    // Receive message from smack framework in background
    private PacketListener pktListerner = new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) {
			if(packet instanceof Message) {
				Message msg = (Message) packet;
				// A body that fails to parse is only logged, leaves mt null and is dropped.
				if(msg.getBody() != null) {
					QAMessage mt = null;
					try{
						String str = msg.getBody();
						mt = QAMessage.fromJson(str);
						Log.d(TAG, "QAMessage : body :" + str);
					}catch(Exception e){
						Log.d(TAG, "invalid message: " + e.getMessage());
					}
					if(mt != null){
						Log.d(TAG, "QAMessage : get next "+ mt.getNext());
						Log.d(TAG, "QAMessage : get Type "+ mt.getType());
						// The assignment check runs before any type check, so such a message takes
						// this branch whatever its type, and the else-if chain handles at most one
						// branch per message.
						if(mt.getNext() != null && mt.getNext().equals(StudentStatusType.qa_queue_assigned_student) ){
							setPresenceStatus(StudentStatusType.qa_queue_assigned_student);
							
							List<QueueInfo> qi = mt.getQueue();
							// Only the first QueueInfo entry is used; a null or empty queue
							// changes nothing beyond the presence already sent.
							if( qi != null &&  qi.size()>0){
								// The id is also saved under "teacherId" so the confirmed branch
								// can recover it when the field is null.
								SharedPreferences.Editor editor = sp.edit();
								strTeacherId = qi.get(0).getTeacherId().toString();
								editor.putString("teacherId", strTeacherId);
								editor.commit();
								
								int curPos = qi.get(0).getCurrentPosition();
								Log.d(TAG, "qa_queue_assigned_student ---strTeacherId = "+strTeacherId+",curPos="+curPos);
								
								// The subtraction runs before the string concatenation, so a
								// curPos of 3 gives a queueCount of "2"; a curPos of 0 or less
								// sends nothing.
								if(curPos > 0){
									Intent intent = new Intent(RECEIVER_ACTION_NAME);
									intent.putExtra("methodName", "updateQueueInfo");
									intent.putExtra("teacherId", strTeacherId);
									intent.putExtra("queueCount", curPos-1 +"");
									
									ctx.getApplicationContext().sendBroadcast(intent);
									
									android.os.Message mg = new android.os.Message();
									mg.arg1 = 3333;
									mg.obj = strTeacherId;
									handleUI.sendMessage(mg);
								}
							}
						}else
						if(mt.getType() == MessageType.queue){
							
							List<QueueInfo> qi = mt.getQueue();
							if( qi != null &&  qi.size()>0){
								// This local shadows the field, so plain queue updates never
								// change the stored teacher id.
								String strTeacherId = qi.get(0).getTeacherId().toString();
								int curPos = qi.get(0).getCurrentPosition();
								if(curPos > 0){
									Intent intent = new Intent(RECEIVER_ACTION_NAME);
									intent.putExtra("methodName", "updateQueueInfo");
									intent.putExtra("teacherId", strTeacherId);
									intent.putExtra("queueCount", curPos-1 +"");
									ctx.getApplicationContext().sendBroadcast(intent);
								}
							}
						}else
						if(mt.getType() == MessageType.beginTransaction){
							android.os.Message message = new android.os.Message();
							message.arg1 = 401;
							message.obj = (Object)mt.toJson();
							handle.sendMessage(message);
						}else
						if(mt.getType() == MessageType.fileReceived){
							android.os.Message message = new android.os.Message();
							message.arg1 = 300;
							message.obj = (Object)mt.toJson();
							handleUI.sendMessage(message);
						}else
						if(mt.getType() == MessageType.interrupted && mt.getNext()==StudentStatusType.qa_login_student){
							setPresenceStatus(StudentStatusType.qa_login_student);
							android.os.Message message = new android.os.Message();
							message.arg1 = 1001;
							message.obj = (Object)mt.toJson();
							handleUI.sendMessage(message);
						}
					}
				}
			} else if(packet instanceof Presence) {
				Presence presence = (Presence) packet;
				String strFrom = presence.getFrom();
				String strStatus = presence.getStatus();
				Log.d(TAG, "presence Status: " + strStatus + ",from :"+strFrom);
				// presences without a status text carry no QA state
				if(strStatus == null){
					return;
				}
			
				// Statuses are matched by substring, so any status containing the constant's text
				// matches, and the first matching branch wins.
				if(strStatus.indexOf(""+TeacherStatusType.qa_connected_teacher)>=0 ){
					
					// Sends the connected presence both to the server and to the session room, and
					// creates the room object used by sendInChatRoom.
					setPresenceStatusTo(StudentStatusType.qa_connected_student);
					
					Log.d(TAG, "presence strTeacherId: " + strTeacherId);
				
					android.os.Message message = new android.os.Message();
					message.arg1 = 206;
					message.obj = strTeacherId;
					handle.sendMessage(message);
					
					android.os.Message message1 = new android.os.Message();
					message1.arg1 = 1000;
					handleUI.sendMessage(message1);
				}else if(strStatus.indexOf(""+TeacherStatusType.qa_request_confirmed_teacher) >= 0){

					Log.d(TAG, "presence strTeacherId: " + strTeacherId);
					
					// Falls back to the saved id, or to "" if none was ever stored.
					if (strTeacherId == null){
						strTeacherId = sp.getString("teacherId", "");
						Log.d(TAG, "====strTeacherId==>"+strTeacherId);
					}
					
					android.os.Message message = new android.os.Message();
					message.arg1 = 200; //接收到老师的请求确认回复消息
					message.obj = strTeacherId;
					handle.sendMessage(message);
				
				} else if (strStatus.indexOf((TeacherStatusType.qa_request_rejected_teacher).toString())>=0){
					
					Log.d(TAG, "presence strTeacherId: " + strTeacherId);
					setPresenceStatus(StudentStatusType.qa_login_student);
					
					android.os.Message message = new android.os.Message();
					message.arg1 = 1002; // 老师拒绝了学生请求
					message.obj = strTeacherId;
					handleUI.sendMessage(message);
				} else if (strStatus.indexOf((TeacherStatusType.qa_quit_teacher).toString())>=0){
					
					Log.d(TAG, "presence strTeacherId: " + strTeacherId);
					setPresenceStatus(StudentStatusType.qa_login_student);
					
					android.os.Message message = new android.os.Message();
					message.arg1 = 1003; // 老师退出咨询服务
					message.obj = strTeacherId;
					handleUI.sendMessage(message);
				}
			}
		}
	};
	
	// accepts every packet for pktListerner
	private PacketFilter packetFilter = new PacketFilter() {
	
		 @Override
		 public boolean accept(Packet packet) {
			 return true;
		 }
	};

	public static final String RECEIVER_ACTION_NAME = "receiver_action_name";
	
	/**
	 * Only the first ctx is kept; later calls return the existing instance and ignore their
	 * argument.
	 */
	public static XmppUtils getInstance(Context ctx) {
		if(me == null) {
			me = new XmppUtils(ctx);
		}
		
		return me;
	}
	
	private XmppUtils(Context ctx) {
        this.ctx=ctx;
	}
	
	public XMPPConnection getXmppConnection() {
		return this.connection;
	}
	
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}
	
	public boolean isLogged() {
		return isConnected() && connection.isAuthenticated();
	}

    public synchronized boolean connect() {
		boolean ret = true;
		// When already connected, this returns true without rebuilding the connection or reopening
		// the preferences.
		if(!isConnected()) {
			String xmppHost = GlobalConfig.getServerHost();
			// The port is parsed outside the try block, so a non-numeric port propagates to the
			// caller instead of returning false.
			int xmppPort = Integer.valueOf(GlobalConfig.getServerPort());
			
			// connect to the server with configuration
			ConnectionConfiguration connConfig = new ConnectionConfiguration(xmppHost, xmppPort);
			connection = new XMPPConnection(connConfig);
			sp = ctx.getApplicationContext().getSharedPreferences("hjx_padpaint", Context.MODE_PRIVATE);
			
			try {
				// The listener is registered before connect() so that packets arriving right after
				// the connection opens are not missed.
				connection.addPacketListener(pktListerner, packetFilter);
				connection.connect();
				
				Log.d(TAG, "XMPP connected successfully");
				
			} catch (Exception e) {
				Log.d(TAG, "XMPP connection failed", e);
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * login to XMPP server
	 */
	public boolean login(String username, String password) {
		boolean bLoggin = true;
		
		// When already authenticated, this returns true and leaves the stored credentials
		// unchanged.
		if(!isLogged()) {
			try {
				this.username = username;
				this.password = password;
				this.strTeacherName = null;
				// the third param is the resource name
				connection.login(username, password, "dalnebex");
				Log.d(TAG,"Loggedn in successfully:");
				setPresenceStatus(StudentStatusType.qa_login_student);
				
			} catch (Exception e) {
				Log.d(TAG, "error:" + e.getMessage(), e);
				bLoggin = false;
			}
		}
		
		return bLoggin;
	}
	
	/**
	 * login to XMPP server
	 */
	public boolean login() {
		// Until login(String, String) has been called, both values are null.
		return login(this.username, this.password);
	}
	
	public void addPacketListener() {
		connection.addPacketListener(pktListerner, packetFilter);
	}
	
	public void removePacketListener() {
		connection.removePacketListener(pktListerner);
	}
	
	/**
	 * set and send presence msg to server
	 */
	public void setPresenceStatus(StudentStatusType sst) {
		try {
			Presence p = new Presence(Presence.Type.available);
			String strAnswerId = sp.getString("answerId", "");
			// The status is built as answerId#status#full JID, e.g.
			// "a1#qa_login_student#s@host/res" for answerId "a1"; a missing answerId leaves the
			// first part empty.
			p.setStatus(strAnswerId + "#" + sst + "#" + connection.getUser());
			Log.d(TAG, "setPresenceStatus is: " + p.getStatus());
			connection.sendPacket(p);
		} catch (Throwable e) {
			Log.e(TAG, "set presence error", e);
		}
	}
	
	
	public void setPresenceStatusTo(StudentStatusType sst) {
		try {
			Presence p = new Presence(Presence.Type.available);
			String strAnswerId = sp.getString("answerId", "");
			p.setStatus(strAnswerId + "#" + sst + "#" + connection.getUser());
			// The room JID is "room-<sessionId>-<subjectID>@" plus the room server name, with ""
			// for any missing preference.
			strRoomName = "room-" + sp.getString("sessionId", "") + "-" + sp.getString("subjectID", "");
			connection.sendPacket(p);
			// A second presence with the same status is addressed to the room JID, while the first
			// one p goes out without a recipient.
			Presence p1 = new Presence(Presence.Type.available);
			p1.setStatus(strAnswerId + "#" + sst + "#" + connection.getUser());
			String strsetTo = strRoomName + "@" + GlobalConfig.getRoomServerName(); 
			muc = new MultiUserChat(connection, strsetTo);
			Log.d(TAG, "setPresenceStatus is: " + p.getStatus() + ","+strsetTo);
			p1.setTo(strsetTo);
			connection.sendPacket(p1);
		} catch (Throwable e) {
			Log.e(TAG, "set presence error", e);
		}
	}
	
	public String getQaTxId(){
		// Returns "" when no id has been set, so callers never receive null.
		return qaTxId != null ? qaTxId : "";
	}
	
	/**
	 * Chat room creation is not supported.
	 * 
	 * @return always false
	 */
	public boolean createChartRoom(String server, String roomName, User student) {
		return false;
	}
	
	public void sendInChatRoom(String str){
		try{
			// muc stays null until setPresenceStatusTo has run; the resulting exception is caught
			// and only logged.
			muc.sendMessage(str);
		}catch(Exception e){
			Log.d(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * The listener and the handlers are not cleared here, but the instance itself is dropped, so
	 * callers must set the handlers again on the new instance.
	 */
	public void disconnect() {
		if(connection != null) {
			connection.disconnect();
		}
		
		me = null;
		
		Log.d(TAG, "xmpp server disconnected");
	}
}
