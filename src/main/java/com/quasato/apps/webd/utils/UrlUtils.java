package com.quasato.apps.webd.utils;

import java.net.URLDecoder;

public class UrlUtils
{
	/**
	 * Returns the URL-decoded, trimmed text after the first '?'; "/a?x=1%202" gives "x=1 2".
	 * Returns null without a '?' or when decoding throws.
	 */
	public static String decodeQuery(String url)
	{
		String result = null;
		int pos = url.indexOf("?");
		if (pos != -1)
		{
			pos++;
			try
			{
				result = URLDecoder.decode(url.substring(pos), "utf-8").trim();
			}
			catch (Exception ex)
			{
			}
		}		
		return result;
	}
	
	public static String extractPath(String request, String ip)
	{
		String result = null;
		if (ip != null)
		{
			int index = 0;
			if (request.startsWith("http://") || request.startsWith("https://"))
			{
				index = request.indexOf(ip) + ip.length() + 1;	
			}
			else
			{
				index = 1;
			}
			
			if (index == request.length())
			{
				result = "/";
			}
			else
			{
				result = request.substring(index);
				index = result.indexOf("#");
				if (index > -1)
				{
					result = result.substring(0, index);
				}
				int pos = result.indexOf("?");
				if (pos > -1)
				{
					result = result.substring(0, pos);
				}
				pos = result.indexOf(";");
				if (pos > -1)
				{
					result = result.substring(0, pos);
				}
			}
		}
		else
		{
			result = request;
		}
		return result;
	}	
}
