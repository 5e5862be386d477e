/*
 * Image orientation choices: unchanged, mirrored on either axis, or rotated 180 degrees.
 */
package com.welsanix.model;

public enum FlipSettings
{
	None, MirrorVertical, MirrorHorizontal, Rotate180;
}
