/*
 * Static helpers for formatting a time and for sharing a picture with text through the system
 * chooser.
 */
package com.talrator.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class utils {

	private utils() {}

	/**
	 * The time in milliseconds written with the SimpleDateFormat pattern.
	 */
	public static String getDate(long milliSeconds, String pattern) {
		// Locale.US keeps digits and month names the same on every device; the default time zone
		// applies, so 0 with yyyy-MM-dd gives 1970-01-01 in UTC.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(milliSeconds));
	}

	/**
	 * Lets the player choose an app to share the picture and the text with.
	 */
	public static void SharePictureAndText(Context context, String imagePath, String message) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		// Uri.fromFile turns the path as given into a file URI.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		share.putExtra(Intent.EXTRA_TEXT, message);
		Intent chooser = Intent.createChooser(share, null);
		// NEW_TASK lets a context that is not an activity start the chooser.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
