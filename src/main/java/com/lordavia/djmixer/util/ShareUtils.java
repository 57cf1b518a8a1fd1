/*
 * Sends share intents for app text, images and videos. Each intent goes to a specific social app
 * when one is installed, and to the system chooser otherwise. The public entry points pick a
 * ShareContentType and hand off to sendIntent. sendIntent builds an ACTION_SEND intent, gets the
 * target's package names from getPackageNames and launches the first matching activity.
 * buildShareText reads the static extraContent, so callers set it before sharing; null leaves that
 * part out.
 */
package com.lordavia.djmixer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lordavia.common.market.MarketLauncher;
import com.lordavia.djmixer.R;
import com.lordavia.minionscore.utils.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理分享到各个平台的类
 * 
 */
public class ShareUtils {

	/*
	 * 分享途径
	 */
	public static enum ShareTarget {
		/**
		 * SMS, EMAIL, TWITTER and SharePlatform have no package mapping and are rejected by
		 * shareToPlatform. OTHER always goes to the chooser without the warning toast.
		 */
		SMS, EMAIL, FACEBOOK, TWITTER, GOOGLE_PLUS, YOUTUBE, SharePlatform,INSTAGRAM,OTHER
	}
	
	/*
	 * 分享内容的类型
	 */
	public static enum ShareContentType {
		APP, IMAGE, VIDEO, CONTENT
	}	
	
	// Package name for the share intent for supported social networks
	private static String YOUTUBE_PACKAGE = "com.google.android.youtube";
	private static String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
	private static String FACEBOOK_PACKAGE = "com.facebook.katana";
	/**
	 * Both Instagram names are listed, so either installed package is accepted.
	 */
	private static String INSTAGRAM_PACKAGE_ALT = "com.instagram.androidfrewsvb";
	private static String INSTAGRAM_PACKAGE = "com.instagram.android";

	/**
	 * 分享的内容字符串
	 * (全局变量需要，在分享之前需要赋值，赋值为null,则不分享此内容)
	 */
    public static String extraContent;
	public static String extraSubject;
	public static final int SHARE_REQUEST_CODE = 11;

	/**
	 * 根据类型选择要分享到的平台
	 * @param context
	 * @param shareTarget
	 * @param content
	 */
	public static void shareToPlatform(Context context, ShareTarget shareTarget, String content) {
		// Every accepted target shares content as a VIDEO, so content must be a local file path;
		// the remaining targets throw a RuntimeException.
		switch (shareTarget) {
		case FACEBOOK:
			sendIntent(context, shareTarget, ShareContentType.VIDEO, content);
			break;
		case GOOGLE_PLUS:
			sendIntent(context, shareTarget, ShareContentType.VIDEO, content);
			break;
		case YOUTUBE:
			sendIntent(context, shareTarget, ShareContentType.VIDEO, content);
			break;
		case INSTAGRAM:
			sendIntent(context, shareTarget, ShareContentType.VIDEO, content);
			break;
		case OTHER:
			sendIntent(context, shareTarget, ShareContentType.VIDEO, content);
			break;
		default:
			throw new RuntimeException("not supprot type:" + shareTarget);

		}

	}
	
	public static void shareAppContent(Context context,ShareTarget shareTarget)
	{
		 // Shares plain text only: the app name with extraContent, if set, plus the store link.
		 sendIntent(context,  shareTarget, ShareContentType.CONTENT, buildShareText(context, true));
	}

	/**
	 * 构建分享文案
	 * 
	 * @return
	 */
	public static String buildShareText(Context context, boolean addDownloadLink) {
		// Example: extraContent null and addDownloadLink false give an empty string. A set
		// extraContent is appended right after the app name, with no separator.
		StringBuffer buffer = new StringBuffer();
		if (extraContent != null) {
			buffer.append(context.getString(R.string.app_name));
			buffer.append(extraContent);
			buffer.append("\n");
		}
		if (addDownloadLink) {

			buffer.append("\n");
			buffer.append(context.getString(R.string.share_content, context.getString(R.string.app_name)));
			buffer.append("\n");
			// The store link comes last, after the share_content line formatted with the app name.
			buffer.append(MarketLauncher.getAppDetailsUrl(context));
		}
		return buffer.toString();
	}
	
	/**
	 * 发送 intent
	 * @param context
	 * @param shareTarget
	 */
	private static void sendIntent(Context context, ShareTarget shareTarget, ShareContentType shareContentType, String dataUrl) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// dataUrl is the text itself for APP and CONTENT, and a file path for IMAGE and VIDEO.
		switch (shareContentType) {
		case APP:
		case CONTENT:
			i.setType("text/plain");// 纯文本
			i.putExtra(android.content.Intent.EXTRA_TEXT, dataUrl);
			break;
		case IMAGE:
			i.setType("image/*");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri uri = FileProvider.getUriForFile(
						context, "com.lordavia.xiaomi.djmixerplayer.minions.fileProvider",new File(dataUrl));
				i.setDataAndType(uri, "image/*");
			} else {
				i.setDataAndType(Uri.fromFile(new File(dataUrl)), "image/*");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			break;
		case VIDEO:
			i.setType("video/*");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				i.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(
						context, "com.lordavia.xiaomi.djmixerplayer.minions.fileProvider", new File(dataUrl)));
			}else {
				i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(dataUrl)));
			}

			break;

		default:
			break;
		}

		// A null list, as for SMS, EMAIL, TWITTER and OTHER, skips the lookup and goes straight to
		// the chooser.
		List<String> packages = getPackageNames(shareTarget);
		boolean shared = false;
		if (packages != null && packages.size() > 0) {
			try {
				// find and set the share intent
				List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(i, 0);
				// The first resolved activity whose package is listed decides the outcome; the
				// loop stops there whether or not it launched.
				for (ResolveInfo resolvedInfo : resInfo) {
					String resolvedName = resolvedInfo.activityInfo.packageName;
					LogUtils.debug("resolvedName:" + resolvedName);
					if (packages.contains(resolvedName)) {
						// Google+ 只接受 GatewayActivity，否则改用选择器
						if(packages.contains(GOOGLE_PLUS_PACKAGE)
								&& !resolvedInfo.activityInfo.name.contains("GatewayActivity")) {
							break;
						}
						i.setClassName(resolvedInfo.activityInfo.packageName,	resolvedInfo.activityInfo.name);
						context.startActivity(i);
						shared = true;
						break;
					}
				}
			} catch (Exception e) {
				// Any failure while resolving or launching is only logged; shared stays false, so
				// the chooser still opens.
				LogUtils.warn("ShareUtils", "shareToByPackageName", e);
			}
		}
		// The toast tells the user the named app was not used. OTHER skips it, since that target
		// asks for the chooser anyway.
		if (!shared) {
			if (shareTarget != ShareTarget.OTHER) {
				Toast.makeText(context, R.string.not_support_share_mode, Toast.LENGTH_LONG).show();
			}
			
			context.startActivity(Intent.createChooser(i, "Share to"));
		}

	}

	/**
	 * 根据平台类型获取PackageName
	 * @param shareTarget
	 * @return
	 */
	private static List<String> getPackageNames(ShareTarget shareTarget) {
		// Returns null for targets with no fixed app, and otherwise the list of accepted package
		// names.
		List<String> packages = new ArrayList<String>();

		switch (shareTarget) {
		case SMS:
			return null;
		case EMAIL:
			return null;
		case FACEBOOK:
			packages.add(FACEBOOK_PACKAGE);
			break;
		case TWITTER:
			return null;
		case GOOGLE_PLUS:
			packages.add(GOOGLE_PLUS_PACKAGE);
			break;
		case YOUTUBE:
			packages.add(YOUTUBE_PACKAGE);
			break;
		case INSTAGRAM:
			packages.add(INSTAGRAM_PACKAGE_ALT);
			packages.add(INSTAGRAM_PACKAGE);
			break;
		case OTHER:
			return null;
		default:
			return null;
		}
		return packages;
	}

	/**
	 * URL编码字符串
	 */
	public static String urlEncode(String s) {
		// Every Java platform must support UTF-8, so the checked exception is turned into an
		// unchecked one and callers need no catch.
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("URLEncoder.encode() failed for " + s);
		}
	}
 }
