/*
 * Shows the pictures in Bimp.bmp one per pager page, starting at the index from the "ID" extra and
 * titled "current/total". The delete button passes the current index to Bimp.remove. It then
 * closes the screen when Bimp.bmp is empty, or otherwise rebuilds the pages and the title. The
 * adapter reads Bimp.bmp directly, so the pager and the title follow that shared list.
 */
package com.teldelor.weixiao.ui.reward.pics;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.ui.base.BaseActivity;

/**
 * 查看发布需求时选中的图片，可以删除当前这张。从 extra "ID" 的那张开始。
 */
public class PhotoActivity extends BaseActivity {

    private ViewPager vp_photo;
    private TextView tv_title;
    private PhotoAdapter adapter;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                    break;
                case R.id.tv_photo_delete:
                    Bimp.remove(vp_photo.getCurrentItem());
                    // An empty list leaves no page to show, so the screen closes rather than
                    // showing "1/0".
                    if (Bimp.bmp.size() == 0) {
                        finish();
                    } else {
                        // With getItemPosition returning POSITION_NONE, this call makes the pager
                        // drop every page and rebuild it, so each image moves to its new index.
                        adapter.notifyDataSetChanged();
                        // The total changes even when the current index does not, so the title is
                        // refreshed here; deleting page 2 of 3 keeps index 1 and turns "2/3" into
                        // "2/2".
                        showIndex();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        vp_photo = (ViewPager) findViewById(R.id.vp_photo);
        tv_title = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.iv_back).setOnClickListener(mOnClickListener);
        findViewById(R.id.tv_photo_delete).setOnClickListener(mOnClickListener);
        adapter = new PhotoAdapter();
        vp_photo.setAdapter(adapter);
        vp_photo.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex();
            }
        });
        // The jump is made without scrolling; ViewPager clamps an index past the last page to the
        // last one.
        vp_photo.setCurrentItem(getIntent().getIntExtra("ID", 0), false);
        // Called directly because no page-selected callback comes when the start index is 0, which
        // is already the current item.
        showIndex();
    }

    private void showIndex() {
        // The index is 0-based, so the first of four pictures shows "1/4".
        tv_title.setText((vp_photo.getCurrentItem() + 1) + "/" + Bimp.bmp.size());
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Bimp.bmp.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a bare ImageView that is also the page's key object, which is why
            // isViewFromObject compares identities.
            ImageView image = new ImageView(PhotoActivity.this);
            image.setImageBitmap(Bimp.bmp.get(position));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
