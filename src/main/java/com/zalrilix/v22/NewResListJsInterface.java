/*
 * A bridge object for the new-resource page that adds nothing of its own and passes the context,
 * data array, view and dialog to AndroidJSInterface.
 */
package com.zalrilix.v22;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zalrilix.utils.AndroidJSInterface;

import org.json.JSONArray;

public class NewResListJsInterface extends AndroidJSInterface {
	public NewResListJsInterface(Context context, JSONArray dataArray,
			View renderView, Dialog dialog) {
		super(context, dataArray, renderView, dialog);
	}

}
