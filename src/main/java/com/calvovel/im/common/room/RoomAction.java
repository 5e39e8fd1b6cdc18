/*
 * Saves and restores a tutoring room locally, and joins, inspects or destroys its server-side
 * multi-user chat. Local state lives in two files under ConstantsChild.ROOM_FILE_PATH, named from
 * the student's user id and the course id: a room file holding student and course JSON joined by
 * '#', and a command file of Command JSON pieces, each ending in '#'. saveLocalRoom appends
 * unsaved commands, and loadLocalRoom replays them through Command.execute with drawType 1 so that
 * shapes are rebuilt in order.
 */
package com.calvovel.im.common.room;

import android.content.Context;
import android.util.Log;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.Course;
import com.calvovel.im.common.IMConnection;
import com.calvovel.im.common.Student;
import com.calvovel.im.common.User;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class RoomAction {
	
	/**
	 * tag 0 wipes the stored commands, tag 3 or 4 replays them, and any other tag keeps the
	 * default board with no commands; failures are printed, and the room is still returned with
	 * its student, course and command list set.
	 */
	public static TutorRoom loadLocalRoom(Student student, Course course, final Context context, final int tag){

		TutorRoom room=new TutorRoom();
		
		Gson gson=new Gson();
		
		Vector<Command> list=new Vector<Command>();
				
		String roomFileName="room-"+student.getUserId()+"-"+course.getCourseId()+".txt";
		String commandFileName="command-"+student.getUserId()+"-"+course.getCourseId()+".txt";
		
		File roomFile=new File(ConstantsChild.ROOM_FILE_PATH+roomFileName);
		File commandFile=new File(ConstantsChild.ROOM_FILE_PATH+commandFileName);
		
		FileInputStream in=null;
		String res="";
		try{
			// 读学生和课程信息
			if(roomFile.exists()){
					in=new FileInputStream(roomFile);
					int length=in.available();
					byte [] buffer=new byte[length];
					in.read(buffer);
					res=EncodingUtils.getString(buffer, "UTF-8");
					// When the room file exists, the stored student and course replace the
					// arguments, so the file wins over the caller's objects.
					String[] roomStr=res.split("#");
					student=gson.fromJson(roomStr[0], Student.class);
					course=gson.fromJson(roomStr[1], Course.class);
					in.close();	
			}
			
			// 读命令
			if(commandFile.exists()){
				
				List<DrawBoard> drawBoards = new ArrayList<DrawBoard>();
				DrawBoard d = new DrawBoard(context, 0);
								
				d.setBoardId("default"); // the first page's id (the board's init), named by the saved commands
				d.setCreateTime(new Date(0)); // the first page: before the saved pages, which go by creation time
				drawBoards.add(d);
				// The default board is installed before any replay, so that commands addressing
				// 'default' can find it.
				room.setDrawBoards(drawBoards);	
				
				if(tag==0){// 清空命令
					commandFile.delete();
					// createFile replaces the default board with a fresh one and sets an empty
					// voice.
					createFile(context, room);
				}
				
				else if(tag==3||tag==4){// 恢复命令
					in = new FileInputStream(commandFile);
					int length = in.available();
					byte[] b = new byte[length];
					in.read(b);
					res = EncodingUtils.getString(b, "UTF-8");
					// Pieces are split on '#', the separator saveLocalRoom writes after each
					// command; replayed commands go into the list and keep their stored saved
					// flag.
					String[] cmds = res.split("#");
					for (int i = 0; i < cmds.length; i++) {
						Command cmd = Command.fromJSON(cmds[i]);
						if(cmd != null){
							room = Command.execute(room, cmd, context, 1);
							list.add(cmd);
						}	
					}
					in.close();
				}
				
			}	
			else{
				// With no command file, the room starts with one fresh board and an empty voice.
				createFile(context, room);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(in!=null){
				try{
					in.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		room.setStudent(student);
		room.setCourse(course);
		room.setCommands(list);

		return room;
	}
	
	/**
	 * Resets the room to a single new board and an empty AskVoice.
	 */
	public static void createFile(Context context, TutorRoom room){
		List<DrawBoard> drawBoards = new ArrayList<DrawBoard>();
		DrawBoard d = new DrawBoard(context, 0);
		drawBoards.add(d);
		AskVoice voice = new AskVoice();
		room.setDrawBoards(drawBoards);
		room.setVoice(voice);
	}
	
	public static void saveLocalRoom(TutorRoom room){

		FileUtils.creatSDDir("drtv-tutor-online/rooms/");
		
		Gson gson=new Gson();
		
		// The room's student and course must be set, since both ids form the file names.
		String roomCommandFileName="command-"+room.getStudent().getUserId()+"-"+room.getCourse().getCourseId()+".txt";
		String roomFileName="room-"+room.getStudent().getUserId()+"-"+room.getCourse().getCourseId()+".txt";
		
		File roomFile = new File(ConstantsChild.ROOM_FILE_PATH+roomFileName);
		
		// The room file is written only once, so later saves keep the first student and course
		// stored.
		if(!roomFile.exists()){
			String roomInfo=gson.toJson(room.getStudent())+"#";
			roomInfo+=gson.toJson(room.getCourse());
			
			try {
				FileOutputStream out=new FileOutputStream(roomFile);
				if(out!=null){
					try{
						out.write(roomInfo.getBytes());
					}finally{
						out.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		File commandFile=new File(ConstantsChild.ROOM_FILE_PATH+roomCommandFileName);
		
		try{
			// The file is opened in append mode: each save adds only the commands not yet marked
			// saved, so earlier ones are not repeated.
			FileOutputStream out=new FileOutputStream(commandFile,true);
			try{
			if(out!=null){
				Vector<Command> list = room.getCommands();
				for (int i = 0; i < list.size(); i++) {
					Command cmd = room.getCommands().get(i);
					if(!cmd.isSaved()){
						// Marked before serialization, so the stored JSON says saved; unmarked if
						// the write fails, so the next save writes it again.
						cmd.setSaved(true);
						String cmdStr = Command.toJSON(cmd)+"#";
						try{
						out.write(cmdStr.getBytes());	
						}catch(IOException e){
							cmd.setSaved(false);
							throw e;
						}
					}
				}
			}
			}finally{
			out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A null date joins with the default history; otherwise history since that date is requested,
	 * waiting up to Smack's packet reply timeout. The listener is added even if joining fails, and
	 * it must be a PacketListener or the cast throws.
	 */
	public static void loadServerRoom(MultiUserChat muc, Object listener, User user, Date date){
		try {
			if(date==null){
				muc.join(user.getUserName());
			}	else{
				DiscussionHistory his = new DiscussionHistory();
				his.setSince(date);
				muc.join(user.getUserName(), "",
						his, SmackConfiguration.getPacketReplyTimeout());
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch(Exception ee){
			ee.printStackTrace();
		}
		
		muc.addMessageListener((PacketListener) listener);
	}
	
	public static void leaveRoom(MultiUserChat muc,String strJid){
		try {
			Log.e("==muc destroy 2==>", "zou dao zhe li le ");
			// Destroys the room for every occupant, giving a reason and strJid as the alternate
			// room address.
			muc.destroy("我要关闭答疑室了...", strJid);
			Log.e("==muc destroy 3==>", "zou dao zhe li le ");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			Log.e("==muc destroy 5==>", ">>>>>>>>>>");
		}
	}
	
	public static RoomInfo getRoomInfo(IMConnection connection, Student student,Course course){
		RoomInfo info=null;
		try {
			// Returns null if the lookup fails; the room address follows the same room-user-course
			// pattern as the local files.
			info=MultiUserChat.getRoomInfo(connection.getConnection(), "room-"+student.getUserId()+"-"+course.getCourseId()+"@"+GlobalConfig.getRoomServerName());
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch(Exception ee){
			ee.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Builds a blank room with one board and an empty command list; student, course and voice are
	 * not set here.
	 */
	public static TutorRoom captureRoom(Context context){
		TutorRoom room=new TutorRoom();
		Vector<Command> list=new Vector<Command>();
		List<DrawBoard> drawBoards = new ArrayList<DrawBoard>();
		DrawBoard d = new DrawBoard(context, 0);
		drawBoards.add(d);
		room.setDrawBoards(drawBoards);
		room.setCommands(list);
		return room;
	}
}
