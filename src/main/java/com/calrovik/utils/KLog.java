/*
 * Writes log lines to the Android log under the tags [INFO] and [ERROR]. Each public entry point
 * collects the calling location, a title or an exception with its stack, and numbered parameters.
 * It emits one Log call per line and appends CRLF to the last. The fixed-arity overloads only pack
 * their arguments into an array for the String[] versions. Before output, matches of any
 * filterstrings pattern are removed when that array is set. print also echoes to standard output,
 * and Alert shows a long Toast.
 */
package com.calrovik.utils;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class KLog
{
	/**
	 * Regular expressions whose matches are stripped from every line; null turns filtering off.
	 */
	private static String[] filterstrings;

	private static String doFilterString(String value)
	{
		if (KLog.filterstrings == null)
			return value;

		for (int i = 0; i < KLog.filterstrings.length; i++)
		{
			// The indexOf test looks for the entry as literal text, but replaceAll applies it as a
			// regular expression. With the entry a.c, the line abc skips the replacement even
			// though the pattern would match it.
			if (value.indexOf(KLog.filterstrings[i]) >= 0)
			{
				value = value.replaceAll(KLog.filterstrings[i], "");
			}
		}

		return value;
	}

	private static void errorString(String value)
	{
		if (KLog.filterstrings != null)
		{
			Log.e("[ERROR]", KLog.doFilterString(value));
		}
		else
		{
			Log.e("[ERROR]", value);
		}
	}

	private static void infoString(String value)
	{
		if (KLog.filterstrings != null)
		{
			Log.i("[INFO]", KLog.doFilterString(value));
		}
		else
		{
			Log.i("[INFO]", value);
		}
	}

	/**
	 * Logs the exception's toString, one tab-at line per stack frame, a tab-ON line for where KLog
	 * was called from, then each parameter as P_i. With a null exception only the parameters
	 * appear, and with neither, nothing is logged.
	 */
	public static void error(Throwable exception, String[] params)
	{
		ArrayList<String> strings = new ArrayList<String>();

		if (exception != null)
		{
			strings.add(exception.toString());

			StackTraceElement[] traces = exception.getStackTrace();
			for (int i = 0; i < traces.length; i++)
			{
				strings.add("\tat " + traces[i]);
			}

			StackTraceElement trace = null;

			{
				// The first frame of a fresh Throwable whose class is not KLog is the code that
				// called error, past the overload chain inside KLog.
				StackTraceElement[] traces1 = new Throwable().getStackTrace();

				for (int i = 0; i < traces1.length; i++)
				{
					if (traces1[i].getClassName().equals(KLog.class.getName()) == false)
					{
						trace = traces1[i];
						break;
					}
				}
			}

			if (trace != null)
				strings.add("\tON " + trace);
		}

		// A failure while formatting the parameters is swallowed, and the lines gathered so far
		// are still logged.
		try
		{
			if (params != null)
			{
				for (int i = 0; i < params.length; i++)
				{
					if (params[i] != null)
						strings.add("P_" + i + ": " + params[i]);
					else
						strings.add("P_" + i + ": null");
				}
			}
		}
		catch (Throwable ecxep)
		{
		}

		if (strings.size() > 0)
		{
			// CRLF is appended to the last line so that each entry ends with a line break.
			strings.set(strings.size() - 1, strings.get(strings.size() - 1) + "\r\n");
			for (int i = 0; i < strings.size(); i++)
			{
				KLog.errorString(strings.get(i));
			}
		}
	}

	public static void error(Throwable exception, String par1, String par2, String par3, String par4, String par5, String par6, String par7, String par8)
	{
		// These overloads wrap one to eight strings into the array form; null entries print as
		// P_i: null.
		KLog.error(exception, new String[]
		{ par1, par2, par3, par4, par5, par6, par7, par8 });
	}

	public static void error(Throwable exception, String par1, String par2, String par3, String par4, String par5, String par6, String par7)
	{
		KLog.error(exception, new String[]
		{ par1, par2, par3, par4, par5, par6, par7 });
	}

	public static void error(Throwable exception, String par1, String par2, String par3, String par4, String par5, String par6)
	{
		KLog.error(exception, new String[]
		{ par1, par2, par3, par4, par5, par6 });
	}

	public static void error(Throwable exception, String par1, String par2, String par3, String par4, String par5)
	{
		KLog.error(exception, new String[]
		{ par1, par2, par3, par4, par5 });
	}

	public static void error(Throwable exception, String par1, String par2, String par3, String par4)
	{
		KLog.error(exception, new String[]
		{ par1, par2, par3, par4 });
	}

	public static void error(Throwable exception, String par1, String par2, String par3)
	{
		KLog.error(exception, new String[]
		{ par1, par2, par3 });
	}

	public static void error(Throwable exception, String par1, String par2)
	{
		KLog.error(exception, new String[]
		{ par1, par2 });
	}

	public static void error(Throwable exception, String par1)
	{
		KLog.error(exception, new String[]
		{ par1 });
	}

	public static void error(Throwable exception)
	{
		// The cast selects the String[] overload, since a bare null would be ambiguous with
		// error(Throwable, String).
		KLog.error(exception, (String[]) null);
	}

	public static void error(String title, String[] params)
	{
		ArrayList<String> strings = new ArrayList<String>();
		try
		{
			// Only the first frame outside KLog is kept, printed in full ahead of the title.
			StackTraceElement[] traces = new Throwable().getStackTrace();

			for (int i = 0; i < traces.length; i++)
			{
				StackTraceElement trace = traces[i];
				if (trace.getClassName().equals(KLog.class.getName()) == false)
				{
					strings.add(trace.toString());
					break;
				}
			}

			if (title != null)
				strings.add(title);
			else
				strings.add("null");

			if (params != null)
			{
				for (int i = 0; i < params.length; i++)
				{
					if (params[i] != null)
						strings.add("P_" + i + ": " + params[i]);
					else
						strings.add("P_" + i + ": null");
				}
			}
		}
		catch (Exception excep)
		{

		}

		if (strings.size() > 0)
		{
			strings.set(strings.size() - 1, strings.get(strings.size() - 1) + "\r\n");
			for (int i = 0; i < strings.size(); i++)
			{
				KLog.errorString(strings.get(i));
			}
		}
	}

	public static void error(String title, String par1, String par2, String par3, String par4, String par5, String par6, String par7, String par8)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3, par4, par5, par6, par7, par8 });
	}

	public static void error(String title, String par1, String par2, String par3, String par4, String par5, String par6, String par7)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3, par4, par5, par6, par7 });
	}

	public static void error(String title, String par1, String par2, String par3, String par4, String par5, String par6)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3, par4, par5, par6 });
	}

	public static void error(String title, String par1, String par2, String par3, String par4, String par5)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3, par4, par5 });
	}

	public static void error(String title, String par1, String par2, String par3, String par4)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3, par4 });
	}

	public static void error(String title, String par1, String par2, String par3)
	{
		KLog.error(title, new String[]
		{ par1, par2, par3 });
	}

	public static void error(String title, String par1, String par2)
	{
		KLog.error(title, new String[]
		{ par1, par2 });
	}

	public static void error(String title, String par1)
	{
		KLog.error(title, new String[]
		{ par1 });
	}

	public static void error(String title)
	{
		KLog.error(title, (String[]) null);
	}

	/**
	 * Same layout as error(String, String[]), but at INFO level and with a shortened caller
	 * header.
	 */
	public static void info(String title, String[] params)
	{
		ArrayList<String> strings = new ArrayList<String>();
		try
		{
			StackTraceElement[] traces = new Throwable().getStackTrace();

			StackTraceElement trace = null;
			for (int i = 0; i < traces.length; i++)
			{
				if (traces[i].getClassName().equals(KLog.class.getName()) == false)
				{
					trace = traces[i];
					break;
				}
			}
			if (trace != null)
			{
				String classname = trace.getClassName();
				classname = classname.substring(classname.lastIndexOf(".") + 1);

				strings.add(classname + "." + trace.getMethodName() + "(" + trace.getLineNumber() + ")");
			}

			if (title != null)
				strings.add(title);
			else
				strings.add("null");

			if (params != null)
			{
				for (int i = 0; i < params.length; i++)
				{
					if (params[i] != null)
						strings.add("P_" + i + ": " + params[i]);
					else
						strings.add("P_" + i + ": null");
				}
			}
		}
		catch (Exception excep)
		{

		}

		if (strings.size() > 0)
		{
			strings.set(strings.size() - 1, strings.get(strings.size() - 1) + "\r\n");
			for (int i = 0; i < strings.size(); i++)
			{
				KLog.infoString(strings.get(i));
			}
		}
	}

	public static void info(String title, String par1, String par2, String par3, String par4, String par5, String par6, String par7, String par8)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3, par4, par5, par6, par7, par8 });
	}

	public static void info(String title, String par1, String par2, String par3, String par4, String par5, String par6, String par7)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3, par4, par5, par6, par7 });
	}

	public static void info(String title, String par1, String par2, String par3, String par4, String par5, String par6)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3, par4, par5, par6 });
	}

	public static void info(String title, String par1, String par2, String par3, String par4, String par5)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3, par4, par5 });
	}

	public static void info(String title, String par1, String par2, String par3, String par4)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3, par4 });
	}

	public static void info(String title, String par1, String par2, String par3)
	{
		KLog.info(title, new String[]
		{ par1, par2, par3 });
	}

	public static void info(String title, String par1, String par2)
	{
		KLog.info(title, new String[]
		{ par1, par2 });
	}

	public static void info(String title, String par1)
	{
		KLog.info(title, new String[]
		{ par1 });
	}

	public static void info(String title)
	{
		KLog.info(title, (String[]) null);
	}

	/**
	 * Writes the line unfiltered to standard output, then through info. Because print is itself in
	 * KLog, the header names the code that called print.
	 */
	public static void print(String string)
	{
		System.out.println(string);
		KLog.info(string);
	}

	public static void trace()
	{
		// traces[0] is trace itself and is printed without the at prefix; each deeper frame
		// follows with it. These lines go straight to infoString, so no caller header is added.
		StackTraceElement[] traces = new Throwable().getStackTrace();
		KLog.infoString("trace begin...");
		KLog.infoString("\t" + traces[0]);
		for (int i = 1; i < traces.length; i++)
		{
			StackTraceElement trace = traces[i];
			KLog.infoString("\tat " + trace);
		}
		KLog.infoString("trace end\r\n");
	}

	/**
	 * Toast.makeText and show need a thread with a Looper, normally the main thread.
	 */
	public static void Alert(Application app, String string)
	{
		Toast toast = Toast.makeText(app, string, Toast.LENGTH_LONG);
		toast.show();
	}
}
