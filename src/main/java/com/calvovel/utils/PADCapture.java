/*
 * Loads a recorded answer for playback. loadFromFile uses the folder named answerId under
 * MySet.captureZIPPath; if that folder is absent, it downloads answerId.zip and unpacks it.
 * initPlayInfo then reads answerId/answerId.txt for the part count and the people and course data,
 * and a Message with arg1 110 (success) or 111 (failure) goes to the handler. After that, play(n)
 * points lrcPath and filePath at part n and parses its text file into maps, whose largest key
 * getCaptureTime returns. lrcInfo and lrcParcer are static, so all instances share them.
 */
package com.calvovel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvovel.bean.LrcInfo;
import com.calvovel.im.common.Course;
import com.calvovel.im.common.FileManager;
import com.calvovel.im.common.Student;
import com.calvovel.im.common.Teacher;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.utils.GlobalConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PADCapture {
	private Course course;

	
	/**
	 * Part count, taken from the first line of the index file; it stays 0 until initPlayInfo reads
	 * it.
	 */
	private int playCount;

	/**
	 * Integer-keyed map from LrcParser for the current part; null until play parses a part.
	 */
	private HashMap<Integer, String> maps = null;

	private static LrcInfo lrcInfo = null;

	private static LrcParser lrcParcer = null;

	/**
	 * Placeholder paths; play overwrites both whenever it accepts a tag.
	 */
	private String lrcPath = "/mnt/sdcard/drtv-tutor-Capture/634800178166406250/634800178166406250-1.txt";

	private String filePath = "/mnt/sdcard/drtv-tutor-Capture/634800178166406250/634800178166406250-1.wav";

	private String answerId;
	private String count;

	private Context context;

	/**
	 * handler must not be null, because loadFromFile always sends a message to it.
	 */
	public PADCapture(Context mContext, String id, Handler handler) {
		this.context = mContext;
		this.answerId = id;
		this.handler=handler;
	}
	private Teacher teacher;
	private Student student;
	public void play(int currentTAG) {
		try {
			// Only tags up to playCount are accepted; for example, with playCount 3, play(2) uses
			// answerId-2.txt and answerId-2.wav, while play(4) changes nothing.
			if (currentTAG <= playCount) {
				
				Log.e("===currentTAG==>", currentTAG+"");
				lrcPath = MySet.captureZIPPath + answerId + "/"
						+ answerId + "-" + currentTAG + ".txt";
				filePath = MySet.captureZIPPath + answerId + "/"
						+ answerId + "-" + currentTAG + ".wav";
				if (lrcParcer == null) {
					lrcParcer = new LrcParser();
				}

				lrcInfo = new LrcInfo();
				// If the parser throws, lrcPath and filePath are already updated, but maps keeps
				// the previous part's data.
				lrcInfo = lrcParcer.parser(lrcPath);
				maps = new HashMap<Integer, String>();
				maps = lrcInfo.getInfos();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void loadFromFile(){
		 String filePath=MySet.captureZIPPath+ answerId;
		Log.e("=filePath=>", filePath);
		 File file=new File(filePath);
		// Only the folder's existence is checked; an existing folder goes straight to initPlayInfo
		// without a download.
		if(!file.exists()){
			// downFromFile gives 0 only when both the download and the unzip succeed.
			int res=downFromFile();
			if(res==0){
				initPlayInfo();
				Message m = new Message();
				m.obj = "加载成功";
				m.arg1 = 110;
				handler.sendMessage(m);
			}else{
				Message m = new Message();
				m.obj = "加载失败";
				m.arg1 = 111;
				handler.sendMessage(m);
			}
		}else{
			initPlayInfo();
			Message m = new Message();
			m.obj = "加载成功";
			m.arg1 = 110;
			handler.sendMessage(m);
		}
		
	}
	private Handler handler;
	public int downFromFile(){
		/** zip文件 **/
		String path=GlobalConfig.getFileDownloadServer()+"/drtv-tutor-online/capture/"+ answerId+".zip";
		int  requestResult = FileManager
				.downloadFile(path, "/drtv-tutor-Capture/",answerId+".zip");

		// A download result of -1 counts as failure and skips the unzip.
		if (requestResult != -1) {
			int res=unZip(MySet.captureZIPPath+ answerId+".zip", MySet.captureZIPPath);
			return res;
		}
		return -1;

	}
	/**
	 * 解压缩文件zipFile中的所有文件，到targetDir目录
	 * @param zipFile 压缩文件
	 * @param targetDir 目标目录
	 */
	public int unZip(String zipFile,String targetDir){
		// Stays -1 unless every entry is written and the zip is closed; any exception, including a
		// rejected entry, returns -1 and leaves already written files in place.
		int res=-1;
    	File file =new File(zipFile);
    	ZipFile zfile=null;
    	InputStream is=null;
    	OutputStream os=null;
    	try {
    		zfile=new ZipFile(file);
    		Enumeration zList=zfile.entries();
    		ZipEntry ze=null;
    		byte[] buf=new byte[1024];
    		while(zList.hasMoreElements()){
    			ze=(ZipEntry)zList.nextElement();
    			if(ze.isDirectory()){
    				String dirstr = targetDir + ze.getName();
    				// The name's characters are taken back as ISO-8859-1 bytes and decoded as
    				// UTF-8.
    				String dirstr1 = new String(dirstr.getBytes("8859_1"),"utf-8");
                    dirstr = dirstr1;
                    File f=new File(dirstr);
                    // Entries whose canonical path leaves targetDir, such as "../x/", are rejected
                    // by throwing, which ends the whole extraction.
                    if(!isInsideDir(targetDir, f)){
                    	throw new IOException("Invalid zip entry: " + ze.getName());
                    }
                    // mkdir creates only the last level, so parent directory entries must come
                    // first.
                    f.mkdir();
    				continue;
    			}
	    		// Files get their path from getRealFileName and pass the same containment check as
	    		// directories.
	    		File outFile=getRealFileName(targetDir,ze.getName());
	    		if(!isInsideDir(targetDir, outFile)){
	    			throw new IOException("Invalid zip entry: " + ze.getName());
	    		}
	    		os=new BufferedOutputStream(new FileOutputStream(
	    				outFile));
	    		is=new BufferedInputStream(zfile.getInputStream(ze));
	    		int readLen=0;
		   		// Copies in 1024-byte chunks until read returns -1.
		   		while((readLen=is.read(buf, 0, 1024))!=-1){
		    			os.write(buf, 0, readLen);
		   		}
	    		// Each entry's streams are closed here; if the copy throws, the finally block
	    		// closes the last ones.
	    		is.close();
	    		os.close();
    		}
    		zfile.close();
    		res=0;
    	}catch(Exception e){
    	}finally{
    		closeQuietly(is);
    		closeQuietly(os);
    		closeQuietly(zfile);
    	}
    	return res;
	}
	/**
	 * Skips null and swallows close errors, so cleanup never hides the original failure.
	 */
	private static void closeQuietly(Closeable c){
		if(c!=null){
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and links before the comparison. The prefix gets a trailing
	 * separator so that "/a/bc" is not accepted as inside "/a/b", while "/a/b" itself is.
	 */
	private static boolean isInsideDir(String baseDir, File f) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	  public static File getRealFileName(String baseDir, String absFileName){
		   // Splits only on backslashes; for example, "d\\a.txt" gives pieces "d" and "a.txt", so
		   // "d" is created under baseDir and baseDir/d/a.txt is returned.
		   String[] dirs=absFileName.split("\\\\");
		   int strLeng = dirs.length;
		   File ret=new File(baseDir);
		   if(strLeng>1){		    		
				String substr;
				for (int i = 0; i < dirs.length - 1; ++i) {
		            substr = dirs[i];
		            try {
		            	// Each piece is re-decoded from ISO-8859-1 bytes to UTF-8, the same way as
		            	// directory names in unZip.
		            	String dirstr1 = new String(substr.getBytes("8859_1"),"utf-8");
		            	substr =dirstr1;
		            } catch (UnsupportedEncodingException e1) {
		            	e1.printStackTrace();
		            }
		            ret = new File(ret, substr);	
		        }
				// mkdirs creates every missing parent directory before the file is opened for
				// writing.
				if (!ret.exists())
		            ret.mkdirs();
			   substr = dirs[dirs.length - 1];
		        try {
		        	String dirstr1 = new String(substr.getBytes("8859_1"),"utf-8");
		        	substr =dirstr1;
		        } catch (UnsupportedEncodingException e1) {
		        	e1.printStackTrace();
		        }
		        ret = new File(ret, substr);
			return ret;
		} else {
			return ret;
	  	}
	 } 
	public void initPlayInfo(){
		// The index file's lines are, in order: the part count, the teacher JSON, the student JSON
		// and the course JSON.
		File fileRecordSet=null;
		BufferedReader br=null;
		try {
			fileRecordSet=new File(MySet.captureZIPPath+answerId+
					"/"+answerId+".txt");
			br=new BufferedReader(new FileReader(fileRecordSet));
			String str="";
			String [] roomStr=new String[4];
			int i=0;
			while((str=br.readLine())!=null){
				Log.e("=========str==>", str);
				roomStr[i]=str;
				i++;
			}
			br.close();
			// playCount is left unchanged if the file is empty.
			if(roomStr[0]!=null)
				playCount=Integer.parseInt(roomStr[0].trim());
			// A missing line gives an empty object, so the screen shows blanks.
			student=getJsonStu(roomStr[2]!=null?roomStr[2]:"{}");
			teacher=getJsonTeacher(roomStr[1]!=null?roomStr[1]:"{}");
			course=getJsonCour(roomStr[3]!=null?roomStr[3]:"{}");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}					
	}
	public String getLrcPath() {
		return lrcPath;
	}

	public void setLrcPath(String lrcPath) {
		this.lrcPath = lrcPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getAnswerId() {
		return answerId;
	}

	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}
	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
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

	public HashMap<Integer, String> getMaps() {
		return maps;
	}

	public void setMaps(HashMap<Integer, String> maps) {
		this.maps = maps;
	}

	/**
	 * getString throws on a missing key, so with "{}" neither setter runs and an empty Teacher is
	 * returned; if "name" exists but "headPic" does not, only the name is set.
	 */
	public Teacher getJsonTeacher(String jsonStr) {
		Teacher tea = new Teacher();
		try {
			JSONObject json = new JSONObject(jsonStr);
			tea.setUserName(json.getString("name"));
			tea.setHeadPic(json.getString("headPic"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tea;
	}

	/**
	 * Reads the same keys, with the same fallback, as getJsonTeacher.
	 */
	public Student getJsonStu(String jsonStr) {
		Student stu = new Student();
		try {
			JSONObject json = new JSONObject(jsonStr);
			stu.setUserName(json.getString("name"));
			stu.setHeadPic(json.getString("headPic"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stu;
	}

	/**
	 * Only "name" is read, into the course name.
	 */
	public Course getJsonCour(String jsonStr) {
		Course cour = new Course();
		try {
			JSONObject json = new JSONObject(jsonStr);
			cour.setCourseName(json.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cour;
	}
	/**
	 * Returns the largest key in maps, or 0 when maps is null or empty, or when every key is
	 * negative; for example, keys {0, 1500, 3200} give 3200. The method synchronizes on the
	 * instance.
	 */
	public synchronized long  getCaptureTime(){
		int num_one,num_temp=0;
		if(maps!=null){
			Set<Integer> keys1 = maps.keySet();
			Iterator iterator1 = keys1.iterator();
			while (iterator1.hasNext()) {
				num_one=(Integer)(iterator1.next());
				if(num_one>num_temp)
					num_temp=num_one;
			}
		}
		return num_temp;	 
	}
}
