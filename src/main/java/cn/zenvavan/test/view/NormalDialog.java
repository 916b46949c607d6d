/*
 * Builds a dialog from a title, an optional content view and up to two buttons. Builder setters
 * only store values. create inflates the layout, fills it from those values, wires each button
 * through setButton and sets the layout as the dialog's content, so every setter must be called
 * before create. A content view can go into only one created dialog, since adding a view that
 * already has a parent throws.
 */
package cn.zenvavan.test.view;

import telrinix.factory.test.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a title, a content view and two buttons. A button calls its listener with the
 * dialog and leaves closing it to the listener.
 */
public class NormalDialog extends Dialog {

	public NormalDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Every setter returns the builder for chaining, and a later call replaces the earlier value.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public NormalDialog create() {
			final NormalDialog dialog = new NormalDialog(context, R.style.NormalDialog);
			// The layout is inflated without a parent, and setContentView then gives it the dialog
			// window as its container.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_layout, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			// The content view fills the width of the content area and takes its own height.
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content_layout)).addView(contentView,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * A null text hides the button, while an empty string still shows it. With a null listener
		 * the button does nothing and the dialog stays open. The which value lets one listener
		 * tell the two buttons apart.
		 */
		private void setButton(final NormalDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
