/*
 * Mutable record of one file transfer task: its type (Type_Upload or Type_Download), id, status
 * from the STATUS_ constants, byte counts, local and server file paths, and a token. Each field
 * has a plain getter and setter with no checks or locking, so callers must keep the values
 * consistent.
 */
package com.calrovik.utils;

/**
 * 文件传输任务的信息类
 */
public class TransObject {

	public static final String Type_Upload = "upload"; // 上传文件、文件夹操作
	public static final String Type_Download = "download"; // 下载文件、文件夹操作

	public static final String STATUS_WAIT = "wait"; // 等待传输
	public static final String STATUS_TRANS = "trans"; // 正在传输中
	public static final String STATUS_SUCCESS = "success"; // 传输成功
	public static final String STATUS_FAILED = "failed"; // 传输失败

	/**
	 * String fields start as empty strings, not null, so getters on a fresh object return "".
	 */
	private String transType = "";
	private String transId = "";

	/**
	 * The setter stores any string; nothing ties the value to the STATUS_ constants.
	 */
	private String transStatus = ""; // 等待(wait) 传输(trans) 成功/结束(success) 失败(failed)
	/**
	 * Both sizes start at -1 until a caller sets them, so an unset size can be told apart from 0.
	 */
	private long transTotalSize = -1l; // 该数据的总大小
	private long transReadSize = -1l; // 已传输的大小
	private String transLocalFile = ""; // 本地文件
	private String transServerFile = ""; // 服务端文件

	private String transKfsToken = ""; // 文件把柄

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransKfsToken() {
		return transKfsToken;
	}

	public void setTransKfsToken(String transKfsToken) {
		this.transKfsToken = transKfsToken;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getTransStatus() {
		return transStatus;
	}

	public void setTransStatus(String transStatus) {
		this.transStatus = transStatus;
	}

	public long getTransTotalSize() {
		return transTotalSize;
	}

	public void setTransTotalSize(long transTotalSize) {
		this.transTotalSize = transTotalSize;
	}

	public long getTransReadSize() {
		return transReadSize;
	}

	public void setTransReadSize(long transReadSize) {
		this.transReadSize = transReadSize;
	}

	public String getTransLocalFile() {
		return transLocalFile;
	}

	public void setTransLocalFile(String transLocalFile) {
		this.transLocalFile = transLocalFile;
	}

	public String getTransServerFile() {
		return transServerFile;
	}

	public void setTransServerFile(String transServerFile) {
		this.transServerFile = transServerFile;
	}

}
