/*
 * Builds the action-bar view that shows the parental-guide state. It reads the rating setting from
 * the shared DlnaService and turns it into a label. If the service throws, the label still
 * appears, showing the "disabled" text.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * ペアレンタルガイドを表示するActionMenu
 *
 */
public class ActionMenuParental extends ActionProvider {
	private static final String CLASS_NAME = ActionMenuParental.class.getSimpleName();

	private Context mContext;

	public ActionMenuParental(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		// Returns no view; the framework is expected to use the MenuItem overload below, which
		// builds the real view.
		return null;
	}

	@Override
	public View onCreateActionView(MenuItem menu) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.menu_parental_guide, null);

		// ペアレンタルガイドの設定値から文言を作成する
		String parentalText = null;
		DlnaService service = DlnaService.INSTANCE;
		// The disabled text is set before the try block, so it stays as the label when rating is
		// off or when the service call throws.
		parentalText = mContext.getString(R.string.menu_parental_disable);
		try {
			if (service.isRatingEnable()) {
				// The enabled text formats the rating age into the string resource.
				parentalText = mContext.getString(R.string.menu_parental_enable, service.getRatingAge());
			}
		} catch (DlnaServiceException e) {
			// The exception is handed to the shared handler and not rethrown, so the view is still
			// returned.
			UiUtils.handleException(e, CLASS_NAME);
		}
		// 例外発生時も文言を表示する
		TextView text = UiUtils.findView(v, android.R.id.title);
		text.setText(parentalText);

		Logger.v(v);

		return v;
	}
}
