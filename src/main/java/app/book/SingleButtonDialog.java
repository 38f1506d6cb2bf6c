/*
 * Builds the one-button variant of the themed dialog. It follows the same steps as
 * CustomDialog.Builder, but uses its own layout, view ids ending in 2, and only a negative button.
 * create returns a new CustomDialog on each call, built from the builder's current state.
 */
package app.book;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilix.R;

public class SingleButtonDialog extends Dialog {
	protected SingleButtonDialog() {
		super(null);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * A null text hides both the button and the bottom view; a null listener leaves the button
		 * visible with no click handler.
		 */
		public Builder setNegativeButton(String negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated without a parent, so the params passed to addContentView below set its
			// width and height.
			View layout = inflater.inflate(R.layout.my_alert_dialog_layout2,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// 标题
			((TextView) layout.findViewById(R.id.custom_dialog_title2))
					.setText(title);

			// negative button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton2))
						.setText(negativeText);
				if (negativeListener != null) {
					layout.findViewById(R.id.negativeButton2)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Reports BUTTON_NEGATIVE, the same constant CustomDialog's
									// negative button sends, so one listener can serve both
									// dialogs; dismissing is left to that listener.
									negativeListener.onClick(dialog,
											BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.negativeButton2).setVisibility(
						View.GONE);
			}
			// Unlike the two-button dialog, only the negative text decides whether the bottom view
			// shows.
			if (negativeText == null) {
				layout.findViewById(R.id.custom_dialog_bottom_view2).setVisibility(
						View.GONE);
			}
			// set the message
			if (message != null) {
				((TextView) layout.findViewById(R.id.custom_dialog_message2))
						.setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.custom_dialog_content2))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.custom_dialog_content2))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
