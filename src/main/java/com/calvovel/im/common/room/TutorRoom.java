/*
 * Holds the state of one tutoring room: its ordered draw boards, the student, the course, the XMPP
 * multi-user-chat room info, a command vector, the current board index and a lock flag, plus a
 * ReentrantLock that callers take through getRoomLock. addDrawBoard keeps the boards sorted by
 * creation time and rewrites each board's stored index to its list position. setCurrentBoard later
 * reads that stored index back as the current index. Lookup and deletion by board match on board
 * id, and removals leave the stored indexes as the last add set them.
 */
package com.calvovel.im.common.room;

import com.calvovel.im.common.Course;
import com.calvovel.im.common.Student;
import com.calvovel.im.common.draw.DrawBoard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smackx.muc.RoomInfo;

public class TutorRoom {
	private List<DrawBoard> drawBoards = new ArrayList<DrawBoard>();
	private AskVoice voice;
	private Student student;
	private Course course;
	private RoomInfo roomInfo; //房间信息
	private Vector<Command> commands = new Vector<Command>();
	private int currentBoardIndex; //当前绘图板
	/**
	 * Starts at -1 until setLockFlag stores another value.
	 */
	private int lockFlag = -1;
	private Lock threadLock = new ReentrantLock(); //房间的锁
	
	public DrawBoard showDrawBoard(int pageIndex){
		DrawBoard mdDrawBoard = drawBoards.get(pageIndex);
		return mdDrawBoard;
	}
	
	public synchronized void addDrawBoard(DrawBoard drawBoard){
		//计算绘图板的顺序：插在第一个不早于它创建的白板之前
		int insertIndex = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		// Counts the leading boards created strictly earlier than the new one. With boards created
		// at times 1 and 3 and a new board at time 2, the loop stops at the second board and gives
		// index 1. Because the loop stops at the first board that is not earlier, the count is a
		// sorted position only if the list is already in creation order.
		for(int i=0;i<drawBoards.size() && drawBoards.get(i).getCreateTime().before(drawBoard.getCreateTime());i++){
			insertIndex = insertIndex+1;
		}
		//对绘图板的顺序进行重新调整
		drawBoard.setBoardIndex(insertIndex);
		drawBoards.add(insertIndex, drawBoard);
		// Every board after the insert point shifts by one, so all stored indexes are rewritten to
		// match their list positions.
		for(int i=0;i<drawBoards.size();i++){
			DrawBoard savedBoard2 = drawBoards.get(i);
			savedBoard2.setBoardIndex(i);
		}
	}
	
	public void deleteDrawBoard(int pageIndex){
		drawBoards.remove(pageIndex);
	}
	public void setAskVoice(){
	}
	
	public List<DrawBoard> getDrawBoards() {
		return drawBoards;
	}
	public void setDrawBoards(List<DrawBoard> drawBoards) {
		this.drawBoards = drawBoards;
	}
	public AskVoice getVoice() {
		return voice;
	}
	
	public void setVoice(AskVoice voice) {
		this.voice = voice;
	}
	public Student getStudent() {
		return student;
	}
	public void setStudent(Student student) {
		this.student = student;
	}
	public Course getCourse() {
		return course;
	}
	public void setCourse(Course course) {
		this.course = course;
	}
	public RoomInfo getRoomInfo() {
		return roomInfo;
	}
	public void setRoomInfo(RoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}
	public void setCommands(Vector<Command> commands) {
		this.commands = commands;
	}
	public Vector<Command> getCommands() {
		return commands;
	}
	/**
	 * 设置房间当前的白板索引
	 * @param boardIndex
	 */
	public void setCurrentBoardIndex(int boardIndex){
		this.currentBoardIndex = boardIndex;
	}
	
	/**
	 * 设置画布的锁标志
	 * @param lockFlag
	 * @return: void
	 */
	public void setLockFlag(int lockFlag) {
		this.lockFlag = lockFlag;
	}
	public int getLockFlag() {
		return lockFlag;
	}

	/**
	 * 获取房间当前的白板索引
	 * @return
	 */
	public int getCurrentBoardIndex() {
		return currentBoardIndex; 
	}
	
	public Lock getRoomLock(){
		return threadLock;
	}
	/**
	 * Returns null when no board has that id. Ids are compared with equals on the stored board, so
	 * each board needs a non-null id.
	 */
	public DrawBoard findBoard(String boardId){
		for(int i=0;i<drawBoards.size();i++){
			DrawBoard board = drawBoards.get(i);
			if(board.getBoardId().equals(boardId)){
				return board;
			}
		}
		return null;
	}
	//清除所有白板的缓存
	public void clearAllBoard(){
		for(int i=0;i<this.drawBoards.size();i++){
			DrawBoard currentDrawBoard = this.drawBoards.get(i);
			currentDrawBoard.recycleBitmap();
			currentDrawBoard.setBackImage(null);
			currentDrawBoard.graphicsList.Clear();
		}
	}
	//根据白板id,重置当前有效白板
	public void setCurrentBoard(DrawBoard db){
		// The board must be in this room by id; otherwise findBoard returns null and the next line
		// throws. The index comes from the board stored here, not from the one passed in.
		DrawBoard curBoard = this.findBoard(db.getBoardId());
		this.currentBoardIndex = curBoard.getBoardIndex();
	}
	
	public void deleteDrawBoard(DrawBoard db){
		int index = -1;
		for(int i=0;i<drawBoards.size();i++){
			DrawBoard savedBoard = drawBoards.get(i);
			if(savedBoard.getBoardId().equals(db.getBoardId())){
				index=i;
				break;
			}
		}
		if(index>-1){
			drawBoards.remove(index);
		}
	}
	
	/**
	 * 回收图片资源
	 * @return: void
	 */
	public void recycleBitmap(){
		// Only bitmaps are released here; back images and graphics stay, unlike in clearAllBoard.
		if(drawBoards==null)return ;
		if(drawBoards.size()<=0)return;
		for(int i=0;i<drawBoards.size();i++){
			DrawBoard db = drawBoards.get(i);
			db.recycleBitmap();
		}
	}
}
