/*
 * Full-size pager over the static DemandDetailsActivity.picsPhoto list. It opens at the index in
 * the "ID" extra, and tapping a picture closes the screen.
 */
package com.teldelor.weixiao.ui.reward;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * 需求图片大图：翻看 DemandDetailsActivity.picsPhoto，从 extra "ID" 的那张开始，点图片关闭。
 */
public class DetailPhotoActivity extends BaseActivity {

    private ArrayList<String> pics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_photo);
        // A null list is replaced with an empty one, so the pager gets a count of 0 rather than
        // failing.
        pics = DemandDetailsActivity.picsPhoto != null ? DemandDetailsActivity.picsPhoto : new ArrayList<String>();
        ViewPager vp_detail_photo = (ViewPager) findViewById(R.id.vp_detail_photo);
        vp_detail_photo.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView is made for each page the pager instantiates, and destroyItem
                // removes it from the container again.
                ImageView image = new ImageView(DetailPhotoActivity.this);
                MyUniversalCache.displayImage(pics.get(position), image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The jump is made without animation. A missing "ID" means 0, and ViewPager clamps an
        // index outside the list into range.
        vp_detail_photo.setCurrentItem(getIntent().getIntExtra("ID", 0), false);
    }
}
