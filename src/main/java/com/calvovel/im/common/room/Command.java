/*
 * A single whiteboard or voice edit, serialized with Gson, that execute replays against a
 * TutorRoom. Type 0 acts on a whole board (object type 0) or on the room's voice (object type 1);
 * type 1 acts on one board, either its background image (object type 0) or a shape whose class
 * ShapeFactory picks from the object type. The four-argument execute handles fewer cases; the
 * drawType variant also adds boards, clears them, and inserts or replaces shapes, and it is the
 * one RoomAction uses when replaying saved commands.
 */
package com.calvovel.im.common.room;

import android.content.Context;
import android.util.Log;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.draw.ShapeFactory;
import com.google.gson.Gson;

public class Command 
{
	private long id;
	private short type;	  // 命令类型，0-某一画板命令，1-某一形状命令
	private short operType;  // 执行类型，0-添加，1-修改，2-删除
	private String operTime;  // 执行时间
	private int objectIndex;  // 修改对象的索引
	private int objectType;   // 创建对象的类型
	
	private String boardId;
	private String objectJSON;  // 对象转成JSON后的字符串格式
	
	/**
	 * Whether saveLocalRoom has already appended this command to the command file.
	 */
	private boolean saved;

	public static TutorRoom execute(final TutorRoom room, Command command, Context ct) {
		if (command.getType() == 0)
		{
			if (command.getObjectType() == 0) {
				DrawBoard db = new DrawBoard(ct);
				// A missing or empty payload leaves the freshly constructed board, whose id is
				// then used for the lookup.
				if (command.objectJSON != null && !command.objectJSON.isEmpty()) {
					db = db.fromJSON(command.objectJSON);
				}
				// Adding a board has no effect in this variant; only the drawType variant adds it.
				if (command.getOperType() == ConstantsChild.OPERTYPE_ADD)
				{					
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_MODI){
					
					// The parsed board becomes current but keeps the stored board's background
					// picture, rebuilt from its path; an unknown id leaves the room as it was.
					DrawBoard dbd = room.findBoard(db.getBoardId());
					if (dbd == null) {
						return room;
					}
					BackImage img = new BackImage(dbd.getBackImage().getPicPath());					
					db.setBackImage(img);
					room.setCurrentBoard(db);
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_DEL){
					room.deleteDrawBoard(db);
				}
			}
			else if (command.getObjectType() == 1){//音频			
				if (command.getOperType() == ConstantsChild.OPERTYPE_ADD)
				{
					// ADD and MODI both replace the room's voice with the parsed one, while DEL
					// clears it.
					AskVoice voice = AskVoice.fromJSON(command.getObjectJSON());
					room.setVoice(voice);
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_MODI){
					AskVoice voice = AskVoice.fromJSON(command.getObjectJSON());
					room.setVoice(voice);
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_DEL){
					room.setVoice(null);
				}
			}
		}
		else if (command.getType() == 1) {
			
			DrawBoard drawBoard = room.findBoard(command.getBoardId());
			// The shared MySet.boardId is set before the lookup, so it changes even when the board
			// is unknown.
			MySet.boardId = command.getBoardId();
			if (drawBoard == null) {
				return room;
			}
			if (command.getObjectType() == 0){//背景图片
				// the picture loaded from the path the JSON names (fromJSON reads the path alone)
				drawBoard.setBackImage(new BackImage(((BackImage)new BackImage().fromJSON(command.getObjectJSON(),MySet.capturePath)).getPicPath()));
				Log.e("===drawBoard===>", command.getBoardId());
			}
			else {
				Shape sp = ShapeFactory.shapeFactory(command.getObjectType());
				Shape shape = null;
				shape = (Shape)sp.fromJSON(command.getObjectJSON());			
				// Only operType 2 has an effect: the shape at objectIndex in the board's draw list
				// is marked invalid rather than removed, so later shapes keep their indices.
				if(command.getOperType() == 2){
					((Shape)drawBoard.graphicsList.getDrawList().get(command.getObjectIndex())).setValid(false);
				}
			}
		}
		return room;
	}
	
	
	/**
	 * @param drawType 1 时添加的形状会插入画板
	 */
	public static TutorRoom execute(final TutorRoom room, Command command, Context ct, int drawType) {
		if(command==null){
			
			return room;
		}
		if (command.getType() == 0)
		{
			if (command.getObjectType() == 0) {
				DrawBoard db = new DrawBoard(ct);
				if (command.objectJSON != null && !command.objectJSON.isEmpty()) {
					db = db.fromJSON(command.objectJSON);
				}
				if (command.getOperType() == ConstantsChild.OPERTYPE_ADD)
				{		
					room.recycleBitmap();
					room.addDrawBoard(db);
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_MODI){
					
					DrawBoard dbd = room.findBoard(db.getBoardId());
					if(dbd!=null){
						BackImage img = new BackImage(dbd.getBackImage().getPicPath());					
						db.setBackImage(img);
						room.setCurrentBoard(db);
					}
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_DEL){
						room.deleteDrawBoard(db);					
				}
				else if(command.getOperType() == ConstantsChild.OPERTYPE_CLEAR){
					// Clearing works on the stored board object, recycling its bitmap, removing
					// its background and emptying its graphics list, while the parsed board
					// becomes current.
					DrawBoard dbd = room.findBoard(db.getBoardId());
					if(dbd!=null)
					{
						dbd.recycleBitmap();				
						dbd.setBackImage(null);
						room.setCurrentBoard(db);
						dbd.graphicsList.Clear();
					}
					
				}
			}
			else if (command.getObjectType() == 1){//音频	
				
				
				if (command.getOperType() == ConstantsChild.OPERTYPE_ADD)
				{
					AskVoice voice = AskVoice.fromJSON(command.getObjectJSON());
					room.setVoice(voice);
					
					
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_MODI){
					AskVoice voice = AskVoice.fromJSON(command.getObjectJSON());
					room.setVoice(voice);
					
					
				}
				else if (command.getOperType() == ConstantsChild.OPERTYPE_DEL){
					room.setVoice(null);
				}
			}
		}
		else if (command.getType() == 1) {
			
			DrawBoard drawBoard = room.findBoard(command.getBoardId());
			
			if(drawBoard!=null){
				if (command.getObjectType() == 0){//背景图片
					Log.e("dddd>", MySet.boardId+"..."+command.getBoardId());
					// Only the picture path is kept from the parsed image; a new BackImage is
					// built from it after the board's old bitmap is recycled.
					BackImage img = (BackImage)new BackImage().fromJSON(command.getObjectJSON(),MySet.capturePath);
					String imgPic  = img.getPicPath();
					BackImage backImage = new BackImage(imgPic);
					drawBoard.recycleBitmap();

					drawBoard.setBackImage(backImage);	
				}
				else {
					// Shape commands without a payload are logged and skipped, because every
					// operation needs the parsed shape.
					if(command.objectJSON!=null&&!command.objectJSON.isEmpty()){
						Shape sp = ShapeFactory.shapeFactory(command.getObjectType());
						Shape shape = null;
						shape = (Shape)sp.fromJSON(command.getObjectJSON());			
						if (command.getOperType() == ConstantsChild.OPERTYPE_ADD){
							// With drawType 1 an added shape is appended at the end of the draw
							// list; any other drawType ignores the add, though modify and delete
							// still apply.
							if(drawType==1){
								drawBoard.graphicsList.insert(drawBoard.graphicsList.drawList.size(), shape);
							}
						}
						else if(command.getOperType() == ConstantsChild.OPERTYPE_MODI){
							// replace and setInvalid receive the parsed shape itself, not an
							// index, to find their target.
							drawBoard.graphicsList.replace(shape);
						}
						else if(command.getOperType() == ConstantsChild.OPERTYPE_DEL){
							drawBoard.graphicsList.setInvalid(shape);
						}
					}
					else 
					{
						Log.e("dddd>", "command.objectJSON is null or empty ");
					}
				}
			}
			else 
			{

				Log.e("dddd>", "drawBoard is null ");
			}
		}
		return room;
	}
	
	/**
	 * Returns Gson's result, which is null for an empty fragment; loadLocalRoom skips such nulls.
	 */
	public static Command fromJSON(String json) {
        Gson gson = new Gson();
        Command cmd = new Command();
        cmd = gson.fromJson(json, Command.class);
        return cmd;
	}
	
	/**
	 * The saved flag is serialized as well, so stored commands read back as already saved.
	 */
	public static String toJSON(Command command) {
        Gson gson = new Gson();
        String str = gson.toJson(command);
        return str;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	public short getOperType() {
		return operType;
	}
	public void setOperType(short operType) {
		this.operType = operType;
	}
	public String getOperTime() {
		return operTime;
	}
	public void setOperTime(String operTime) {
		this.operTime = operTime;
	}
	public int getObjectIndex() {
		return objectIndex;
	}
	public void setObjectIndex(int objectIndex) {
		this.objectIndex = objectIndex;
	}
	public int getObjectType() {
		return objectType;
	}
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}
	public String getObjectJSON() {
		return objectJSON;
	}
	public void setObjectJSON(String objectJSON) {
		this.objectJSON = objectJSON;
	}
	public String getBoardId() {
		return boardId;
	}
	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isSaved() {
		return saved;
	}
}
