/*
 * Shows a row of tabs in a TabView and hosts one child activity at a time in the layout's activity
 * pane. Each tab pairs a TabView item with an Intent, and both lists grow together in addTab, so
 * an item index is also an intent index. Selecting a tab, by a tap reported through onChanged or
 * by setTab, starts that intent through the LocalActivityManager and puts its window's decor view
 * in the pane. The selected index survives recreation through the saved state. addTab may only be
 * called after onCreate has built the views and the intent list.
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

public class TabActivityEx extends ActivityGroup implements TabView.OnChangeListener {
	private LocalActivityManager mActivityManager;
	private LinearLayout mActivityLayout;
	private LinearLayout.LayoutParams mActivityLayoutParams;
	private TabView mTabView;
	private ArrayList<Intent> mIntentList;
	/**
	 * Index of the tab shown. After a restore it may point past the tabs added so far, and addTab
	 * shows that tab once it is added.
	 */
	private int mTabIndex = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			// Read before any tab exists, so addTab can compare each new tab's index against it.
			mTabIndex = savedInstanceState.getInt("TabIndex", 0);
		}

		// Create the tab activity
		mActivityManager = getLocalActivityManager();
		setContentView(R.layout.extabactivity);
		mActivityLayout = (LinearLayout) findViewById(R.id.activity);
		mTabView = (TabView) findViewById(R.id.tab);
		mActivityLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT
			);
		mTabView.setOnChangeListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Pixels per millimetre
		mTabView.initView((int)(dm.densityDpi / 25.4f));
		// Filled only by addTab, in step with TabView.addItem, so the two lists keep the same
		// indices.
		mIntentList = new ArrayList<Intent>();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("TabIndex", mTabIndex);
	}

	/**
	 * TabView passes the tapped item's index, which is used unchanged as the index into
	 * mIntentList.
	 */
	public void onChanged(TabView tv, int itemIndex) {
		startGroupActivity(tv.getItemTitle(itemIndex), mIntentList.get(itemIndex));
		mTabIndex = itemIndex;
	}
	
	/**
	 * Clears the pane first so only one child view is attached. The id passed is the tab title,
	 * which names the child activity within the LocalActivityManager.
	 */
	public void startGroupActivity(String id, Intent intent){
		mActivityLayout.removeAllViews();
		Window w = mActivityManager.startActivity(id, intent);
		View v = w.getDecorView();
		mActivityLayout.addView(v,  mActivityLayoutParams);
		// Gives focus to the child's view so input reaches the embedded activity.
		v.requestFocus();
	}
	
	protected void addTab(final String id, final Drawable d, final int color, final int gapWidth, final Intent intent){
		mIntentList.add(intent);
		mTabView.addItem(id, d, color, gapWidth);
		// The first tab is shown at once. A later tab is shown only when its index equals
		// mTabIndex. Example: with a restored index of 2, the third addTab call replaces the first
		// tab's view with its own.
		if(mIntentList.size() == 1){
			startGroupActivity(id, intent);
			mTabView.setCurrentItemIndex(0);
		} else if(mTabIndex == mIntentList.size() - 1){
			startGroupActivity(id, intent);
			mTabView.setCurrentItemIndex(mTabIndex);
		}
	}
	
	protected void setTab(int index){
		// Indexes at or past the item count are ignored.
		if(index < mTabView.getItemCount()){
			startGroupActivity(mTabView.getItemTitle(index), mIntentList.get(index));
			mTabView.setCurrentItemIndex(index);
			mTabIndex = index;
		}
	}

}
