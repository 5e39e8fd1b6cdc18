/*
 * Loads a properties resource from the classpath once, on first use, and serves server, robot,
 * room, STUN and file-transfer settings from it through static getters.
 */
package com.calvovel.im.common.utils;

import java.io.InputStream;
import java.util.Properties;

public class GlobalConfig {
	private static Properties configurations = null;
	private static synchronized Properties getConfig(){
		if(configurations==null){
			configurations = new Properties();
			// If the resource is missing, in is null and both load and close throw. Both
			// exceptions are swallowed and the empty Properties stays cached, so every getter then
			// returns null.
			InputStream in = GlobalConfig.class.getResourceAsStream("/com/calvovel/config.properties");
			try {
				configurations.load(in);
			} catch (Exception e1) {
			}finally{
			     try{
			       in.close();
			     }catch(Exception e){}
			}
		}
		return configurations;
	};
	
    public static String getServerHost(){
       return getConfig().getProperty("ServerHost");
    }

    public static String getServerName(){
       return getConfig().getProperty("ServerName");
    }
    
    public static int getServerPort(){
       // A missing or non-numeric value makes Integer.valueOf throw NumberFormatException, and
       // getStunPort behaves the same way.
       return Integer.valueOf(getConfig().getProperty("ServerPort"));
    }
    
    public static String getRobotName(){
       return getConfig().getProperty("RobotName");
    }    
    
    public static String getRoomServerName(){
       return getConfig().getProperty("RoomServerName");
    }    
    
    public static String getStunServer(){
       return getConfig().getProperty("StunServer");
    }  
    
    public static int getStunPort(){
       return Integer.valueOf(getConfig().getProperty("StunPort"));
    }  
    
    public static String getFileUploadServer(){
       return getConfig().getProperty("FileUploadServer");
    }
    
    public static String getFileDownloadServer(){
       return getConfig().getProperty("FileDownloadServer");
    }
}
