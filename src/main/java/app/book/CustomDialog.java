/*
 * Builds a themed dialog with up to two buttons from a fixed layout. The Builder setters store
 * texts and listeners and return the builder for chaining. create inflates the layout, fills in
 * the title and message, hides each button whose text was never set, and wires each given listener
 * to report the dialog and its button constant. Every create call builds a new dialog from the
 * builder's current state.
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

public class CustomDialog extends Dialog {

	/**
	 * theme is a style resource id; Builder.create passes R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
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
		 * A null text hides the button in create; a null listener keeps the button visible but
		 * attaches no click handler.
		 */
		public Builder setPositiveButton(String positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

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
			// The layout is inflated without a parent, so its width and height come from the
			// params given to addContentView.
			View layout = inflater.inflate(R.layout.my_alert_dialog_layout,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// 标题
			((TextView) layout.findViewById(R.id.custom_dialog_title))
					.setText(title);
			// positive button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				if (positiveListener != null) {
					layout.findViewById(R.id.positiveButton).setOnClickListener(
							new View.OnClickListener() {
								// Nothing here dismisses the dialog, so closing it is left to the
								// listener.
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// negative button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					layout.findViewById(R.id.negativeButton)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			// The bottom view shows only when both buttons do; with just a positive text, one
			// button appears and the bottom view is hidden.
			if (positiveText == null || negativeText == null) {
				layout.findViewById(R.id.custom_dialog_bottom_view).setVisibility(
						View.GONE);
			}
			// set the message
			if (message != null) {
				((TextView) layout.findViewById(R.id.custom_dialog_message))
						.setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.custom_dialog_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.custom_dialog_content))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

	}

}
