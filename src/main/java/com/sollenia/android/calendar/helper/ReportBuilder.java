/*
 * Writes two diagnostic files into the app's files directory. createLogArchive writes
 * gzip-compressed text: the shared error report header, store app versions, widget preference
 * files, the calendars and the events around the current month as semicolon-separated rows, the
 * app log and recent logcat output. createKeyFile writes the trial and license state with its
 * history into a zip archive holding one AES-256 encrypted entry, named by a random number and
 * protected by the SHA-1 hex of that number as the password. Both name their file by the current
 * time to the second and delete any existing file with that name first.
 */
package com.sollenia.android.calendar.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import app.log.Log2;
import app.log.PatternFormatter;
import com.sollenia.android.calendar.calendar.CalendarEvents;
import com.sollenia.android.calendar.helper.zip.core.ZipArchive;
import com.sollenia.android.calendar.helper.zip.exception.ZipArchiveException;
import com.sollenia.android.calendar.helper.zip.model.ZipOptions;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import lib.common.core.util.DebugText;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class ReportBuilder
{
	/**
	 * Gives file names that sort by time down to the second, so two files of one kind built in the
	 * same second share a name.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
	
	public static File createLogArchive(Context context)
	{
		final String fileName = "calendar-" + dateFormat.format(new Date()) + ".gz";
		final File file = new File(context.getFilesDir(), fileName);
		// A file from the same second is replaced rather than appended to.
		if(file.exists())
		{
			file.delete();
		}
		
		GZIPOutputStream os = null;
		PrintWriter writer = null;
		try
		{
			os = new GZIPOutputStream(new FileOutputStream(file));
			writer = new PrintWriter(os);
			
			// A null origin and stack trace leave those lines out, and false keeps the short log
			// tail out because the app log is dumped further down.
			ErrorReporter.writeReport(context, writer, null, null, false);
			writer.append("\n");
			
			writeStoreVersions(context, writer);
			writer.append("\n");
			
			writeWidgetPrefs(context, writer);
			
			writer.append("----- calendars -----\n");
			writeCalendars(context, writer);
			
			writer.append("\n----- events -----\n");
			writeEvents(context, writer);
			
			writer.append("\n----- app log -----\n");
			final String datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
			// This dump uses a date pattern with the year, unlike the one in the error report.
			Log2.getAppender().dump(writer, new PatternFormatter(datePattern), null, -1, false);
			
			writer.append("\n----- logcat -----\n");
			writeLogcat(writer);
			
			writer.flush();
			// PrintWriter swallows write errors, so they are asked for here.
			if(writer.checkError())
			{
				// Turns a write failure that PrintWriter would otherwise hide into an exception,
				// so a truncated archive is not returned.
				throw new IOException("writing " + fileName + " failed");
			}
			
			return file;
		}
		catch(IOException ex)
		{
			// Callers receive IO failures as unchecked exceptions.
			throw new RuntimeException(ex);
		}
		finally
		{
			if(writer != null)
			{
				// Closing the writer also closes the gzip stream. The second close still releases
				// the file when the PrintWriter was never created.
				writer.close();
			}
			
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	private static String formatTime(long timeMillis, SimpleDateFormat sdf)
	{
		return sdf.format(new Date(timeMillis));
	}
	
	private static String packageVersion(Context context, String pkg)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			// Formats e.g. "1.2 (34)"; a package that is not installed gives the exception text
			// instead.
			return pi.versionName + " (" + pi.versionCode + ")";
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			return ex.toString();
		}
	}
	
	private static String sha1Hex(String text)
	{
		try
		{
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(text.getBytes("UTF-8"));
			byte[] digest = md.digest();
			
			final Formatter formatter = new Formatter();
			for(byte b : digest)
			{
				// Each byte becomes two lowercase hex digits, so the 20-byte digest gives 40
				// characters. Formatter prints a negative byte as its unsigned value, e.g. -1
				// becomes ff.
				formatter.format("%02x", b);
			}
			final String hex = formatter.toString();
			formatter.close();
			return hex;
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static void writeCalendars(Context context, Appendable writer) throws IOException
	{
		// Without calendar read access the section holds only this line and no query is made.
		if(!PermissionHelper.isPermissionGranted(context, Manifest.permission.READ_CALENDAR))
		{
			writer.append("READ_CALENDAR permission denied\n");
			return;
		}
		
		final String[] projection = new String[] {
				"_id",
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.VISIBLE,
				"ownerAccount"};
		Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
		final Cursor cur = context.getContentResolver().query(builder.build(),
        		projection,
                null,
                null,
                null);

		if(cur != null)
		{
			// A header row of column names, then one row per calendar. Appendable.append writes a
			// null value as the text null.
			writer.append(TextUtils.join(";", cur.getColumnNames())).append("\n");
			if(cur.getCount() > 0)
			{
				for(int i = 0; i < cur.getCount(); i++)
				{
					cur.moveToPosition(i);
					for(int c = 0; c < cur.getColumnCount(); c++)
					{
						if(c != 0)
						{
							writer.append(";");
						}
						
						String text = cur.getString(c);
						
						writer.append(text);
					}
					
					writer.append("\n");
				}
			}
			else
			{
				writer.append("cursor is empty\n");
			}
			cur.close();
		}
		else
		{
			writer.append("cursor is null\n");
		}
	}
	
	private static void writeLogcat(Appendable writer) throws IOException
	{
		// -t 200 makes logcat print only the most recent 200 lines and exit instead of streaming,
		// so the read loop ends.
		final String[] command = new String[] {"logcat", "-t", "200"};
		final Process process = Runtime.getRuntime().exec(command);
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				writer.append(line).append("\n");
			}
		}
		finally
		{
			// Destroying in finally ends the child process even when reading fails.
			process.destroy();
		}
	}
	
	private static String buildSummary(Context context)
	{
		// Writes the state's timestamps in the long format and the license code in hex, then one
		// line per history record.
		TrialState state = TrialManager.getState(context);
		
		final SimpleDateFormat sdfLong = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		final SimpleDateFormat sdfShort = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH);
		
		final StringBuilder builder = new StringBuilder();
		builder.append("T:   ").append(formatTime(System.currentTimeMillis(), sdfLong)).append("\n");
		builder.append("TU:  ").append(formatTime(state.getTrialUntil(), sdfLong)).append("\n");
		builder.append("FV:  ").append(formatTime(state.getFirstVerified(), sdfLong)).append("\n");
		builder.append("VU:  ").append(formatTime(state.getValidUntil(), sdfLong)).append("\n");
		builder.append("NRU: ").append(formatTime(state.getNextCheckUntil(), sdfLong)).append("\n");
		builder.append("NNU: ").append(formatTime(state.getGraceUntil(), sdfLong)).append("\n");
		builder.append(String.format("LRC: 0x%04X", state.getLicenseCode())).append("\n");
		builder.append("\n");
		
		List<TrialState.HistoryRecord> history = state.getHistory();
		for(int i = 0; i < history.size(); i++)
		{
			TrialState.HistoryRecord record = history.get(i);
			// Only the record time uses the long format; the other times use the shorter one. %4s
			// pads the update time to four characters.
			builder.append(String.format("%s %s 0x%04X %4sms TU: %s; VU: %s; NRU: %s; NNU: %s\n",
					formatTime(record.time, sdfLong),
					record.event,
					record.licenseCode,
					record.updateTime,
					formatTime(record.trialUntil, sdfShort),
					formatTime(record.validUntil, sdfShort),
					formatTime(record.nextCheckUntil, sdfShort),
					formatTime(record.graceUntil, sdfShort)));
		}
		
		return builder.toString();
	}
	
	public static File createKeyFile(Context context)
	{
		String text = buildSummary(context);
		
		InputStream data;
		try
		{
			// UTF-8 is always supported, so this catch exists only for the checked exception.
			data = new ByteArrayInputStream(text.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		
		try
		{
			final String fileName = "keyinfo-" + dateFormat.format(new Date());
			final File file = new File(context.getFilesDir(), fileName);
			if(file.exists())
			{
				file.delete();
			}
			
			final ZipArchive archive = new ZipArchive(file);
			
			// A non-negative random number that is used both as the entry name and, hashed, as the
			// password.
			final String keyId = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
			
			// entry named by the key id, encrypted with a password derived from it
			final ZipOptions options = new ZipOptions();
			options.setFileNameInZip(keyId);
			// The entry content comes from the in-memory stream rather than from a file on disk.
			options.setSourceExternalStream(true);
			options.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			options.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
			options.setEncryptFiles(true);
			options.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			options.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			options.setPassword(sha1Hex(keyId));
			
			archive.addStream(data, options);
			return file;
		}
		catch(ZipArchiveException ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			try
			{
				// The byte stream is closed in every case, including when the archive fails.
				data.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private static void writeWidgetPrefs(Context context, Appendable writer) throws IOException
	{
		// listFiles returns null when the directory is missing or unreadable: then there is
		// nothing to copy.
		File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
		if(files == null)
		{
			return;
		}
		for(File file : files)
		{
			final String fileName = file.getName();
			// Only preference files whose names start with widget_ are copied line by line, each
			// under its own header line.
			if(fileName.startsWith("widget_"))
			{
				writer.append("----- ").append(fileName).append(" -----\n");
				
				try(BufferedReader reader = new BufferedReader(new FileReader(file)))
				{
					String line;
					while((line = reader.readLine()) != null)
					{
						writer.append(line).append("\n");
					}
				}
				
				writer.append("\n");
			}
		}
	}
	
	private static void writeStoreVersions(Context context, Appendable writer) throws IOException
    {
		// A package that is not installed yields the NameNotFoundException text instead of a
		// version.
		writer.append("Play Store: ").append(packageVersion(context, "com.android.vending")).append("\n");
		writer.append("Play Services: ").append(packageVersion(context, "com.google.android.gms")).append("\n");
    }
	
	private static void writeEvents(Context context, Appendable writer) throws IOException
	{
		if(!PermissionHelper.isPermissionGranted(context, Manifest.permission.READ_CALENDAR))
		{
			writer.append("READ_CALENDAR permission denied\n");
			return;
		}
		
		// Clearing the fields sets begin to midnight on the first of the month two months back,
		// with end five months after that. In May, for example, begin is 1 March and end is 1
		// August, which covers March to July.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.add(Calendar.MONTH, -2);
		long begin = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, 5);
		long end = calendar.getTimeInMillis();
		
		writer.append(String.format("begin=%s, end=%s\n",
			DebugText.formatDate(begin),
			DebugText.formatDate(end)));
		
		Cursor cur = CalendarEvents.queryEventCursor(context, begin, end, null, true);

		if(cur != null)
		{
			writer.append(TextUtils.join(";", cur.getColumnNames())).append("\n");
			if(cur.getCount() > 0)
			{
				for(int i = 0; i < cur.getCount(); i++)
				{
					cur.moveToPosition(i);
					for(int c = 0; c < cur.getColumnCount(); c++)
					{
						if(c != 0)
						{
							writer.append(";");
						}
						
						String text;
						String columnName = cur.getColumnName(c);
						// begin and end hold millisecond times and are shown as dates. Colours
						// print as eight hex digits, e.g. -65536 is 0xffff0000, or as null when
						// unset.
						switch (columnName)
						{
							case "begin":
							case "end":
								text = DebugText.formatDate(cur.getLong(c));
								break;
								
							case "calendar_color":
							case "eventColor":
								text = cur.isNull(c) ? "null" : String.format("0x%08x", cur.getInt(c));
								break;
								
								default:
								text = cur.getString(c);
								break;
						}
						
						writer.append(text);
					}
					
					writer.append("\n");
				}
			}
			else
			{
				writer.append("cursor is empty\n");
			}
			cur.close();
		}
		else
		{
			writer.append("cursor is null\n");
		}
	}
}
