/*
 * Single-method contract for objects that expose a title as a String.
 */
package com.zalveno.qdguanghan.ui;

/**
 * 持有String类型title的子类可实现此接口
 */
public interface Titled {

	String getTitle();
	
}
