/*
 * Builds a view intent that lets another app open a local file, with a MIME type guessed from the
 * file's extension.
 */
package com.calrovik.kassandroid;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** 用其他应用打开本地文件 */
public class OpenTools {

public static Intent openFile(String path) {
	File file = new File(path);
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
	return intent;
}

private static String getMIMEType(File file) {     
    String type="*"; //定义类型
    String fName=file.getName();
    //获取后缀名前的分隔符"."在fName中的位置。
    int dotIndex = fName.lastIndexOf("."); //寻找位置
    //获取文件后缀名
    String end=fName.substring(dotIndex + 1,fName.length()).toLowerCase(); 
    if(end.equals("m4a") || end.equals("mp3") || end.equals("wav")){
    	 type="audio";
    }else if(end.equals("mp4") || end.equals("3gp")) {
   	     type="video";
    }else if(end.equals("jpg") || end.equals("png") || end.equals("jpeg") || end.equals("bmp") || end.equals("gif")){
   	     type="image";
	}else {
   	     type="*";
	}
   type += "/*";
return type;
}

}
