/*
 * Forwards callback to the parent only when allowCallback is true; false does nothing.
 */
package com.telvinor.android.activity.header;

public class SmallHeader extends TakeawayHeader {

	@Override
	public void callback( boolean allowCallback ) {
		if( allowCallback ) {
			super.callback( allowCallback );
		}
	}
}
