/*
 * Mutable width and height pair, both set by the constructor.
 */
package com.valretix.common.bean;

/**
 * 宽高, 像素
 */
public class SizeInfo {
	public int width;
	public int height;

	public SizeInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
