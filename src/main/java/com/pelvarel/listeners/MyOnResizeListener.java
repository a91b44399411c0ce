/*
 * A base listener whose onResize does nothing until a subclass overrides it.
 */
package com.pelvarel.listeners;

import com.pelvarel.ux.MultiSizeRelativeLayout;

public abstract class MyOnResizeListener 
{
	public void onResize(final MultiSizeRelativeLayout rlt, final int w, final int h, final int oldw, final int oldh )
	{
		
	}
}
