/*
 * Hosts one YSubFragment under a tab bar and gives it first refusal on key presses; after
 * recreation it takes the fragment the manager restored rather than adding a second one.
 */
package kaixin4.xiaoshuo3;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

public class YTabActivity extends FragmentActivity {
	View tabLayout;
	private YSubFragment subFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ytabactivity);
		tabLayout = findViewById(R.id.tab_layout);
		if (savedInstanceState == null) {
			subFragment = new YSubFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, subFragment).commit();
		} else {
			subFragment = (YSubFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	// 后退键交给页面处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A true return from the fragment ends handling here, so only keys it declines reach the
		// default activity behaviour.
		if (subFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
