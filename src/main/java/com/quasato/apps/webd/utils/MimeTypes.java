/*
 * Turns MIME types and file extensions into integer media type codes, and each code stands for the
 * same kind in both mappings, such as 1 for CSS, 8 for JavaScript and 6 for fonts. getMediaType
 * tries the MIME type first, falls back to the extension only when that gives 0, and returns 14
 * when both give 0. The MIME check matches substrings in a fixed order, and the first test that
 * fits wins. The extension check compares against single values and the lists below, ignoring
 * case.
 */
package com.quasato.apps.webd.utils;

public class MimeTypes
{
	static String[] videoMimeTypes = 
	{
		"video/x-flv", 
		"video/mp4", 
		"video/3gpp", 
		"video/3gpp-encrypted",  
		"video/flv", 
		"video/f4v",      
		"video/x-mpeg2a", 
		"video/3gpp2", 
		"video/x-mpeg", 
		"flv-application/octet-stream", 
		"video/quicktime",
		"video/avi",
		"video/msvideo", 
		"video/x-msvideo", 
		"video/flc", 
		"video/x-ms-wmx", 
		"video/x-ms-wmv", 
		"video/x-ms-wm", 
		"video/x-ms-asf", 
		"video/vivo", 
		"video/vdo", 
		"video/x-f4v", 
		"video/x-hlv", 
		"video/hlv",
		"hlv-application/octet-stream", 
		"video/x-sgi-movie", 
		"video/x-pv-pvx", 
		"video/wavelet",
		"video/vnd.rn-realvideo",
		"video/vnd.rn-realvideo-secure",
		"video/sd-video"
	};

	static String[] audioMimeTypes =
	{
		"audio/3gpp", 
		"audio/3gpp2", 
		"audio/x-wav", 
		"audio/wav", 
		"audio/x-mpegurl", 
		"audio/mp3", 
		"audio/mpeg", 
		"audio/mpg", 
		"audio/x-mp3", 
		"audio/x-mod", 
		"audio/x-mpeg", 
		"audio/x-mpg", 
		"audio/x-aiff", 
		"audio/mid",
		"audio/basic",
		"audio/melody",
		"audio/mp4",
		"audio/x-mid",
		"audio/midi",
		"audio/AMR-WB-encrypted",
		"audio/AMR-WB",
		"audio/AMR-encrypted",
		"audio/x-mpeg",
		"audio/AMR",
		"audio/X-Alpha5",
		"audio/aac", 
		"audio/x-aac",
		"audio/aiff",
		"audio/x-background",
		"audio/echospeech",
		"audio/ma1",
		"audio/ma2", 
		"audio/ma3", 
		"audio/ma5",
		"audio/X-RN-3GPP-AMR-WB-encrypted", 
		"audio/x-ms-wax",
		"audio/x-ms-wma",
		"audio/x-ms-wmv",
		"audio/x-pac",
		"audio/X-RN-3GPP-AMR-WB",
		"audio/X-RN-3GPP-AMR-encrypted;audio/X-RN-3GPP-AMR" 
	};

	static String[] imageMimeTypes =
	{
		"image/bmp", 
		"image/gif", 
		"image/x-icon", 
		"image/jpeg", 
		"image/svg+xml",
		"image/tiff"
	};

	static String[] octetStreamMimeTypes =
	{
		"application/octet-stream"
	};
	
	static String[] textSubtypes =
	{
		"json", 
		"javascript", 
		"html", 
		"css" 
	};	

	/**
	 * Stored with their leading dot and compared ignoring case by isVideoExtension,
	 * isAudioExtension and isImageExtension.
	 */
	static String[] videoExtensions =
	{
		".3g2", 
		".3gp", 
		".asf", 
		".asx", 
		".avi", 
		".flv", 
		".m4v", 
		".mov", 
		".mp4", 
		".mpg", 
		".rm", 
		".srt", 
		".swf", 
		".vob", 
		".wmv"
	};

	static String[] audioExtensions =
	{
		".aif", 
		".aiff", 
		".m3u", 
		".m4a", 
		".mid", 
		".mp3", 
		".ra", 
		".wav", 
		".wma",
		".aac"
	};

	static String[] imageExtensions =
	{
		".bmp", 
		".gif", 
		".x-icon", 
		".jpeg", 
		".tiff", 
		".svg", 
		".svg+xml", 
		".jpg"
	};

	// Map a mime type to a media type code, 0 when unknown
	public static int getTypeFromMime(String mime)
	{
		int result = 0;
		if (mime != null)
		{
			// Order matters: "application/javascript" hits 8 before the html test,
			// "application/xhtml+xml" hits 2 before xml, "image/svg+xml" hits 3 before xml, and
			// "text/plain" hits 10 before the generic text test. Matching is case-sensitive, so
			// "Text/HTML" gives 0.
			if (mime.contains("/css"))
			{
				result = 1;
			}
			else if (mime.contains("javascript"))
			{
				result = 8;
			}
			else if (mime.contains("html") || mime.contains("xhtml+xml"))
			{
				result = 2;
			}
			else if (mime.contains("audio/"))
			{
				result = 4;
			}
			else if (mime.contains("video/"))
			{
				result = 5;
			}
			else if (mime.contains("json"))
			{
				result = 13;
			}				
			else if (mime.contains("image/"))
			{
				result = 3;
			}
			else if (mime.contains("font/"))
			{
				result = 6;
			}
			else if (mime.contains("woff"))
			{
				result = 6;
			}				
			else if (mime.contains("ttf"))
			{
				result = 6;
			}
			else if (mime.contains("plain"))
			{
				result = 10;
			}
			else if (mime.contains("xml"))
			{
				result = 9;
			}
			else if (mime.contains("www-form-urlencoded"))
			{
				result = 11;
			}
			else if (mime.startsWith("text/") || mime.startsWith("text"))
			{
				result = 12;
			}
		}
		return result;
	}
	
	public static int getTypeFromExtension(String extension)
	{
		int result = 0;
		if (extension != null)
		{
			// Scripts
			if (extension.equalsIgnoreCase(".json"))
			{
				result = 13;
			}
			else if (extension.equalsIgnoreCase(".css"))
			{
				result = 1;
			}
			else if (extension.equalsIgnoreCase(".js") || extension.equalsIgnoreCase("javascript"))
			{
				result = 8;
			}
			// Fonts
			else if (extension.equalsIgnoreCase(".woff") || extension.endsWith(".woff2"))
			{
				result = 6;
			}
			else if (extension.equalsIgnoreCase(".otf"))
			{
				result = 6;
			}
			else if (extension.equalsIgnoreCase(".ttf"))
			{
				result = 6;
			}
			// HTML and text
			else if (extension.equalsIgnoreCase(".html"))
			{
				result = 2;
			}
			else if (extension.equalsIgnoreCase(".xhtml"))
			{
				result = 2;
			}
			else if (extension.equalsIgnoreCase(".htm"))
			{
				result = 2;
			}
			else if (extension.equalsIgnoreCase(".xht"))
			{
				result = 2;
			}
			else if (extension.equalsIgnoreCase(".plain"))
			{
				result = 10;
			}
			else if (extension.equalsIgnoreCase(".form"))
			{
				result = 11;
			}
			else if (isVideoExtension(extension))
			{
				result = 5;
			}
			else if (isAudioExtension(extension))
			{
				result = 4;
			}
			else if (extension.equalsIgnoreCase(".xml"))
			{
				result = 9;
			}
			else if (isImageExtension(extension))
			{
				result = 3;
			}
			else if (extension.equalsIgnoreCase(".text"))
			{
				result = 12;
			}
		}
		return result;
	}

	/**
	 * A linear scan that ignores case; the extension must not be null, since equalsIgnoreCase is
	 * called on it.
	 */
	public static boolean isVideoExtension(String extension)
	{
		boolean result = false;
		int i = 0;
		while (i < videoExtensions.length)
		{
			if (extension.equalsIgnoreCase(videoExtensions[i]))
			{
				result = true;
				break;
			}
			i++;
		}
		return result;
	}
	
	public static boolean isAudioExtension(String extension)
	{
		boolean result = false;
		int i = 0;
		while (i < audioExtensions.length)
		{
			if (extension.equalsIgnoreCase(audioExtensions[i]))
			{
				result = true;
				break;
			}
			i++;
		}
		return result;
	}

	public static boolean isImageExtension(String extension)
	{
		boolean result = false;
		int i = 0;
		while (i < imageExtensions.length)
		{
			if (extension.equalsIgnoreCase(imageExtensions[i]))
			{
				result = true;
				break;
			}
			i++;
		}
		return result;
	}
	
	// Return the media type code based on mime type and/or extension
	public static int getMediaType(String mimeType, String extension)
	{
		// Work out which type the media is
		int result = MimeTypes.getTypeFromMime(mimeType);
		// Example: "application/octet-stream" matches no MIME test, so the extension ".MP4"
		// decides and gives 5; null for both gives 14.
		if (result == 0)
		{
			if (extension != null)
			{
				result = MimeTypes.getTypeFromExtension(extension);
			}
		}
		// Fall back to the default type instead of unknown
		if (result == 0)
		{
			result = 14;
		}
		return result;
	}	
}
