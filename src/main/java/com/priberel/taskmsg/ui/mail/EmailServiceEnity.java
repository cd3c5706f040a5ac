/*
 * Builds JavaMail properties and sessions for one mail account, and maps fixed display folder
 * names to each provider's server folder names. The constructor picks host and port from the
 * account's domain and protocol. For domains outside its list, initProper falls back to getHOST,
 * which looks the account up in the application's configured accounts and needs context set first.
 * getSession turns those properties into a session, and getFolders lists extra folders from a
 * store while refilling the shared static otherMail. getMailInfo and saveMailInfo keep the per-key
 * account record as JSON in SharedPreferences.
 */
package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.text.TextUtils;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.Utility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class EmailServiceEnity {

    /**
     * HOST and PORT stay null after the constructor for unrecognised domains until getHOST fills
     * them.
     */
    private String HOST;
    private String USERNAME;
    private String PASSWORD;
    private String PORT;
    private String mailProtocol;//邮件协议类型(smtp传输邮件)/（imap接收邮件）
    
	/**
	 * Must be assigned before initProper or getHOST for accounts outside the known domains, since
	 * that lookup goes through the application object.
	 */
	public Context context;

    /**
     * Comma-separated domains matching the branches the constructor handles.
     */
    public static String allowMail = "139.com,qq.com,outlook.com,gmail.com,sina.com,sina.cn,126.com,163.com,yeah.net";
    /**
     * Static, so it is shared by every instance and rewritten by each getFolders call; it records
     * all top-level folder names of an other-domain account, including the default ones left out
     * of the result.
     */
    public static  ArrayList<String> otherMail;//临时用来保存常用邮箱之外的其他邮箱的文件夹名字
   
    

    /**
     * Domain matching is a substring test taken in order, so the first branch whose text appears
     * anywhere in the user name wins. Any protocol other than exactly "smtp" selects the IMAP host
     * and port. For example, a name ending in 126.com with "imap" lands in the last branch and
     * gets port 993. Both arguments must be non-null.
     */
    public EmailServiceEnity(String USERNAME, String PASSWORD,String mailProtocol) {
        this.USERNAME = USERNAME;
        this.PASSWORD = PASSWORD;
        this.mailProtocol=mailProtocol;
        if (USERNAME.contains("qq.com")) {
        	if(mailProtocol.equals("smtp")){
        		HOST = "smtp.qq.com"; PORT = "465";
        	}else{
        		HOST = "imap.qq.com"; PORT = "993";
        	}
        } else if (USERNAME.contains("139.com")) {
        	if(mailProtocol.equals("smtp")){
        		HOST = "smtp.139.com"; PORT = "465";
        	}else{
        		HOST = "imap.139.com"; PORT = "993";
        	}
        }else if (USERNAME.contains("outlook.com")) {
        	if(mailProtocol.equals("smtp")){
        		HOST = "smtp-mail.outlook.com"; PORT = "587";
        	}else{
        		HOST = "imap-mail.outlook.com"; PORT = "993";
        	}
        }else if (USERNAME.contains("gmail.com")) {
        	if(mailProtocol.equals("smtp")){
        		HOST = "smtp.gmail.com"; PORT = "465";
        	}else{
        		HOST = "imap.gmail.com"; PORT = "993";
        	}
        }else if (USERNAME.contains("sina")) {
        	if(mailProtocol.equals("smtp")){
        		if(USERNAME.contains("sina.cn"))
        			HOST = "smtp.sina.cn";
        		else if(USERNAME.contains("sina.com"))
        			HOST = "smtp.sina.com";
        		PORT = "465";
        	}else{
        		if(USERNAME.contains("sina.cn"))
        			HOST = "imap.sina.cn";
        		else if(USERNAME.contains("sina.com"))
        			HOST = "imap.sina.com";
        		PORT = "993";
        	}
        }else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
        	if(mailProtocol.equals("smtp")){
        		if(USERNAME.contains("126.com"))
        			HOST = "smtp.126.com";
        		else if(USERNAME.contains("163.com"))
        			HOST = "smtp.163.com";
        		else if(USERNAME.contains("yeah.net"))
        			HOST = "smtp.yeah.net";
        		PORT = "465";
        	}else{
        		if(USERNAME.contains("126.com"))
        			HOST = "imap.126.com";
        		else if(USERNAME.contains("163.com"))
        			HOST = "imap.163.com";
        		else if(USERNAME.contains("yeah.net"))
        			HOST = "imap.yeah.net";
        		PORT = "993";
        	}
        }
        
    }
    //初始化配置系统
    public Properties initProper() {
        Properties props = new Properties();
        if (TextUtils.isEmpty(HOST) && context != null) {
            getHOST();//常用邮箱之外的邮箱，服务器地址来自企业配置的邮箱账号
        }
        if(mailProtocol.equals("smtp")){
	        props.put("mail.smtp.host", HOST);// 存储发送邮件服务器的信息
	        props.put("mail.smtp.auth", "true");// 同时通过验证
	
	        // The 126.com, 163.com and yeah.net group skips STARTTLS; like any host not containing
	        // outlook.com, it still connects through the SSL socket factory set below.
	        if(!USERNAME.contains("126.com") && !USERNAME.contains("163.com") && !USERNAME.contains("yeah.net")){
	        	props.put("mail.smtp.starttls.enable", "true");// 使用 STARTTLS安全连接，将明文连接升级为加密连接
	        }
	        props.put("mail.smtp.port", PORT);
	        // A host containing outlook.com gets no SSL socket factory, so its connection on port
	        // 587 starts plain and is upgraded by STARTTLS, with ssl.trust limited to that host.
	        // Other hosts open SSL directly on PORT, and fallback false stops a retry over a plain
	        // socket.
	        if(HOST.contains("outlook.com")){//outlook.com 只信任自身服务器的证书
	        	props.setProperty("mail.smtp.ssl.trust", HOST);
	        }else{
	        	props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");//其他邮箱使用SSL连接
	            props.setProperty("mail.smtp.socketFactory.port", PORT);
	            props.setProperty("mail.smtp.socketFactory.fallback", "false");
	        }
        }else{
	        props.setProperty("mail.store.protocol", "imap");
	        props.setProperty("mail.imap.host", HOST);        
	        props.setProperty("mail.imap.auth.login.disable", "true");//禁用 AUTH LOGIN 认证方式
	        props.setProperty("mail.imap.port", PORT);
	        // Every IMAP account, whatever its domain, opens SSL directly on PORT.
	        props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	        props.setProperty("mail.imap.socketFactory.port", PORT);
	        }
        return props;
    }

    //通过邮件服务设置，得到并且返回session
    public Session getSession() {
        // 根据邮件会话属性和密码验证器构造一个发送邮件的session
        Session session = Session.getInstance(initProper(),
                new MyAuthenticator(USERNAME, PASSWORD));
        session.setDebug(false);//调试日志会输出通信内容，不开启
        // Each call goes through Session.getInstance rather than a shared default, so a new
        // session is built from the current HOST and PORT every time.
        return session;
    }
    //将文件装入bodypart里，并且返回该bodypart
    public  BodyPart createBp(String filePath){
        // Wraps the file at filePath as a MIME part; the name goes through MimeUtility.encodeText
        // so non-ASCII names survive in the header. On an encoding or messaging error, the trace
        // is printed and the part is returned with whatever was set before the failure.
        BodyPart mBodyPart=new MimeBodyPart();
        // 得到数据源
        FileDataSource fds = new FileDataSource(filePath);
        // 得到附件并放入BodyPart
        try {
            mBodyPart.setDataHandler(new DataHandler(fds));
            // 得到文件名同样至入BodyPart
            mBodyPart.setFileName(MimeUtility.encodeText(fds.getName()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return mBodyPart;
    }
    /**
     * 基础的几个文件。如收件箱，已发送，草稿箱
     */
    public List<RenXinFolderElement> getBaseFolders(){
        // Five fixed display names, each with second argument 0, in the order inbox, sent,
        // deleted, drafts, junk; these are the names getMailFolderName accepts.
        List<RenXinFolderElement> mailFolders=new ArrayList<RenXinFolderElement>();
        RenXinFolderElement element0=new RenXinFolderElement("收件箱",0);
        mailFolders.add(element0);
        RenXinFolderElement element1=new RenXinFolderElement("已发送",0);
        mailFolders.add(element1);
        RenXinFolderElement element2=new RenXinFolderElement("已删除",0);
        mailFolders.add(element2);
        RenXinFolderElement element3=new RenXinFolderElement("草稿箱",0);
        mailFolders.add(element3);
        RenXinFolderElement element4=new RenXinFolderElement("垃圾箱",0);
        mailFolders.add(element4);
        return mailFolders;
    }
    
    /**
     * 邮箱中除默认文件夹（收件箱、草稿、已发送等）之外的文件夹
     * 
     * @param allFolder
     * @return
     * @throws MessagingException
     */
    public List<RenXinFolderElement> getFolders(Folder[] allFolder) throws MessagingException{
        // Reuses the static list when present, so every holder of otherMail sees the names from
        // the latest call.
        if(EmailServiceEnity.otherMail==null){
        	EmailServiceEnity.otherMail=new ArrayList<String>();
        }else{
        	EmailServiceEnity.otherMail.clear();
        }
        List<RenXinFolderElement> mailFolders=new ArrayList<RenXinFolderElement>();
        // Each top-level folder passes a per-provider filter; qq.com and 139.com add none here, so
        // only their child folders reach the result. A continue in any branch also skips listing
        // that folder's children, so children of a skipped folder such as INBOX appear only for
        // qq.com and 139.com.
        for(int i=0;i<allFolder.length;i++){
            System.out.println("文件夹----->"+allFolder[i].getFullName());

            if (USERNAME.contains("sina")) {  //新浪邮箱
            	if(allFolder[i].getFullName().contains("INBOX")||allFolder[i].getFullName().contains("草稿")||allFolder[i].getFullName().contains("已发送")||allFolder[i].getFullName().contains("已删除")||allFolder[i].getFullName().contains("垃圾邮件")){
            			continue;
                }
                Folder folder=allFolder[i];
                RenXinFolderElement element=new RenXinFolderElement(folder.getFullName(),0);
                mailFolders.add(element);
            } else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {// 网易
            	if(allFolder[i].getFullName().contains("INBOX")||allFolder[i].getFullName().contains("草稿")||allFolder[i].getFullName().contains("已发送")||allFolder[i].getFullName().contains("已删除")||allFolder[i].getFullName().contains("垃圾邮件")){
        			continue;
                }
            	Folder folder=allFolder[i];
                RenXinFolderElement element=new RenXinFolderElement(folder.getFullName(),0);
                mailFolders.add(element);
            	
            } else if (USERNAME.contains("gmail.com")) {//谷歌邮件
            	
            	// For gmail.com, any folder whose name contains INBOX or Gmail, such as the
            	// "[Gmail]" container, is dropped together with its children.
            	if(allFolder[i].getFullName().contains("INBOX")||allFolder[i].getFullName().contains("Gmail")){
	        			continue;
	            }
            	Folder folder=allFolder[i];
                RenXinFolderElement element=new RenXinFolderElement(folder.getFullName(),0);
                mailFolders.add(element);
                
            } else if (USERNAME.contains("outlook.com")) {// 微软邮箱
            	// Only the INBOX test is case-insensitive here; Drafts, Sent, Junk and Deleted
            	// must match in that exact case.
            	if(allFolder[i].getFullName().toUpperCase().contains("INBOX")||allFolder[i].getFullName().contains("Drafts")||allFolder[i].getFullName().contains("Sent")||allFolder[i].getFullName().contains("Junk")||allFolder[i].getFullName().contains("Deleted")){
        			continue;
                }
                Folder folder=allFolder[i];
                RenXinFolderElement element=new RenXinFolderElement(folder.getFullName(),0);
                mailFolders.add(element);
            	
            } else if (USERNAME.contains("qq.com") || USERNAME.contains("139.com")) {// qq邮箱 和139邮箱只列出子文件夹
            	
            } else {//其他邮箱
            	// Names are recorded in otherMail before the default-name filter, so skipped
            	// folders are kept there too.
            	String otherName=allFolder[i].getFullName();
            	EmailServiceEnity.otherMail.add(otherName);
                if(otherName.contains("INBOX")||otherName.contains("草稿")||otherName.contains("已发送")||otherName.contains("已删除")||otherName.contains("垃圾")){
                    continue;
                }
                Folder folder=allFolder[i];
                RenXinFolderElement element=new RenXinFolderElement(folder.getFullName(),0);
                mailFolders.add(element);
            }
			
			// list() returns only direct children, so folders two levels down are not reached; its
			// MessagingException passes to the caller.
			Folder[] fs=allFolder[i].list();//将每个文件夹的子文件夹名字一个个插入mailFolders中
	        for(int j=0;j<fs.length;j++){
	        	String chileFolder=fs[j].getFullName();
	            System.out.println("子文件夹----->"+chileFolder);
	            // One filter for all providers, mixing Chinese and English default names; only the
	            // INBOX test ignores case.
	            if(chileFolder.contains("删除")||chileFolder.contains("垃圾")||chileFolder.contains("草稿")||chileFolder.contains("已发")||chileFolder.contains("Junk")||chileFolder.contains("Deleted")||chileFolder.contains("Drafts")||chileFolder.contains("Sent")||chileFolder.toUpperCase().contains("INBOX")){
	            	continue;
	            }
	            RenXinFolderElement element1=new RenXinFolderElement(chileFolder,0);
	    		mailFolders.add(element1);
	        }
		} 
        return mailFolders;
    }
    
    
    /**
     * Maps a display name from getBaseFolders to this account's server folder name, checking
     * domains in the same order as the constructor. INBOX is used for every provider, and an
     * unrecognised display name yields an empty string. For example, the drafts name on a
     * gmail.com account gives "[Gmail]/草稿".
     */
    public String getMailFolderName(String folderName) {
    	String name = "";
		if (folderName.equals("收件箱")) {
			name = "INBOX";
		} else if (folderName.equals("已发送")) {
			if (USERNAME.contains("qq.com")) {
				name = "Sent Messages";
			} else if (USERNAME.contains("139.com")) {
				name = "已发送";
			} else if (USERNAME.contains("outlook.com")) {
				name = "Sent";
			} else if (USERNAME.contains("gmail.com")) {
				name = "[Gmail]/已发邮件";
			} else if (USERNAME.contains("sina")) {
				name = "已发送";
			} else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "已发送";
			} else { name = "已发送"; }
		} else if (folderName.equals("已删除")) {
			if (USERNAME.contains("qq.com")) {
				name = "Deleted Messages";
			} else if (USERNAME.contains("139.com")) {
				name = "已删除";
			} else if (USERNAME.contains("outlook.com")) {
				name = "Deleted";
			} else if (USERNAME.contains("gmail.com")) {
				name = "[Gmail]/已删除邮件";
			} else if (USERNAME.contains("sina")) {
				name = "已删除";
			} else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "已删除";
			} else { name = "已删除"; }
		} else if (folderName.equals("草稿箱")) {
			if (USERNAME.contains("qq.com")) {
				name = "Drafts";
			} else if (USERNAME.contains("139.com")) {
				name = "草稿箱";
			} else if (USERNAME.contains("outlook.com")) {
				name = "Drafts";
			} else if (USERNAME.contains("gmail.com")) {
				name = "[Gmail]/草稿";
			} else if (USERNAME.contains("sina")) {
				name = "草稿夹";
			} else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "草稿箱";
			} else { name = "草稿箱"; }
		}else if (folderName.equals("垃圾箱")) {
			if (USERNAME.contains("qq.com")) {
				name = "Junk";
			} else if (USERNAME.contains("139.com")) {
				name = "垃圾邮件";
			} else if (USERNAME.contains("outlook.com")) {
				name = "Junk";
			} else if (USERNAME.contains("gmail.com")) {
				name = "[Gmail]/垃圾邮件";
			} else if (USERNAME.contains("sina")) {
				name = "垃圾邮件";
			} else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "垃圾邮件";
			} else { name = "垃圾邮件"; }
		}
		
		return name;
    }
    
    /**
     * 得到对应的“已删除”文件夹名字并且返回
     * @param USERNAME
     * @return
     */
    public static String getName(String USERNAME){
    	// Same mapping as the deleted branch of getMailFolderName, but static and keyed on the
    	// given user name instead of the field.
    	String name = "";
    	if (USERNAME.contains("qq.com")) {
			name = "Deleted Messages";
		} else if (USERNAME.contains("139.com")) {
			name = "已删除";
		} else if (USERNAME.contains("outlook.com")) {
			name = "Deleted";
		} else if (USERNAME.contains("gmail.com")) {
			name = "[Gmail]/已删除邮件";
		} else if (USERNAME.contains("sina")) {
			name = "已删除";
		} else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
			name = "已删除";
		} else { name = "已删除"; }
    	return name;
    }
    
    private String getOherMailName(String name){
    	if(otherMail!=null&&otherMail.size()>0){
    		for(String s:otherMail){
    		}
    	}
    	return null;
    }
    
    /**
     * 得到对应账号，存在SharedPreferences中的邮件基础信息，并且返回
     * @param context
     * @param USERNAME
     * @return
     */
	public MailBean getMailInfo(Context context,String USERNAME){
	    // The parameter USERNAME shadows the field and serves only as the SharedPreferences key;
	    // null is returned when nothing, or an empty string, is stored.
	    String info = ShareUtil.getString(context, USERNAME);
	    if(!TextUtils.isEmpty(info)){
	       return Utility.CreateGson().fromJson(info, MailBean.class);
	    }
	    return null;
		
	}

	/**
	 * 把本账号设为当前邮箱账号并保存到SharedPreferences
	 * @param isAdd true：新登录的账号，加入已登录账号列表；false：仅切换到列表中已有的账号
	 */
	public void saveMailInfo(Context context, String key, boolean isAdd) {
		// Upserts the record under key. With nothing stored, a new MailBean is built from this
		// account. Otherwise this account becomes current, and its entry in contacts, matched by
		// exact account string, gets the new password. A missing entry is appended only when isAdd
		// is true, so switching to B with isAdd false makes B current without adding it. The whole
		// record is then written back as JSON.
		MailBean bean = getMailInfo(context, key);
		if (bean == null) {
			bean = new MailBean(USERNAME, PASSWORD);
		} else {
			bean.setCurrent_account(USERNAME);
			bean.setCurrent_password(PASSWORD);
			if (bean.getContacts() == null) {
				bean.setContacts(new ArrayList<MailAccount>());
			}
			MailAccount found = null;
			for (MailAccount ma : bean.getContacts()) {
				if (USERNAME.equals(ma.getAccount())) {
					found = ma;
					break;
				}
			}
			if (found != null) {
				found.setPassword(PASSWORD);
			} else if (isAdd) {
				bean.getContacts().add(new MailAccount(USERNAME, PASSWORD));
			}
		}
		ShareUtil.putString(context, key, Utility.CreateGson().toJson(bean));
	}

    public String getUSERNAME() {
        return USERNAME;
    }

    public void setUSERNAME(String USERNAME) {
        this.USERNAME = USERNAME;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public void setPASSWORD(String PASSWORD) {
        this.PASSWORD = PASSWORD;
    }

    public String getHOST() {
		// Fills HOST and PORT from the first application account whose account equals USERNAME
		// exactly, taking send or receive fields by protocol; context must be set, and with no
		// match both stay unchanged.
		if (TextUtils.isEmpty(HOST)) {
			MeansApplication app = Utility.GetApplication(this.context);
			if (app.mailAccounts != null && app.mailAccounts.size() > 0) {
				for (MailAccount ma : app.mailAccounts) {
					if (ma.getAccount().equals(USERNAME)) {
						if (mailProtocol.equals("smtp")) {
							HOST = ma.getSend_server();
							PORT = ma.getSend_port();
						} else {
							HOST = ma.getReceive_server();
							PORT = ma.getReceive_port();
						}
						break;
					}
				}
			}
		}
		return HOST;
	}

    public void setHOST(String HOST) {
        this.HOST = HOST;
    }

	public String getPORT() {
		return PORT;
	}

	/**
	 * No parsing is done; ports stay strings and go into Properties as given.
	 */
	public void setPORT(String pORT) {
		PORT = pORT;
	}
	public String getMailProtocol() {
		return mailProtocol;
	}
	public void setMailProtocol(String mailProtocol) {
		this.mailProtocol = mailProtocol;
	}

    
    
}
