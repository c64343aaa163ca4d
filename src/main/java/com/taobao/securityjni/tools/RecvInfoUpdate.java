/*
 * Reads a text file, joins its lines into one string, deletes the file and uploads the text
 * through TBSecurityUsertrackProxy.UserTrackUpload, tagged with the caller's page string, the
 * resolved path and the library version. Relative names resolve under external storage.
 */
package com.taobao.securityjni.tools;

import android.os.Environment;

import com.taobao.securityjni.soversion.SoVersion;
import com.taobao.securityjni.usertrack.TBSecurityUsertrackProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RecvInfoUpdate {
	public static void SecurityUpLoadInfo(String fileName,String pageString)
	{
		String filePath = null;
		String separator = System.getProperty("file.separator", "/"); //得到系统目录分隔符
		
		if (fileName == null || "".equals(fileName)) {
			return;
		}
		
		// The empty check above guarantees a first character, so "log.txt" becomes "<external
		// root>/log.txt" while "/data/x.txt" is used as given.
		if (fileName.substring(0,1).equals(separator) == false ) {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (filePath == null) {
				return;
			}
			filePath = filePath + separator + fileName;
		} else {
			filePath = fileName;
		}
		
		File f = new File(filePath);
		
		StringBuilder sb = new StringBuilder();

		// A missing, non-regular or unreadable file returns with no upload and no deletion.
		if (f.exists() == false || f.isFile() == false || f.canRead() == false) {
			return;
		}
		
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(f);
			br = new BufferedReader(fr);

			String line = "";
			while ((line = br.readLine()) != null) {
				// Every line, the last included, is followed by "##", so lines "a" and "b" give
				// "a##b##".
				sb.append(line).append("##");				
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Only this branch uploads the failure, and execution then falls through, so the file
			// is still deleted and whatever was read is uploaded too.
			e.printStackTrace();
			StringBuilder se = new StringBuilder();
			se.append("Exception:")
				.append(e.getMessage())
				.append("##")
				.append(e.toString());
			
			TBSecurityUsertrackProxy.UserTrackUpload(pageString, se.toString(), filePath, SoVersion.getVersion());
			
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
			}
		}
		
		f.delete(); //读完后删除
		
		String strLog = sb.toString();
		// An empty file yields "" and therefore the "HaveNoInfo" marker.
		if (strLog == null || "".equals(strLog)) {
			TBSecurityUsertrackProxy.UserTrackUpload(pageString, "HaveNoInfo", filePath, SoVersion.getVersion());
		} else {
			TBSecurityUsertrackProxy.UserTrackUpload(pageString, strLog, filePath, SoVersion.getVersion());
		}
	}

}
