/*
 * Hosts child activities inside one screen as tabs: a TabView above a container layout. A
 * LocalActivityManager starts the activities, and their decor views are placed into the container.
 * Subclasses call addTab in order, which builds a list of intents parallel, by index, to the
 * TabView items. Tab changes come back through onChanged. The selected index is kept in the
 * saved-instance bundle, and addTab reselects it once the matching tab has been added.
 */
package com.lantarix.android.tswipepro;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExTabActivity extends ActivityGroup implements TabView.OnChangeListener {
	
	private LocalActivityManager mActivityManager;
	
	private LinearLayout mActivityLayout;

	private TabView        mTabView;

	private int            mTabIndex = 0;
	private ArrayList<Intent> mIntentList;

	private LinearLayout.LayoutParams mActivityLayoutParams;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mTabIndex = savedInstanceState.getInt("TabIndex", 0);
		}		
		
        mActivityManager = getLocalActivityManager();
		
		setContentView(R.layout.extabactivity);
		
		mActivityLayout = (LinearLayout)findViewById(R.id.activity);

		mTabView = (TabView)findViewById(R.id.tab);
		
		mActivityLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		mTabView.setOnChangeListener(this);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Dividing densityDpi by 25.4 gives dots per millimetre; for example, 160 dpi becomes 6.
		int dpi = (int)(metrics.densityDpi/25.4f);
		mTabView.initView(dpi);

		// Activity Intent 생성 및 초기화
		mIntentList = new ArrayList<Intent>();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("TabIndex", mTabIndex);
	}

	@Override
	public void onChanged(TabView tabview, int id) {
		// id indexes both the TabView items and mIntentList, so both must keep the same order, as
		// addTab ensures.
		startGroupActivity(tabview.getItemTitle(id), mIntentList.get(id));
		mTabIndex = id;
	}

	/**
	 * Clears the container and inserts the decor view of the child activity started under name.
	 * The manager keys activities by that name, so tab titles serve as ids.
	 */
	public void startGroupActivity(String name, Intent intent) {
		mActivityLayout.removeAllViews();
		Window window = mActivityManager.startActivity(name, intent);
		View view = window.getDecorView();
		mActivityLayout.addView(view, mActivityLayoutParams);
		view.requestFocus();
	}

	protected void addTab(String name, Drawable img, Intent intent) {
		mIntentList.add(intent);
		mTabView.addItem(name, img, -1, 0);
		// The first tab added is shown at once. A later tab is shown only if its index equals the
		// saved one; with saved index 2, tab 0 appears first and tab 2 replaces it when added.
		if (mIntentList.size() == 1) {
			startGroupActivity(name, intent);
			mTabView.setCurrentItemIndex(0);
		}
		else {
			if (mTabIndex == mIntentList.size()-1) {
				startGroupActivity(name, intent);
				mTabView.setCurrentItemIndex(mTabIndex);
			}
		}
	}
	
	/**
	 * Indexes at or past the tab count are ignored; negative ones are not checked.
	 */
	protected void setTab(int itemIndex) {
		if (itemIndex < mTabView.getItemCount()) {
			startGroupActivity(mTabView.getItemTitle(itemIndex), mIntentList.get(itemIndex));
			mTabView.setCurrentItemIndex(itemIndex);
			mTabIndex = itemIndex;
		}
	}
}
