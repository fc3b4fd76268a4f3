/*
 * Static helpers with no shared state: loading Properties and readers from the classpath, listing
 * files by suffix, writing text files, padding a line so a trailing comment lines up, turning
 * null, blank or "null" values into empty ones, and formatting dates, short stack traces and
 * durations.
 */
package com.common.util;

import com.common.dbcp.impl.PropertyImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Common {
	
	/**
	 * Calls isClosed on the connection and discards the result; any SQLException is ignored and a
	 * null connection is skipped.
	 */
	public static void hold(Connection conn) {
		
		if(conn != null)
		{
			try {
				conn.isClosed();
			} catch (SQLException e) {
	
			}
		}
	}
	
    public static Properties getProperties(String fileName) {
        Properties properties = new Properties();
        // The system class loader is tried first, then the classpath root through PropertyImpl's
        // class. If neither finds the file, load gets null and throws NullPointerException, which
        // the IOException catch does not take.
        InputStream input = ClassLoader.getSystemResourceAsStream(fileName);
        if (input == null) {
            input = PropertyImpl.class.getResourceAsStream("/"+fileName);
        }
        try {
            properties.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ie) {
            }
        }
        return properties;
    }
    
    public static List searchLocalFiles(String parentPath,String endWith) {
        File file = new File(parentPath);
        // list gives bare names, not full paths, and returns null when parentPath is not a
        // readable directory. The suffix test is case-sensitive, so ".xml" keeps "a.xml" but not
        // "a.XML".
        String[] dir = file.list();
        List filesPathList = new ArrayList();
        for (int i = 0; i < dir.length; i++) {
        	if(dir[i].endsWith(endWith)){
        		filesPathList.add(dir[i]);
        	}
        }
        return filesPathList;
    }
    
    public static BufferedReader readFileClassPath(String path) throws Exception {
        // Uses the same lookup order as getProperties; the reader decodes with the platform
        // default charset and the caller must close it.
        InputStream input = ClassLoader.getSystemResourceAsStream(path);
        if (input == null) {
        	input = Common.class.getResourceAsStream("/" + path);
        }
        
        return new BufferedReader(new InputStreamReader(input));
    }
    
    public static BufferedReader readFile(String path) throws Exception
    {
        return new BufferedReader(
                   new InputStreamReader(
                       new FileInputStream(path)));
    }
    /**
     * font is a charset name such as "UTF-8"; an unknown name throws UnsupportedEncodingException.
     */
    public static BufferedReader readFile(String path,String font) throws Exception
    {
        return new BufferedReader(
                   new InputStreamReader(
                       new FileInputStream(path), font));
    }
    
    
    /**
     * Overwrites the file. Returns false after printing the error if opening or writing fails, and
     * true otherwise.
     */
    public static boolean writeUTFFile(String path, StringBuffer sb) {
    	String fileBody = sb.toString();
        // 保存文件
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // Only the parent folder is made, where the path has one.
            File p = new File(path).getParentFile();
            if (p != null && !p.exists()) {
                p.mkdirs();
            }
            fos = new FileOutputStream(path);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(fileBody);
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        } finally {
            // Closing the writer first flushes the encoded text into the file stream.
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
        }
        return true;
    }
    
    
    /**
     * Unlike writeUTFFile, FileWriter encodes with the platform default charset and failures are
     * thrown to the caller; the stream is closed either way.
     */
    public static void write(String path,StringBuffer sb) throws Exception
    {
        String content = sb.toString();
        BufferedWriter output = null;
        try {
        	File p = new File(path).getParentFile();
        	if(p != null && !p.exists()) {
        		p.mkdirs();
        	}
            File f = new File(path);
            output = new BufferedWriter(new FileWriter(f));
            output.write( content );
        } catch ( Exception e ) {
           throw e;
        } finally {
        	if (output != null)
        		output.close();
        }
    }
    
    /**
     * 返回格式化处理后的值
     * @param sb
     * @param str
     * @param comnt
     * @return
     */
    public static StringBuffer rowControl(StringBuffer sb, String str, String comnt) {
        
        // Assumes a tab width of 4 and places the comment at column 32 (8 tabs). For text shorter
        // than 32 characters, m ends as the number of whole tab stops the text fills, and 8 - m
        // tabs are added.
        int maxTab = 32;
        int tabLength = 4;
        int stopTabNum = 8;
        String start = "";
        String tab = "\t";
        
        // Without a comment the text is written alone, ending in CRLF like every line here.
        if(comnt == null || comnt.length() <= 0)
        {
            sb
            .append(start)
            .append(str)
            .append("\r\n");
        }
        else
        {
            if(!comnt.startsWith("//"))
            {
                comnt = "//" + comnt;
            }
            // A str longer than 124 characters (4 * 31) is taken at the last m, so it gets the
            // single space like any other line of 32 characters or more.
            for(int m=1;m<maxTab;m++)
            {
                // Traces: length 10 stops at m 3 and drops to 2 because 10 < 12, so 6 tabs reach
                // column 32. Length 12 keeps m 3 and gets 5 tabs. Length 30 stops at m 8, drops to
                // 7 and gets 1 tab. Length 32 raises m to 9 and gets a single space.
                if(str.length() <= tabLength*m || m == maxTab - 1)
                {
                    // Text under 4 characters fills no tab stop; length 2 ends at m 0 and gets all
                    // 8 tabs.
                    if(str.length() < tabLength)
                    {
                        m--;
                    }
                    if(m == stopTabNum)
                    {
                        if(str.length() < tabLength*m)
                        {
                            m--;
                        }
                        else
                        {
                            m++;
                        }
                    }
                    else if(m < stopTabNum)
                    {
                        if(str.length() < tabLength*m)
                        {
                            m--;
                        }
                    }
                    

                    
                    StringBuffer appSB = new StringBuffer();
                    if(m < stopTabNum)
                    {
                        for(int x=0;x<stopTabNum - m;x++)
                        {
                            appSB.append(tab);
                        }
                    }
                    else
                    {
                        appSB.append(" ");
                    }
                    
                    sb
                    .append(start)
                    .append(str)
                    .append(appSB)
                    .append(comnt)
                    .append("\r\n");
                    
                    return sb;
                }
            }
        }
        return sb;
        
    }

    /**
     * True for an empty Collection or Map. Anything else goes through checkNull, so null, blank
     * text and "null" in any case also give true.
     */
    public static boolean isCheckNull(Object inputField)
    {
        if (inputField instanceof Collection) {
            Collection coll = (Collection) inputField;
            if (coll == null || coll.size() == 0)
            {
                return true;
            }
            return false;
        } else if (inputField instanceof Map) {
            Map map = (Map) inputField;
            if (map == null || map.isEmpty())
            {
                return true;
            }
            return false;
        }
        
        if(Common.checkNull(inputField).length() == 0)
        {
            return true;
        }
        
        return false;
    }
    /**
     * A Long is returned as is. Anything else goes through checkNull, so blank or "null" gives
     * null, Integer 5 gives 5L, and "1.5" throws NumberFormatException.
     */
    public static Long checkLong(Object inputField){
        if(inputField instanceof Long){
            return (Long)inputField;
        }

        String temp = checkNull(inputField);
        if(temp.length() == 0){
            return null;
        }
        return Long.valueOf(temp);
    }

	/**
	 * Returns the trimmed toString, or empty for null and for text equal to "null" ignoring case;
	 * " NULL " gives empty and " ab " gives "ab".
	 */
	public static String checkNull(Object inputField)
    {
        if (inputField == null)
        {
            return "";
        }
        String tempStr = inputField.toString();
        if (tempStr == null)
        {
            return "";
        }
        tempStr = tempStr.trim();
        if (tempStr.equalsIgnoreCase("null"))
        {
            return "";
        }
        return tempStr;

    }
    
    /**
     * Same as checkNull, but null, blank and "null" text give def; checkNull("  ", "0") gives "0".
     */
    public static String checkNull(Object inputField, String def)
    {
        if (inputField == null)
        {
            return def;
        }
        String tempStr = inputField.toString();
        if (tempStr == null)
        {
            return def;
        }
        tempStr = tempStr.trim();
        if (tempStr.equals(""))
        {
            return def;
        }
        if (tempStr.equalsIgnoreCase("null"))
        {
            return def;
        }
        return tempStr;
    }
    
    public static String date2String(Date d)
    {
        return date2String(d, null);
    }
    public static String date2String(Date d, String format)
    {
        if(d == null){
        	return "";
        }
        
        if(format == null){
            format = "yyyy-MM-dd HH:mm:ss";
        }
        // A new SimpleDateFormat per call means no instance is shared between threads; a bad
        // pattern throws IllegalArgumentException.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(d);
    }
    
    public static String getStackTrace(String errMsg, Throwable e)
    {
    	if(e!=null){
        	StackTraceElement[] stack = e.getStackTrace();
        	StringBuffer sb = new StringBuffer();
        	// Reads up to index 2, so at most two frames appear, and java.util frames still use up
        	// a slot. A missing message is concatenated as the text null.
        	int start = stack.length <= 1? 0 : 1;//去掉本类信息
        	for(int i=start;i<3;i++){
        		if(i<stack.length){
        			String word = stack[i].toString();
        			if(word.toLowerCase().contains("java.util")){
        				continue;
        			}
        			if(sb.length()!=0) sb.append(" | ");
        			sb.append(word);
        		}else{
        			break;
        		}
        	}
        	return errMsg + e.getMessage()+"\r\n"+sb.toString();
    	}else{
    		return "";
    	}
    }
    
    public static String formatLongToTime(long l){
    	int hour=0;
    	int minute=0;
    	int second=0;
    	// Example: 3723000 ms is 3723 s, which gives 1 hour 2 minutes 3 seconds. Exactly 60 s
    	// gives 1 minute 0 seconds. Hours are never folded into days.
    	second=(int) (l/1000);
        // Negative input skips both branches, so -5000 gives 0 hours, 0 minutes and -5 seconds.
        if(second>=60){
            minute=second/60;
            second%=60;
        }
        if(minute>=60){
            hour=minute/60;
            minute%=60;
        }
    	return hour+"小时"+minute+"分钟"+second+"秒";
    }
    
    public static void main(String[] args)
    {
    	// Prints the file system path of the classpath root as this class's loader sees it.
    	System.out.println(Common.class.getResource("/").getPath());
    }

}
