/*
 * Application-wide holder for a shared WebView and a login flag that is stored as a string.
 */
package com.calrovik.kassandroid;

import android.app.Application;
import android.webkit.WebView;

public class AppContext extends Application {
private WebView mwebView;
private String isLoginSuccess;

/** 写入webview */
public void setWebView(WebView w){mwebView=w;}
/** 读取webview */
public WebView getWebView(){return mwebView;}

/** 是否登陆成功 */
public String getIsLoginSuccess(){
	// A flag that was never set reads as "false", and that value is stored.
	if(isLoginSuccess == null){isLoginSuccess = "false";}
	return isLoginSuccess;
}

/** 写入登陆状态 */
public void setIsLoginSuccess(String ifsuccess){
	isLoginSuccess = ifsuccess;
}

public void onCreate(){
	super.onCreate();
}
}
