/*
 * Formats byte counts and durations as short text, and asks the user for permission to write to
 * storage, first showing an explanation dialog when Android reports that one is due.
 */
package com.quasato.apps.webd.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.quasato.apps.webd.R;

public class DisplayUtils 
{
	/**
	 * The exponent is the whole number of unit powers in the value: 1536 bytes with si false gives
	 * exp 1, prefix Ki and "1.5 KiB", while values below the unit print as plain bytes, such as
	 * "512B".
	 */
	public static String formatByteCount(long bytes, boolean si)
	{
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit)
	    {
	    	return bytes + "B";
	    }
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}	
	
	
	/**
	 * Any exception is swallowed; the user's answer arrives through the activity's permission
	 * result callback under request code 40.
	 */
	public static void requestStoragePermission(final Activity activity)
	{
		try
		{
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        if (shouldExplain) 
	        {
		        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		        builder.setMessage(activity.getResources().getString(R.string.storage_permission));
		        builder.setNegativeButton(activity.getResources().getString(R.string.deny), new DialogInterface.OnClickListener()
		        {
		                    public void onClick(DialogInterface dialog, int id)
		                    {
		                        // User dismissed
		                    }
		        });
		        // Grant makes the same request as the branch below, and Deny does nothing.
		        builder.setPositiveButton(activity.getResources().getString(R.string.grant), new DialogInterface.OnClickListener()
		        {
		                    public void onClick(DialogInterface dialog, int id)
		                    {
	                   			ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);	                    			
		                    }
		        });
		        builder.show();
	        }
	        else 
	        {
	            // We are here either:
	            // 1. When requesting the permission for the first time
	            // 2. When user checked the 'never ask again' check box before
	            // In both case we will not show the rational for permission request.
	            // just request for permission.
	            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);
	        }
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * 0 or less gives "-", 999 gives "999ms", 1500 gives "1.50s", 125000 gives "2m" because
	 * minutes and hours are truncated, and 7200000 gives "2h".
	 */
	public static String formatDuration(long duration)
	{
		String result = null;
		if (duration <= 0)
		{
			result = "-";
		}
		else
		{
			if (duration < 1000)
			{
				result = duration + "ms";
			}
			else if (duration == 1000)
			{
				result = "1s";
			}
			else if (duration < (60 * 1000))
			{			
				result = String.format("%.2f", (double)duration / 1000) + "s";
			}
			else if (duration < (60 * 60 * 1000))
			{				
				result = duration / (1000 * 60) + "m";
			}
			else if (duration >= (60 * 60 * 1000))
			{
				result = duration / (1000 * 60 * 60) + "h";
			}
		}
		return result;
	}	
}
