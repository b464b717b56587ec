/*
 * Builds the main screen's four pages and keeps the bottom tabs, the pager and the page lifecycle
 * calls in step; every switch, whether from a tab, the pager or changeViewPageIndex, goes through
 * showPager. showPager ends the old page, checks the matching tab, moves the pager, then calls
 * initData once per page and refresh after that, and finally onStartPager. currIndex and inited
 * are the shared state that stops repeated work when listeners call back into showPager.
 * changChatNumber sums the IM unread counts into the badge on the message tab, and onResume
 * redraws it each time.
 */
package com.teldelor.weixiao.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.base.pagerimple.FoodPager;
import com.teldelor.weixiao.base.pagerimple.MessagePager;
import com.teldelor.weixiao.base.pagerimple.MyInfoPager;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.widget.NoScrollViewPager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面的页签：首页、悬赏、消息、我的。页面不能滑动，只能点底部的页签切换。
 * A page gets initData() the first time it is shown and refresh() every later time; My page also
 * when the main screen comes back.
 */
public class ContentFragment extends Fragment {

    public NoScrollViewPager viewpager;
    public List<BasePager> basePagers;
    private RadioGroup rg_tab;
    private TextView tv_unread_number;
    private MainActivity mainActivity;
    /**
     * -1 means no page has been shown yet, so the first showPager call never returns early and
     * never calls onPageEnd.
     */
    private int currIndex = -1;
    /**
     * One flag per page, by the same index as basePagers; set just before initData so each page is
     * initialised once.
     */
    private boolean[] inited;
    /**
     * Set by the first onPause; from then on each onResume refreshes My page when it is the
     * current one.
     */
    private boolean paused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        viewpager = (NoScrollViewPager) view.findViewById(R.id.vp_content);
        rg_tab = (RadioGroup) view.findViewById(R.id.rg_tab);
        tv_unread_number = (TextView) view.findViewById(R.id.tv_unread_number);

        // Each pager calls changChatNumber() from its constructor, so the badge is looked up first.
        basePagers = new ArrayList<BasePager>();
        basePagers.add(new FoodPager(mainActivity));
        basePagers.add(new RewardPager(mainActivity));
        basePagers.add(new MessagePager(mainActivity));
        basePagers.add(new MyInfoPager(mainActivity));
        // The list index is also the tab index (child order in rg_tab) and the pager index, so the
        // radio buttons must sit in rg_tab in the same order as the pagers added above.
        inited = new boolean[basePagers.size()];
        currIndex = -1;

        // With the limit equal to the page count, every page view stays attached once it is made,
        // so switching tabs does not rebuild pages.
        viewpager.setOffscreenPageLimit(basePagers.size());
        viewpager.setAdapter(new ContentAdapter());
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPager(position);
            }
        });
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // indexOfChild gives -1 when no child matches, e.g. after the group is cleared
                // (checkedId -1, findViewById returns null); the check below ignores that case.
                int index = group.indexOfChild(group.findViewById(checkedId));
                if (index >= 0) {
                    showPager(index);
                }
            }
        });
        // SomeDrawable.backMainPager starts MainActivity with the tab under "open_pager".
        changeViewPageIndex(mainActivity.getIntent().getIntExtra("open_pager", mainActivity.open_pager));
        return view;
    }

    /**
     * Shows page index. An index past the last page shows the last page ("我的"), as
     * ViewPager.setCurrentItem does; LoginActivity asks for 4.
     */
    public void changeViewPageIndex(int index) {
        if (basePagers == null || basePagers.size() == 0) {
            return;
        }
        // Clamps into range: with 4 pages an index of 4 becomes 3 and -2 becomes 0.
        if (index >= basePagers.size()) {
            index = basePagers.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        showPager(index);
    }

    private void showPager(int index) {
        if (index == currIndex) {
            return;
        }
        // currIndex is set first, so the page and tab listeners fired below return at once.
        int last = currIndex;
        currIndex = index;
        // The old page is told it is leaving before the new one is started.
        if (last >= 0) {
            basePagers.get(last).onPageEnd();
        }
        ((RadioButton) rg_tab.getChildAt(index)).setChecked(true);
        // Skipped when the pager already shows the page (the call came from onPageSelected); false
        // jumps without the swipe animation.
        if (viewpager.getCurrentItem() != index) {
            viewpager.setCurrentItem(index, false);
        }
        BasePager pager = basePagers.get(index);
        if (inited[index]) {
            pager.refresh();
        } else {
            inited[index] = true;
            pager.initData();
        }
        pager.onStartPager();
    }

    /**
     * 消息页签上显示环信未读消息总数
     */
    public void changChatNumber() {
        if (tv_unread_number == null) {
            return;
        }
        int count = 0;
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // Summing runs while holding the conversation map's own lock.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        if (count > 0) {
            // Caps the text: 150 unread shows "99+", 7 shows "7"; 0 hides the badge.
            tv_unread_number.setText(count > 99 ? "99+" : String.valueOf(count));
            tv_unread_number.setVisibility(View.VISIBLE);
        } else {
            tv_unread_number.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        changChatNumber();
        // Back from a screen that may have changed the profile or the balance.
        if (paused && basePagers.get(currIndex) instanceof MyInfoPager) {
            basePagers.get(currIndex).refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Serves the pagers' ready-made rootViews; each view is its own page key, so isViewFromObject
     * is an identity check.
     */
    private class ContentAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return basePagers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = basePagers.get(position).rootView;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the pager object in basePagers keeps it for the next
            // instantiateItem.
            container.removeView((View) object);
        }
    }
}
