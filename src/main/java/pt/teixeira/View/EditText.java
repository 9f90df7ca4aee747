package pt.teixeira.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Text field that tells its listener when Back is pressed while the soft keyboard shows: that
 * press closes the keyboard and never reaches the activity's onKeyDown. The key is only observed,
 * so the system still closes the keyboard.
 */
public class EditText extends android.widget.EditText {
	public interface OnBackButtonPressListener {
		void backButtonKeyPressed();
	}

	private OnBackButtonPressListener mBackListener = null;

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBackButtonKeyPressListener(OnBackButtonPressListener listener) {
		mBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackListener != null)
			mBackListener.backButtonKeyPressed();
		return super.onKeyPreIme(keyCode, event);
	}
}
