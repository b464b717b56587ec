/*
 * Builds the shared page shell. The constructor inflates a title-bar layout and keeps references
 * to its title widgets and content frame. It then asks the subclass for its body through childView
 * and places that view in the frame. The other hooks are empty defaults that subclasses override
 * for data loading, page start and end, refresh and activity results.
 */
package com.teldelor.weixiao.base;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.ui.MainActivity;

public abstract class BasePager{
    public TextView tv_title;
    public ImageView iv_lefticon;
    public ImageView iv_righticon;
    public TextView iv_title;
    public TextView tv_right;
    public RelativeLayout rl_title_bg;
    public FrameLayout fl_content_fragment_child;
   public MainActivity mainActivity;
    public View rootView;
    public BasePager(MainActivity mainActivity){
        this.mainActivity = mainActivity;
        // initView calls the abstract childView before the subclass constructor has run its own
        // field initializers, so subclasses must set up whatever childView needs inside childView
        // itself.
        rootView = initView();
    }

    //初始化布局
    private View initView(){
        View view = View.inflate(mainActivity, R.layout.base_pager,null);
         iv_lefticon = (ImageView) view.findViewById(R.id.iv_lefticon);
         iv_righticon = (ImageView) view.findViewById(R.id.iv_righticon);
         iv_title = (TextView) view.findViewById(R.id.iv_title);
         tv_title = (TextView) view.findViewById(R.id.tv_title);
         tv_right = (TextView) view.findViewById(R.id.tv_right);
         rl_title_bg = (RelativeLayout) view.findViewById(R.id.rl_title_bg);
         fl_content_fragment_child = (FrameLayout) view.findViewById(R.id.fl_content_fragment_child);
         fl_content_fragment_child = (FrameLayout) view.findViewById(R.id.fl_content_fragment_child);
        View child = childView();
        // A subclass may return null to leave the content frame empty.
        if (child!=null) {
            fl_content_fragment_child.addView(child);
        }
        mainActivity.mContentFragment.changChatNumber();
        return view;
    }

    /**
     * 初始化ui
     */
    public abstract View childView();

    /**
     * 初始化数据
     */
    public void initData() {

    }

    public void onStartPager(){

    }

    public void onPageEnd(){

    }

    /**
     * 更新界面
     */
    public void refresh(){

    }

    /**
     * Receives the request code, result code and returned intent of a finished activity; FoodPager
     * uses it for its seller picker.
     */
    public void onActivtyFinish(int requestCode, int resultCode,Intent data) {

    }
}
