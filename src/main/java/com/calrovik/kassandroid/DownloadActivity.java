/*
 * Lists the files and folders in a download directory and lets the user descend into folders and
 * open or delete files. names and paths are parallel lists, rebuilt on every listing and indexed
 * by list position.
 */
package com.calrovik.kassandroid;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends ListActivity {
private String ROOT_PATH = "/storage/emulated/0/kass/download/";
private ArrayList<String> names = null;
private ArrayList<String> paths = null;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.download);
	showFileDir(ROOT_PATH);
}

private void showFileDir(String path){
	names = new ArrayList<String>();
	paths = new ArrayList<String>();
	File f = new File(path);
	File[] files = f.listFiles();
	// 目录不存在或不可读时显示空列表
	if(files != null){
		for(File file : files){
			names.add(file.getName());
			paths.add(file.getPath());
		}
	}
	// MyAdapter receives both lists, so a row's position indexes the same entry in each.
	setListAdapter(new MyAdapter(this,names,paths));
}

protected void onListItemClick(ListView l,View v,int position,long id){
	File file = new File(paths.get(position));
	// Entries that no longer exist or cannot be read show an alert instead of opening.
	if(file.exists() && file.canRead()){
		if(file.isDirectory()){
			// Descending rebuilds both lists for the chosen folder.
			showFileDir(paths.get(position));
		}else{
			fileHandle(file);
		}
	}else{
		new AlertDialog.Builder(this).setTitle("Message").setMessage("没权限").setPositiveButton("OK",
				new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialogInterface, int i) {
					}		
		}).show();
	}
	
	super.onListItemClick(l, v, position, id);
}

private void fileHandle(final File file){
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which){
			// which is the index of the tapped item in menu: 0 opens the file, and 1 asks for
			// confirmation before deleting it.
			if(which == 0){//打开
				openFile(file);
			}else{//删除
				new AlertDialog.Builder(DownloadActivity.this).setTitle("注意!").setMessage("确定要删除此文件吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(file.delete()){
							// After a successful delete the containing directory is listed again,
							// so the removed row disappears.
							showFileDir(file.getParent());
							displayToast("删除成功！");
						}else{
							displayToast("删除失败！");
						}
					}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
					}
					}).show();
			}
		}
	};
	String[] menu = {"打开文件","删除文件"};
	new AlertDialog.Builder(this).setTitle("请选择要进行的操作!").setItems(menu, dialogListener).setPositiveButton("取消", new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
		
		}
	}).show();
	
}

private void openFile(File file){	
	try {		
		// Any exception from building or starting the intent, such as no app handling the file
		// type, ends in a toast rather than a crash.
		startActivity(OpenTools.openFile(file.getCanonicalPath()));
	} catch (Exception e) {
		Toast.makeText(this, "找不到可打开该文件类型的应用程序",Toast.LENGTH_LONG).show();
	}
}

private void displayToast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
}


}
