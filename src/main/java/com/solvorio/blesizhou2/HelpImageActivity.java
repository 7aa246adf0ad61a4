/*
 * Shows a five-page help guide in a ViewPager, with a top title, an "n/5" page counter and
 * left/right arrows that step between pages. onCreate inflates the five page layouts once into
 * list, and the inner adapter hands those same view objects to the pager, so each page is built
 * only once. The page-change listener and the arrow clicks share mPages: the listener records the
 * selected index, and the arrows move to mPages minus or plus one. Both back controls finish the
 * activity.
 */
package com.solvorio.blesizhou2;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpImageActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout back;
	private ImageView back2;
	private ViewPager viewpager;
	private TextView page;
	private ArrayList<View> list = new ArrayList<View>();
	private ViewPagerAdapter adapter;
	private TextView textViewtop;
	private ImageView mLeftIv, mRightIv;
	/**
	 * Index of the page last reported by onPageSelected; it starts at 0 to match the pager's first
	 * page, and the arrow handlers step from it.
	 */
	private int mPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		back = (RelativeLayout) findViewById(R.id.helpimage_back21);
		back.setOnClickListener(this);
		back2 = (ImageView) findViewById(R.id.helpimage_back22);
		back2.setOnClickListener(this);
		mLeftIv = (ImageView) findViewById(R.id.left_iv);
		mRightIv = (ImageView) findViewById(R.id.right_iv);
		mLeftIv.setOnClickListener(this);
		mRightIv.setOnClickListener(this);
		// The pager opens on page 0, where there is no earlier page, so the left arrow starts
		// hidden.
		mLeftIv.setVisibility(View.GONE);
		viewpager = (ViewPager) findViewById(R.id.viewhelp);
		page = (TextView) findViewById(R.id.helppage);
		textViewtop = (TextView) findViewById(R.id.textViewtop);
		LayoutInflater lf = LayoutInflater.from(this);
		View view1 = lf.inflate(R.layout.help1, null);
		View view2 = lf.inflate(R.layout.help2, null);
		View view3 = lf.inflate(R.layout.help3, null);
		View view4 = lf.inflate(R.layout.help4, null);
		View view5 = lf.inflate(R.layout.help5, null);

		// add item view to array
		list.add(view1);
		list.add(view2);
		list.add(view3);
		list.add(view4);
		list.add(view5);

		adapter = new ViewPagerAdapter();
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The counter's total is a literal 5, matching the five views added above, so
				// adding a page means changing both; e.g. position 2 shows "3/5".
				page.setText((position + 1) + "/" + 5);
				mPages = position;
				switch (position) {
				case 0:
					textViewtop.setText(getString(R.string.first_page));
					// Only the right arrow shows on the first page and only the left on the last
					// (case 4), so an arrow tap never asks for an index outside 0 to 4.
					mLeftIv.setVisibility(View.GONE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 1:
					textViewtop.setText(getString(R.string.control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 2:
					textViewtop.setText(getString(R.string.drawBezier_control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 3:
					textViewtop.setText(getString(R.string.voice_recognition_control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);
					break;
				case 4:
					textViewtop.setText(getString(R.string.gravity_control_page));
					mLeftIv.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	private void clickBack() {
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.helpimage_back21:
			clickBack();
			break;
		case R.id.helpimage_back22:
			clickBack();
			break;
		case R.id.left_iv:
			// Moves one step from mPages; e.g. on page 3 the right arrow goes to 4, the last page,
			// where that arrow is then hidden.
			viewpager.setCurrentItem(mPages - 1);
			break;
		case R.id.right_iv:
			viewpager.setCurrentItem(mPages + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Serves the prebuilt views in list by position, and each view is also its own key object,
	 * which is why isViewFromObject compares by identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removes the same view that instantiateItem added for this position; the view stays in
		 * list and is added again if the page comes back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		/**
		 * Adds the stored view to the container and returns that same view as the page key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position), 0);
			return list.get(position);
		}
	}

}
