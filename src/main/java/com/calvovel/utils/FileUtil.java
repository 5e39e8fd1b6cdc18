package com.calvovel.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索目录下的图片文件
 */
public class FileUtil{
	/**
	 * Collects image file paths under a directory tree into one list per instance. Repeated
	 * searches on the same object add to earlier results, and imgeFileNum counts that whole list.
	 * An exception, such as listFiles returning null for a missing path, makes searchImage return
	 * null.
	 */
	List<String> imagePaths = new ArrayList<String>();;//图片存放的list；

	public List<String> searchImage(String filePath) {
		try {
			File fileold = new File(filePath); 
	        File[] files = fileold.listFiles();;  // 子文件或者文件夹数组。
		    int j;  
		    if (files.length > 0){
			   for (j = 0; j < files.length; j++) {  
				     if (!files[j].isDirectory()){ 
				    	 String fName=files[j].getName();
				     	if (fName.indexOf(".") > -1){
				    	 	// Takes the text after the last dot and upper-cases it, so "a.b.jpg"
				    	 	// gives "JPG".
				    	 	String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toUpperCase();
							if (isImage(end))
								imagePaths.add(files[j].getPath());
						}
				     }else{
				    	 // The recursive call adds into the same imagePaths; if it fails, only
				    	 // that subtree is lost, and its null result is ignored.
				    	 searchImage(files[j].getPath());
				     }
			   }
		    }
	    } catch (Exception e) {
			return null;
        }
     	return imagePaths;
	}
	
	public int imgeFileNum(String filePath){
		List<String> files=searchImage(filePath);
		int fileNum=0;
		// A null result from searchImage counts as 0.
		if(files!=null && files.size()>0)
			fileNum=files.size();
		return fileNum;
	}

	public FileUtil(){
		imagePaths = new ArrayList<String>();;
	}
	/**
	 * 判断是否是图像文件
	 * @param imgType 大写的文件扩展名
	 * @return
	 */
	 public boolean isImage(String imgType){
	 	// The match is case-sensitive, so only upper-case JPEG, JPG, PNG or BMP count.
	 	boolean isImg=false;
	 	if(imgType==null)
	 		isImg=false;
	 	else if("JPEG".equals(imgType) || "JPG".equals(imgType) || "PNG".equals(imgType) || "BMP".equals(imgType))
	 		isImg=true;
	 	return isImg;
	 }

}
