/*
 * Turns JavaMail messages into display strings, inline-image files and attachment lists, and
 * stores account credentials as JSON in shared preferences. getMailContent resets the shared
 * static buffers and walks the MIME tree recursively through compileMailContent. Callers then read
 * getUrl and getHtml for the HTML text and flag, so those reads must come before another message
 * is parsed. getAttachs clears and refills one shared list through saveAttachMent. save or
 * saveFile then copies one Attachment stream to disk, broadcasting progress in steps of at least
 * five percent, followed by a finish or fail event.
 */
package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.text.TextUtils;

import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.Utility;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class MailUtil {
	/**
	 * Plain-text body built by compileMailContent; emptied at the start of every getMailContent
	 * call.
	 */
	private static StringBuffer mailContent = new StringBuffer();
	/**
	 * Holds the concatenated text of every text/html part from the latest parse; exposed through
	 * getUrl.
	 */
	private static StringBuffer mailUrl = new StringBuffer();
	/**
	 * Set to true once any text/html part is met during the latest parse.
	 */
	private static boolean isHtml = false;
	/**
	 * The one list instance that getAttachs returns; each call clears and refills it, so a list a
	 * caller kept from an earlier call changes too.
	 */
	private static ArrayList<Attachment> attachs = new ArrayList<Attachment>();

	/**
	 * 获取用户信息
	 * 
	 * @param context
	 * @param key
	 * @return 未保存时返回 null
	 */

	public static MailBean getData(Context context, String key) {
		String value = ShareUtil.getString(context, key);
		// TextUtils.isEmpty covers both a missing key and a stored empty string, so both give
		// null.
		if (!TextUtils.isEmpty(value)) {
			MailBean mail = Utility.CreateGson().fromJson(value, MailBean.class);
			return mail;
		}
		return null;
	}

	/**
	 * 保存邮箱账号信息
	 * 
	 * @param context
	 * @param key
	 * @param USERNAME
	 * @param PASSWORD
	 */

	public static void saveData(Context context, String key, String USERNAME,
			String PASSWORD) {

		MailBean bean = new MailBean(USERNAME, PASSWORD);
		// Username and password are serialized together into one JSON string that replaces any
		// earlier value under the key; getData reverses this.
		String data = Utility.CreateGson().toJson(bean);
		ShareUtil.putString(context, key, data);
	}

	public static void removeData(Context context, String key) {
		// Failures are only logged, so callers cannot tell whether removal happened.
		try {
			ShareUtil.remove(context, key);
		} catch (Exception e) {
			Utility.DebugMsg("delete");
			e.printStackTrace();
		}
	}

	/**
	 * Type must be "TO", "CC" or "BCC"; any other value prints an error and returns an empty
	 * string. Each address becomes name<address>, comma-separated, and a recipient without a
	 * personal name shows its address twice, as A<A>.
	 */
	public static String getMailAddress(Message mess, String type) {
		String mailAddr = "";
		String name;
		InternetAddress[] address = null;
		try {
			if (type.equals("TO")) {
				address = (InternetAddress[]) mess
						.getRecipients(Message.RecipientType.TO);
			} else if (type.equals("CC")) {
				address = (InternetAddress[]) mess
						.getRecipients(Message.RecipientType.CC);
			} else if (type.equals("BCC")) {
				address = (InternetAddress[]) mess
						.getRecipients(Message.RecipientType.BCC);
			} else {
				System.out.println("error type!");

			}
			// getRecipients gives null when the message has no header of that type, and the result
			// then stays empty.
			if (address != null) {
				for (int i = 0; i < address.length; i++) {
					String mailaddress = address[i].getAddress();
					if (!TextUtils.isEmpty(mailaddress)) {
						try {
							mailaddress = MimeUtility.decodeText(mailaddress);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						mailaddress = "";
					}
					name = address[i].getPersonal();
					if (!TextUtils.isEmpty(name)) {
						try {
							name = MimeUtility.decodeText(name);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else
						name = mailaddress;
					// Comma goes only before the second and later entries.
					if (!mailAddr.equals(""))
						mailAddr += ",";
					if (!TextUtils.isEmpty(mailaddress))
						mailAddr += name + "<" + mailaddress + ">";
					else
						mailAddr += name;
				}
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return mailAddr;

	}

	/**
	 * 邮件主题
	 * 
	 * @param sj
	 * @return
	 */

	public static String getSubject(String sj) {
		// Null or empty input gives ""; a decoding exception is logged and also leaves "".
		String subject = "";
		try {
			if (TextUtils.isEmpty(sj)) {
				subject = "";
			} else {
				subject = MimeUtility.decodeText(sj);
				if (subject == null) {
					subject = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subject;
	}

	/**
	 * 邮件发送人
	 * 
	 * @param mess
	 * @param isFull 是否附带邮件地址
	 * @return
	 */

	public static String getFrom(Message mess, boolean isFull) {
		InternetAddress[] address = new InternetAddress[0];
		try {
			// Only the first From address is used. Its personal name falls back to the address and
			// then to "", and isFull appends <address> only when an address exists.
			address = (InternetAddress[]) mess.getFrom();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		if (address == null || address.length == 0)
			return "";
		String name = address[0].getPersonal();
		String addr = address[0].getAddress();
		if (TextUtils.isEmpty(name)) {
			if (TextUtils.isEmpty(addr)) {
				name = "";
			} else {
				name = addr;
			}
		}
		if (!isFull || TextUtils.isEmpty(addr))
			return name;
		else {
			return name + "<" + addr + ">";
		}
	}

	public static String getSentData(Date sentDate) {
		String dataFormat = "yyyy-MM-dd HH:mm:ss";
		// Formats as year-month-day with 24-hour time to the second; a null date returns the fixed
		// text "未知" instead.
		if (sentDate != null) {
			SimpleDateFormat format = new SimpleDateFormat(dataFormat,
					Locale.CHINA);
			String s = format.format(sentDate);
			return s;
		}
		return "未知";
	}

	/**
	 * 获取邮件正文 可能是普通邮件或者HTML正文
	 * 
	 * @param context
	 * @param mimeMessage
	 * @param imageMap
	 * @return 解析失败时返回 null
	 */

	public static String getMailContent(Context context, Message mimeMessage, Map<String, String> imageMap) {

		try {
			// The buffers and flag are reset before parsing, because otherwise text from the
			// previous message would be appended to.
			mailContent.setLength(0);
			mailUrl.setLength(0);
			isHtml = false;
			compileMailContent(context, mimeMessage, imageMap);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the buffers may still hold partial text, but only null is returned here.
			return null;
		}

		// Only the plain-text part is returned; HTML text has to be fetched afterwards through
		// getUrl.
		return mailContent.toString();
	}

	public static String getUrl() {
		return mailUrl.toString();
	}

	public static boolean getHtml() {
		return isHtml;
	}

	/**
	 * Parts are visited depth-first in document order, so a message carrying both plain and HTML
	 * versions fills both buffers. Parts that are images or applications and have a Content-ID are
	 * written to a cache file, and imageMap maps "cid:ID" to that path for the HTML view.
	 */
	private static void compileMailContent(Context context, Part part, Map<String, String> imageMap)
			throws Exception {
		String contentType = part.getContentType();
		// 判断是否是可显示的邮件正文
		if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
			if (part.isMimeType("text/html")) {
				isHtml = true;
				mailUrl.append(part.getContent());
			} else {
				mailContent.append(part.getContent());
			}
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			int bodynum = multipart.getCount();
			for (int j = 0; j < bodynum; j++) {
				compileMailContent(context, multipart.getBodyPart(j), imageMap);
			}
		} else if (part.isMimeType("message/rfc822")) {
			compileMailContent(context, (Part) part.getContent(), imageMap);
		} else if ((contentType.contains("image/")
				|| contentType.toLowerCase().indexOf("application") != -1)
				&& part.getHeader("Content-ID") != null) {// 即显示图像
			// With no map, inline images are skipped entirely and nothing is written.
			if (imageMap == null)
				return;
			// A header value "<abc>" gives CID "abc" and map key "cid:abc".
			String CID = part.getHeader("Content-ID")[0].replace("<", "")
					.replace(">", ""); // 去除cid中的尖括号
			String id = "cid:" + CID; // 需要将这个字符串用 webwiev显示出来
			// 文件名中去掉路径分隔符，避免写出缓存目录
			String fileName = Utility.GetApplication(context)
					.getCurrentUser(false).getCacheDir() + "mail/"
					+ CID.replace("/", "_").replace("\\", "_") + ".jpg";
			File file = new File(fileName);
			// An existing file is reused without being rewritten, so the same Content-ID always
			// maps to one cached file.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(fileName)));
					// Content is read as a base64 decoder stream. Any exception while copying is
					// logged, and the file created above stays and is still put in the map.
					BASE64DecoderStream test = (BASE64DecoderStream) part
							.getContent();
					byte[] buffer = new byte[1024];
					int bytes = 0;
					while ((bytes = test.read(buffer)) != -1) {
						out.write(buffer, 0, bytes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
			imageMap.put(id, fileName);
		}
	}

	/**
	 * 判断邮件中是否包含附件
	 * 
	 * @param part
	 * @return
	 * @throws Exception
	 */

	public static boolean isContainAttach(Part part) throws Exception {
		// Returns true at the first part whose disposition is attachment or inline, searching
		// nested multiparts and embedded messages recursively.
		boolean attachflag = false;
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart mpart = mp.getBodyPart(i);
				String disposition = mpart.getDisposition();

				if ((disposition != null)
						&& ((disposition.equals(Part.ATTACHMENT)) || (disposition
								.equals(Part.INLINE)))) {
					attachflag = true;
					break;
				} else if (mpart.isMimeType("multipart/*")) {
					attachflag = isContainAttach((Part) mpart);
				}
			}

		}
		else if (part.isMimeType("message/rfc822")) {
			attachflag = isContainAttach((Part) part.getContent());
		}

		return attachflag;
	}

	/* 保存附件 */

	public static ArrayList<Attachment> getAttachs(Part part) {
		// Clearing first keeps attachments from an earlier message out of the result.
		attachs.clear();
		try {
			// If the walk fails midway, the list still holds the attachments found before the
			// failure.
			saveAttachMent(part);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attachs;
	}

	/**
	 * Collects rather than writes: each part with attachment or inline disposition is added to the
	 * shared list, and nested multiparts and embedded messages are searched recursively.
	 */
	public static void saveAttachMent(Part part) throws Exception {
		String fileName = "";
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart mpart = mp.getBodyPart(i);
				String disposition = mpart.getDisposition();
				long size = mpart.getSize();
				if ((disposition != null)
						&& ((disposition.equals(Part.ATTACHMENT)) || (disposition
								.equals(Part.INLINE)))) {
					fileName = mpart.getFileName();
					if (fileName == null) {
						// Parts with such a disposition but no file name are skipped, and their
						// inner parts are not searched.
						continue;
					}
					// Only names containing "gb18030" in any case are MIME-decoded; other names
					// are kept exactly as getFileName returns them.
					if (fileName.toLowerCase().indexOf("gb18030") != -1) {
						fileName = MimeUtility.decodeText(fileName);
					}

					// The stream is opened here but read only later by save or saveFile.
					attachs.add(new Attachment(fileName, size, mpart
							.getInputStream()));
				} else if (mpart.isMimeType("multipart/*")) {
					saveAttachMent(mpart);
				}
			}
		}
		else if (part.isMimeType("message/rfc822")) {
			saveAttachMent((Part) part.getContent());

		}
	}

	/**
	 * Copies the attachment stream to path in 1 KB blocks, creating missing parent directories
	 * first.
	 */
	public static void save(String path, Attachment at, String fileCode,
			Context context) throws Exception {

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		File file = new File(path);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}

		try {
			bis = new BufferedInputStream(at.getInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(path));
			int len = -1;
			byte[] b = new byte[1024];
			int readcount = 0;
			double progress = 0;
			System.out.println("文件大小：" + at.getFileSie());
			while ((len = bis.read(b)) != -1) {
				bos.write(b, 0, len);
				readcount += len;
				System.out.println("已下载：" + readcount);
				// Broadcasts only after progress has grown by at least five points. For example,
				// with a size of 20480, each 1024-byte block adds exactly five, so "code,5.0",
				// "code,10.0" and so on are sent.
				if (readcount * 100 / at.getFileSie() - progress < 5) {
					continue;
				}
				progress = readcount * 100 / at.getFileSie();
				try {
					BroadcastHelper.getInstance().sendNativeBroadcast(context,
							"com.taskmsg.attachmentUploadProgress",
							fileCode + "," + progress);
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}
			// The finish event is sent only after a full copy. A failure sends the fail event with
			// "args" and "message" extras and is not rethrown, so the method returns normally.
			bos.flush();
			System.out.println("下载完成");
			BroadcastHelper.getInstance().sendNativeBroadcast(context,
					"com.taskmsg.attachmentUploadFinish", fileCode);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("下载失败：" + e.getMessage());

			BroadcastHelper.getInstance().sendNativeBroadcast(context,
					"com.taskmsg.attachmentUploadFail", new String[] { "args","message" }, new String[] { fileCode,e.getMessage() });

		} finally {
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}

	}

	/**
	 * Same copy as save but one byte at a time, flushing after each byte.
	 */
	public static void saveFile(String path, Attachment at, String fileCode,
			Context context) throws Exception {
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		File file = new File(path);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		try {
			bos = new BufferedOutputStream(new FileOutputStream(path));/* 保存文件 */
			bis = new BufferedInputStream(at.getInputStream());
			int c;
			int readcount = 0;
			double progress = 0;
			System.out.println("文件大小：" + at.getFileSie());
			while ((c = bis.read()) != -1) {
				readcount++;
				bos.write(c);
				bos.flush();
				System.out.println("已下载：" + readcount);
				if (readcount * 100 / at.getFileSie() - progress < 5) {
					continue;
				}
				progress = readcount * 100 / at.getFileSie();
				try{
					BroadcastHelper.getInstance().sendNativeBroadcast(context,
							"com.taskmsg.attachmentUploadProgress",
							fileCode + "," + progress);
				}catch(Exception e){
					Utility.DebugError(e);
				}
			}
			Utility.DebugMsg("文件保存成功");
		} catch (Exception exception) {
			exception.printStackTrace();

			BroadcastHelper.getInstance().sendNativeBroadcast(context,
					"com.taskmsg.attachmentUploadFail", new String[] { "args","message" }, new String[] { fileCode,exception.getMessage() });

			// After the fail broadcast a generic exception is thrown. The finally block still
			// sends the finish event, so a failed copy emits both fail and finish.
			throw new Exception("文件保存失败!");
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}
			BroadcastHelper.getInstance().sendNativeBroadcast(context,
					"com.taskmsg.attachmentUploadFinish", fileCode);
		}
	}

	/**
	 * Instance method, so it needs a MailUtil object. It is true whenever the message carries a
	 * Disposition-Notification-To header, whatever its value.
	 */
	public boolean getReplySign(Message mimeMessage) throws MessagingException {
		boolean replySign = false;
		String[] needreply = mimeMessage.getHeader("Disposition-Notification-To");
		if (needreply != null) {
			replySign = true;
		}
		return replySign;
	}

	/**
	 * Wraps a fragment in a UTF-8 HTML page, ending with a line break.
	 */
	public static String getHtml(String newC) {
		String data = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>"
				+ newC + "<br></body></html>";

		return data;
	}

	public static String getNotice(String senderName, String date,
			String receiverName, String title) {
		// Each value is HTML-escaped through htmlText. A null value passes through and is
		// concatenated as the text "null".
		String notice = "<br><div style=font-size:12px;padding:2px 0;>---原始邮件---</div><div style=font-size:12px;background:#ececec;color:#212121;padding:8px!important;border-radius:4px;line-height:1.5;>"
				+ "<div><b>发件人:</b>"
				+ htmlText(senderName)
				+ "</div><div><b>发送时间:</b> "
				+ htmlText(date)
				+ "</div><div style=word-break:break-all;><b>收件人:</b>"
				+ htmlText(receiverName)
				+ "</div><div><b>主题:</b>"
				+ htmlText(title)
				+ "</div></div><br>";
		return notice;
	}

	private static String htmlText(String s) {
		// Null is returned unchanged rather than escaped.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
}
