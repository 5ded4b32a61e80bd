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
				// The path starts behind the first '/' after the host, however the host is
				// written; a URL that ends at the host asks for the root.
				index = request.indexOf('/', request.indexOf("://") + 3) + 1;
				if (index == 0)
				{
					index = request.length();
				}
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
				// The root followed by a query or fragment is still the root.
				if (result.length() == 0)
				{
					result = "/";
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
