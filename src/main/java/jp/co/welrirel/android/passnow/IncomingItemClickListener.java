package jp.co.welrirel.android.passnow;

import android.view.View;
import android.widget.AdapterView;

class IncomingItemClickListener implements AdapterView.OnItemClickListener {
	final PassnowIncomingShowActivity outer;

	IncomingItemClickListener(PassnowIncomingShowActivity a) {
		outer = a;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes quickReplies, so the list must follow that array's order. The UI is
		// dismissed even without a callback.
		if (this.outer.quickReplyCallback != null) {
			this.outer.quickReplyCallback
					.onPairResult(true,
							this.outer.quickReplies[position],
							position);
		}

		this.outer.dismissIncomingUi();
	}
}
