/*
 * Name and value of one HTTP header.
 */
package com.renratro.android.lib.common.http;

public interface Header
{
	String getName();
	String getValue();
}
