package app.book;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrilix.R;

/**
 * Exists only to hold Builder; create() returns a CustomDialog, not an instance of this class.
 */
public class TipBuyDialog extends Dialog {

	protected TipBuyDialog() {
		super(null);
	}

	/**
	 * Builder class for creating the buy tip dialog
	 */
	public static class Builder {
		private Context context;
		private String positiveText;
		private String negativeText;
		/**
		 * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
		 * Dialog. The listener receives the built dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
		 */
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		
		/**
		 * Creates a builder for a custom dialog that uses a default cancel
		 * button.
		 */
		public Builder(Context context) {
			this.context = context;
		}


		/**
		 * Set the positive button text and it's listener
		 */
		public Builder setPositiveButton(String positiveText,
				OnClickListener listener) {
			// Null text hides the positive button in create(), whatever listener is given.
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeText,
				OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * A button with null text is hidden. A button with text but no listener is shown and does
		 * nothing when tapped. The cancel button always dismisses.
		 */
		public CustomDialog create() {
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context,
					R.style.tip_buy_dialog);
			View layout = inflater.inflate(R.layout.v22_tip_to_buy_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the confirm button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				// Tapping this button does not dismiss the dialog; the listener must call dismiss
				// if the dialog should close.
				if (positiveListener != null) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// set the negative button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					((Button) layout.findViewById(R.id.negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no negative button just set the visibility to GONE
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			Button cancelButton = (Button) layout.findViewById(R.id.cancle_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setContentView(layout);
			return dialog;
		}
	}

}
