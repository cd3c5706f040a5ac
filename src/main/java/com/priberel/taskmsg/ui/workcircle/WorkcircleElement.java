package com.priberel.taskmsg.ui.workcircle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一条工作圈动态（workcircle/getList 的行，workcircle/get 的 msg）
 */
public class WorkcircleElement implements Serializable {
    private Integer id;
    private Integer user_id;
    private String user_name;
    private String content;
    private List<String> images;            // 图片文件编码
    private List<Object> attachs;           // 附件（只用到数量；详细信息由 app/getAttachList 获取）
    private String article_url;
    private String article_title;
    private String article_image;
    private Date createtime;
    private String location;
    private String tag;
    private List<WorkcirclePraises> praises;
    private List<WorkcircleDiscuss> discusses;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getUser_id() { return user_id; }
    public void setUser_id(Integer user_id) { this.user_id = user_id; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<String> getImages() {
        if (images == null) images = new ArrayList<String>();
        return images;
    }
    public void setImages(List<String> images) { this.images = images; }
    public List<Object> getAttachs() { return attachs; }
    public void setAttachs(List<Object> attachs) { this.attachs = attachs; }
    public String getArticle_url() { return article_url; }
    public void setArticle_url(String article_url) { this.article_url = article_url; }
    public String getArticle_title() { return article_title; }
    public void setArticle_title(String article_title) { this.article_title = article_title; }
    public String getArticle_image() { return article_image; }
    public void setArticle_image(String article_image) { this.article_image = article_image; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String gettag() { return tag; }
    public void settag(String tag) { this.tag = tag; }
    public List<WorkcirclePraises> getPraises() {
        if (praises == null) praises = new ArrayList<WorkcirclePraises>();
        return praises;
    }
    public void setPraises(List<WorkcirclePraises> praises) { this.praises = praises; }
    public List<WorkcircleDiscuss> getDiscusses() {
        if (discusses == null) discusses = new ArrayList<WorkcircleDiscuss>();
        return discusses;
    }
    public void setDiscusses(List<WorkcircleDiscuss> discusses) { this.discusses = discusses; }
}
