/*
 * Wraps java.io.File for path checks and creation. The predicates treat a null or empty path as
 * false. createDirs walks up the parent paths and creates each missing level through createDir.
 * createFile streams input into a new file inside an existing directory and deletes that file if
 * the copy fails. Failures surface as a plain Exception carrying the path.
 */
package com.calrovik.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KFileTools
{
	public static boolean isFile(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		return new File(path).isFile();
	}

	public static long getFileSize(String path)
	{
		// -1 covers both a missing path and a directory, which keeps them apart from an empty
		// file's length of 0.
		if (!isFile(path))
			return -1;
		return new File(path).length();
	}

	public static boolean isDir(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		return new File(path).isDirectory();
	}

	public static boolean isExist(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		return new File(path).exists();
	}

	public static void createDir(String path) throws Exception
	{
		if (isExist(path))
			throw new Exception("Path exist: " + path);

		if (!isDir(KStringTools.getParentPath(path)))
			throw new Exception("Directory not exist: " + KStringTools.getParentPath(path));

		KLog.info("[本地文件操作] 创建文件夹: " + path);

		// The boolean from mkdir is ignored; the isDir check below decides success.
		new File(path).mkdir();

		if (!isDir(path))
			throw new Exception("Create directory failed: " + path);
	}

	public static void createDirs(String dir) throws Exception
	{
		if (dir == null || dir.length() == 0)
			return;

		String parentdir = KStringTools.getParentPath(dir);

		if (parentdir != null && parentdir.length() > 0)
		{
			if (!isDir(parentdir))
			{
				// For a/b/c with only a present, this recursion creates a/b first, then the final
				// createDir makes a/b/c.
				createDirs(parentdir);
				if (!isDir(parentdir))
					throw new Exception("Create directory failed: " + parentdir);
			}
		}

		createDir(dir);
	}

	public static void createFile(String path, InputStream input) throws Exception
	{
		if (isFile(path))
			throw new Exception("File exist: " + path);

		if (!isDir(KStringTools.getParentPath(path)))
			throw new Exception("Directory not exist: " + KStringTools.getParentPath(path));

		KLog.info("[本地文件操作] 创建文件: " + path);

		OutputStream output = null;

		try
		{
			output = new FileOutputStream(path);
			doCopyStream(input, output);
		}
		catch (Exception e)
		{
			// The stream is closed ahead of the delete below, so no open handle remains on the
			// partial file.
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception e2)
				{
				}
			}

			// remove the partially written file
			if (new File(path).isFile())
				new File(path).delete();

			throw e;
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception e2)
				{
				}
			}
		}
	}

	private static boolean doCopyStream(InputStream input, OutputStream output) throws IOException
	{
		if (input == null || output == null)
			return false;

		int len;
		// Copies in 100 KB chunks until read returns -1; a null stream on either side returns
		// false with nothing copied.
		byte[] buffer = new byte[1024 * 100];

		while ((len = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, len);
		}

		return true;
	}
}
