/*
 * Contract for flash-sale item views: bind data, load images, clear.
 */
package com.zalveno.qdguanghan.ui;

public interface FlashSaleBindable {

	/** 绑定数据 */
	void bindInfo();

	/** 加载图片 */
	void loadImage();

	/** 清理数据 */
	void clear();
}
