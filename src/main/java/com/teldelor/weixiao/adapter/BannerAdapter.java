/*
 * Shows a list of banner entries as an endlessly scrolling pager of full-size images. Each page is
 * a new ImageView whose tag holds the real data index, so the shared click handler can look up the
 * entry, log a "HomeBanner" analytics event and open its link through InnerAndHttp.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.domian.BannerBean;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.taltalio.open.treasure.utils.L;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BannerAdapter extends PagerAdapter implements Constant, View.OnClickListener {
    private Context mContext;
    private ArrayList<BannerBean> mData;

    public BannerAdapter(Context context, ArrayList<BannerBean> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A large fixed count lets the banner scroll endlessly; positions wrap around the data
        return null == mData || mData.isEmpty() ? 0 : 10000;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pager positions run up to 9999, so they are folded into the data range, e.g. position
        // 10007 with 3 banners gives 10007 % 3 = 2, the third entry; getCount returns 0 for an
        // empty list, so this never divides by zero.
        position %= mData.size();
        ImageView imageView = new ImageView(mContext);
        // Stores the folded index, not the pager position, so onClick can index mData directly.
        imageView.setTag(R.id.tag_position, position);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(this);
        BannerBean bannerBean = mData.get(position);
        if (null != bannerBean) {
            // The same default image is used both while loading and when loading fails.
            MyUniversalCache.displayImage(bannerBean.image_url, imageView, R.mipmap.banner_def_icon, R.mipmap.banner_def_icon);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages created here are always ImageViews, so they are removed directly from the
        // container.
        if (object instanceof View) {
            container.removeView((View) object);
        } else {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void onClick(View v) {
        // Only views built in instantiateItem carry this tag, and its value is already a valid
        // data index.
        Object obj = v.getTag(R.id.tag_position);
        if (null != obj) {
            Integer position = (Integer) obj;
            BannerBean bannerBean = mData.get(position);
            MobclickAgent.onEvent(mContext, "HomeBanner");
            L.e(bannerBean.link_url + "?????????????");
            InnerAndHttp.innerOrHttp(mContext, bannerBean.link_url);
        }
    }
}
