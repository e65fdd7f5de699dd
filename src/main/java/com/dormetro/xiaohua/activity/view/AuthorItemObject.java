/*
 * Holds one row of three authors in fixed slots 1, 2 and 3, each slot being four strings set
 * independently through plain setters. Any slot that is never set stays null, so a row with fewer
 * than three authors leaves its later slots null. The number fields can be written but have no
 * getters here, so only names, images and uids can be read back.
 */
package com.dormetro.xiaohua.activity.view;

/**
 * 作者列表的一行：并排的三个作者（发帖数、名字、头像、uid）
 */
public class AuthorItemObject {
	private String number1, name1, image1, uid1;
	private String number2, name2, image2, uid2;
	private String number3, name3, image3, uid3;

	public void setNumber1(String number1) {
		this.number1 = number1;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1(String image1) {
		this.image1 = image1;
	}

	public String getUid1() {
		return uid1;
	}

	public void setUid1(String uid1) {
		this.uid1 = uid1;
	}

	public void setNumber2(String number2) {
		this.number2 = number2;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2(String image2) {
		this.image2 = image2;
	}

	public String getUid2() {
		return uid2;
	}

	public void setUid2(String uid2) {
		this.uid2 = uid2;
	}

	public void setNumber3(String number3) {
		this.number3 = number3;
	}

	public String getName3() {
		return name3;
	}

	public void setName3(String name3) {
		this.name3 = name3;
	}

	public String getImage3() {
		return image3;
	}

	public void setImage3(String image3) {
		this.image3 = image3;
	}

	public String getUid3() {
		return uid3;
	}

	public void setUid3(String uid3) {
		this.uid3 = uid3;
	}
}
