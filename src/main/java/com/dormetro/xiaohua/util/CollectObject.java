/*
 * Plain mutable record with a getter and setter for most fields and no validation or derived
 * values. The repost and comment counts are held as strings while favorite and love are ints. uid
 * and profile can be written but have no getter here.
 */
package com.dormetro.xiaohua.util;

/**
 * 一条笑话（服务器列表、缓存表和收藏表共用）
 */
public class CollectObject {
	/**
	 * Ints and the is_ad boolean default to 0 and false, and strings to null, until set, so an
	 * unset width or height reads as 0.
	 */
	private int id;
	/**
	 * wid and mid are kept as strings next to the int id, and none of them is checked for
	 * uniqueness here.
	 */
	private String wid;
	private String mid;
	private String content;
	private String imgUrl;
	private String imgPath;
	private String addtime;
	private String name;
	private int width;
	private int height;
	private String werbo;
	private String uid;
	private String type;
	private String repost;
	private String comment;
	private int favorite;
	private int love;
	/**
	 * is_gif is text, not a boolean, so callers must compare its string value.
	 */
	private String is_gif;
	private String profile;
	/**
	 * is_ad is the only boolean field; ad_url and ad_type are separate strings that no code here
	 * ties to it.
	 */
	private boolean is_ad;
	private String ad_url;
	private String ad_type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getWerbo() {
		return werbo;
	}

	public void setWerbo(String werbo) {
		this.werbo = werbo;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRepost() {
		return repost;
	}

	public void setRepost(String repost) {
		this.repost = repost;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public int getLove() {
		return love;
	}

	public void setLove(int love) {
		this.love = love;
	}

	public String getIs_gif() {
		return is_gif;
	}

	public void setIs_gif(String is_gif) {
		this.is_gif = is_gif;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean isIs_ad() {
		return is_ad;
	}

	public void setIs_ad(boolean is_ad) {
		this.is_ad = is_ad;
	}

	public String getAd_url() {
		return ad_url;
	}

	public void setAd_url(String ad_url) {
		this.ad_url = ad_url;
	}

	public String getAd_type() {
		return ad_type;
	}

	public void setAd_type(String ad_type) {
		this.ad_type = ad_type;
	}
}
