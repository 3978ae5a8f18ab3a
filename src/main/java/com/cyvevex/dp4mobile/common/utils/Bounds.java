/*
 * Package-private mutable holder for an inclusive minimum and maximum length.
 */
package com.cyvevex.dp4mobile.common.utils;

class Bounds
{
	public int min, max;
}
