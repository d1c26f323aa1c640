package com.peldelix.massager.variable;

/**
 * 按摩模式枚举
 */
public interface Mode {
	/**
	 * 针刺
	 */
	int ACUPUNCTURE = 0;
	/**
	 * 捏拿
	 */
	int  STROKE = 1; 
	/**
	 * 按摩
	 */
	int  MASSAGE = 2;
	/**
	 * 拔罐
	 */
	int CUPPING=3;
	/**
	 * 推拿
	 */
	int MANIPULATION = 4;
	/**
	 * 刮痧
	 */
	int SCRAPING = 5 ;
	/**
	 * 捶打
	 */
	int MALAXATION = 6 ;
	/**
	 * 指压
	 */
	int SHIATSU = 7 ;

}
